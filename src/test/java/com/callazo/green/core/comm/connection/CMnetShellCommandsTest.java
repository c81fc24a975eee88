package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The shell's module commands over the CMnet/IP connection (started behind the licence check) to
 * the gateway stand-in: modstat, a point read and zap of its module 8, the gateway's who-are-you
 * and the module's output colors and primes, each answered from the stand-in's state.
 */
public class CMnetShellCommandsTest
{
    private static int telnetPort;

    @BeforeClass
    public static void startSystemAndShell() throws Exception
    {
        SimulatedCMnetSystem.open("cmnetshellsys", 47962);
        // "CHK" is the system name the wru answers must report.
        SimulatedCMnetSystem.gateway.site(SimulatedCMnetSystem.SITE, "CHK");
        // The readfile answer comes from these status bytes: 0x41, 0xA8, 0, 7 read back as "41 a8
        // 00 07". The output values reappear as FB=3 color=2 prime=21.5.
        SimulatedCMnetSystem.gateway.module(SimulatedCMnetSystem.MODULE).status(15, 0x41, 0xA8, 0, 7).output(3, 2, 21.5);
        SimulatedCMnetSystem.startInConnectionManager();
        // Nora is given both manual-command privileges, the plain and the advanced field one,
        // which the module commands are run under.
        TestOperators.add("nora", "Nora", "Birch-58", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD);
        // One telnetd serves the class, on the port it returns.
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedCMnetSystem.close();
    }

    /**
     * The 120000 timeout keeps a shell that never answers from hanging the build.
     */
    @Test(timeout = 120000)
    public void theModulesCommandsAreAnsweredFromTheGateway() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("nora", "Birch-58");
            // Moving to the module's path makes the following commands act on module 8.
            t.command("cd " + SimulatedCMnetSystem.modulePath);
            String modstat = t.command("modstat");
            assertTrue(modstat, modstat.contains("Module 08 Test module") && modstat.contains("restarts 0"));

            String here = t.command("cmnet here");
            assertTrue(here, here.contains("CMnet address: (1,5,8,15)"));
            String read = t.command("cmnet readfile s 0 4");
            assertTrue(read, read.contains("0000: 41 a8 00 07"));

            t.command("zap");
            assertEquals(1, SimulatedCMnetSystem.gateway.module(SimulatedCMnetSystem.MODULE).getRestarts());
            modstat = t.command("modstat");
            assertTrue(modstat, modstat.contains("restarts 1"));

            String outputs = t.command("cmnet pc");
            assertTrue(outputs, outputs.contains("Module=8 FB=3 color=2 prime=21.5"));

            String wru = t.command("cmnet wru");
            assertTrue(wru, wru.contains("wrusite=1 maxnet=9 ipAddress=127.0.0.57") && wru.contains("systemName=CHK version=V6"));
            // a gateway of the old firmware refuses the new form: the old one is asked
            SimulatedCMnetSystem.gateway.oldFirmware();
            wru = t.command("cmnet wru");
            assertTrue(wru, wru.contains("wrusite=1 systemName=CHK version=Exec V5"));
            t.exit();
        }
    }
}
