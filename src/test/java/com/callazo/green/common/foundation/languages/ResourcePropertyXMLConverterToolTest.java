package com.callazo.green.common.foundation.languages;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourcePropertyXMLConverterToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void nativeFilesGoToXmlAndBackUnchanged() throws Exception {
        File source = folder.newFolder("native");
        File sub = new File(source, "dialogs");
        sub.mkdirs();
        // The text holds a {0} parameter, a doubled quote, an escaped newline and a lone
        // apostrophe; each must come back with the same value after the round trip.
        String text = "title=Open {0} file\nquote=Can''t open {0}\nmulti=line1\\nline2\nplain=It's plain\n";
        // Written as ISO-8859-1 because Properties.load(InputStream) reads that encoding.
        Files.write(new File(sub, "Dialogs.native").toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
        File xml = new File(folder.getRoot(), "xml");
        File back = new File(folder.getRoot(), "back");

        // toxml takes a fourth argument, "fr"; tonative takes only source and destination and must
        // rebuild the dialogs subfolder under back.
        ResourcePropertyXMLConverter.main(new String[] {"toxml", source.getPath(), xml.getPath(), "fr"});
        ResourcePropertyXMLConverter.main(new String[] {"tonative", xml.getPath(), back.getPath()});

        Properties original = load(new File(sub, "Dialogs.native"));
        Properties converted = load(new File(back, "dialogs/Dialogs.native"));
        // Loaded Properties are compared, not bytes, so escaping and key order may differ between
        // the files.
        assertEquals(original, converted);
    }

    @Test
    public void braceGroupThatIsNoParameterGoesToXmlAndBackWhole() throws Exception {
        File source = folder.newFolder("native");
        File sub = new File(source, "dialogs");
        sub.mkdirs();
        // {Enter} is no numbered parameter, so it must come back whole.
        Files.write(new File(sub, "Dialogs.native").toPath(), "hint=Press {Enter} to go on\n".getBytes(StandardCharsets.ISO_8859_1));
        File xml = new File(folder.getRoot(), "xml");
        File back = new File(folder.getRoot(), "back");

        ResourcePropertyXMLConverter.main(new String[] {"toxml", source.getPath(), xml.getPath(), "fr"});
        ResourcePropertyXMLConverter.main(new String[] {"tonative", xml.getPath(), back.getPath()});

        assertEquals("Press {Enter} to go on", load(new File(back, "dialogs/Dialogs.native")).getProperty("hint"));
    }

    private Properties load(File file) throws Exception {
        Properties properties = new Properties();
        FileInputStream inputStream = new FileInputStream(file);
        properties.load(inputStream);
        inputStream.close();
        return properties;
    }
}
