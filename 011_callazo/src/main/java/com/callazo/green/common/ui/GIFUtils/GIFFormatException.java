package com.callazo.green.common.ui.GIFUtils;

import java.io.IOException;

/**
 * This is the general exception which is thrown upon a GIF format exception.
 */
public class GIFFormatException extends IOException
{
    /**
     * Default constructor.
     */
    public GIFFormatException() {}

    /**
     * Constructor for a predefined message.
     * @param s The predefined message.
     */
    public GIFFormatException( String s )
    {
        // The message is passed to IOException unchanged; the no-argument form leaves it null.
        super( s );
    }
}
