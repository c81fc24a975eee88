package com.callazo.green.common.foundation.touchview;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TouchViewGQLAccessSpecifierUpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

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
        File file = touchView(TouchViewGQLAccessSpecifierUpdater.GQL_SOURCE_ENTRY_NAME, "#site/zone1/temp\r\n#site/zone2/sp\r\n".getBytes());

        TouchViewGQLAccessSpecifierUpdater.main(new String[] {file.getPath()});

        assertEquals("0,7,8,128\r\n1,7,8,128\r\n", entryText(file, "gql/gqlAccessSpecifiers.source"));
        assertEquals("<view/>", entryText(file, "view.xml"));
    }

    @Test
    public void encryptedPathsAreReadInsteadOfThePlainOnes() throws Exception {
        byte[] encrypted = new TeaByteEncryptor().encrypt("#a/b\r\n#c/d".getBytes());
        File file = touchView(TouchViewGQLAccessSpecifierUpdater.GQL_SOURCE_ENTRY_NAME + "_t", encrypted);

        List<TouchViewGQLExpression> expressions = new TouchViewGQLAccessSpecifierUpdater(file.getPath()).readGQLExpressions();

        assertEquals(2, expressions.size());
        assertEquals("#c/d", expressions.get(1).getPath());
    }
}
