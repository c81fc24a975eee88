package com.callazo.green.core.process;

import java.io.InputStream;
import java.io.Reader;

public class CorePipedReader extends Reader
{
    boolean closed;
    CoreCharRingBuffer buffer;

    public CorePipedReader()
    {
        super();
        buffer = new CoreCharRingBuffer();
    }

    private CorePipedReader(InputStream stream, String name)
    {
        super();
    }

    private CorePipedReader(Reader reader, String name)
    {
        super();
    }

    public void write(char c)
    {
        buffer.write(c);
    }

    /**
     * A read blocks until a character arrives or the buffer is closed, and returns -1 after
     * closing once the buffer is empty.
     */
    public int read()
    {
        return buffer.read();
    }

    public boolean ready()
    {
        return buffer.count() != 0;
    }

    /**
     * Flushing discards unread characters rather than delivering them.
     */
    public void flush()
    {
        buffer.clear();
    }

    /**
     * Stops early at end of stream and returns the count read, which is 0 rather than -1 at EOF.
     */
    public int read(char[] array, int offset, int length)
    {
        int i;
        for (i = 0; i < length; i++)
        {
            char c = (char) read();
            if (c == (char)-1 )
                break;
            else
                array[offset+i] = c;
        }
        return i;
    }

    public void close()
    {
        closed = true;
        buffer.close();
    }
}
