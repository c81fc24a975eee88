/*
 * Writes log and debug messages to standard output, each with a category prefix and the message
 * number where one is given. fatalError prints and then ends the JVM with status -1, so callers
 * never get control back. The three debug writers append the throwable's stack trace text when one
 * is supplied, and all three print the same "BACnet Debug" prefix. closeFiles does nothing because
 * nothing is ever opened.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

public class LogConsumerImpl implements ILogConsumer {

    private static final CJTrace trace = new CJTrace(LogConsumerImpl.class);

    public void logError(int num, String msg) {
        System.out.println("Error: " + num + " : " + msg);
    }

    public void logInfo(int num, String msg) {
        System.out.println("Info: " + num + " : " + msg);
    }

    public void fatalError(String msg) {
        System.out.println("Fatal Error: " + msg);
        System.exit(-1);
    }

    public void writeBACnetDebugError(String msg, Throwable t) {
        String error = "";
        if (t != null)
            error = " : " + CJIO.traceToString(t);
        System.out.println("BACnet Debug: " + msg + error);
    }

    public void writeCMnetDebugError(String msg, Throwable t) {
        String error = "";
        if (t != null)
            error = " : " + CJIO.traceToString(t);
        System.out.println("BACnet Debug: " + msg + error);
    }
    public void writeCcnDebugError(String msg, Throwable t) {
        String error = "";
        if (t != null)
            error = " : " + CJIO.traceToString(t);
        System.out.println("BACnet Debug: " + msg + error);
    }

    public void closeFiles() {
    }
}
