package com.callazo.green.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipperToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void zipsTheInfoFileListThenAppendsUnderTheStartingDirectory() throws Exception {
        File src = folder.newFolder("src");
        File a = write(new File(src, "a.txt"), "hello");
        File b = write(new File(src, "sub/b.txt"), "world");
        File list = write(new File(folder.getRoot(), "list.txt"), a.getPath() + "\n" + b.getPath() + "\n");
        File zip = new File(folder.getRoot(), "out.zip");

        Zipper.main(new String[] {"-z", zip.getPath(), "-f", list.getPath()});
        ZipFile zipFile = new ZipFile(zip);
        assertEquals(2, zipFile.size());
        assertNotNull(zipFile.getEntry("b.txt"));
        zipFile.close();

        // Appending b again, below the starting directory, replaces the flat entry of the same name.
        Zipper.main(new String[] {"-z", zip.getPath(), "-a", "-s", src.getPath(), b.getPath()});
        zipFile = new ZipFile(zip);
        assertEquals(2, zipFile.size());
        assertNotNull(zipFile.getEntry("a.txt"));
        assertNotNull(zipFile.getEntry("src/sub/b.txt"));
        zipFile.close();
    }

    @Test
    public void appendingAChangedFileUnderTheStartingDirectoryReplacesItsEntry() throws Exception
    {
        File src = folder.newFolder("src");
        File a = write(new File(src, "a.txt"), "hello");
        File b = write(new File(src, "sub/b.txt"), "world");
        File zip = new File(folder.getRoot(), "out.zip");

        Zipper.main(new String[] {"-z", zip.getPath(), "-s", src.getPath(), a.getPath(), b.getPath()});
        write(b, "world, again");
        Zipper.main(new String[] {"-z", zip.getPath(), "-a", "-s", src.getPath(), b.getPath()});

        ZipFile zipFile = new ZipFile(zip);
        assertEquals(2, zipFile.size());
        assertNotNull(zipFile.getEntry("src/a.txt"));
        assertEquals("world, again", new String(zipFile.getInputStream(zipFile.getEntry("src/sub/b.txt")).readAllBytes(), StandardCharsets.UTF_8));
        zipFile.close();
    }

    @Test
    public void deleteFlagWithoutADestinationKeepsTheFiles() throws Exception {
        File a = write(new File(folder.newFolder("src"), "a.txt"), "hello");

        Zipper.main(new String[] {"-d", a.getPath()});

        assertTrue(a.exists());
    }

    @Test
    public void aWildcardsEndingTextMayNotOverlapItsStartingText() throws Exception {
        File src = folder.newFolder("src");
        write(new File(src, "a.txt"), "hello");
        write(new File(src, "aa.txt"), "world");
        File zip = new File(src, "out.zip");

        Zipper.main(new String[] {"-z", zip.getPath(), "a*a.txt"});

        ZipFile zipFile = new ZipFile(zip);
        assertEquals(1, zipFile.size());
        assertNotNull(zipFile.getEntry("aa.txt"));
        zipFile.close();
    }

    @Test
    public void aWildcardWithTwoAsterisksZipsOnlyTheMatchingFiles() throws Exception {
        File src = folder.newFolder("src");
        write(new File(src, "day-report-1.txt"), "hello");
        write(new File(src, "notes.txt"), "world");
        File zip = new File(src, "out.zip");

        Zipper.main(new String[] {"-z", zip.getPath(), "*report*.txt"});

        ZipFile zipFile = new ZipFile(zip);
        assertEquals(1, zipFile.size());
        assertNotNull(zipFile.getEntry("day-report-1.txt"));
        zipFile.close();
    }
}
