package com.callazo.green.xeikon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.Test;

import static org.junit.Assert.*;

public class XeikonRoundTripTest
{
    /**
     * VALUE is replaced with the Float keyword's text in each test.
     */
    private static final String PAGE =
        "<Xeikon><FileHeader><FileVersion>1</FileVersion><FileFlags>2</FileFlags></FileHeader>"
        + "<FileInfo><FileDescription>AHU-1</FileDescription>"
        + "<FileCreationTime>2024-03-01T10:00:00</FileCreationTime><FileModificationTime>2024-03-02T11:30:00</FileModificationTime></FileInfo>"
        + "<Objects>"
        + "<LAYER><LayerId>1</LayerId></LAYER>"
        + "<BOX><Origin><X>10</X><Y>10</Y></Origin><Endpoints><Endpoint><X>210</X><Y>110</Y></Endpoint></Endpoints></BOX>"
        + "<CFTEXT><Origin><X>20</X><Y>30</Y></Origin><Text>Supply air</Text></CFTEXT>"
        + "<MBICON><Origin><X>50</X><Y>60</Y></Origin><MbId>4</MbId><SymbolName>m$para$ieee</SymbolName><Keywords>"
        + "<Bit name=\"ShowProperty\">true</Bit><Float name=\"Value\">VALUE</Float><PText name=\"Text\">Setpoint</PText>"
        + "<Enum name=\"Units\">64</Enum><Bit name=\"Editable\">true</Bit><Bit name=\"Hidden\">false</Bit>"
        + "<Int name=\"Decimals\">2</Int><Byte name=\"Priority\">8</Byte><Text name=\"RefName\">sat_sp</Text></Keywords></MBICON>"
        + "<AWIRE><Origin><X>70</X><Y>60</Y></Origin><Endpoints><Endpoint><X>70</X><Y>60</Y></Endpoint>"
        + "<Endpoint><X>120</X><Y>60</Y></Endpoint></Endpoints><DirFlags>1</DirFlags></AWIRE>"
        + "</Objects></Xeikon>";

    private static byte[] toBinary(String xml) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Xeikon().convertXMLToBinary(new ByteArrayInputStream(xml.getBytes("UTF-8")), out);
        return out.toByteArray();
    }

    private static Element keyword(Document document, String name)
    {
        Element mbicon = document.getRootElement().getChild("Objects").getChild("MBICON");
        // A keyword is found by its name attribute among the Keywords children.
        return JDOMHelper.getChildByAttribute(mbicon.getChild("Keywords"), "name", name);
    }

    @Test
    public void binaryToXmlAndBackGivesTheSameBytes() throws Exception
    {
        // 72.5 is exact in binary, so its text comes back unchanged.
        byte[] binary = toBinary(PAGE.replace("VALUE", "72.5"));

        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        new Xeikon().convertBinaryToXML(new ByteArrayInputStream(binary), xml);
        // Equal bytes after a second conversion mean the XML keeps everything the binary holds.
        byte[] again = toBinary(xml.toString("UTF-8"));

        assertArrayEquals(binary, again);
        Document document = JDOMHelper.loadXML(new ByteArrayInputStream(xml.toByteArray()));
        assertEquals("72.5", keyword(document, "Value").getText());
        assertEquals("Setpoint", keyword(document, "Text").getText());
        assertEquals("true", keyword(document, "ShowProperty").getText());
    }

    @Test
    public void badKeywordValueKeepsDefaultAndAddsWarningText() throws Exception
    {
        byte[] binary = toBinary(PAGE.replace("VALUE", "abc"));

        Document document = new Xeikon().loadBinary(new ByteArrayInputStream(binary));
        // The text "abc" does not parse, so the keyword keeps its default 0.0.
        assertEquals("0.0", keyword(document, "Value").getText());
        // The warning is added as a second CFTEXT, after the page's own text object.
        Element warning = (Element) document.getRootElement().getChild("Objects").getChildren("CFTEXT").get(1);
        assertTrue(warning.getChildText("Text").startsWith("Conversion warning: Keyword Value"));
    }

    @Test
    public void savedTextKeepsASupplementaryCharacter() throws Exception
    {
        Document document = new Document(new Element("Page").addContent(new Element("Text").setText("Fan \uD83D\uDE00 on")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JDOMHelper.saveXML(document, out);
        Document back = JDOMHelper.loadXML(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("Fan \uD83D\uDE00 on", back.getRootElement().getChildText("Text"));
    }

    @Test(expected = XeikonException.class)
    public void unknownMicroblockIsRefused() throws Exception
    {
        // An unknown symbol name makes the conversion throw XeikonException.
        toBinary(PAGE.replace("m$para$ieee", "m$nosuchblock"));
    }
}
