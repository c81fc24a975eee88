package com.callazo.green.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs a command line as a child process and keeps what it prints (its output and error output
 * together) for getOutput.
 */
public class ExternalProcess
{
    private final String[] commandLine;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Process process;
    private Thread outputReader;

    public ExternalProcess(String[] commandLine)
    {
        this.commandLine = commandLine;
    }

    /**
     * Starts the process; if it cannot be started, the reason becomes its output.
     */
    public void start()
    {
        try
        {
            // Error output is merged so one reader drains both streams and the child never blocks
            // on a full pipe.
            process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
        }
        catch (IOException e)
        {
            synchronized (output)
            {
                // String.valueOf turns a null message into "null"; bytes use the platform charset.
                output.writeBytes(String.valueOf(e.getMessage()).getBytes());
            }
            return;
        }
        final InputStream in = process.getInputStream();
        outputReader = new Thread(new Runnable()
        {
            public void run()
            {
                byte[] buffer = new byte[4096];
                try
                {
                    int n;
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((n = in.read(buffer)) > 0)
                    {
                        // Locked because getOutput may read while this thread appends.
                        synchronized (output)
                        {
                            output.write(buffer, 0, n);
                        }
                    }
                }
                catch (IOException e)
                {
                    // the process ended
                }
            }
        }, "ExternalProcess " + commandLine[0]);
        // A daemon thread, so an unfinished reader does not keep the JVM running.
        outputReader.setDaemon(true);
        outputReader.start();
    }

    /**
     * Waits for the process to end and for its output to be read.
     *
     * @return its exit code, or -1 if it did not start
     */
    public int waitFor() throws InterruptedException
    {
        if (process == null)
            return -1;
        int exitCode = process.waitFor();
        // Joining after exit makes sure all output is read before getOutput is called.
        outputReader.join();
        return exitCode;
    }

    /**
     * Ends the process and waits until it has ended.
     */
    public void stop() throws InterruptedException
    {
        if (process != null)
            process.destroy();
        // If the process never started, this returns without waiting.
        waitFor();
    }

    public String getOutput()
    {
        synchronized (output)
        {
            // Decoded with the platform charset.
            return output.toString();
        }
    }
}
