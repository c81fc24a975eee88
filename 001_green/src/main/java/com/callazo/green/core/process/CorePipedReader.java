/*
 * A Reader fed by calling write, holding characters in a CoreCharRingBuffer that drops them when
 * full; read blocks until a character arrives or close is called, after which it reports end of
 * stream.
 */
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

    public int read()
    {
        int c = buffer.read();
        // The buffer signals end as (char)-1, which is 65535, and mapping it to -1 keeps the
        // Reader contract.
        return c == (char) -1 ? -1 : c;
    }

    public boolean ready()
    {
        return buffer.count() != 0;
    }

    public void flush()
    {
        // Discards unread characters instead of delivering them.
        buffer.clear();
    }

    /**
     * Blocks for the first character, then takes only what is ready; returns -1 at end of stream.
     */
    public int read(char[] array, int offset, int length)
    {
        int i;
        for (i = 0; i < length; i++)
        {
            if (i > 0 && !ready())
                break;
            int c = read();
            if (c == -1 )
                return i == 0 ? -1 : i;
            else
                array[offset+i] = (char) c;
        }
        return i;
    }

    public void close()
    {
        closed = true;
        buffer.close();
    }
}
