package com.callazo.green.common.foundation.touchview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TouchViewGQLAccessSpecifierUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file is always named view.touch, and TemporaryFolder.newFile fails if the file exists,
     * so only one call per test.
     */
    private File touchView(String entryName, byte[] paths) throws Exception {
        File file = folder.newFile("view.touch");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.putNextEntry(new ZipEntry("view.xml"));
        out.write("<view/>".getBytes());
        out.closeEntry();
        out.putNextEntry(new ZipEntry(entryName));
        out.write(paths);
        out.closeEntry();
        out.close();
        return file;
    }

    private String entryText(File file, String name) throws Exception {
        ZipFile zipFile = new ZipFile(file);
        InputStream in = zipFile.getInputStream(zipFile.getEntry(name));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1)
            bytes.write(b);
        zipFile.close();
        return bytes.toString();
    }

    @Test
    public void mainWritesAnAccessSpecifierForEveryPathOfTheFileGiven() throws Exception {
        // Paths end in CRLF; one specifier line per path, each starting with the path's index from
        // 0 in file order.
        File file = touchView(TouchViewGQLAccessSpecifierUpdater.GQL_SOURCE_ENTRY_NAME, "#site/zone1/temp\r\n#site/zone2/sp\r\n".getBytes());

        TouchViewGQLAccessSpecifierUpdater.main(new String[] {file.getPath()});

        // view.xml must be copied unchanged beside the new entry.
        assertEquals("0,7,8,128\r\n1,7,8,128\r\n", entryText(file, "gql/gqlAccessSpecifiers.source"));
        assertEquals("<view/>", entryText(file, "view.xml"));
    }

    @Test
    public void encryptedPathsAreReadInsteadOfThePlainOnes() throws Exception {
        // Only the "_t" entry exists, holding the paths encrypted with TeaByteEncryptor; the last
        // path has no trailing CRLF and must still be read.
        byte[] encrypted = new TeaByteEncryptor().encrypt("#a/b\r\n#c/d".getBytes());
        File file = touchView(TouchViewGQLAccessSpecifierUpdater.GQL_SOURCE_ENTRY_NAME + "_t", encrypted);

        List<TouchViewGQLExpression> expressions = new TouchViewGQLAccessSpecifierUpdater(file.getPath()).readGQLExpressions();

        assertEquals(2, expressions.size());
        assertEquals("#c/d", expressions.get(1).getPath());
    }

    @Test
    public void aViewWhoseEntriesGiveTheirSizesUpFrontIsRewritten() throws Exception {
        // as zip tools other than Java's stream write them: sizes in the local header, no data descriptor
        File file = folder.newFile("sized.touch");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        out.setLevel(Deflater.NO_COMPRESSION);
        byte[] xml = "<view><point/><point/><point/><point/><point/><point/></view>".getBytes();
        // A raw (nowrap) deflater at NO_COMPRESSION matches what the zip stream writes at the
        // level set above, so the sizes and CRC given up front agree; ZipOutputStream throws at
        // closeEntry when they differ.
        Deflater deflater = new Deflater(Deflater.NO_COMPRESSION, true);
        deflater.setInput(xml);
        deflater.finish();
        int compressedSize = deflater.deflate(new byte[1024]);
        CRC32 crc = new CRC32();
        crc.update(xml);
        ZipEntry entry = new ZipEntry("view.xml");
        entry.setSize(xml.length);
        entry.setCompressedSize(compressedSize);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(xml);
        out.closeEntry();
        out.close();

        // Even an empty list writes an empty specifier entry and copies view.xml over.
        new TouchViewGQLAccessSpecifierUpdater(file.getPath()).writeGQLAccessSpecifiers(Collections.<TouchViewGQLExpression>emptyList());

        assertEquals(new String(xml), entryText(file, "view.xml"));
        assertEquals("", entryText(file, "gql/gqlAccessSpecifiers.source"));
    }

    @Test
    public void aWriteThatFailsLeavesTheViewAsItWas() throws Exception {
        // a stored entry whose bytes no longer match its checksum, so copying it fails
        File file = folder.newFile("damaged.touch");
        byte[] xml = "<view/>".getBytes();
        CRC32 crc = new CRC32();
        crc.update(xml);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        ZipEntry entry = new ZipEntry("view.xml");
        // A STORED entry needs its size and CRC set before putNextEntry.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(xml.length);
        entry.setCrc(crc.getValue());
        out.putNextEntry(entry);
        out.write(xml);
        out.close();
        byte[] before = java.nio.file.Files.readAllBytes(file.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is the byte index; the '/' of
        // the stored "<view/>" becomes '!' and the CRC no longer matches.
        before[new String(before, "ISO-8859-1").indexOf("<view/>") + 5] = '!';
        java.nio.file.Files.write(file.toPath(), before);

        // Whether or not an IOException is thrown, the file must end byte for byte as it was.
        try {
            new TouchViewGQLAccessSpecifierUpdater(file.getPath()).writeGQLAccessSpecifiers(Collections.<TouchViewGQLExpression>emptyList());
        } catch (java.io.IOException expected) {
        }

        assertArrayEquals(before, java.nio.file.Files.readAllBytes(file.toPath()));
    }
}
