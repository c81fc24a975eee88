package com.callazo.green.update.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher's "update" mode, run as a user would: a JVM whose working folder is the product
 * folder applies the *.update files waiting in update_on_restart.
 */
public class UpdateOnStartTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File product;
    private File queue;

    @Before
    public void makeProduct() throws Exception
    {
        // The temporary root is the product folder and the child JVM's working folder.
        product = folder.getRoot();
        File properties = new File(product, "resources/properties");
        properties.mkdirs();
        // The update's BUILD-SUPPORTED 1.0* and DIST-INSTALL-SUPPORTED dist:inst must match build
        // 1.0.5 and dist/inst here, or the good update would be refused.
        Files.write(new File(properties, "family.properties").toPath(),
            "product.build=1.0.5\nfamily.dist=dist\nfamily.inst=inst\n".getBytes());
        new File(product, "bin").mkdirs();
        queue = new File(product, "update_on_restart");
        queue.mkdirs();
    }

    private static String manifest(String description)
    {
        return "<UPDATE-INFO version=\"2\"><TYPE>Patch</TYPE><CREATED-DATE>12/01/2026</CREATED-DATE>"
            + "<DESCRIPTION>" + description + "</DESCRIPTION><BUILD-SUPPORTED>1.0*</BUILD-SUPPORTED>"
            + "<DIST-INSTALL-SUPPORTED>dist:inst</DIST-INSTALL-SUPPORTED></UPDATE-INFO>";
    }

    private void writeUpdate(File file, String description, String entry, String content) throws Exception
    {
        // The manifest goes first; the payload entry's path is relative to the product folder.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/manifest.xml"));
            zip.write(manifest(description).getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes("UTF-8"));
        }
    }

    private void runUpdateMode() throws Exception
    {
        // Same java binary and classpath as the test, so UpdateOnStart is found. Output goes to
        // update.log for inspection after a failure.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), UpdateOnStart.class.getName())
            .directory(product).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(), "update.log")).start();
        // The child is killed either way, so a hung one cannot outlive the test; the assertion
        // comes after.
        boolean ended = p.waitFor(30, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
    }

    @Test
    public void goodUpdateIsApplied() throws Exception
    {
        File update = new File(queue, "fix1.update");
        writeUpdate(update, "Fix one", "webroot/fixed.txt", "fixed");
        runUpdateMode();
        assertEquals("fixed", new String(Files.readAllBytes(new File(product, "webroot/fixed.txt").toPath()), "UTF-8"));
        // Once applied, the update is removed from the queue.
        assertFalse(update.exists());
    }

    @Test
    public void corruptUpdateIsRefused() throws Exception
    {
        // Built outside the queue, so only the damaged copy is waiting.
        File good = new File(folder.getRoot(), "good.update");
        writeUpdate(good, "Fix two", "webroot/fixed.txt", "fixed");
        byte[] bytes = Files.readAllBytes(good.toPath());
        // damage the packed manifest: the archive no longer reads
        for (int i = 60; i < 70; i++)
            bytes[i] ^= 0x5a;
        File update = new File(queue, "fix2.update");
        Files.write(update.toPath(), bytes);
        runUpdateMode();
        assertFalse(new File(product, "webroot/fixed.txt").exists());
        // A refused update is also removed from the queue.
        assertFalse(update.exists());
    }
}
