package com.callazo.green.addonsupport;

import java.io.Writer;

import org.jetbrains.annotations.Nullable;

/**
 * A Class used for logging messages to a file. Depending on the logger, the messages could be
 * date stamped or not.
 */

abstract public class FileLogger extends Writer {

    /**
     * Print the given string without additional date and time information.
     *
     * @param msg the string to print
     */
    public abstract void print(@Nullable String msg);

    /**
     * Print the given string preceded by the date and time.
     *
     * @param msg the string to print
     */
    public abstract void println(@Nullable String msg);

    /**
     * Print the given <code>Throwable</code> and stack trace, preceded by a datestamp and
     * appropriate formatting.
     *
     * @param t the exception to print
     */
    public abstract void println(@Nullable  Throwable t);

    /**
     * Print a blank line without date information.
     */
    public abstract  void println();
}
