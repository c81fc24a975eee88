package com.callazo.green.core.main;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The server's system console: CoreSystemTerminal runs a login prompt on the process's standard
 * input and output, and a signed-in operator's typed command prints its result there.
 */
public class CoreSystemTerminalShellTest
{
    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void consoleLoginRunsTypedCommands() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("consolesys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "consolesys");
        CoreDatabaseServer.openForServer();
        TestOperators.add("hank", "Hank", "Alder-64", PrivilegeSet.FUNC_MANUAL_COMMANDS);

        PipedOutputStream keyboard = new PipedOutputStream();
        // Reads block until the test writes to keyboard, so the terminal waits for each typed
        // line.
        InputStream in = new PipedInputStream(keyboard);
        ByteArrayOutputStream screen = new ByteArrayOutputStream();
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        // The terminal must take these streams during createSystemTerminal. They are put back
        // right after, yet its later output still lands in screen.
        System.setIn(in);
        // Autoflush, so each line printed reaches screen without waiting for a buffer to fill.
        System.setOut(new PrintStream(screen, true, "US-ASCII"));
        try
        {
            CoreSystemTerminal.createSystemTerminal();
        }
        finally
        {
            // Restored in finally, so a failed start does not leave other tests on the piped
            // streams.
            System.setIn(oldIn);
            System.setOut(oldOut);
        }

        waitFor(screen, "login:");
        keyboard.write("hank\nAlder-64\n".getBytes(StandardCharsets.US_ASCII));
        keyboard.flush();
        waitFor(screen, "]$ ");
        keyboard.write("whoson\n".getBytes(StandardCharsets.US_ASCII));
        keyboard.flush();
        String shown = waitFor(screen, "Hank [telnet]");
        assertTrue(shown, shown.contains("ID   User Info - Current Location - Idle Time"));
        keyboard.write("exit\n".getBytes(StandardCharsets.US_ASCII));
        keyboard.flush();
        // The second Welcome shows that exit brought the console back to a fresh login, not that
        // it ended.
        waitFor(screen, "Welcome to \"consolesys\"", 2);
    }

    private static String waitFor(ByteArrayOutputStream screen, String mark) throws InterruptedException
    {
        return waitFor(screen, mark, 1);
    }

    /** Waits until the screen shows the mark the given number of times. */
    private static String waitFor(ByteArrayOutputStream screen, String mark, int times) throws InterruptedException
    {
        // 200 tries of 50 ms, about 10 s, before failing.
        for (int i = 0; i < 200; i++)
        {
            String shown = new String(screen.toByteArray(), StandardCharsets.US_ASCII);
            // Limit -1 keeps trailing empty pieces, so n marks always give n+1 pieces, even when
            // the mark ends the text. For example, "a]$ " split on "]$ " gives ["a", ""], length
            // 2, more than 1.
            if (shown.split(java.util.regex.Pattern.quote(mark), -1).length > times)
                return shown;
            Thread.sleep(50);
        }
        fail("no \"" + mark + "\" on the console: " + new String(screen.toByteArray(), StandardCharsets.US_ASCII));
        // fail throws, so this return is never reached.
        return null;
    }
}
