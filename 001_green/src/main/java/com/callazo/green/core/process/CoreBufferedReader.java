/*
 * A CoreReader that hands line reading to a replaceable CoreLineDiscipline, which by default reads
 * raw characters back from this reader, and that returns the "(eof)" marker rather than null when
 * there is no underlying reader.
 */
package com.callazo.green.core.process;

import java.io.InputStream;
import java.io.Reader;

public class CoreBufferedReader extends CoreReader
{
    public static final String EOF = "(eof)";
    /**
     * Built with this, so the default discipline pulls its characters from this same reader.
     */
    protected CoreLineDiscipline lineDiscipline = new CoreDefaultLineDiscipline(this);

    public static class HistoryBuffer
    {
        public String[] commandHistory; //  a LIFO buffer of last N commands
        public int selectedIndex = 0; // selected item, where "0" means no  item.
        public int historyIndex = 0; // last command in history buffer

        HistoryBuffer(int size)
        {
            commandHistory = new String[size];
        }
    }

    public boolean getEcho()
    {
        return lineDiscipline.getEcho();
    }

    public boolean setEcho(boolean f)
    {
        return lineDiscipline.setEcho(f);
    }

    public CoreLineDiscipline getLineDiscipline()
    {
        return lineDiscipline;
    }

    /**
     * Returns the previous discipline so a caller can put it back afterwards.
     */
    public CoreLineDiscipline setLineDiscipline(CoreLineDiscipline ld)
    {
        CoreLineDiscipline temp = lineDiscipline;
        lineDiscipline = ld;
        return temp;
    }

    public CoreBufferedReader()
    {
    }

    public CoreBufferedReader(InputStream stream, String name)
    {
        super(stream, name);
    }

    public CoreBufferedReader(Reader reader, String name)
    {
        super(reader, name);
    }

    public String readLine()
    {
        // With no inherited reader, callers get the EOF marker and the discipline is never asked.
        if (reader == null)
            return EOF;

        return lineDiscipline.readLine();
    }

    public String readLine(HistoryBuffer history)
    {
        if (reader == null)
            return EOF;

        return lineDiscipline.readLine(history);
    }

}
