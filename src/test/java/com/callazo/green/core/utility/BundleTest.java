package com.callazo.green.core.utility;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * bundle -z packs a device's files into its .equipment and removes them; bundle -u gives them back
 * (under the lower-case names the bundle stores). In the programs folder the tool takes the bare
 * name, as the README gives it.
 */
public class BundleTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void zipThenUnzipGivesBackTheDeviceParametersAndStatusFiles() throws Exception
    {
        File dir = folder.getRoot();
        String[] names = {"Pump7.xml", "Pump7_parameters.xml", "Pump7_status.xml"};
        for (String name : names)
            Files.write(new File(dir, name).toPath(), ("<" + name + "/>").getBytes(StandardCharsets.UTF_8));
        String equipment = new File(dir, "Pump7.xml").getPath();

        // -z removes the originals once they are packed.
        Bundle.main(new String[] {"-z", equipment});
        for (String name : names)
            assertFalse(name, new File(dir, name).exists());

        Bundle.main(new String[] {"-u", equipment});
        for (String name : names)
            assertEquals("<" + name + "/>",
                         new String(Files.readAllBytes(new File(dir, name.toLowerCase()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void interopZipTakesTheFilesBesideTheGivenPath() throws Exception
    {
        File dir = folder.getRoot();
        String[] names = {"Pump7.xml", "Pump7_parameters.xml", "Pump7_status.xml"};
        for (String name : names)
            Files.write(new File(dir, name).toPath(), ("<" + name + "/>").getBytes(StandardCharsets.UTF_8));

        Bundle.main(new String[] {"-i", new File(dir, "Pump7.xml").getPath()});

        // The bundle takes the equipment's base name: Pump7.xml gives Pump7.equipment.
        assertTrue(new File(dir, "Pump7.equipment").exists());
        Bundle.main(new String[] {"-u", new File(dir, "Pump7.xml").getPath()});
        for (String name : names)
            assertEquals("<" + name + "/>",
                         new String(Files.readAllBytes(new File(dir, name.toLowerCase()).toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void zipTakesABareNameInTheFolderItRunsIn() throws Exception
    {
        File dir = folder.getRoot();
        Files.write(new File(dir, "Pump7.xml").toPath(), "<Pump7/>".getBytes(StandardCharsets.UTF_8));
        // A separate JVM, since a running JVM cannot change its own working directory, and the
        // bare name must resolve against dir.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                             "-cp", System.getProperty("java.class.path"),
                                             Bundle.class.getName(), "-z", "Pump7.xml")
                .directory(dir).inheritIO().start();
        // waitFor returns false after 60 s if the process is still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertTrue(new File(dir, "Pump7.equipment").exists());
    }
}
