package com.callazo.green.common;

/**
 * This class is a base class for all CJException classes. It will typically be
 * used internally rather than expecting users to actually instantiate this class.
 */
public class CJException extends Exception {
	private String msg;
    private int errorNumber;
    private Object[] args;

    /**
     * This constructor uses the specified text as the error
     * message and allows for more detailed information to be
     * provided which isn't specifically defined as an error number.
     * 
     * @param msg specifies additional information
     */
    public CJException(String msg) {
        // A message-only exception carries error number 0, so callers should not treat 0 as a real
        // error number.
        this(ErrorNumber.UNKNOWN, msg);
    }

    /**
     * This constructor uses the specified text as the error
     * message and allows for more detailed information to be
     * provided which isn't specifically defined as an error number.
     * 
     * @param msg specifies additional information
     * @param exception the cause of this exception
     */
    public CJException(String msg, Throwable exception) {
        this(ErrorNumber.UNKNOWN, msg, exception);
    }

    /**
     * This constructor will use an associated predefined text
     * message based on the defined errorNumber.
     * 
     * @param errorNumber the error number to use
     */
    public CJException(int errorNumber) {
        // The cast picks the (int, String) constructor; without it, null would be ambiguous
        // between the String and Throwable overloads.
        this(errorNumber, (String)null);
    }

    /**
     * This constructor will use an associated predefined text
     * message based on the defined errorNumber.
     * 
     * @param errorNumber the error number to use
     * @param exception the cause of this exception
     */
    public CJException(int errorNumber, Throwable exception) {
        this(errorNumber, null, exception);
    }

    /**
     * This constructor stores an error number and a message.
     * If msg is not null it is used as the message; otherwise
     * the text associated with the errorNumber is used.
     * 
     * @param errorNumber the error number to use
     * @param msg the error message, or null
     */
    public CJException(int errorNumber, String msg) {
        // No cause is set here, so getCause stays null unless initCause is called later.
        this.msg = msg;
        this.errorNumber = errorNumber;
    }

    /**
     * This constructor stores an error number and a message.
     * If msg is not null it is used as the message; otherwise
     * the text associated with the errorNumber is used.
     * 
     * @param errorNumber the error number to use
     * @param msg the error message, or null
     * @param exception the cause of this exception
     */
    public CJException(int errorNumber, String msg, Throwable exception) {
        super(exception);
        this.msg = msg;
        this.errorNumber = errorNumber;
    }

    /**
     * This constructor creates an exception whose message may be
     * formatted from the error number and the given arguments.
     * 
     * @param errorNumber the error number to use
     * @param msg the error message, or null
     * @param exception the cause of this exception
     * @param args arguments for the message 
     */
    public CJException(int errorNumber, String msg, Throwable exception, Object[] args) {
        super(exception);
        this.msg = msg;
        this.errorNumber = errorNumber;
        // The array is stored as given, so later changes by the caller show up in getMessage and
        // getArgs.
        this.args = args;
    }

    /**
     * This constructor creates an exception whose message may be
     * formatted from the error number and the given arguments.
     * 
     * @param errorNumber the error number to use
     * @param msg the error message, or null
     * @param args arguments for the message 
     */
    public CJException(int errorNumber, String msg, Object[] args) {
        this.msg = msg;
        this.errorNumber = errorNumber;
        this.args = args;
    }

    /**
     * This method obtains the message as passed in via one of the
     * constructors. If a message was not provided, the text for the
     * error number is obtained from ErrorNumber, formatted with the
     * arguments if any were supplied.
     * 
     * @see Exception#getMessage()
    */
	public String getMessage(){
		// An explicit message always wins, even one set later by addInfo or appendToMessage, so
		// the error number's text is then never shown.
		if (msg != null)
			return msg;
        else if (args != null) {
        	// The arguments are used only when no message is present; passing false here differs
        	// from the no-argument lookup below.
        	return ErrorNumber.numberToText(errorNumber, false, args);
        }
        else {
        	return ErrorNumber.numberToText(errorNumber);
        }
	}

    /**
     * This method obtains any arguments which may have been
     * supplied via the constructors.
     *
     * @return the arguments associated with this Exception
     */
	public Object[] getArgs() {
		// This returns the stored array itself, not a copy, so changing it changes the formatted
		// message.
		return args;
	}

    /**
     * This method is used to update the error number associated
     * with this Exception.
     * 
     * @param errorNumber the new error number
    */
	public void setErrorNumber(int errorNumber){
		// This changes the text from getMessage only while no message string has been set.
		this.errorNumber = errorNumber;
	}

    /**
     * This method obtains the error number associated with this 
     * Exception as provided to a constructor or added via the
     * setErrorNumber method.
     * 
     * @return the error number
    */
	public int getErrorNumber() {
		return errorNumber;
	}

    /**
     * This method appends additional text to the error message,
     * separated by "; ".
     * 
     * @param info the information to append to the message
     */
    public void addInfo(String info) {
        // Once info is added, msg is no longer null, so the error-number text stops being used.
        if (msg == null) {
            msg = info;
        }
        else {
            // For example, "Bad value" plus "row 3" gives "Bad value; row 3".
            msg = msg + "; " + info;
        }
    }

	/**
	 * This method will append the argument to the
	 * actual message.
	 * 
	 * @param moreMessage the message to be appended
	 */
	public void appendToMessage(String moreMessage){
		// The first piece is trimmed, but later pieces are joined without a separator or trimming;
		// a null argument throws NullPointerException when msg is null.
		if (msg == null)
			msg = moreMessage.trim();
		else
			msg = msg + moreMessage;
	}

	/**
	 * This method will prepend the argument to the
	 * actual message.
	 * 
	 * @param moreMessage the message to be prepended
	 */
	public void prependToMessage(String moreMessage){
		// As with appending, only the first piece is trimmed, and the caller must supply any
		// spacing between pieces.
		if (msg == null)
			msg = moreMessage.trim();
		else
			msg = moreMessage + msg;
	}

}
