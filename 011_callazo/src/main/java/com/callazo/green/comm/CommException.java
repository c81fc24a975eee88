package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

/**
 * The defined exceptions with this communication protocol.
 *
 *
 */


public class CommException extends CJException {

	private int reason;

	/**
	 * Buffers are set to a fixed size but as this is faster than using them as collections it is possible for
	 * memory to be re-requested to accommodate large packet sizes.
	 */
	public final static short BUFFER_SIZE_TOO_SMALL = 100;

	/**
	 * The requested operation can not be completed due to lack of data.
	 */
	public final static short BUFFER_NO_MORE_DATA = 101;

	/**
	 * The address is not valid.
	 */
	public final static short ADDRESS_INVALID = 102;

	/**
	 * The required library file could not be found.
	 */
	public final static short LIBRARY_NOT_FOUND = 103;

	/**
	 * The required library file could not be loaded into memory.
	 */
	public final static short CANNOT_LOAD_LIBRARY = 104;

	/**
	 * The currently required operation is not valid on this operating system.
	 */
	public final static short INVALID_OS = 105;

	/**
	 * The connection to the card can not be made.
	 */
	public final static short CANNOT_CONNECT = 106;

	/**
	 * The socket is not able to be initialized
	 */
	public final static short SOCKET_ERROR = 107;

	/**
	 * The device or it's parent has been marked out of service.
	 */
	public final static short MARKED_OUT_OF_SERVICE = 108;

	/**
	 * A fresh value can not be obtained from the device.
	 */
	public final static short CANNOT_GET_FRESH_VALUE = 109;

	/**
	 * The device needs a download.
	 */
	public final static short DEVICE_MARKED_FOR_DOWNLOAD = 110;

	/**
	 * If an invalid Endian type is used
	 */
	public final static short INVALID_ENDIAN_TYPE = 111;

	/**
	 * If the data link is not currently Rnet and R/W operation is attempted
	 */
	public final static short DATALINK_IS_NOT_RNET = 113;



	/**
	 * A communications exception for the Rnet comm libraries.
	 * 
	 * @param reason the reason for the exception
	 */
	public CommException(int reason) {
		// Every reason maps to error number 4000, and the text is looked up from the reason.
		super(computeErrorNumber(reason), getDetailText(reason, null));
		this.reason = reason;
	}

	/**
	 * A communications exception for the Rnet comm libraries.
	 * 
	 * @param msg the detail message
	 * @param reason the reason for the exception
	 */
	public CommException(String msg, int reason) {
		super(computeErrorNumber(reason), getDetailText(reason, msg));
		this.reason = reason;
	}

	/**
	 * Does not set reason, so getReason() returns 0 for exceptions built this way.
	 */
	public CommException(int errorNumber, String msg) {
		super(errorNumber, msg);
	}

	/**
	 * Retrieve the cause of this exception
	 *
	 * @return the reason this was thrown.
	 */
	public int getReason() {
		return this.reason;
	}

	/**
	 * Compute a detail text string for a given reason code, with optional detail message
	 * 
	 * @param reason the reason code
	 * @param msg the optional detail message
	 * @return the text of the message.
	 */
	private static String getDetailText(int reason, String msg) {
		// INVALID_ENDIAN_TYPE and DATALINK_IS_NOT_RNET have no text, so they show msg or "Unknown
		// field error".
		String tmp = getTextForReason(reason);
		if (tmp == null)
			return msg == null ? "Unknown field error" : msg;
		else if (msg == null)
			return getTextForReason(reason);
		else
			return getTextForReason(reason) + "; " + msg;
	}

	/**
	 *  Return a simple string description of the reason.
	 * 
	 * @param reason the reason for the exception
	 * @return the text message on why this occurred.
	 */
	private static String getTextForReason(int reason) {

		switch (reason) {
		case BUFFER_SIZE_TOO_SMALL:
			return "Buffer size is too small";

		case BUFFER_NO_MORE_DATA:
			return "No more data in buffer";

		case ADDRESS_INVALID:
			return "Address is invalid";

		case LIBRARY_NOT_FOUND:
			return "Can not find library file";

		case CANNOT_LOAD_LIBRARY:
			return "Can not load library file";

		case INVALID_OS:
			return "Invalid OS for this option";

		case CANNOT_CONNECT:
			return "Can not connect to hardware card for communications";

		case SOCKET_ERROR:
			return "Socket can not be initialized";

		case MARKED_OUT_OF_SERVICE:
			return "Device (or parent device) is marked out-of-service";

		case CANNOT_GET_FRESH_VALUE:
			return "Can not get fresh value from the device";

		case DEVICE_MARKED_FOR_DOWNLOAD:
			return "Device needs download";

		default:
			return null;
		}
	}

	/**
	 * Prefix the input string (which must have a trailing space if needed) with the exception name and reason.
	 * this message will be stored in the site error log (includes the messages from the base object.
	 * 
	 * @param msg the preliminary message to output to the message log (prefix).
	 */
	public void logError(String msg) {
		int errorNumber = this.getErrorNumber();
		// Negative error numbers are not logged.
		if (errorNumber > -1)
			CommEnvironment.logError(errorNumber, msg + getMessage());
	}

	private static int computeErrorNumber(int reason) {
		int ref;
		// Only a default branch, so every reason gives 4000.
		switch (reason) {
		default:
			ref = ErrorNumber.UNKNOWN_FIELD_ERROR;
			break;
		}
		return ref;
	}

	/**
	 * Prints sample messages of several exception types to standard output.
	 */
	public static void main(String[] args) {
		CJException e1 = new CommException(BUFFER_SIZE_TOO_SMALL);
		System.out.println("1: " + e1.getMessage());
		e1 = new CommException("Test 2 message", BUFFER_SIZE_TOO_SMALL);
		System.out.println("2: " + e1.getMessage());
		e1 = new CMnetException("Test 3 message", CMnetException.ERROR_ADDRESS_NOT_FOUND);
		System.out.println("3: " + e1.getMessage());
		e1 = new CMnetException(CMnetException.ERROR_ADDRESS_NOT_FOUND);
		System.out.println("4: " + e1.getMessage());
		e1 = new CMnetException(CMnetException.ERROR_ADDRESS_NOT_FOUND, 1, 95, 15, 1);
		System.out.println("5: " + e1.getMessage());
		e1 = new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, null);
		System.out.println("6: " + e1.getMessage());
		e1 = new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "Test 7 message");
		System.out.println("7: " + e1.getMessage());
		System.out.println("8: " + e1);
	}

}
