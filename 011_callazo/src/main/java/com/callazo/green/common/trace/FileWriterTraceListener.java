/*
 * Appends each trace event to a text file as one line: time, an error marker for errors, class
 * name and message. The throwable's stack trace follows when one is given. The file is opened once
 * in the constructor, and FileWriter without append empties any existing content.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileWriterTraceListener implements CJTrace.Listener {
    private static final DateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yy");
    private final PrintWriter traceFileWriter;

    public FileWriterTraceListener(File traceFile) throws IOException {
        traceFileWriter = new PrintWriter(new BufferedWriter(new FileWriter(traceFile)));
    }

    public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
        synchronized (traceFileWriter) {
            traceFileWriter.print(df.format(time));
            traceFileWriter.print(": ");
            if (isError) traceFileWriter.print("*** ERROR *** ");
            traceFileWriter.print(traceFor.getClassName());
            traceFileWriter.print(": ");
            traceFileWriter.println(msg);
            if (t != null) {
                t.printStackTrace(traceFileWriter);
            }

            // Flushing after every event puts each line in the file even if the writer is never
            // closed.
            traceFileWriter.flush();
        }
    }
}
