package com.callazo.green.core.utility;

import com.callazo.green.common.LangPackClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;

/**
 * A native _en properties file becomes its escaped form in the encoding the shipped English
 * language pack names.
 */
public class PropertiesTranslatorTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void englishFileIsTranslatedInTheEncodingOfTheEnglishPack() throws Exception
    {
        // Builds lang_en.pack as a zip of the source tree's lang_en files.
        // LangPackClassLoader.langPacks is static, so it stays pointed at this folder for the rest
        // of the JVM.
        File langPacks = folder.newFolder("langpacks");
        ZipOutputStream pack = new ZipOutputStream(new FileOutputStream(new File(langPacks, "lang_en.pack")));
        // The path is relative to the working folder. listFiles returns null if the folder is
        // absent, so the test must run from the folder that holds 011_callazo.
        for (File file : new File("011_callazo/src/main/resources/langpacks/lang_en").listFiles()) {
            pack.putNextEntry(new ZipEntry(file.getName()));
            pack.write(Files.readAllBytes(file.toPath()));
            pack.closeEntry();
        }
        pack.close();
        LangPackClassLoader.langPacks = langPacks;

        File source = folder.newFile("Texts_en.properties");
        Files.write(source.toPath(), "sign=caf\u00e9\n".getBytes(StandardCharsets.ISO_8859_1));
        File destination = new File(folder.getRoot(), "Texts_en.out");

        new PropertiesTranslator(source.getPath(), destination.getPath()).translate();

        assertEquals("sign=caf\\u00e9", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.US_ASCII).trim());
    }
}
