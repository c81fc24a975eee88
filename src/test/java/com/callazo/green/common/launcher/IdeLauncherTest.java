package com.callazo.green.common.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IdeLauncher, run as a user would from an install folder: it runs the class of the launcher file
 * in its own JVM, with the arguments given to it; the real server ends that JVM at its licence
 * refusal with the problem code.
 */
public class IdeLauncherTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runsTheServerInItsOwnJvmUpToTheLicenceRefusal() throws Exception
    {
        // The shipped settings go into the working folder, which acts as the install folder; a
        // missing resource makes Files.copy throw.
        for (String name : new String[]{"local.properties", "core.properties"})
            try (InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
                Files.copy(in, new File(folder.getRoot(), name).toPath());
            }
        Properties p = new Properties();
        // The launcher file names Core as the class to run, with this test's class path.
        p.setProperty("cjgreen.monitoredapp.class", Core.class.getName());
        p.setProperty("cjgreen.monitoredapp.cp", System.getProperty("java.class.path"));
        File settings = new File(folder.newFolder("launchers"), "ide.properties");
        try (FileWriter writer = new FileWriter(settings)) {
            p.store(writer, null);
        }
        File console = new File(folder.getRoot(), "console.log");
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Dcjgreen.properties.file.path=" + settings.getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"), IdeLauncher.class.getName(), "WEBSERVER")
            .directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(console).start();
        // destroyForcibly runs before the assertion so a hung JVM never outlives the test.
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroyForcibly();
        assertTrue(ended);
        String output = new String(Files.readAllBytes(console.toPath()));
        // The console output is the message, so a failure shows what the server printed.
        assertEquals(output, MonitoredLauncher.EXIT_PROBLEM, process.exitValue());
        assertTrue(output, output.contains("FATAL ERROR - License file does not exist or is corrupt."));
        assertTrue(output, output.contains("Web Server shutting down"));
    }
}
