package com.callazo.green.update;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Passes reads to the wrapped stream but leaves it open when closed, so a reader that closes its
 * input does not close a stream the caller still needs (an entry of a zip stream, for one).
 */
public class NonClosingInputStream extends FilterInputStream
{
    public NonClosingInputStream(InputStream in)
    {
        super(in);
    }

    /**
     * This does not close or mark anything. The owner of the wrapped stream still has to close it.
     */
    public void close()
    {
    }
}
