/*
 * Starts a child process, usually a Java VM, passes its combined standard and error output to a
 * ProcessStatus listener in raw chunks, and lets the caller write strings to the child's standard
 * input. runJavaApp builds the command line from VMParameters and hands it to run. run blocks the
 * calling thread until the child exits. run sets the process handle and both streams as shared
 * fields, so sendString does anything only once run has started the child, which means calling it
 * from another thread. Liveness is checked by polling exitValue, and that same check reports
 * heartbeats and the exit code.
 */
package com.callazo.green.common.salamander.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * This is Class wraps other java process.
 */
public class ExternalProcessLauncher {

    /**
     * An inner (non-static) class, so instances can only be created through an
     * ExternalProcessLauncher instance.
     */
    public class ReportChildProcessException extends Exception {
        public ReportChildProcessException() {
        }

        public ReportChildProcessException(String message) {
            super(message);
        }
    }

    /**
     * JVM parameter interface
     */
    public interface VMParameters {
        String getJrePath();

        String getInitialHeapSize();

        String getMaxHeapSize();

        String getClassPath();

        String getMainClass();

        String getMainArgs();
    }

    /**
     * Listener set by the constructor; it receives output chunks, errors, heartbeats and the exit
     * code.
     */
    private ProcessStatus status;

    /**
     * Notification interface from the wrapped process
     */
    public interface ProcessStatus {
        void processStartingUp();

        void processRunning();

        void processShuttingDown();

        void processTerminated(int errorCode);

        void receiveMessage(String message);  // Output from the process, its error output included

        /**
         * Called when the child fails to start, or when reading from or writing to it fails.
         */
        void receiveError(String s);

        void receiveTrace(String s);

        // returns true when it is time to report that the process is still running
        boolean reportHeartBeat();
    }

    private Process childProcess;
    private DataInputStream childProcessInputStream;
    private DataOutputStream childProcessOutputStream;

    /**
     * Upper bound of bytes per read; a chunk boundary can fall mid-line or mid-character, so one
     * message may hold only part of a line.
     */
    private static final int INPUT_BUFFER_SIZE = 1000;

    public ExternalProcessLauncher(ProcessStatus output) {
        status = output;
    }

    public void runJavaApp(VMParameters parameters) {
        // Each getter result becomes exactly one argument, so getMainArgs reaches the child as a
        // single argument even if it contains spaces, and the heap-size values are passed verbatim
        // where JVM options go.
        String[] command = {
                parameters.getJrePath(),
                parameters.getInitialHeapSize(),
                parameters.getMaxHeapSize(),
                "-classpath",
                parameters.getClassPath(),
                parameters.getMainClass(),
                parameters.getMainArgs()
        };
        run(command);
    }

    public void run(String[] callAndArgs) {
        try {
            // The child's error output comes in with its normal output, so it cannot fill a pipe
            // that nothing reads.
            childProcess = new ProcessBuilder(callAndArgs).redirectErrorStream(true).start();
            childProcessInputStream = new DataInputStream(new BufferedInputStream(childProcess.getInputStream()));
            childProcessOutputStream = new DataOutputStream(new BufferedOutputStream(childProcess.getOutputStream()));
        } catch (IOException e) {
            status.receiveError("Can't start child process " + e.getMessage());
        }

        // Starts at -1 so that nothing is sent to the listener until a read has succeeded.
        int byteCount = -1;
        // The loop ends only once exitValue succeeds; because read blocks, the heartbeat check
        // runs between chunks rather than on a timer.
        while (isChildProcessStillRunning()) {
/* The process is alive; report a heartbeat if one is due */
            if (status.reportHeartBeat())
                status.processRunning();
            byte[] resultBuffer = new byte[INPUT_BUFFER_SIZE];
/* read raw bytes of the process output */
            try {
                // Returns up to 1000 bytes, or -1 at end of stream.
                byteCount = childProcessInputStream.read(resultBuffer);
            } catch (IOException io) {
                status.receiveError("IO error - " + io.getMessage());
            }
            if (byteCount != -1) {
                // Decoded with the platform default charset and trimmed, e.g. "ok\n" arrives as
                // "ok".
                String result = new String(resultBuffer, 0, byteCount).trim();
                status.receiveMessage(result);
            }
        }
    }

    /**
     * Polls instead of waiting: exitValue throws IllegalThreadStateException while the child runs.
     * Every call made after exit reports processTerminated again. Returns false if no child was
     * ever started.
     */
    private boolean isChildProcessStillRunning() {
        if (childProcess != null) {
            try {
                int exitCode = childProcess.exitValue();
                status.processTerminated(exitCode);
                return false;
            } catch (IllegalThreadStateException e) {
                if (status.reportHeartBeat())
                    status.processRunning();
                return true;
            }
        }
        return false;
    }

    /**
     * writeBytes sends the low byte of each char, and the flush makes the child see the string
     * immediately. A confirmation is then echoed through receiveMessage. Does nothing if the child
     * is not running.
     */
    public void sendString(String message) {
        if (isChildProcessStillRunning()) {
            try {
                childProcessOutputStream.writeBytes(message);
                childProcessOutputStream.flush();
                status.receiveMessage("sent " + message + " to process\n");
            } catch (IOException e) {
                status.receiveError("Can't send " + message + " to process");
            }
        }
    }
}
