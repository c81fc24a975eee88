package com.callazo.green.common.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callazo.Bootstrap;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher's "app" mode, run as a user would (Bootstrap in a JVM whose working folder is the
 * install folder): MonitoredLauncher runs in that JVM and starts MonitoredChild as a child JVM.
 */
public class MonitoredLauncherTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File counter;
    private File settings;

    /**
     * The child's only argument is the counter file's absolute path.
     */
    private void writeSettings(String vmArgs, String autoRestart) throws Exception
    {
        counter = new File(folder.getRoot(), "runs");
        writeSettings(MonitoredChild.class.getName(), counter.getAbsolutePath(), vmArgs, autoRestart);
    }

    private void writeSettings(String childClass, String childArgs, String vmArgs, String autoRestart) throws Exception
    {
        Properties p = new Properties();
        p.setProperty("cjgreen.modes", "app");
        p.setProperty("cjgreen.app.class", MonitoredLauncher.class.getName());
        p.setProperty("cjgreen.app.cp", System.getProperty("java.class.path"));
        // The launcher runs inside the boot JVM, while the child gets a JVM of its own.
        p.setProperty("cjgreen.app.new_process", "false");
        p.setProperty("cjgreen.monitoredapp.name", "child");
        p.setProperty("cjgreen.monitoredapp.class", childClass);
        p.setProperty("cjgreen.monitoredapp.cp", System.getProperty("java.class.path"));
        p.setProperty("cjgreen.monitoredapp.args", childArgs);
        p.setProperty("cjgreen.monitoredapp.vmargs", vmArgs);
        p.setProperty("cjgreen.monitoredapp.new_process", "true");
        p.setProperty("cjgreen.monitoredapp.autorestart", autoRestart);
        p.setProperty("cjgreen.monitoredapp.transportPort", "0");
        settings = new File(folder.newFolder("launchers"), "test.properties");
        try (FileWriter writer = new FileWriter(settings)) {
            p.store(writer, null);
        }
    }

    /**
     * Starts the launcher and waits for it to end, as it does once the child needs no restart.
     */
    private void boot() throws Exception
    {
        // The working folder is the temporary root, acting as the install folder; all output goes
        // to boot.log, which a test reads back.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Dcjgreen.properties.file.path=" + settings.getAbsolutePath(),
            "-cp", System.getProperty("java.class.path"), Bootstrap.class.getName())
            .directory(folder.getRoot()).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "boot.log")).start();
        // The launcher ends only once the child needs no restart, so a timeout means it kept
        // restarting or hung.
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
    }

    private int runs() throws Exception
    {
        return Integer.parseInt(new String(Files.readAllBytes(counter.toPath())).trim());
    }

    @Test
    public void childExitingWith102IsStartedAgain() throws Exception
    {
        // Only run 1 exits with 102; run 2 exits normally, so there are exactly two runs although
        // autorestart is off.
        writeSettings("-Dmonitored.exit.1=102", "0");
        boot();
        assertEquals(2, runs());
    }

    @Test
    public void crashAfterTheIntervalRestartsWhenAutorestartIsSet() throws Exception
    {
        // Run 1 crashes with code 3 after 1500 ms; with autorestart on, run 2 follows and exits
        // normally.
        writeSettings("-Dmonitored.exit.1=3 -Dmonitored.sleep.1=1500", "1");
        boot();
        assertEquals(2, runs());
        // the crash goes into the crash log under the install folder's logs
        try (java.util.stream.Stream<java.nio.file.Path> logs = Files.walk(new File(folder.getRoot(), "logs").toPath())) {
            assertTrue(logs.filter(f -> f.getFileName().toString().startsWith("crash")).anyMatch(f -> {
                try { return new String(Files.readAllBytes(f)).contains("crashed with return code 3"); }
                catch (java.io.IOException e) { return false; }
            }));
        }
    }

    @Test
    public void crashIsNotRestartedWithoutAutorestart() throws Exception
    {
        // The same crash with autorestart off gives one run only.
        writeSettings("-Dmonitored.exit.1=3", "0");
        boot();
        assertEquals(1, runs());
    }

    /**
     * The real server as the child, in an install folder with the shipped settings and no licence:
     * it ends at its licence refusal with the problem code, which the monitor takes as an end, not a
     * crash (no crash log, no second start, though autorestart is set); the refusal reaches the
     * monitor's console and the fault log.
     */
    @Test
    public void realServerChildEndsAtItsLicenceRefusal() throws Exception
    {
        for (String name : new String[]{"local.properties", "core.properties"})
            try (java.io.InputStream in = getClass().getClassLoader().getResourceAsStream(name)) {
                Files.copy(in, new File(folder.getRoot(), name).toPath());
            }
        // Autorestart is set here, yet the refusal must still end in a single start.
        writeSettings(Core.class.getName(), "WEBSERVER", "-Djava.awt.headless=true", "1");
        boot();
        String console = new String(Files.readAllBytes(new File(folder.getRoot(), "boot.log").toPath()));
        String refusal = "FATAL ERROR - License file does not exist or is corrupt.";
        // indexOf equals lastIndexOf only if the refusal appears at most once; the next line
        // requires it at least once.
        assertEquals(console, console.indexOf(refusal), console.lastIndexOf(refusal));
        assertTrue(console, console.contains(refusal));
        try (java.util.stream.Stream<java.nio.file.Path> logs = Files.walk(new File(folder.getRoot(), "logs").toPath())) {
            java.util.List<String> names = logs.map(f -> f.getFileName().toString()).collect(java.util.stream.Collectors.toList());
            assertTrue(names.toString(), names.contains("fault.txt"));
            assertTrue(names.toString(), names.stream().noneMatch(n -> n.startsWith("crash")));
        }
    }
}
