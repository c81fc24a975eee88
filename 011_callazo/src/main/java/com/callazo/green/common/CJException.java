package com.callazo.green.common;

/**
 * Base exception class for Core exceptions. The ErrorNumber class is used
 * to lookup the message from the errorNumber value unless an explicit message is given.
 */
public class CJException extends Exception
{
    /**
     * When msg is non-null it takes priority over the text for errorNumber.
     */
    private String msg;
    private int errorNumber;
    private Object[] args;

    /**
     * Creates a new exception with the specified message.
     *
     * @param msg the detail message for this exception.
     */
    public CJException(String msg)
    {
        // Error number 0 is used whenever only a message is given.
        this(0, msg);
    }

    /**
     * Creates a new exception with the specified message and chained exception.
     *
     * @param msg   the detail message for this exception.
     * @param cause the exception causing this exception
     */
    public CJException(String msg, Throwable cause)
    {
        this(0, msg, cause);
    }

    /**
     * Create a new exception with the specified error number. The text for the error number can
     * be obtained with {@link com.callazo.green.common.ErrorNumber#numberToText}.
     *
     * @param errorNumber the error number for this exception.
     */
    public CJException(int errorNumber)
    {
        // The cast to String selects the (int, String) constructor over (int, Throwable).
        this(errorNumber, (String) null);
    }

    /**
     * Create a new exception with the specified error number and a chained exception.
     *
     * @param errorNumber the error number for this exception.
     * @param cause       the exception causing this exception.
     */
    public CJException(int errorNumber, Throwable cause)
    {
        this(errorNumber, null, cause);
    }

    /**
     * Create a new exception with the specifed error number and message. If a message is specified,
     * the {@link #getMessage} will return that message. If the message is null, the error number
     * will be looked up and its text used for the message.
     *
     * @param errorNumber the error number to be associated with this exception.
     * @param msg         the detail message for this exception.
     */
    public CJException(int errorNumber, String msg)
    {
        // Throwable's own detailMessage is not set; getMessage is overridden to supply the text
        // instead.
        this.msg = msg;
        this.errorNumber = errorNumber;
    }

    /**
     * Create a new exception with the specifed error number and message. If a message is specified,
     * the {@link #getMessage} will return that message. If the message is null, the error number
     * will be looked up and its text used for the message.
     *
     * @param errorNumber the error number to be associated with this exception.
     * @param msg         the detail message for this exception.
     * @param cause       the exception causing this exception.
     */
    public CJException(int errorNumber, String msg, Throwable cause)
    {
        super(cause);
        this.msg = msg;
        this.errorNumber = errorNumber;
    }


    /**
     * Create a new exception with the specifed error number and message. If a message is specified,
     * the {@link #getMessage} will return that message. If the message is null, the error number
     * will be looked up and its text used for the message..
     *
     * @param errorNumber the error number to be associated with this exception.
     * @param msg         the detail message for this exception.
     * @param cause       the exception causing this exception.
     * @param args        optional arguments that can be merged into the human readable version of the error number.
     */
    public CJException(int errorNumber, String msg, Throwable cause, Object[] args)
    {
        super(cause);
        this.msg = msg;
        this.errorNumber = errorNumber;
        this.args = args;
    }


    /**
     * Create a new exception with the specifed error number and message. If a message is specified,
     * the {@link #getMessage} will return that message. If the message is null, the error number
     * will be looked up and its text used for the message..
     *
     * @param errorNumber the error number to be associated with this exception.
     * @param msg         the detail message for this exception.
     * @param args        optional arguments that can be merged into the human readable version of the error number.
     */
    public CJException(int errorNumber, String msg, Object[] args)
    {
        this.msg = msg;
        this.errorNumber = errorNumber;
        this.args = args;
    }

    /**
     * Returns the message for this exception. If a message was set, then that
     * message will be returned. Otherwise, the text
     * for the error number set in the constructor or set with {@link #setErrorNumber}
     * will be looked up and returned.
     *
     * @return the message for this exception.
     */
    @Override
    public String getMessage()
    {
        if (msg != null)
        {
            return msg;
        }
        if (args != null)
        {
            // The text is formatted with the given arguments; the false flag is passed through to
            // numberToText as is.
            return ErrorNumber.numberToText(errorNumber, false, args);
        }
        return ErrorNumber.numberToText(errorNumber);
    }

    /**
     * Specifies the new error number for this exception.
     *
     * @param errorNumber the new error number
     */
    public void setErrorNumber(int errorNumber)
    {
        this.errorNumber = errorNumber;
    }


    /**
     * Return the error number set in the constructor or {@link #setErrorNumber}.
     *
     * @return the error number for this exception
     */

    public int getErrorNumber()
    {
        return errorNumber;

    }


    /**
     * Adds additional information to this exception.
     * If this exception does not have a message set, this
     * method sets the message to the specified string.
     * Otherwise, the specified message is appended
     * to the previous message following a ';' and space.
     *
     * @param info the additional information
     */
    public void addInfo(String info)
    {
        // The first piece of info becomes the whole message, which replaces the error-number text
        // from then on.
        if (msg == null)
        {
            msg = info;
        }
        else
        {
            msg = msg + "; " + info;
        }
    }


    /**
     * Appends the specified text to the current message. This is a very simple method that
     * can be used to add some context information for this exception. If this exception
     * has a null message when this method is called, the specified extra string will be
     * trimmed for whitespace and the message will be set to that value.<p>
     * <p/>
     * This is very similar to {@link #addInfo} except no separator is placed between
     * the message and the extra string.
     *
     * @param extra the text to be appended to the message.
     */
    public void appendToMessage(String extra)
    {
        if (msg == null)
        {
            // A null extra throws NullPointerException here, and leading or trailing whitespace is
            // trimmed only when no message exists yet.
            msg = extra.trim();
        }
        else
        {
            msg = msg + extra;
        }
    }

    /**
     * Prepend the text to the current message. This is a very simple method that
     * can be used to add some context information for this exception. If this exception
     * has a null message when this method is called, the specified extra string will be
     * trimmed for whitespace and the message will be set to that value.<p>
     * <p/>
     * This is very similar to {@link #addInfo} except no separator is placed between
     * the extra string and the message.
     *
     * @param extra the text to be prepended to the message.
     */
    public void prependToMessage(String extra)
    {
        if (msg == null)
        {
            msg = extra.trim();
        }
        else
        {
            // No separator is inserted, so the caller must supply any spacing.
            msg = extra + msg;
        }
    }
}
