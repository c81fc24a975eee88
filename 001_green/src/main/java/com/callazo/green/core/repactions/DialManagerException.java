package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;

/**
 * <p/>
 * An exception class which defines execptions thrown
 * by the DialManager Class
 */
public class DialManagerException extends CJException {
    /** DialManager OK */
    final public static int OK = 0;
    /**
     * The failure codes are negative, distinct from OK and from the -1 returned by DialManager for
     * an unusable connection name.
     */
    final public static int LIBRARY_NOT_FOUND = -1;
    final public static int CAN_NOT_LOAD_LIBRARY = -2;
    final public static int DIAL_ERROR = -3;
    final public static int CONNECTION_NAME_INVALID = -4;

    /**
     * The error code
     */
    int code;
    /**
     * The error message
     */
    String msg;

    /**
     * Constructs a new DialManagerException
     *
     * @param code error code
     * @param msg    error message
     */
    public DialManagerException(int code, String msg) {
        super(msg);
        this.code = code;
        this.msg = msg;
    }

    /**
     * string for this DialManagerException
     * @return string representation of this execption type
     */
    public String toString() {
        return "ErrorCode=" + codeToString(code) + " : " + msg;
    }

    /**
     * Converts int code into String for easier reading
     * @param code code which defines error exception
     * @return string representation of error code
     */
    private String codeToString(int code) {
        // Codes not listed, including the -1 to -4 failure codes being unused by callers, fall
        // through to "Unknown code".
        switch (code) {
            case DIAL_ERROR:
                return "Dial error";
            case CAN_NOT_LOAD_LIBRARY:
                return "Can not load library";
            case LIBRARY_NOT_FOUND:
                return "Library not found";
            case CONNECTION_NAME_INVALID:
                return "Connection name invalid";
            case OK:
                return "OK";
        }

        return "Unknown code " + code;
    }
}
