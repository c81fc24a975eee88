package com.callazo.green.core.process;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

public class CorePushbackReader extends PushbackReader {
    private static final CJTrace        trace = new CJTrace(CorePushbackReader.class);

    public int                          column;


    public CorePushbackReader (Reader r) {
        // Holds up to 100 pushed-back characters; unreading more makes unread throw.
        super(r, 100);
    }
    public CorePushbackReader (Reader r, int bufferSize) {
        super(r, bufferSize);
    }


    /**
     * Returns -1 on end of input only when no characters were copied; otherwise returns the
     * number of characters copied.
     */
    public int read (char[] cbuf, int off, int len) {
        // Reads through read() one character at a time, so escapes are decoded and column advances
        // here too.
        for (int i=0; i < len; i++) {
            int ch = read();
            if (ch == -1) return (i > 0 ? i : -1);
            cbuf[off+i] = (char)ch;
        }
        return (len);
    }

    /**
     * At end of input the -1 is not pushed back, so repeated peeks keep returning -1. A decoded
     * escape is pushed back as its single character.
     */
    public int peek () {
        int ch = read();
        unread(ch);
        return (ch);
    }

    public int read () {
        int ch = readRaw();
        column++;
        if (ch == '\\') {
            int u = readRaw();
            if (u == 'u') {
                // intercept unicodes
                StringBuffer in = new StringBuffer();
                for (int i=0; i < 4; i++) {
                    in.append((char)readRaw());
                }
                try {
                    ch = Integer.parseInt(in.toString(), 16);
                } catch (NumberFormatException ex) {
                    // Malformed hex digits give -1, which callers cannot tell apart from end of
                    // input.
                    ch = -1;
                }
            } else {
                if (u != -1) unread(u);
            }
        }
        return (ch);
    }

    public void unread (int ch) {
        // Ignoring -1 lets callers hand back whatever read returned without checking for end of
        // input first.
        if (ch == -1) {
            return;
        }
        if (column != 0) {
            column--;
        }
        try {
            super.unread(ch);
        } catch (IOException ex) {
            trace.error("unget '" + (char)ch + "', column=" + column);
            throw new CJRuntimeException("ungetting a '" + (char)ch + "', too many pushback chars?");
        }
    }

    /**
     * Unlike the other unread forms, this one leaves column unchanged.
     */
    public void unread (char[] cbuf) {
        try {
            super.unread(cbuf);
        } catch (IOException ex) {
            throw new CJRuntimeException("unread: " + ex);
        }
    }

    public void unread (char[] cbuf, int off, int len) {
        column -= len;
        if (column < 0) column = 0;
        try {
            super.unread(cbuf, off, len);
        } catch (IOException ex) {
            throw new CJRuntimeException("unread: " + ex);
        }
    }

    /**
     * Maps an I/O error to -1, so failures look like end of input to every reader method.
     */
    private int readRaw () {
        try {
            return (super.read());
        } catch (IOException ex) {
            return (-1);
        }
    }
}
