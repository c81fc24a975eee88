package com.callazo.green.core.process;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.executable.Help;
import com.callazo.green.core.process.executable.Telnetd;
import com.callazo.launcher.LauncherBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The operator shell over telnet, started as the server starts it (the static.telnetd runmode
 * item: Telnetd on telnet.port, a loginprompt per connection, login, then gsh): typed commands
 * print their results, and the command line's error paths (unknown command, missing argument, no
 * login) answer as the shell does. The developer-only commands stay refused. An operator holding
 * every privilege gets the command list (help, with the class_root the launcher passes the server),
 * this week's logs (checklogs), among them a trace file it starts (debug init), and the names of
 * the privileges (privs).
 */
public class TelnetdShellTest
{

    private static int port;

    @BeforeClass
    public static void openSystemAndTelnetd() throws Exception
    {
        CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("shellsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "shellsys");
        CoreDatabaseServer.openForServer();

        TestOperators.add("carol", "Carol", "Daisy-42", PrivilegeSet.FUNC_MANUAL_COMMANDS);
        TestOperators.add("fiona", "Fiona", "Hazel-77", everyPrivilege());

        // as the WEBSERVER runmode's static.telnetd item starts it
        port = TelnetTerminal.startTelnetd();
        assertTrue(Telnetd.isTelnetAvailable());
    }

    @AfterClass
    public static void closeSystem()
    {
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void typedCommandsPrintTheirResults() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            t.login("carol", "Daisy-42");
            assertTrue(t.command("cd /trees/geographic").endsWith("[carol@" + hostName() + " geographic]$ "));
            assertTrue(t.command("ls").contains("0|site"));
            assertTrue(t.command("whoson").contains("Carol@/127.0.0.1 [telnet]"));
            assertTrue(t.command("checkintegrity site").contains("Integrity Check successful."));
            String dbstat = t.command("dbstat");
            assertTrue(dbstat, dbstat.contains("Number of rows in NODE: "));
            // whole to its last database's last table: each line's CRLF takes no character from the text
            assertTrue(dbstat, dbstat.matches("(?s).*Number of rows in AUDITLOGDATA: \\d+\r\n.*"));
            assertTrue(t.command("db").contains("db can only be run with a developer licence."));
            // the one-time password challenge keeps the developer gate: a wrong response leaves it shut
            String sudev = t.command("sudev response 00112233445566778899AABBCCDDEEFF");
            assertTrue(sudev, sudev.contains("Invalid response entered. Developer access denied."));
            assertTrue(t.command("db").contains("db can only be run with a developer licence."));
            t.exit();
        }
    }

    @Test
    public void commandLineErrorsAreReported() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            t.login("carol", "Daisy-42");
            String unknown = t.command("nosuchcommand now");
            assertTrue(unknown, unknown.contains("Command line error: nosuchcommand: command not found or not executable."));
            String missing = t.command("gsh -n");
            assertTrue(missing, missing.contains("gsh: no argument given for the -n option"));
            assertTrue(missing, missing.contains("Usage error: can't interpret command line option(s)."));
            String job = t.command("ls &");
            assertTrue(job, job.contains("This is not a job control shell."));
            t.exit();
        }
    }

    @Test
    public void noShellWithoutLogin() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            t.readUntil("login:");
            t.send("carol");
            t.readUntil("password:");
            t.send("Daisy-41");
            // refused, and back at the login prompt: the next line is a login name, not a command
            String refused = t.readUntil("login:");
            assertTrue(refused, refused.contains("couldn't login user"));
            assertFalse(refused, refused.contains(TelnetTerminal.PROMPT));
            t.send("ls");
            assertTrue(t.readUntil("password:").length() > 0);
        }
    }

    @Test
    public void helpListsTheCommandsInTheInstall() throws Exception
    {
        // the server's JVM as the launcher starts it in the install folder, with the shipped VM arguments
        File install = new File(Help.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String arg : new LauncherBuilder(new File(install, "bin/launchers/server.properties")).createLauncher("cjgreen.monitoredapp.").getVmArgs())
            if (arg.startsWith("-Dclass_root="))
                System.setProperty("class_root", new File(install, arg.substring("-Dclass_root=".length())).getPath());
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            t.login("fiona", "Hazel-77");
            String help = t.command("help");
            assertTrue(help, help.contains("================= COMMON ================="));
            assertTrue(help, help.contains("Checklogs"));
            t.exit();
        }
        finally
        {
            System.clearProperty("class_root");
        }
    }

    @Test
    public void checklogsShowsThisWeeksLogs() throws Exception
    {
        CJProduct.logFault("checklogs over telnet", null);
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            t.login("fiona", "Hazel-77");
            String list = t.command("checklogs");
            assertTrue(list, list.matches("(?s).*fault\\.txt +[\\d,]+ bytes.*"));
            String fault = t.command("checklogs fault");
            assertTrue(fault, fault.contains(" checklogs over telnet\r\n"));
            t.exit();
        }
    }

    @Test
    public void debugInitTracesIntoThisWeeksLogs() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            new File(FileLogger.getCurrentLogDirectory(), "shelltrace.txt").delete();
            t.login("fiona", "Hazel-77");
            String init = t.command("debug init shelltrace.txt");
            assertTrue(init, init.contains("Trace listener enabled."));
            String list = t.command("checklogs");
            assertTrue(list, list.matches("(?s).*shelltrace\\.txt +[\\d,]+ bytes.*"));
            t.exit();
        }
    }

    @Test
    public void privsNamesEveryPrivilege() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(port))
        {
            t.login("fiona", "Hazel-77");
            String privs = t.command("privs");
            assertTrue(privs, privs.contains("Privileges: View Geographic Tree\r\n"));
            assertTrue(privs, privs.contains("\r\nManual Commands\r\n"));
            assertFalse(privs, privs.contains("UNKNOWN"));
            t.exit();
        }
    }

    /** The int constants of PrivilegeSet but those that mark no privilege. */
    private static int[] everyPrivilege() throws Exception
    {
        List<Integer> markers = Arrays.asList(PrivilegeSet.INHERIT, PrivilegeSet.LAST_PRIVILEGE_MARKER, PrivilegeSet.XXX_PROGRAM, PrivilegeSet.UNKNOWN);
        List<Integer> privileges = new ArrayList<Integer>();
        for (Field field : PrivilegeSet.class.getFields())
            if (field.getType() == int.class && !markers.contains(field.getInt(null)) && !privileges.contains(field.getInt(null)))
                privileges.add(field.getInt(null));
        return privileges.stream().mapToInt(Integer::intValue).toArray();
    }

    private static String hostName()
    {
        return com.callazo.green.core.main.Core.getHostName();
    }
}
