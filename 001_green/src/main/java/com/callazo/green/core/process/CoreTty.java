package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

/**
 * The CoreTty class represents a TTY (terminal or process) with buffered
 * input and output.
 *
 * Each TTY consists of the main refs to streams (physicalReader and physicalWriter)
 * and buffered read/write streams (appReader and appWriter) to be used by
 * the application software.
 *
 * In addition, the tty handles low-level interrupt and break
 */

public class CoreTty {
    private static final CJTrace trace = new CJTrace(CoreTty.class);

    /**
     * Not synchronized, so ttys built at the same time on different threads can get the same
     * number. Normal ttys count from 1; 0 is the placeholder tty.
     */
    private static   int instanceCounter = 1;

    private String name;
    private int    number;
    private boolean closed;

    protected CoreReader physicalReader;
    protected CoreWriter physicalWriter;

    protected CoreBufferedReader appReader;
    protected CoreWriter appWriter;

    protected CorePipedReader readPipe;

    private Thread               inputPump;
    private CoreProcess           controlledProcess;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return closed ? name + "(closed)" : name;
    }

    public String toString() {
        return getName();
    }

    public CoreBufferedReader getReader() {
        return appReader;
    }

    public CoreWriter getWriter() {
        return appWriter;
    }

    public int getTtyNumber() {
        return number;
    }

    public boolean getEcho() {
        return appReader.getEcho();
    }

    public boolean setEcho(boolean f) {
        return appReader.setEcho(f);
    }

    public String getSourceAddress() {
        return null;
    }

    //
    // Dummy constructor for trick /dev/null needs
    //
    public CoreTty() {
        number = 0;
        name = "tty0";

        appReader = new CoreBufferedReader();

        appWriter = new CoreWriter();

        if (trace.detail) trace.info("creating " + this.toString());
    }

    //
    // Normal constructor.
    //
    public CoreTty(CoreReader physicalReader, CoreWriter physicalWriter) {
        number = instanceCounter++;
        this.physicalReader = physicalReader;
        this.physicalWriter = physicalWriter;

        name = "tty" + number;

        if (trace.detail) trace.info("creating " + this.toString());

        try {
            readPipe = new CorePipedReader();

            // The application reads what the pump thread writes into readPipe, not the physical
            // stream, so the pump can take out ^C and ^\ first.
            appReader = new CoreBufferedReader(readPipe, "tty" + number + "ipr");

            // The appWriter is the physical writer itself; data written
            // flows straight through to physicalWriter.
            appWriter = physicalWriter;

            // Set data-flow compatibility to the /dev/tty abstraction
            appWriter.setIsTty(true);
            appReader.setIsTty(true);

            // The line discipline reads the pipe and echoes to the physical writer.
            appReader.setLineDiscipline(new CoreTerminalLineDiscipline(appReader, appWriter));

            // Create and start the input pump
            inputPump = new Thread(name + " input pump") {
                public void run() {
                    pumpInput();
                }
            };
            inputPump.start();
        } catch (Exception ioe) {
            if (trace.general) trace.error(this.toString() + " tty constructor exception: " + ioe);
            // On failure the tty is marked closed and may have no pump, so reads will not get
            // input.
            closed = true;
        }
    }

    //
    // Set the process that this tty controls.  Used
    // for sending signals.
    //
    public CoreProcess setControlledProcess(CoreProcess newProcesss) {
        CoreProcess temp   = controlledProcess;
        controlledProcess = newProcesss;
        return temp;
    }

    //
    // Close the tty.  This is mainly used to notify other threads
    // that the tty is dead...it is used to coordinate with
    // thread which are part of the Tty itself.
    //
    public synchronized void close() {
        closed = true;
    }

    //
    // Pump input from physicalInput, possibly injecting signals
    // into the associated (target) thread.
    //
    private void pumpInput() {
        while (!closed) {
            // Blocks here, so close() only stops the loop once this read returns.
            char ch = (char)physicalReader.read();

            if (trace.verbose) trace.info(this.toString() + " physicalReader read "+ ch +"("+ Integer.toString(ch) +")");

            if (ch == 0xFFFF) {
                if (trace.verbose) trace.info(this.toString() + " physicalReader ran dry.");
                // Closing the pipe lets the application reader see EOF instead of blocking.
                readPipe.close();
                close();
                continue;
            }

            if (ch == '\003') { // Interrupt: Control-C parsing
                if (trace.detail) trace.info(this.toString() + " physicalReader read ^C.");
                // Pending input is thrown away so the interrupt is not stuck behind typed-ahead
                // text. The ^C itself is still passed on so the line discipline throws its
                // interrupt exception.
                readPipe.flush();
                readPipe.write(ch);
                if (controlledProcess != null) {
                    if (trace.detail) trace.info(this.toString() + " sending INT signal to " + controlledProcess);
                    controlledProcess.raise(CoreSignal.SIGINT);
                }
                continue;
            }

            // Unlike ^C, ^\ is not passed into the pipe; only the signal is raised.
            if (ch == '\u001c') {  // Break: Control-backslash parsing
                if (trace.detail) trace.info(this.toString() + " physicalReader read ^\\");
                readPipe.flush();
                if (controlledProcess != null) {
                    if (trace.detail) trace.info(this.toString() + " sending QUIT signal to " + controlledProcess);
                    controlledProcess.raise(CoreSignal.SIGQUIT);
                }
                continue;
            }

            readPipe.write(ch);
        }

        close();
        if (trace.detail) trace.info(this.toString() + " pumpInput ended");
    }
}
