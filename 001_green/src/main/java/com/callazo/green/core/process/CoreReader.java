/*
 * Wraps an optional Reader under a display name and an isTty flag, and turns its I/O exceptions
 * into return values. The no-argument constructor leaves the reader null, so the object acts as an
 * empty source named "/dev/null": ready is false, the array read returns -1, and close and flush
 * do nothing. flush drops pending input, through CorePipedReader's own flush when the wrapped
 * reader is one, otherwise by reading while the reader reports ready.
 */
package com.callazo.green.core.process;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class CoreReader extends Reader {
    protected String    name;
    /**
     * Only stored and returned here; nothing in this class acts on it.
     */
    protected boolean   isTty;
    protected Reader    reader;

    public boolean  isTty () { return (isTty); }
    public void     setIsTty (boolean f) { isTty = f; }

    public void     setName (String name) { this.name = name; }
    public String   getName () { return (name); }

    public String toString () { return (name); }

    public CoreReader () {
        name = "/dev/null";
    }
    public CoreReader (InputStream stream, String name) {
        reader = new InputStreamReader(stream);
        this.name = name;
    }
    public CoreReader (Reader reader, String name) {
        this.reader = reader;
        this.name = name;
    }

    public boolean ready () {
        if (reader == null) return (false);
        try {
            return (reader.ready());
        } catch (IOException ex) {
            return (false);
        }
    }

    /**
     * With no reader, or on an IOException, this returns 65535, whereas the array read below
     * returns -1 in the same cases.
     */
    public int read () {
        if (reader == null) return (65535);
        try {
            return (reader.read());
        } catch (IOException ex) {
            return (65535);
        }
    }

    public int read (char buffer[], int offset, int length) {
        if (reader == null) return (-1);
        try {
            return (reader.read(buffer, offset, length));
        } catch (IOException ex) {
        }
        return (-1);
    }

    public void close () {
        if (reader == null) return;
        try {
            reader.close();
        } catch (IOException ex) {
        }
    }

    public void flush () {
        if (reader == null) return;
        try {
            if (reader instanceof CorePipedReader) {
                ((CorePipedReader)reader).flush();
            } else {
                // Only drops characters already available, so it returns without blocking for more
                // input.
                while (reader.ready()) {
                    reader.read();
                }
            }
        } catch (IOException ex) {
        }
    }

}
