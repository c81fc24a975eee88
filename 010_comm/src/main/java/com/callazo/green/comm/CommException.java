package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.common.CJException;

/**
 * Communication exception.
 */
public class CommException extends CJException {
  /**
   * When we have no more buffer left
   */
  public static final short BUFFER_SIZE_TOO_SMALL                  = 100;
  
  /**
   * When we run out of data
   */
  public static final short BUFFER_NO_MORE_DATA                    = 101;
  
  /**
   * The address that we are given is invalid and not supported at this time.
   */
  public static final short ADDRESS_INVALID                        = 102;

  /**
   * The given library (dll) was not found.
   */
  public static final short LIBRARY_NOT_FOUND                      = 103;

  /**
   * We were unable to load the library file.
   */
  public static final short CANNOT_LOAD_LIBRARY                    = 104;

  /**
   * Invalid OS for this functionality or option.
   */
  public static final short INVALID_OS                             = 105;

  /**
   * We are unable to connect to the hardware card for communications.
   */
  public static final short CANNOT_CONNECT                         = 106;

  /**
   * When a socket cannot be initialized.
   */
  public static final short SOCKET_ERROR                           = 107;

  /**
   * Object or its parents are in a Out-Of-Service state.
   */
  public static final short MARKED_OUT_OF_SERVICE                  = 108;

  /**
   * Cannot get fresh values for the object.
   */
  public static final short CANNOT_GET_FRESH_VALUE                 = 109;

  /**
   * The device is marked for downloading.  No communications allowed.
   */
  public static final short DEVICE_MARKED_FOR_DOWNLOAD             = 110;

  /**
   * The endian type is invalid or not supported.
   */
  public static final short INVALID_ENDIAN_TYPE                    = 111;

  /**
   * The object is invalid for the operation attempted.
   */
  public static final short INVALID_OBJECT                         = 112;

  /**
   * You tried to access RED for a non-RNET type of object.
   */
  public static final short DATALINK_IS_NOT_RNET                   = 113;
  
  /** The reason for that error. */
  private int reason;

  /**
   * Constructs a CommException object.
   * @param reason The reason for this error.
   */
  public CommException(int reason) {
    // Every reason maps to error number 4000, which is what computeErrorNumber returns.
    super(computeErrorNumber(reason), getDetailText(reason, null));
    this.reason = reason;
  }

  /**
   * Constructs a CommException object.
   * @param msg The message.
   * @param reason The reason for this error.
   */
  public CommException(String msg, int reason) {
    super(computeErrorNumber(reason), getDetailText(reason, msg));
    this.reason = reason;
  }
  /**
   * Constructs a CommException object.
   * @param errorNumber The error number for this error.
   * @param msg The message.
   */
  public CommException(int errorNumber, String msg) {
    // This constructor leaves reason at 0.
    super(errorNumber, msg);
  }

  /** 
   * Returns the reason that caused this error.
   * @return the reason that caused this error.
   */
  public int getReason() {
    return reason;
  }

  /** 
   * Returns the detail message.
   * @param reason The reason for this exception.
   * @param msg The message.
   * @return the detail message.
   */
  private static String getDetailText(int reason, String msg) {
    String tmp = getTextForReason(reason);
    if (tmp == null) {
      // An unknown reason with no message falls back to a generic text. Otherwise the reason text
      // comes first, followed by the message.
      return (msg == null ? "Unknown field error" : msg);
    } else if (msg == null) {
      return getTextForReason(reason);
    } else {
      return getTextForReason(reason) + "; " + msg;
    }
  }

  /**
   * Returns the text for the reason
   * @param reason the reason
   * @return the text
   */
  private static String getTextForReason(int reason) {
    // DATALINK_IS_NOT_RNET has no case here, so its text comes only from the message.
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
    case INVALID_ENDIAN_TYPE:
      return "Invalid Endian Type";
    case INVALID_OBJECT:
      return "Invalid Object";
    default:
      return null;
    }
  }
  /**
   * Logs this error, if it has an error number, with the given prefix.
   * @param msg the message prefix
   */
  public void logError(String msg) {
      int errorNumber = getErrorNumber();
      // Error numbers below 0 are never logged.
      if (errorNumber > -1) {
	      CommEnvironment.logError(errorNumber, msg + getMessage() );
      }
  }

  /**
   * Returns the error number based on the reason for the error.
   * @param reason The reason for this error.
   * @return the error number
   */
  private static int computeErrorNumber(int reason) {
    switch (reason) {
    default:
      return 4000;
    }
  }

  /**
   * Main method for testing purposes.
   * @param args the arguments; not used.
   */
  public static void main(String args[]) {
    CJException e1 = new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
    System.out.println("1: "+e1.getMessage());
    e1 = new CommException("Test 2 message", CommException.BUFFER_SIZE_TOO_SMALL);
    System.out.println("2: "+e1.getMessage());
    e1 = new CMnetException("Test 3 message", (short)0x6E08);
    System.out.println("3: "+e1.getMessage());
    e1 = new CMnetException((short)0x6E08);
    System.out.println("4: "+e1.getMessage());
    e1 = new CMnetException((short)0x6E08, 1, 0x5F, 0xF, 1);
    System.out.println("5: "+e1.getMessage());
    e1 = new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, null);
    System.out.println("6: "+e1.getMessage());
    e1 = new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "Test 7 message");
    System.out.println("7: "+e1.getMessage());
    System.out.println("8: "+e1);
  }
}
