package com.callazo.green.core.tools;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;

import org.jdom.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;

import static org.junit.Assert.assertEquals;

/**
 * XmlDataExtractor's rules walked over the areas of an HSQLDB system, then put through a style
 * sheet, as the shell's dataextract does with a rules file and a style.
 */
public class XmlDataExtractorTest
{
    private static File dir;

    @BeforeClass
    public static void openSystem() throws Exception
    {
        dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("extractsys", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "extractsys");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode site = session.getExpectedNode("$geo/site");
            // Two areas under the site. Each note is the area's name plus " wing", for example
            // "north wing".
            for (String name : new String[]{"north", "south"})
            {
                CoreNode area = site.createChild(NodeType.toNodeType("AREA"), name);
                area.createChild(NodeType.toNodeType("STRING"), "note").setValueString(name + " wing");
            }
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @AfterClass
    public static void closeSystem()
    {
        // Closes only a system that is open, so a setup that failed early doesn't fail here again.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void extractThenTransform() throws Exception
    {
        // Starting at the site, each AREA gives an area element and CHILDREN recurses into the
        // AREA children. The site itself has no note child; the style sheet's //area[note] leaves
        // its element out of the text.
        String rules = "<RULES>"
                + "<SEARCH type=\"AREA\"><OUTPUT tag=\"area\">"
                + "<CONSTANT tag=\"kind\" value=\"room\"/><VALUE tag=\"type\" expr=\"%NODE-TYPE\"/>"
                + "<VALUE tag=\"note\" expr=\"note\" tolerate=\"true\"/>"
                + "</OUTPUT><CHILDREN method=\"by_type\" value=\"AREA\"/></SEARCH>"
                + "</RULES>";
        Document result;
        CoreDataSession session = CoreDataSession.open();
        try
        {
            result = new XmlDataExtractor().extractData(session.getExpectedNode("$geo/site"),
                    XmlDataExtractor.loadDocument(new ByteArrayInputStream(rules.getBytes("UTF-8"))), true, true, false);
        }
        finally
        {
            session.close();
        }

        File style = new File(dir, "notes.xsl");
        try (OutputStream out = new FileOutputStream(style))
        {
            // Prints each area's note with ";" after it, in document order. Areas without a note
            // print nothing.
            out.write(("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
                    + "<xsl:output method=\"text\"/>"
                    + "<xsl:template match=\"/\"><xsl:for-each select=\"//area[note]\"><xsl:value-of select=\"note\"/>"
                    + "<xsl:text>;</xsl:text></xsl:for-each></xsl:template></xsl:stylesheet>").getBytes("UTF-8"));
        }
        StringWriter text = new StringWriter();
        XMLHelper.transform(result, text, style);
        // The notes come in creation order, north then south. trim drops any whitespace the text
        // output adds around them.
        assertEquals("north wing;south wing;", text.toString().trim());
        // The root element is the site's own output, so its type is the site's node type.
        assertEquals("AREA", result.getRootElement().getChildText("type"));
    }
}
