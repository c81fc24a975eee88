/*
 * Writes every comm-environment log and debug message to standard output, each on one line with a
 * prefix naming its kind. Error and info lines also carry the error number. The three debug
 * writers append the exception's stack trace text from CJIO.traceToString after " : ", but only
 * when an exception is passed. No files are held, so closeFiles does nothing.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * Allows and external object to consume the log messages from the comm environment layer
 */
public class LogConsumerImpl implements ILogConsumer {
    private static final CJTrace trace = new CJTrace(LogConsumerImpl.class);

    public void logError(int errorNumber, String message) {
        System.out.println("Error: " + errorNumber + " : " + message);
    }

    public void logInfo(int errorNumber, String message) {
        System.out.println("Info: " + errorNumber + " : " + message);
    }

    public void fatalError(String message) {
        System.out.println("Fatal Error: " + message);
    }

    public void writeBACnetDebugError(String message, Throwable ex) {
        // The empty default makes a null exception add nothing, so the line ends right after the
        // message.
        String error = "";
        if (ex != null)
            error = " : " + CJIO.traceToString(ex);

        System.out.println("BACnet Debug: " + message + error);
    }

    public void writeCMnetDebugError(String message, Throwable ex) {
        String error = "";
        if (ex != null)
            error = " : " + CJIO.traceToString(ex);

        System.out.println("CMnet Debug: " + message + error);
    }

    public void writeCcnDebugError(String message, Throwable ex) {
        String error = "";
        if (ex != null)
            error = " : " + CJIO.traceToString(ex);

        System.out.println("Ccn Debug: " + message + error);
    }

    public void closeFiles() {
        // nothing to do
    }
}
