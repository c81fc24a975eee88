package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LangPackClassLoader;
import com.callazo.green.common.foundation.serialize.view.SerializedViewInfo;
import com.callazo.green.common.pageconversions.graphics.filters.FileContentTransformationContext;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.RuleManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Converts a legacy graphic of a system under a webroot into a view file: the graphic's images are
 * extracted beside it, and the page's audit goes into the view as errors.txt and warnings.txt in
 * the English texts of the language pack. A FrontPage JSP page of the same system converts through
 * the shipped filters, Tidy settings and rule lists.
 */
public class InterOpGraphicConversionTest
{
    private static File savedWebroot;
    private static File savedXmlfiles;
    private static File savedLangPacks;
    private static File root;

    @BeforeClass
    public static void setUpSystem() throws IOException
    {
        savedWebroot = CJProduct.webrootDir;
        savedXmlfiles = CJProduct.xmlfilesDir;
        savedLangPacks = LangPackClassLoader.langPacks;
        root = Files.createTempDirectory("graphicconversion").toFile();
        // copies of the shipped webroot and xmlfiles: the conversion writes its serialized base
        // styles into xmlfiles
        CJProduct.webrootDir = new File(root, "webroot").getCanonicalFile();
        CJProduct.xmlfilesDir = new File(root, "xmlfiles").getCanonicalFile();
        copy(new File("001_green/src/main/resources/webroot").toPath(), CJProduct.webrootDir.toPath());
        copy(new File("001_green/src/main/resources/xmlfiles").toPath(), CJProduct.xmlfilesDir.toPath());
        File langPacks = new File(root, "langpacks");
        langPacks.mkdirs();
        ZipOutputStream pack = new ZipOutputStream(new FileOutputStream(new File(langPacks, "lang_en.pack")));
        File english = new File("011_callazo/src/main/resources/langpacks/lang_en");
        for (File file : english.listFiles()) {
            pack.putNextEntry(new ZipEntry(file.getName()));
            pack.write(Files.readAllBytes(file.toPath()));
            pack.closeEntry();
        }
        pack.close();
        LangPackClassLoader.langPacks = langPacks;
    }

    @AfterClass
    public static void restore()
    {
        CJProduct.webrootDir = savedWebroot;
        CJProduct.xmlfilesDir = savedXmlfiles;
        LangPackClassLoader.langPacks = savedLangPacks;
        delete(root);
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }

    @Test
    public void legacyGraphicBecomesViewFileWithItsAudit() throws Exception
    {
        File graphics = new File(CJProduct.webrootDir, "plant/graphics");
        graphics.mkdirs();
        File source = new File(graphics, "ahu.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(source));
        zip.putNextEntry(new ZipEntry("ahu.xml"));
        zip.write("<graphic><image src=\"fan.png\"/><image src=\"missing.png\"/></graphic>".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("fan.png"));
        zip.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        zip.close();

        ProcessMemory memory = new InterOpGraphicToCjvConverter(source, Locale.US).convertDocument();
        assertTrue(new File(graphics, "_temp/fan.png").isFile());
        assertEquals("Ahu(Converted)",
                     OutputElementUtilities.getOutputChild(memory.getAttachmentInfoElement(), "instance").getAttributeValue("type"));

        // what a response reports about an element it placed in a region, and about the page
        Element region = OutputElementUtilities.generateCjvElement("region");
        region.setAttribute("x-position", "10");
        region.setAttribute("y-position", "20");
        Element text = OutputElementUtilities.generateCjvElement("text");
        text.setAttribute("id", "text0001");
        region.addContent(text);
        memory.getScreenElement().addContent(region);
        AuditManager.getInstance().addMessage(2, "text0001", "attribute_ignored", new String[] {"Offset"});
        AuditManager.getInstance().addMessage(3, "multiple_nested_tables_in_cell");

        File view = memory.createViewFile(INTERACTION);

        ZipFile viewZip = new ZipFile(view);
        try {
            assertTrue(read(viewZip, "source.cjv").contains("<instance type=\"Ahu(Converted)\""));
            assertEquals("A table cell holds more than one nested table", read(viewZip, "errors.txt").trim());
            assertEquals("Text in the region at x 10, y 20 : The attribute Offset is not supported and was ignored",
                         read(viewZip, "warnings.txt").trim());
            // info.xml names the licence, so without one (as here) the view has none
        } finally {
            viewZip.close();
        }
        // the audit starts empty for the next page
        assertFalse(AuditManager.getInstance().hasErrors());
        assertFalse(AuditManager.getInstance().hasWarnings());
    }

    @Test
    public void frontPageJspBecomesViewFileWithItsIncludeAndGqlControls() throws Exception
    {
        File graphics = new File(CJProduct.webrootDir, "plant/graphics");
        graphics.mkdirs();
        write(new File(graphics, "pump.jsp"),
              "<div style=\"position:absolute; left:10; top:100; width:200; height:30\">"
              + "<gql:charstr blockname=\"~pump_status\" primname=\"present_value\" size=\"8\" /></div>\n");
        File page = new File(graphics, "supply.jsp");
        write(page, "<html>\n<body bgcolor=\"#FFFFFF\">\n"
              + "<div id=\"cjOuter\"><table><tr><td>\n"
              + "<div id=\"WorkspaceLayer\" style=\"position:absolute; left:0; top:0; width:600; height:400\">\n"
              + "<% /* only used while editing with FrontPage %>\n"
              + "<div style=\"position:absolute; left:300; top:20; width:100; height:30\">Design note</div>\n"
              + "<% */ %>\n"
              + "<div style=\"position:absolute; left:10; top:20; width:200; height:30\"><gql:text key=\"Supply_Air\" /></div>\n"
              + "<div style=\"position:absolute; left:10; top:60; width:200; height:30\">"
              + "<gql:number blockname=\"~supply_temp\" primname=\"present_value\" size=\"5\" maxrightdigits=\"1\" /></div>\n"
              + "<%@ include file=\"pump.jsp\" %>\n"
              + "</div>\n</td></tr></table></div>\n</body>\n</html>\n");

        String cjv = convertFrontPageJsp(page);
        assertTrue(cjv, cjv.contains("Supply_Air"));
        assertTrue(cjv, cjv.matches("(?s).*<number [^>]*expression=\"~supply_temp\" property=\"present_value\".*"));
        // the include directive brings in pump.jsp's control
        assertTrue(cjv, cjv.matches("(?s).*<character-string [^>]*expression=\"~pump_status\".*"));
        // what the FrontPage comment holds is for the editor only
        assertFalse(cjv, cjv.contains("Design note"));
    }

    @Test
    public void frontPageJspKeepsWhatFollowsACommentOpenedTwice() throws Exception
    {
        String cjv = convertFrontPageJsp("return.jsp",
              "<% /* %>old fan<% /* %>older fan<% */ %>"
              + "<div style=\"position:absolute; left:10; top:20; width:200; height:30\"><gql:text key=\"Return_Air\" /></div>\n");
        assertTrue(cjv, cjv.matches("(?s).*<region [^>]*width=\"200\" y-position=\"20\" x-position=\"10\"[^>]*>"
                                    + "<inline-text [^>]*><variant [^>]*>[^<]*Return_Air.*"));
        assertFalse(cjv, cjv.contains("fan"));
    }

    @Test
    public void frontPageJspTableCellWithDecimalPercentWidth() throws Exception
    {
        String cjv = convertFrontPageJsp("mixed.jsp",
              "<div style=\"position:absolute; left:10; top:20; width:200; height:30\">"
              + "<table><tr><td width=\"33.3%\">Mixed</td><td>Return</td></tr></table></div>\n");
        assertTrue(cjv, cjv.matches("(?s).*<cell [^>]*minimum-width=\"67\".*Mixed.*Return.*"));
    }

    @Test
    public void frontPageJspColorMapWithLabelTablePlacedInPixels() throws Exception
    {
        String cjv = convertFrontPageJsp("labels.jsp",
              "<div style=\"position:absolute; left:0px; top:0px; width:300px; height:200px\"><gql:colormap>map</gql:colormap>"
              + "<div style=\"position:absolute; left:10px; top:20px\"><table><tr>"
              + "<td><gql:imagearealabel labeltext=\"Fan\">Fan</gql:imagearealabel></td><td>Running</td></tr></table></div></div>\n");
        // the label is placed at the div's top and left
        assertTrue(cjv, cjv.matches("(?s).*<color-map .*<map-link [^>]*y-position=\"20\" x-position=\"10\".*"));
    }

    @Test
    public void frontPageJspCommentEndingWhereTheNextBegins() throws Exception
    {
        String cjv = convertFrontPageJsp("exhaust.jsp",
              "<% /* only used while editing with FrontPage %>\n"
              + "<div style=\"position:absolute; left:300; top:20; width:100; height:30\">Design note</div>\n"
              + "<% */ %><div style=\"position:absolute; left:10; top:20; width:200; height:30\"><gql:text key=\"Exhaust_Air\" /></div>"
              + "<% /* only used while editing with FrontPage %>\n"
              + "<div style=\"position:absolute; left:300; top:60; width:100; height:30\">Second note</div>\n"
              + "<% */ %>\n");
        assertTrue(cjv, cjv.contains("Exhaust_Air"));
        assertFalse(cjv, cjv.contains("note"));
    }

    @Test
    public void frontPageJspImageListKeepsTwoImagesOfTheSameName() throws Exception
    {
        File graphics = new File(CJProduct.webrootDir, "plant/graphics");
        new File(graphics, "on").mkdirs();
        new File(graphics, "off").mkdirs();
        write(new File(graphics, "on/fan.gif"), "GIF89a on");
        write(new File(graphics, "off/fan.gif"), "GIF89a off");
        String cjv = convertFrontPageJsp("fan.jsp",
              "<div style=\"position:absolute; left:10; top:20; width:40; height:40\">"
              + "<gql:images blockname=\"~fan\" primname=\"present_value\" processvalue=\"Math.round(val/10)\""
              + " imagelist=\"off/fan.gif,on/fan.gif\" /></div>\n");
        // each image keeps its own list entry and range
        assertTrue(cjv, cjv.matches("(?s).*<list-image [^>]*path=\"resources/fan.gif\"[^>]*>\\s*<expression value=\"\\(\\$~fan/present_value\\$ &lt; 5.0\\)\".*"
                                    + "<list-image [^>]*path=\"resources/_0fan.gif\"[^>]*>\\s*<expression value=\"\\(\\$~fan/present_value\\$ &gt;= 5.0 &amp;&amp; .*"));
    }

    /** Converts a FrontPage JSP page whose workspace div holds the given lines; returns its source.cjv. */
    private static String convertFrontPageJsp(String name, String workspace) throws Exception
    {
        File graphics = new File(CJProduct.webrootDir, "plant/graphics");
        graphics.mkdirs();
        File page = new File(graphics, name);
        write(page, "<html>\n<body bgcolor=\"#FFFFFF\">\n"
              + "<div id=\"cjOuter\"><table><tr><td>\n"
              + "<div id=\"WorkspaceLayer\" style=\"position:absolute; left:0; top:0; width:600; height:400\">\n"
              + "<% /* only used while editing with FrontPage %>\n<% */ %>\n"
              + workspace
              + "</div>\n</td></tr></table></div>\n</body>\n</html>\n");
        return convertFrontPageJsp(page);
    }

    /** Converts a FrontPage JSP page as the page converter does; returns its source.cjv. */
    private static String convertFrontPageJsp(File page) throws Exception
    {
        ProcessMemory memory = new ProcessMemory(PageConverter.FPJSP, Locale.US, page);
        FileInputStream in = new FileInputStream(page);
        Document document = new JspDOMBuilder().createDom(new FileContentTransformationContext(), in);
        in.close();
        new RuleManager().handle(document, memory);

        ZipFile viewZip = new ZipFile(memory.createViewFile(INTERACTION));
        try {
            return read(viewZip, "source.cjv");
        } finally {
            viewZip.close();
        }
    }

    private static final GraphicsConversionManager.GraphicsConversionInteraction INTERACTION =
            new GraphicsConversionManager.GraphicsConversionInteraction() {
                public SerializedViewInfo.ViewType getInternalViewType() { return SerializedViewInfo.ViewType.NONE; }
                public boolean isLockedFromUser() { return false; }
                public String getCreatedBy() { return "Conversion"; }
                public String getLastEditedBy() { return "Conversion"; }
            };

    private static void write(File file, String text) throws IOException
    {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static void copy(final Path from, final Path to) throws IOException
    {
        Files.walkFileTree(from, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                Files.createDirectories(to.resolve(from.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private static String read(ZipFile zip, String entryName) throws IOException
    {
        ZipEntry entry = zip.getEntry(entryName);
        assertNotNull(entryName, entry);
        InputStream in = zip.getInputStream(entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
