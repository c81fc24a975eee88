/*
 * Fallback line discipline that builds each line one character at a time from its CoreReader, with
 * no echo and no history.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

public class CoreDefaultLineDiscipline implements CoreLineDiscipline
{
    private static final CJTrace trace = new CJTrace(CoreDefaultLineDiscipline.class);
    private CoreReader reader;

    public CoreDefaultLineDiscipline(CoreReader reader)
    {
        this.reader = reader;
    }

    public boolean getEcho()
    {
        return false;
    }

    public boolean setEcho(boolean f)
    {
        // Echo cannot be turned on; the request is ignored and false is returned.
        return false;
    }

    public String readLine(CoreBufferedReader.HistoryBuffer h)
    {
        return readLine();
    }

    public String readLine()
    {
        // default implementation of readline

        StringBuffer line = new StringBuffer();

        while (true)
        {
            char ch = (char) reader.read();
            if (trace.verbose) trace.info(toString() + " reader read " + ch + "(" + Integer.toString(ch) + ")");
            switch (ch)
            {
                // The -1 that read() gives at end becomes (char)-1 after the cast; any partial
                // line collected so far is dropped in favour of the EOF marker.
                case (char)-1:  // reached till end of data
                    return CoreBufferedReader.EOF;
                // Carriage returns are skipped, so both \n and \r\n end a line without the \r.
                case '\r':
                    break;
                case '\n':
                    return line.toString();
                default:
                    line.append(ch);
            }
        }
    }
}
