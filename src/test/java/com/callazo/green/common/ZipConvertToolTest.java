package com.callazo.green.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipConvertToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A zip cut off where its central directory starts, as an interrupted write leaves it. */
    private File zipWithoutCentralDirectory() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // A STORED entry needs its size and CRC set before putNextEntry, which is why both are
            // computed first.
            out.setMethod(ZipOutputStream.STORED);
            byte[] text = "site notes".getBytes(StandardCharsets.UTF_8);
            ZipEntry entry = new ZipEntry("notes.txt");
            entry.setSize(text.length);
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(text);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(text);
            out.closeEntry();
        }
        byte[] all = bytes.toByteArray();
        int cen = 0;
        // PK followed by 1, 2 starts a central directory header. Cutting there also drops the end
        // record that follows.
        while (!(all[cen] == 'P' && all[cen + 1] == 'K' && all[cen + 2] == 1 && all[cen + 3] == 2))
            cen++;
        File file = folder.newFile("broken.zip");
        Files.write(file.toPath(), Arrays.copyOf(all, cen));
        return file;
    }

    @Test
    public void rebuildsTheCentralDirectoryOfACutZipAndLeavesAWholeOneAlone() throws Exception {
        File file = zipWithoutCentralDirectory();

        // true means the directory was rebuilt.
        assertTrue(ZipConvert.convertIfMissingCEN(file));
        try (ZipFile zip = new ZipFile(file)) {
            assertEquals("site notes", new String(zip.getInputStream(zip.getEntry("notes.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // The temporary copy made during the rebuild must be gone afterwards.
        assertFalse(new File(file.getPath() + ".CVRT_TMP").exists());
        // A zip that already has its central directory is left alone and reported as false.
        assertFalse(ZipConvert.convertIfMissingCEN(file));
    }
}
