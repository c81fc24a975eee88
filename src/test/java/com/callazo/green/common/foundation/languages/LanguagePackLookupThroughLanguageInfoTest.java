package com.callazo.green.common.foundation.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LanguagePackLookupThroughLanguageInfoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each pack holds manifest.xml, whose extension attribute names the language, and
     * Dialogs.properties.
     */
    private void pack(File dir, String name, String extension, String texts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
            out.putNextEntry(new ZipEntry("manifest.xml"));
            out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?><language-pack extension=\"" + extension + "\"/>").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("Dialogs.properties"));
            out.write(texts.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void textsComeFromThePackOfTheLanguageAndFallBackToEnglish() throws Exception {
        File dir = folder.newFolder("langpacks");
        pack(dir, "lang_en.pack", "en", "find.title=Find and Replace\nfind.close=Close\n");
        pack(dir, "lang_fr.pack", "fr", "find.title=Rechercher et remplacer\n");
        // other.zip also names fr, yet its find.close is never used: Close comes from the English
        // pack.
        pack(dir, "other.zip", "fr", "find.close=ignored\n");

        ResourceLordInstance lord = new ResourceLordInstance();
        lord.addLanguagePackDirectory(dir);
        lord.initialize();
        lord.loadLocaleResources(Locale.FRENCH);

        LanguageInfo french = new LanguageInfo(lord, new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.FRENCH));
        assertEquals("Rechercher et remplacer", french.getText("find.title"));
        // The French pack lacks find.close, so the English text is returned.
        assertEquals("Close", french.getText("find.close"));
        // 'C' is the first letter of the fallback text Close.
        assertEquals('C', french.getMnemonic("find.close"));
        // A key found in no pack gives null rather than an exception.
        assertNull(french.getText("find.missing"));
    }
}
