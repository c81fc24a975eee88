/*
 * A Writer that keeps its output in its own CoreCharRingBuffer so the same object can be read back
 * through read; once the default buffer of 8000 holds 7999 characters, further ones are dropped.
 */
package com.callazo.green.core.process;

import java.io.OutputStream;
import java.io.Writer;

public class CorePipedWriter extends Writer
{
    CoreCharRingBuffer buffer;

    public CorePipedWriter()
    {
        super();
        buffer = new CoreCharRingBuffer();
    }

    private CorePipedWriter(OutputStream stream, String name, CoreWriter.Type type)
    {
        super();
    }

    private CorePipedWriter(Writer writer, String name, CoreWriter.Type type)
    {
        super();
    }

    public void write(int i)
    {
        buffer.write((char) i);
    }

    public void write(char[] cbuf, int offs, int len)
    {
        {
            for (int i = 0; i < len; i++)
                buffer.write(cbuf[offs + i]);
        }
    }

    public int read()
    {
        // End of stream comes back as 65535, the widened (char)-1, not as -1.
        return buffer.read();
    }

    public boolean ready()
    {
        return buffer.count() != 0;
    }

    public void flush()
    {
        // no-op
    }

    public void close()
    {
        buffer.close();
    }
}
