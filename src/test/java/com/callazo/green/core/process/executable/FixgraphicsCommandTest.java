package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shell's `fixgraphics` command over telnet on a graphics page of the system directory: a
 * restore given the page itself rather than its backup leaves the page as it is.
 */
public class FixgraphicsCommandTest
{
    private static int telnetPort;

    @BeforeClass
    public static void openSystemAndShell() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("fixgraphicssys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        // Set before openForServer so the server opens fixgraphicssys, whose directory
        // Core.getSystemDirectory gives to the test.
        CJProduct.setProperty("system_directory", "fixgraphicssys");
        CoreDatabaseServer.openForServer();

        TestOperators.add("kate", "Kate", "Maple-31", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_FILEIO);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void closeSystem()
    {
        // Guarded so teardown closes the database only when one is available.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void restoreOfThePageItselfKeepsThePage() throws Exception
    {
        File lvl5 = new File(Core.getSystemDirectory(), "graphics/lvl5");
        // mkdirs returns false when the directory already exists, so isDirectory is checked first;
        // the assertion fails only when the directory can be neither found nor made.
        assertTrue(lvl5.isDirectory() || lvl5.mkdirs());
        File page = new File(lvl5, "lobby.jsp");
        // This content is compared after the restore to show the page was left as it was.
        Files.write(page.toPath(), "<html>lobby</html>".getBytes(StandardCharsets.US_ASCII));

        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("kate", "Maple-31");
            // The path names the page itself, not a backup of it, so there is nothing to restore.
            String restored = t.command("fixgraphics -restore graphics/lvl5/lobby.jsp");
            assertTrue(restored, restored.contains("No files needed restoration"));
            t.exit();
        }
        assertEquals("<html>lobby</html>", new String(Files.readAllBytes(page.toPath()), StandardCharsets.US_ASCII));
    }
}
