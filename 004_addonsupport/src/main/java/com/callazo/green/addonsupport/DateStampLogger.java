package com.callazo.green.addonsupport;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * A file logger that appends to its file and stamps each line with the date and time.
 */
class DateStampLogger extends FileLogger {
    /**
     * Each write opens this file in append mode and closes it right after, so nothing stays open
     * between writes.
     */
    private final File file;

    DateStampLogger(File file) {
        this.file = file;
    }

    /**
     * Adds no stamp. Text printed before a println therefore lands ahead of that println's stamp
     * on the same line. A null message is written as "null".
     */
    public void print(@Nullable String msg) {
        append(String.valueOf(msg));
    }

    public void println(@Nullable String msg) {
        // Stamp first, then the message and a line separator. A null message prints as "null"
        // through string concatenation.
        append(stamp() + msg + System.lineSeparator());
    }

    /**
     * printStackTrace ends each trace line with a separator itself, so only the null case appends
     * one.
     */
    public void println(@Nullable Throwable t) {
        StringBuilder text = new StringBuilder(stamp());
        if (t == null) {
            text.append("null").append(System.lineSeparator());
        } else {
            StringWriter trace = new StringWriter();
            t.printStackTrace(new PrintWriter(trace));
            text.append(trace);
        }
        append(text.toString());
    }

    public void println() {
        append(System.lineSeparator());
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        // Goes through write(String) so that the locking and appending stay in one place.
        write(new String(cbuf, off, len));
    }

    @Override
    public void write(String str) throws IOException {
        // Every write path ends here, so holding the lock keeps concurrent texts from interleaving
        // in the file.
        synchronized (lock) {
            // Recreates the log folder on every write, so a folder deleted while running comes
            // back.
            file.getParentFile().mkdirs();
            FileWriter out = new FileWriter(file, true);
            try {
                out.write(str);
            } finally {
                out.close();
            }
        }
    }

    @Override
    public void flush() {
        // Every write goes straight to the file.
    }

    @Override
    public void close() {
        // The file is open only during a write.
    }

    /**
     * print and println declare no IOException, so a failed write surfaces as
     * IllegalStateException naming the file.
     */
    private void append(String text) {
        try {
            write(text);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write to " + file, e);
        }
    }

    /**
     * A new SimpleDateFormat per call, since one instance must not be shared between threads. The
     * trailing space in the pattern separates the stamp from the message.
     */
    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date());
    }
}
