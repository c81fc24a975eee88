package com.callazo.green.common.reports;

import com.callazo.green.common.CJException;
import com.callazo.green.common.FileHelper;

import java.io.OutputStream;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>Extension of HTML/XHTML document handler for HTML-specific output document creation.</p>
 */
public class HtmlDocumentHandler extends XhtmlDocumentHandler {
    private OutputStream xhtmlOStream;

    public HtmlDocumentHandler(OutputStream xhtmlOStream) throws CJException {
        super(xhtmlOStream);
        this.xhtmlOStream = xhtmlOStream;
        // Four-space indent per nesting level, replacing the single space of the base class.
        this.indentString = "    ";
    }

    /**
     * No stream is kept here, so endDocument has nothing to close and the caller keeps ownership
     * of the Writer.
     */
    public HtmlDocumentHandler(Writer xhtmlWriter) {
        super(xhtmlWriter);
    }

    /**
     * Write the specified HTML tag
     *
     * @param tag tag name
     * @throws SAXException
     */
    public void openTag(HtmlTag tag) throws SAXException {
        openTag(tag, null);
    }

    /**
     * Write the specified HTML tag with the named element attributes.
     *
     * @param tag        tag name
     * @param attributes element attributes
     * @throws SAXException
     */
    public void openTag(HtmlTag tag, Attributes attributes) throws SAXException {
        // The tag's enum name is passed as the local name, so it is what gets written as the
        // element name.
        super.startElement(tag.toString(), null, attributes);
    }

    /**
     * Write the specified closing HTML tag
     *
     * @param tag tag name
     * @throws SAXException
     */
    public void closeTag(HtmlTag tag) throws SAXException {
        // Empty namespace plus the tag name as local name matches what openTag passed, keeping
        // open and close names identical.
        super.endElement("", tag.toString(), null);
    }


    /**
     * Write the specified opening and closing HTML tag
     *
     * @param tag tag name
     * @throws SAXException
     */
    public void writeTag(HtmlTag tag) throws SAXException {
        openTag(tag);
        closeTag(tag);
    }

    /**
     * Write the specified opening HTML tag with attributes, followed by its closing tag
     *
     * @param tag tag name
     * @param attributes element attributes
     * @throws SAXException
     */
    public void writeTag(HtmlTag tag, Attributes attributes) throws SAXException {
        openTag(tag, attributes);
        closeTag(tag);
    }

    /**
     * Write text as HTML tag content element.
     *
     * @param tag tag name
     * @param content text content
     * @throws SAXException
     */
    public void writeTagWithContent(HtmlTag tag, String content) throws SAXException {
        openTag(tag);
        writeContent(content);
        closeTag(tag);
    }

    /**
     * Write text as HTML tag content element.
     *
     * @param tag tag name
     * @param attributes element attributes
     * @param content text content
     * @throws SAXException
     */
    public void writeTagWithContent(HtmlTag tag, Attributes attributes, String content) throws SAXException {
        openTag(tag, attributes);
        writeContent(content);
        closeTag(tag);
    }

    /**
     * Write text content.
     *
     * @param context text
     * @throws SAXException
     */
    public void writeContent(String context) throws SAXException {
        // Throws on null content; an empty string adds nothing to the pending text.
        char[] contextArray = context.toCharArray();
        super.characters(contextArray, 0, contextArray.length);
    }

    /**
     * <p> Complete final document actions and close content stream.</p>
     *
     * @throws SAXException
     */
    public void endDocument() throws SAXException {
        // The buffered text must be written and flushed before the stream is closed, or the tail
        // of the document is lost.
        super.endDocument();
        FileHelper.closeQuiet(xhtmlOStream);
    }


}
