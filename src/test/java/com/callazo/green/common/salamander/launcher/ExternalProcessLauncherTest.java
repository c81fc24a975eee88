package com.callazo.green.common.salamander.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class ExternalProcessLauncherTest
{
    /** The child: prints more to its error stream than a pipe holds, then exits. */
    public static class Child
    {
        public static void main(String[] args)
        {
            for(int i = 0; i < 200000; i++)
                System.err.print('.');
            System.err.flush();
        }
    }

    @After
    public void endLeftChildren()
    {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    @Test(timeout = 20000)
    public void aChildThatPrintsMuchToItsErrorStreamRunsToItsEnd() throws Exception
    {
        final int[] exitCode = {-1};
        ExternalProcessLauncher launcher = new ExternalProcessLauncher(new ExternalProcessLauncher.ProcessStatus()
        {
            public void processStartingUp() {}
            public void processRunning() {}
            public void processShuttingDown() {}
            public void processTerminated(int errorCode) { exitCode[0] = errorCode; }
            public void receiveMessage(String message) {}
            public void receiveError(String s) {}
            public void receiveTrace(String s) {}
            public boolean reportHeartBeat() { return false; }
        });
        String classDir = new File(ExternalProcessLauncherTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        launcher.run(new String[] {System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", classDir, Child.class.getName()});
        assertEquals(0, exitCode[0]);
    }
}
