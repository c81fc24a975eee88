/*
 * Prints info events to standard output and errors to standard error. Each line carries its level
 * and the event time in the default locale's time format, and optionally the last two parts of the
 * class name. When a throwable is given, a tab and its text follow the line.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.text.DateFormat;
import java.util.Date;

/**
 * This class implements a tracer listener outputs to the standard out and error streams
 */
public class SystemOutTraceListener implements CJTrace.Listener {
    /**
     * When true, lines include the shortened class name from getPackageClass.
     */
    private boolean showPkgClass = false;

    public SystemOutTraceListener() {}

    public SystemOutTraceListener(boolean showPkgClass) {this.showPkgClass = showPkgClass;}

    public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
        if (isError)
            error(time, traceFor.getClassName(), msg, t);
        else
            info(time, traceFor.getClassName(), msg, t);
    }

    protected void info(Date timestamp, String source, String message, Throwable t) {
        // A new formatter is taken per call, so each output line uses its own instance.
        DateFormat df = DateFormat.getTimeInstance();
        if (showPkgClass)
            System.out.println("INFO:(" + df.format(timestamp) + ") " + getPackageClass(source) + " " + message);
        else
            System.out.println("INFO:(" + df.format(timestamp) + ") " + message);

        if (t != null) {
            System.out.println("\t" + CJIO.traceToString(t));
        }
    }

    protected void error(Date timestamp, String source, String message, Throwable t) {
        DateFormat df = DateFormat.getTimeInstance();
        if (showPkgClass)
            System.err.println("ERROR:(" + df.format(timestamp) + ") " + getPackageClass(source) + " " + message);
        else
            System.err.println("ERROR:(" + df.format(timestamp) + ") " + message);

        if (t != null) {
            System.err.println("\t" + CJIO.traceToString(t));
        }
    }

    /**
     * Keeps the last two dot-separated parts: com.x.Foo becomes x.Foo, and a name with no dot such
     * as Foo is returned as is.
     */
    private String getPackageClass(String fullyQualified) {
        String[] parts = fullyQualified.split("\\.");

        if (parts.length > 1)
            return parts[parts.length - 2] + "." + parts[parts.length - 1];
        else
            return parts[0];
    }
}
