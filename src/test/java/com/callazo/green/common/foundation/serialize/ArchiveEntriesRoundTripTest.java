package com.callazo.green.common.foundation.serialize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class ArchiveEntriesRoundTripTest {
    private static final byte[] VIEW = "<view name=\"zone 1\"/>".getBytes();
    private static final byte[] IMAGE = new byte[5000];
    static {
        for (int i = 0; i < IMAGE.length; i++)
            IMAGE[i] = (byte) (i % 7);
    }

    @Test
    public void archiveEntriesComeBackByName() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ArchiveDataOutputter outputter = new ArchiveDataOutputter(bytes);
        outputter.writeEntry("view.xml", VIEW);
        outputter.writeEntry("images\\en\\open.png", IMAGE);
        outputter.close();

        ArchiveDataInputter inputter = new ArchiveDataInputter(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(new HashSet<String>(Arrays.asList("view.xml", "images\\en\\open.png")), new HashSet<String>(inputter.getEntryNames()));
        assertArrayEquals(IMAGE, DataIOUtility.getEntryBytes(inputter.getInputStream("images\\en\\open.png")));
        Map<String, DataEntry> entries = inputter.getDataEntries();
        assertArrayEquals(VIEW, entries.get("view.xml").getBuffer());
        assertNull(inputter.getInputStream("missing"));
    }

    @Test
    public void compressedEntriesComeBackWithTheirUncompressedSize() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CompressedArchiveDataOutputter outputter = new CompressedArchiveDataOutputter(bytes);
        outputter.writeEntry("view.xml", VIEW);
        outputter.writeEntry("image.png", IMAGE);
        outputter.close();
        // The repeating image compresses well.
        assertEquals(true, bytes.size() < IMAGE.length);

        CompressedArchiveDataExtractor extractor = new CompressedArchiveDataExtractor(new ByteArrayInputStream(bytes.toByteArray()));
        List tableEntries = extractor.getTableEntries();
        assertEquals(2, tableEntries.size());
        assertEquals("image.png", ((ArchiveTableEntry) tableEntries.get(1)).getName());
        assertArrayEquals(VIEW, extractor.getDataEntryBytes("view.xml"));
        assertArrayEquals(IMAGE, extractor.getDataEntryBytes("image.png"));
        Map<String, DataEntry> entries = extractor.getDataInputter().getDataEntries();
        assertEquals(IMAGE.length, entries.get("image.png").getSize());
    }

    @Test
    public void zipStreamInputterKeepsEveryEntry() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("view.xml"));
        zip.write(VIEW);
        zip.putNextEntry(new ZipEntry("image.png"));
        zip.write(IMAGE);
        zip.close();

        ZipStreamDataInputter inputter = new ZipStreamDataInputter(new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(new HashSet<String>(Arrays.asList("view.xml", "image.png")), new HashSet<String>(inputter.getEntryNames()));
        assertArrayEquals(IMAGE, DataIOUtility.getEntryBytes(inputter.getInputStream("image.png")));
    }

    @Test
    public void signedArchiveKeepsEntriesThatDoNotCompress() throws Exception {
        byte[] noise = new byte[500];
        new Random(7).nextBytes(noise);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SignedCompressedArchiveDataOutputter outputter = new SignedCompressedArchiveDataOutputter(bytes);
        outputter.writeEntry("noise.bin", noise);
        outputter.close();

        SignedCompressedArchiveDataInputter inputter = new SignedCompressedArchiveDataInputter(new ByteArrayInputStream(bytes.toByteArray()), new BasicSignedZipStreamInputterInteraction());
        assertArrayEquals(noise, DataIOUtility.getEntryBytes(inputter.getInputStream("noise.bin")));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingSignedZipFileFailsToOpen() throws Exception {
        new SignedZipFileDataInputter(new File("missing.zip"), new BasicSignedZipStreamInputterInteraction());
    }
}
