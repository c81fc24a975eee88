package com.callazo.green.common.launcher;

import static org.junit.Assert.assertEquals;

import com.callazo.green.common.CJAboutDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Launcher.spawnVM as the About dialog's memory test calls it, from the shipped launchmodes.xml.
 * The tests' working folder is not the install folder, so the spawn entry's class path, relative
 * to that, is the tests' own.
 */
public class LauncherSpawnTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void forgetLaunchModes()
    {
        // Cleared so later tests read the default launchmodes.xml, not this temporary copy.
        System.clearProperty("launchmodes.xml");
    }

    @Test
    public void memoryTestRunsEmptyMainWithTheNewMaximumAndPrintsNothing() throws Exception
    {
        String shipped;
        try (InputStream in = LauncherSpawnTest.class.getResourceAsStream("/launchmodes.xml"))
        {
            shipped = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        File file = new File(folder.getRoot(), "launchmodes.xml");
        // Only the relative class path is swapped for the tests' own; if the shipped text differs,
        // replace changes nothing.
        Files.write(file.toPath(), shipped.replace("classpath=\".:../lib/*\"", "classpath=\"" + System.getProperty("java.class.path") + "\"").getBytes(StandardCharsets.UTF_8));
        System.setProperty("launchmodes.xml", file.getPath());

        StringBuffer out = new StringBuffer();
        // The same buffer takes both streams, so an empty result means nothing was printed to
        // either.
        assertEquals(0, Launcher.spawnVM(CJAboutDialog.EmptyMain.class.getName(), "-Xmx356m", out, out));
        assertEquals("", out.toString());
    }
}
