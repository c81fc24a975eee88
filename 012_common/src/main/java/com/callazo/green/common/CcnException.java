package com.callazo.green.common;

/**
 * This class is used for CCN errors.
 */
public class CcnException extends CJException {

    /**Creates a new instance of CcnException with an error number */
	public CcnException(int errorNumber) {
		// Every constructor only delegates, so messages, numbers and arguments follow the rules of
		// CJException.
		super(errorNumber);
	}

    /**Creates a new instance of CcnException with a message */
    public CcnException(String msg) {
        super(msg);
    }

    /** Creates a new instance of CcnException with a message and a root cause */
    public CcnException(String msg, Throwable cause) {
        // The message and cause form is given error number 0, the same as a message-only
        // exception.
        super(msg, cause);
    }

    /**Creates a new instance of CcnException with an error number, message, exception and arguments */
    public CcnException(int errorNumber, String msg, Throwable exception, Object[] args) {
        // If msg is non-null it hides the formatted text for errorNumber and args.
        super(errorNumber, msg, exception, args);
    }

    /**Creates a new instance of CcnException with an error number, message and arguments */
    public CcnException(int errorNumber, String msg, Object[] args) {
        super(errorNumber, msg, args);
    }
}
