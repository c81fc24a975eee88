package com.callazo.green.core.main;

import com.callazo.green.core.data.CoreTestInstalls;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Core.main in an install folder with the shipped settings and no licence: the start ends at the
 * code's own licence refusal, on the console and in the fault log, and the process exits with a
 * problem code. It runs as its own process, since the refusal ends the JVM.
 */
public class CoreStartLicenceRefusalTest
{
    @Test
    public void startRefusesWithoutALicence() throws Exception
    {
        File install = CoreTestInstalls.get();
        File out = new File(install, "start.out");
        // A separate JVM with this JVM's java.home and classpath, since the refusal ends the
        // process. Headless needs no display. The install folder is the working directory, and
        // stderr is merged into the same file.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                             "-Djava.awt.headless=true",
                                             "-cp", System.getProperty("java.class.path"),
                                             Core.class.getName(), "WEBSERVER")
                .directory(install).redirectErrorStream(true).redirectOutput(out).start();
        // waitFor returns false if the process is still running after 60 s. exitValue would throw
        // then, so this check must come first.
        assertTrue("the start did not end", process.waitFor(60, TimeUnit.SECONDS));
        String console = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);

        assertNotEquals(console, 0, process.exitValue());
        assertTrue(console, console.contains("FATAL ERROR - License file does not exist or is corrupt."));
        assertTrue(console, !console.contains("startup complete"));
        // The refusal must also reach the fault log, not only the console.
        assertTrue("no fault log line", faultLogContains(new File(install, "logs"), "FATAL ERROR - License file does not exist or is corrupt."));
    }

    /**
     * Searches the logs tree for any fault.txt holding the text. A missing folder makes listFiles
     * return null, which reads as not found.
     */
    private static boolean faultLogContains(File dir, String text) throws Exception
    {
        File[] files = dir.listFiles();
        if (files == null)
            return false;
        for (File file : files)
        {
            if (file.isDirectory() ? faultLogContains(file, text)
                                   : file.getName().equals("fault.txt")
                                     && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(text))
                return true;
        }
        return false;
    }
}
