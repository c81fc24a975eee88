/*
 * Builds communication errors from a short reason code. The reason selects a fixed text, which may
 * be joined with the caller's message, and computeErrorNumber turns the reason into the error
 * number handed to the CJException base. Subclasses can instead pass their own error number and
 * text, in which case reason stays 0. logError forwards the number and text to CommEnvironment,
 * and main prints sample messages for several reasons and subclasses.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;

/**
 * Basic CommException.
 */
public class CommException extends CJException {
    /**
     * Stays 0 when the constructor that takes an error number is used, because that path never
     * sets it.
     */
    private short reason;
    public static final short BUFFER_SIZE_TOO_SMALL = 100;
    public static final short BUFFER_NO_MORE_DATA = 101;
    public static final short ADDRESS_INVALID = 102;
    public static final short LIBRARY_NOT_FOUND = 103;
    public static final short CANNOT_LOAD_LIBRARY = 104;
    public static final short INVALID_OS = 105;
    public static final short CANNOT_CONNECT = 106;
    public static final short SOCKET_ERROR = 107;
    public static final short MARKED_OUT_OF_SERVICE = 108;
    public static final short CANNOT_GET_FRESH_VALUE = 109;
    public static final short DEVICE_MARKED_FOR_DOWNLOAD = 110;
    public static final short INVALID_ENDIAN_TYPE = 111;

    /**
     * Exception.
     *
     * @param reason reason for the error (required by CommException because this is
     *               used to calculate the error code)
     */
    public CommException(short reason) {
        super(computeErrorNumber(reason), getDetailText(reason, null));
        this.reason = reason;
    }

    /**
     * Exception.
     *
     * @param msg  optional additional message (defaults to reason)
     * @param reason reason for the error (required by CommException because this is
     *               used to calculate the error code)
     */
    public CommException(String msg, short reason) {
        super(computeErrorNumber(reason), getDetailText(reason, msg));
        this.reason = reason;
    }

    /**
     * Exception used by subclasses to report text
     */
    public CommException(int errorNumber, String msg) {
        super(errorNumber, msg);
    }

    public short getReason() {
        return reason;
    }

    /**
     * Picks the text in one of three cases. An unknown reason gives msg, or a fixed fallback if
     * msg is null. No msg gives the reason text alone, and both together are joined by a
     * semicolon. For example, BUFFER_SIZE_TOO_SMALL with "Test 2 message" yields "Buffer size is
     * too small; Test 2 message".
     */
    private static String getDetailText(short reason, String msg) {
        String tmp = getTextForReason(reason);
        if (tmp == null)   // no such reason
            return msg == null ? "Unknown field error" : msg;
        else if (msg == null)  // no additional message
            return getTextForReason(reason);
        else
            return getTextForReason(reason) + "; " + msg;
    }

    private static String getTextForReason(short reason) {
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
            // Reasons with no case here, INVALID_ENDIAN_TYPE among them, get null, which
            // getDetailText turns into the caller's message or "Unknown field error".
            default:
                return null;
        }
    }

    /**
     * Skips logging when the error number is negative. Otherwise it puts msg directly in front of
     * this exception's message, with no separator, and hands the result to CommEnvironment.
     * CommEnvironment writes it to the comm file log and reports to the log consumer at most once
     * per day.
     */
    public void logError(String msg) {
        int errorNumber = getErrorNumber();
        if (errorNumber > -1)
            CommEnvironment.logError(errorNumber, msg + getMessage());
    }

    /**
     * Every reason, known or not, yields 4000, so that value never trips the negative check in
     * logError.
     */
    private static int computeErrorNumber(short reason) {
        switch (reason) {
            default:
                return 4000; // every reason maps to the common category
        }
    }

    public static void main(String[] args) {
        CJException e1 = new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
        System.out.println("1: " + e1.getMessage());

        e1 = new CommException("Test 2 message", CommException.BUFFER_SIZE_TOO_SMALL);
        System.out.println("2: " + e1.getMessage());

        e1 = new CMnetException("Test 3 message", (short) 28168);
        System.out.println("3: " + e1.getMessage());

        e1 = new CMnetException((short) 28168);
        System.out.println("4: " + e1.getMessage());

        e1 = new CMnetException((short) 28168, 1, 95, 15, 1);
        System.out.println("5: " + e1.getMessage());

        e1 = new BACnetException((short) 25860);
        System.out.println("6: " + e1.getMessage());

        e1 = new BACnetException((short) 25860, "Test 7 message");
        System.out.println("7: " + e1.getMessage());

        System.out.println("8: " + e1);
    }
}
