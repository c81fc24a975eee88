package com.callazo.green.core.xml;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.InputSource;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * XslTransformer's file form (source, destination, stylesheet), as its command line runs it; a
 * source that is not well-formed ends in a TransformerException; the document form gives back the
 * transformed fragment.
 */
public class XslTransformerFilesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String STYLE = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
            + "<xsl:template match=\"/rooms\"><report><xsl:for-each select=\"room\"><line><xsl:value-of select=\"@name\"/>="
            + "<xsl:value-of select=\"@temp\"/></line></xsl:for-each></report></xsl:template></xsl:stylesheet>";

    @Test
    public void sourceToDestinationThroughStylesheet() throws Exception
    {
        File source = write("in.xml", "<rooms><room name=\"north\" temp=\"21.5\"/><room name=\"south\" temp=\"19\"/></rooms>");
        File style = write("style.xsl", STYLE);
        File dest = new File(folder.getRoot(), "out.xml");
        XslTransformer.transform(source.getPath(), style.getPath(), dest.getPath());
        String out = new String(Files.readAllBytes(dest.toPath()), "UTF-8");
        assertTrue(out, out.endsWith("<report><line>north=21.5</line><line>south=19</line></report>"));
    }

    @Test
    public void sourceNotWellFormed() throws Exception
    {
        File source = write("bad.xml", "<rooms><room name=\"north\"");
        File style = write("style2.xsl", STYLE);
        try
        {
            XslTransformer.transform(source.getPath(), style.getPath(), new File(folder.getRoot(), "out2.xml").getPath());
            fail("a source that is not well-formed was transformed");
        }
        catch (TransformerException expected)
        {
        }
    }

    @Test
    public void documentToFragment() throws Exception
    {
        Document source = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader("<rooms><room name=\"north\" temp=\"21.5\"/></rooms>")));
        DocumentFragment out = new XslTransformer(write("style3.xsl", STYLE).getPath()).transform(source);
        assertEquals("report", out.getFirstChild().getNodeName());
        assertEquals("north=21.5", out.getTextContent());
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }
}
