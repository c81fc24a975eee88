/*
 * Turns SAX-style element and character events into indented XHTML text on a character writer.
 * Start and end events first write out any buffered, escaped text. They then write a line break
 * and indentation through nextLine and the tag itself through streamText, which flushes the writer
 * once 8192 or more characters have been streamed since the last flush. Character events only
 * escape text into textBuffer, so that text reaches the writer at the next element event. The tags
 * br, hr and col are written self-closed, and endDocument ends with a line break and a flush but
 * does not close the writer.
 */
package com.callazo.green.common.reports;

import com.callazo.green.common.CJException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * <p>Basic XHTML/HTML output stream document handler used to produce well-formed HTML/XHTML documents
 * with optional "pretty" indenting/newline formatting.</p>
 */
public class XhtmlDocumentHandler extends DefaultReportSaxHandler {
    protected StringBuffer textBuffer = new StringBuffer();
    private Writer xhtmlOStreamWriter;

    /**
     * Written once per indent level after each line break; the stream constructor of
     * HtmlDocumentHandler replaces it with four spaces.
     */
    protected String indentString = " ";
    private int indentLevel = 0;
    /**
     * When false, nextLine writes nothing, so tags and text run together on one line.
     */
    protected boolean prettyFormat = true;

    // When set, character content is discarded.
    private boolean ignoringContent = false;


    /**
     * Counts the characters passed to streamText since the last threshold flush; output written by
     * nextLine is not counted.
     */
    private int writeCount = 0;
    /**
     * Platform line separator, so output line endings depend on the JVM that produces the report.
     */
    private static String lineEnd = System.getProperty("line.separator");

    /**
     * Lower-case names of elements written as self-closed; lookups lower-case the element name
     * first, so "BR" matches too.
     */
    private static Set<String> childlessTags;
    /**
     * Character count at which streamText flushes the writer (8192).
     */
    private static int flushThreshold = 0x2000;

    static {
        childlessTags = new HashSet<String>();
        childlessTags.add("br");
        childlessTags.add("hr");
        childlessTags.add("col");
    }

    /**
     * Create a new XHTML document handler bound to the specified content stream.
     *
     * @param xhtmlOStream
     * @throws CJException if the I/O stream character encoding cannot be supported.
     */
    public XhtmlDocumentHandler(OutputStream xhtmlOStream) throws CJException {
        // The base class keeps the raw stream, while all writing goes through a UTF-8 writer
        // wrapped around it.
        super(xhtmlOStream);
        try {
            xhtmlOStreamWriter = new OutputStreamWriter(xhtmlOStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CJException("Character encoding no supported", e);
        }
    }

    /**
     * Create a new XHTML document handler bound to the specified content writer.
     *
     * @param xhtmlWriter
     */
    public XhtmlDocumentHandler(Writer xhtmlWriter) {
        // No stream is recorded, so getHandlerOStream returns null for a handler built on a
        // Writer.
        super(null);
        xhtmlOStreamWriter = xhtmlWriter;
    }

    /**
     * Nothing to do at document start.
     */
    public void startDocument() throws SAXException {
    }

    /**
     * Complete final document actions.
     *
     * @throws SAXException
     */
    public void endDocument() throws SAXException {
        try {
            // With balanced start and end events, indentLevel is back to 0 here, so the output
            // ends with a bare line break.
            nextLine();
            xhtmlOStreamWriter.flush();
        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }
    }

    /**
     * Three-argument form used by HtmlDocumentHandler.openTag, which passes the tag as the local
     * name and a null qName.
     */
    public void startElement(String localname, String qName, Attributes attributes) throws SAXException {
        startElement("", localname, qName, attributes);
    }

    public void startElement(String namespaceUri, String localname, String qName, Attributes attributes) throws SAXException {
        // Pending text goes out before the tag to keep document order, e.g. characters("Hi")
        // followed by startElement for br writes "Hi", then a line break, then "<br/>".
        flushText();

        String eName = localname;
        // The local name is used when present; an empty one falls back to qName.
        if ("".equals(eName)) eName = qName;

        // The level rises before the line break, so a top-level element is indented one step and
        // its children two.
        indentLevel++;
        nextLine();
        streamText("<" + eName);
        if (attributes != null) {
            for (int i = 0; i < attributes.getLength(); i++) {
                String aName = attributes.getLocalName(i);
                // Attribute names follow the same fallback from local name to qualified name.
                if ("".equals(aName)) aName = attributes.getQName(i);
                // Values are escaped and double-quoted, so a value a"b is written as a&quot;b.
                streamText(" " + aName + "=\"" + escapeAttributeValue(attributes.getValue(i)) + "\"");
            }
        }

        // Self-closing output for br, hr and col means endElement must not write a closing tag for
        // them.
        streamText((childlessTags.contains(eName.toLowerCase())) ? "/>" : ">");
    }

    public void endElement(String namespaceUri, String localName, String qName) throws SAXException {
        // Text buffered since the start tag is written first, so <td> with content x ends up as
        // the line "<td>x" followed by a new line "</td>".
        flushText();

        String eName = localName;
        if ("".equals(eName)) eName = qName;

        // Childless tags were already closed with "/>" in startElement, so for them only the
        // indent level is restored.
        if (!childlessTags.contains(eName.toLowerCase())) {
            nextLine();
            streamText("</" + eName + ">");
        }

        // Decrementing after writing puts the closing tag at the same indent as its opening tag,
        // e.g. both at level 1 for html.
        indentLevel--;
    }

    /**
     * Text is only escaped into textBuffer here and is written when the next element event calls
     * flushText.
     */
    public void characters(char[] buf, int offset, int len) throws SAXException {

        if (!ignoringContent) {
            for (int i = offset; i < offset + len; i++) {
                // Characters above 128 become numeric references, for example 'é' (233) becomes
                // "&#233;"; character 128 itself is kept as it is.
                if (buf[i] > 128) {
                    textBuffer.append("&#");
                    textBuffer.append(Integer.toString(buf[i]));
                    textBuffer.append(';');
                } else if (buf[i] == '&') {
                    textBuffer.append("&amp;");
                } else if (buf[i] == '<') {
                    textBuffer.append("&lt;");
                } else if (buf[i] == '>') {
                    textBuffer.append("&gt;");
                } else {
                    textBuffer.append(buf[i]);
                }
            }
        }
    }

    /**
     * Escapes the four characters that would break a double-quoted attribute value or form markup;
     * a null value returns null.
     */
    private static String escapeAttributeValue(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Starts a new output line and indents it with indentString repeated indentLevel times, e.g.
     * level 2 with a one-space indent gives a line break plus two spaces.
     */
    protected void nextLine() throws SAXException {
        try {
            if (prettyFormat) {
                xhtmlOStreamWriter.write(lineEnd);
                for (int i = 0; i < indentLevel; i++)
                    xhtmlOStreamWriter.write(indentString);
            }
        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }

    }

    /**
     * Every tag and text write passes through here, so the writer is flushed in chunks instead of
     * only at endDocument.
     */
    protected void streamText(String s) throws SAXException {

        try {
            xhtmlOStreamWriter.write(s);
            writeCount += s.length();

            // Example: after 8000 counted characters, a 300-character write brings the count to
            // 8300, which is at least 8192, so the writer is flushed and counting restarts at 0.
            if (writeCount >= flushThreshold) {
                xhtmlOStreamWriter.flush();
                writeCount = 0;
            }

        } catch (IOException e) {
            throw new SAXException("I/O error", e);
        }

    }

    protected void flushText() throws SAXException {
        if (textBuffer.length() > 0) {
            streamText(textBuffer.toString());
            // Emptied after streaming so that the next element event does not write the same text
            // again.
            textBuffer.setLength(0);
        }
    }

    /**
     * Package-visible tag name constants, including script and two report-specific names that
     * HtmlTag lacks.
     */
    interface Renderer {
        String HTML = "html";
        String TABLE = "table";
        String BODY = "body";
        String COLGROUP = "colgroup";
        String COL = "col";
        String TR = "tr";
        String TD = "td";
        String DIV = "div";
        String SPAN = "span";
        String BR = "br";
        String HR = "hr";
        String THEAD = "thead";
        String TH = "th";
        String STYLE = "style";
        String IMG = "img";
        String SCRIPT = "script";
        String REPORTPAGE = "reportPage";
        String REPORTFONT = "reportFont";
    }
}
