package com.callazo.installer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs a command line as a child process: the given input stream feeds its standard input, its
 * standard output is copied to the given output stream, and its error output is kept for
 * getOutput().
 */
public class ExternalProcess
{
    private final InputStream input;
    private final OutputStream output;
    private final String[] commandLine;
    private final ByteArrayOutputStream errorOutput = new ByteArrayOutputStream();
    private Process process;
    private Thread outputPump;
    private Thread errorPump;

    public ExternalProcess(InputStream input, OutputStream output, String[] commandLine)
    {
        this.input = input;
        this.output = output;
        this.commandLine = commandLine;
    }

    public void start()
    {
        try {
            process = new ProcessBuilder(commandLine).start();
        } catch (IOException e) {
            // A failed start is kept as error output; process stays null, so waitFor returns -1.
            errorOutput.writeBytes(String.valueOf(e.getMessage()).getBytes());
            return;
        }
        Thread inputPump = pump(input, process.getOutputStream());
        // The input pump is a daemon and never joined, so an input that never ends cannot block
        // waitFor or JVM exit.
        inputPump.setDaemon(true);
        inputPump.start();
        outputPump = pump(process.getInputStream(), output);
        outputPump.start();
        errorPump = pump(process.getErrorStream(), errorOutput);
        errorPump.start();
    }

    public int waitFor() throws InterruptedException
    {
        if (process == null) {
            return -1;
        }
        int exitCode = process.waitFor();
        // Joining the pumps ensures all output and error text is copied; getOutput is complete
        // only after waitFor returns.
        outputPump.join();
        errorPump.join();
        return exitCode;
    }

    public String getOutput()
    {
        return errorOutput.toString();
    }

    private static Thread pump(final InputStream from, final OutputStream to)
    {
        return new Thread(new Runnable() {
            public void run()
            {
                try {
                    Utility.streamCopy(from, to);
                    // The flush runs once the process's stream reaches its end.
                    to.flush();
                } catch (IOException e) {
                    // the other side went away: the process ended
                }
            }
        });
    }
}
