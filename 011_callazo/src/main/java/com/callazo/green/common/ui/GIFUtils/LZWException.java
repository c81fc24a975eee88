package com.callazo.green.common.ui.GIFUtils;

/**
 * Checked exception, separate from the IOException hierarchy, so callers must catch or declare it
 * on its own.
 */
public class LZWException extends Exception
{
    /**
     * Default constructor.
     */
    public LZWException() {}

    /**
     * Constructor for a predefined message.
     * @param s The predefined message.
     */
    public LZWException( String s )
    {
        super( s );
    }
}
