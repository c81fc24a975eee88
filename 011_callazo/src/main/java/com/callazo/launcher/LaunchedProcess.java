/*
 * Wraps a started Process with two threads that copy its standard output and standard error,
 * character by character, to this JVM's standard output and, when given, into MessageBuffers. The
 * threads start in the constructor, so the child's output is drained from the moment the wrapper
 * exists. waitFor waits for exit and then joins both threads, so all output has been copied before
 * the exit code is returned. logError writes timestamped messages to the optional log and always
 * to standard error.
 */
package com.callazo.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;

public class LaunchedProcess {
    private Process process;
    private PrintWriter log;

    private OPump outputPump;
    private OPump errorPump;

    public LaunchedProcess(Process process, PrintWriter log, MessageBuffer outputMessageBuffer, MessageBuffer errorMessageBuffer) {
        this.process = process;
        this.log = log;

        // The flag picks the stream: false reads the child's standard output, true its standard
        // error.
        outputPump = new OPump(process, false, outputMessageBuffer);
        errorPump = new OPump(process, true, errorMessageBuffer);

        // Started at once so the child's pipes keep being read; a child whose pipe buffer fills up
        // with nobody reading can block.
        outputPump.start();
        errorPump.start();
    }

    public int waitFor() throws InterruptedException {
        int exitCode = process.waitFor();

        // Joined after exit so output still buffered in the pipes is copied; each pump ends when
        // read returns -1.
        outputPump.join();
        errorPump.join();

        return exitCode;
    }

    public Process getProcess() {
        return process;
    }

    public PrintWriter getLog() {
        return log;
    }

    void logError(String msg) {
        logError(msg, null);
    }

    /**
     * With a null log only standard error receives the message.
     */
    void logError(String msg, Throwable t) {
        Date logDate = new Date();
        if (log != null) {
            log.print(logDate.toString());
            log.print(" ");
            log.println(msg);
            if (t != null) {
                t.printStackTrace(log);
            }
            log.flush();
        }

        // Always echo to stderr
        System.err.print(logDate);
        System.err.print(' ');
        System.err.println(msg);
        if (t != null) {
            t.printStackTrace(System.err);
        }
    }


    private class OPump extends Thread {
        private Process process;
        private boolean pumpErrors;
        private MessageBuffer msgStorage;

        private OPump(Process process, boolean pumpErrors, MessageBuffer msgStorage) {
            this.process = process;
            this.pumpErrors = pumpErrors;
            this.msgStorage = msgStorage;
        }

        @Override
        public void run() {
            InputStream is;
            if (pumpErrors) {
                is = process.getErrorStream();
            } else {
                is = process.getInputStream();
            }

            try {
                int i;
                while ((i = is.read()) != -1) {
                    // One byte becomes one char with no charset decoding. Both pumps print to
                    // System.out, so the child's standard error also shows on this JVM's standard
                    // output.
                    char c = (char) i;
                    System.out.print(c);

                    if (msgStorage != null) {
                        msgStorage.append(c);
                    }
                }
            } catch (IOException ignore) {
                // process has terminated
            } catch (Throwable e) {
                // Any other throwable is logged with an "epump" or "opump" prefix, and that pump
                // thread then ends.
                logError((pumpErrors ? "e" : "o") + "pump throwable:", e);
            }
        }
    }
}
