package com.callazo.green.common;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TMXBuilderToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void buildsOneTranslationFileALanguageWithNotesAndParameters() throws Exception {
        File dir = folder.getRoot();
        // A "#@" line becomes the note of the key that follows, keeping its leading space. {0}
        // becomes a param element.
        write(new File(dir, "resources/en/Dialogs_en.properties"), "#@ shown at login\nhello=Hello {0}\nbye=Goodbye\n");
        // Every language listed gets its own output file, zh_TW included.
        for (String lang : new String[] {"en", "de", "es", "fr", "ko", "zh", "zh_TW"}) {
            // "bye" is missing in German, so its translation is left out there.
            write(new File(dir, "webroot/WEB-INF/classes/Dialogs_" + lang + ".properties"),
                  "hello=Hallo-" + lang + " {0}\n" + (lang.equals("de") ? "" : "bye=Bye-" + lang + "\n"));
        }
        write(new File(dir, "xmlfiles/master_template.xml"), "<?xml version=\"1.0\"?><resource-base id=\"\" version=\"1.0\"><section id=\"main\"/></resource-base>");
        new File(dir, "languages").mkdir();

        // In xml mode the tool reads resources/en, webroot/WEB-INF/classes and the master template
        // under the given root. It writes languages/<lang>/Dialogs_<lang>.xml.
        TMXBuilder.main(new String[] {"xml", dir.getPath()});

        String german = new String(Files.readAllBytes(new File(dir, "languages/de/Dialogs_de.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(german, german.contains("xml:lang=\"de\""));
        assertTrue(german, german.contains("<note> shown at login</note>"));
        assertTrue(german, german.contains("Hallo-de <param x=\"0\"/>"));
        // The German file has no bye, so no entry for it is written.
        assertTrue(german, !german.contains("key=\"bye\""));
        assertTrue(new File(dir, "languages/zh_TW/Dialogs_zh_TW.xml").exists());
    }
}
