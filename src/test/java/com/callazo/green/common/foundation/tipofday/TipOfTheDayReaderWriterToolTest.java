package com.callazo.green.common.foundation.tipofday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callazo.green.common.foundation.languages.LanguageFontRelation;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.serialize.DataIOUtility;
import com.callazo.green.common.foundation.serialize.DataInputter;

import java.awt.Font;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TipOfTheDayReaderWriterToolTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static class TextTip implements TipInfo {
        final String text;

        TextTip(String text) {
            this.text = text;
        }
    }

    private void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void packagedTipsReadBackInManifestOrder() throws Exception {
        File tips = folder.newFolder("tips");
        write(new File(tips, "manifest.xml"), "<tips><tip tip-entry=\"two.html\"/><tip tip-entry=\"one.html\"/><tip/></tips>");
        write(new File(tips, "one.html"), "<b>One</b>");
        write(new File(tips, "two.html"), "<b>Two</b>");
        File destination = new File(folder.getRoot(), "daily");

        TipOfTheDayReaderWriter.main(new String[] {tips.getPath(), destination.getPath()});

        File tipsFile = new File(folder.getRoot(), "daily.tips");
        assertTrue(tipsFile.exists());
        final List<String> askedFor = new ArrayList<String>();
        List<TipInfo> read = TipOfTheDayReaderWriter.readTipFile(tipsFile, new TipOfTheDayReaderWriter.TipFactory() {
            public TipInfo createTip(Element tipElement, String tipEntryName, DataInputter inputter) {
                askedFor.add(tipEntryName);
                if (tipEntryName == null)
                    return null;
                try {
                    return new TextTip(new String(DataIOUtility.getEntryBytes(inputter.getInputStream(tipEntryName)), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(3, askedFor.size());
        assertEquals(2, read.size());
        assertEquals("<b>Two</b>", ((TextTip) read.get(0)).text);
        assertEquals("<b>One</b>", ((TextTip) read.get(1)).text);
    }

    @Test
    public void htmlTipsAfterAMissingEntryAreStillRead() throws Exception {
        File tips = folder.newFolder("htmltips");
        write(new File(tips, "manifest.xml"), "<tips><tip tip-entry=\"one.html\"/><tip tip-entry=\"gone.html\"/><tip tip-entry=\"two.html\"/></tips>");
        write(new File(tips, "one.html"), "<html><b>One</b></html>");
        write(new File(tips, "two.html"), "<html><b>Two</b></html>");
        File tipsFile = new File(folder.getRoot(), "html.tips");
        TipOfTheDayReaderWriter.packageTips(tips, tipsFile);

        LanguageInfo english = new LanguageInfo(null, new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.ENGLISH));
        List<TipInfo> read = TipOfTheDayReaderWriter.readTipFile(tipsFile, new HTMLTipFactory(english, "Example"));
        assertEquals(2, read.size());
        assertEquals("one.html", ((HTMLTipInfo) read.get(0)).getTipName());
        assertEquals("two.html", ((HTMLTipInfo) read.get(1)).getTipName());
    }

    @Test
    public void htmlTipsAfterAShortTipAreStillRead() throws Exception {
        File tips = folder.newFolder("shorttips");
        write(new File(tips, "manifest.xml"), "<tips><tip tip-entry=\"one.html\"/><tip tip-entry=\"two.html\"/></tips>");
        write(new File(tips, "one.html"), "Hi");
        write(new File(tips, "two.html"), "<html><b>Two</b></html>");
        File tipsFile = new File(folder.getRoot(), "short.tips");
        TipOfTheDayReaderWriter.packageTips(tips, tipsFile);

        LanguageInfo english = new LanguageInfo(null, new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.ENGLISH));
        List<TipInfo> read = TipOfTheDayReaderWriter.readTipFile(tipsFile, new HTMLTipFactory(english, "Example"));
        assertEquals(2, read.size());
        assertEquals("two.html", ((HTMLTipInfo) read.get(1)).getTipName());
    }

    /** Reads the first tip of the tips file given first and writes its text in UTF-8 to the file given second. */
    public static void main(String[] arguments) throws Exception {
        LanguageInfo english = new LanguageInfo(null, new LanguageFontRelation(new Font("Dialog", Font.PLAIN, 12), Locale.ENGLISH));
        List<TipInfo> read = TipOfTheDayReaderWriter.readTipFile(new File(arguments[0]), new HTMLTipFactory(english, "Example"));
        Files.write(new File(arguments[1]).toPath(), ((HTMLTipInfo) read.get(0)).getTipText().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aUtf8TipReadsAlikeUnderAnotherDefaultCharset() throws Exception {
        File tips = folder.newFolder("utf8tips");
        write(new File(tips, "manifest.xml"), "<tips><tip tip-entry=\"one.html\"/></tips>");
        write(new File(tips, "one.html"), "<html><b>Caf\u00e9 cr\u00e8me</b></html>");
        File tipsFile = new File(folder.getRoot(), "utf8.tips");
        TipOfTheDayReaderWriter.packageTips(tips, tipsFile);
        File text = new File(folder.getRoot(), "tip.txt");

        Process reader = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=ISO-8859-1", "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                getClass().getName(), tipsFile.getPath(), text.getPath()).inheritIO().start();
        assertEquals(0, reader.waitFor());
        String tip = new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8);
        assertTrue(tip, tip.endsWith("<b>Caf\u00e9 cr\u00e8me</b></html>"));
    }

    @Test
    public void noManifestWritesNothing() throws Exception {
        File tips = folder.newFolder("nomanifest");
        write(new File(tips, "one.html"), "One");
        File destination = new File(folder.getRoot(), "none.tips");
        TipOfTheDayReaderWriter.packageTips(tips, destination);
        assertFalse(destination.exists());
    }
}
