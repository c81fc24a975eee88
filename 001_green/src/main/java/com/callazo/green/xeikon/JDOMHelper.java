package com.callazo.green.xeikon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.CharacterIterator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.Date;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The JDOMHelper is a class to help processing XML using JDOM. It is assumed that a {@link Document} is built from the
 * XML itself, and then the methods {@link #getRequiredStringChild(Element, String)}, or {@link #getRequiredIntChild(Element, String)},
 * or {@link #getRequiredLongChild(Element, String)}, etc. are used to get values from the XML Document. These methods will
 * throw a {@link JDOMException} if values are missing.  Optional fields are obtained in a similar manner using
 * such methods as {@link #getOptionalIntChild(Element, String, int)}, {@link #getOptionalStringChild(Element, String, String)}, etc.
 * Values for optional fields that don't exist return the provided default value. The optional methods do NOT throw
 * exceptions for non-existent XML.
 * <p/>
 * The {@link #loadXML(String)}, {@link #loadXML(InputStream)}, and {@link #loadXMLFromZip(java.io.File, String)} methods are used to
 * read from different sources and report any errors in a consistent manner. {@link JDOMException}s are thrown for these
 * methods and require the use of a try-catch block to handle errors.
 * <p/>
 * Once loaded, one can test if an element is present or not using the default method {@link Element#getChild(String)}.
 * If the child isn't found, null is returned instead of exception throwing.
 */

public class JDOMHelper {
    /**
     * Using JDOM, this method loads in a file whose filename is given as an argument, and returns that file as
     * a {@link Document}. Any errors will throw a {@link JDOMException} with some helpful error message included.
     * In particular, a {@link FileNotFoundException}, an {@link IOException}, and any {@link JDOMException}s are
     * rethrown as a new {@link JDOMException} along with the filename.
     *
     * @param filename name of the file to read XML from
     * @return the complete List of XML file
     * @throws JDOMException when the file can't be found, or if there is an error reading that file, or if there
     *                       is an error parsing in the XML
     */

    public static Document loadXML(String filename) throws JDOMException {
        InputStream input;
        try {
            // If parsing throws, the stream is not closed here; only the success path reaches
            // close.
            input = new FileInputStream(filename);
            Document document = loadXML(input);
            input.close();
            return document;
        } catch (JDOMException e) {
            // The cause message is joined straight onto the quoted file name with no separator.
            throw new JDOMException("error parsing file \"" + filename + "\"" + e.getMessage());
        } catch (FileNotFoundException e) {
            throw new JDOMException("can't find file \"" + filename + "\"" + e.getMessage());
        } catch (IOException e) {
            throw new JDOMException("error reading file \"" + filename + "\"" + e.getMessage());
        }
    }

    /**
     * Loads in and parses an XML from an input stream. Any errors that occur, such as parsing errors or IO errors,
     * are thrown as a {@link JDOMException} back to the calling method.
     *
     * @param input an input stream of the XML data that needs to be loaded
     * @return the complete List of XML data
     * @throws JDOMException if there was a problem reading or building the JDOM Document
     */

    public static Document loadXML(InputStream input) throws JDOMException {
        Document document;
        SAXBuilder saxBuilder;

        try {
            // Turning off external general and parameter entities and external DTD loading stops
            // the parser from fetching outside content during build.
            saxBuilder = new SAXBuilder();
            // don't resolve external entities or external DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // This feature name is specific to Xerces; setFeature throws a JDOMException on a
            // parser that doesn't support it, and that is reported as a parse error.
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            document = saxBuilder.build(input);
            return document;
        } catch (JDOMException e) {
            throw new JDOMException("error parsing input stream: " + e.getMessage());
        } catch (IOException e) {
            throw new JDOMException("error reading input stream: " + e.getMessage());
        }
    }

    /**
     * A routine to return an entry in a ZIP file as a JDOM {@link Document}.
     *
     * @param zipFile   the file object for the ZIP file
     * @param entryName the name of the entry to be read within the ZIP file
     * @return the {@link Document} object representing the entry XML found in the ZIP file
     * @throws JDOMException if there wits a problem reading in the file
     */

    public static Document loadXMLFromZip(File zipFile, String entryName) throws JDOMException {
        ZipEntry entry;
        ZipFile zip;
        Document doc;

        try {
            // The zip is closed only after a successful load; a missing entry or a parse failure
            // leaves it open.
            zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
            entry = zip.getEntry(entryName);
            if (entry == null)
                throw new JDOMException("error: \"" + entryName + "\" does not exist in zip \"" + zipFile.getName() + "\"");
            InputStream stream = zip.getInputStream(entry);
            doc = loadXML(stream);
            zip.close();
        } catch (IOException e) {
            throw new JDOMException("error loading from zip \"" + zipFile.getName() + "\": " + e.getMessage());
        }
        return doc;
    }

    /**
     * Saves a XML {@link Document} to a file. The {@link XMLOutputter} is used to write the XML out with decent formatting.
     *
     * @param document a JDOM {@link Document} to save to a file
     * @param filename the filename (full path) for the file to be saved
     * @throws JDOMException when there is a problem saving out the XML to the file system
     */

    public static void saveXML(Document document, String filename) throws JDOMException {
        FileOutputStream outputStream;
        try {
            outputStream = new FileOutputStream(filename);
            saveXML(document, (OutputStream) outputStream);
            outputStream.close();
        } catch (IOException e) {
            throw new JDOMException("generating XML file failed: " + e.getMessage());
        }
    }

    /**
     * Uses an {@link XMLOutputter} to output the {@link Document} to the given {@link OutputStream}.
     *
     * @param document  A JDOM {@link Document}
     * @param outStream An already opened {@link OutputStream} to write the XML into
     * @throws JDOMException if there is a problem saving the document
     */

    public static void saveXML(Document document, OutputStream outStream) throws JDOMException {
        try {
            // XMLOutputter2 replaces JDOM's escaping so any non-ASCII text comes out as numeric
            // entities.
            XMLOutputter2 outputter = new XMLOutputter2();
            Format format = outputter.getFormat();
            format.setIndent("   ");  // a bit more space to distinguish child nodes
            // The writer uses the platform default charset; because of the escaping the output is
            // plain ASCII either way.
            OutputStreamWriter writer = new OutputStreamWriter(outStream);
            // The writer is not flushed, so buffered bytes may never reach outStream; the caller's
            // close of the underlying stream does not flush this writer.
            outputter.output(document, writer);
        } catch (IOException e) {
            throw new JDOMException("generating XML failed: " + e.getMessage());
        }
    }

    /**
     * Converts a JDOM {@link Element} to a text stream for the purpose of error reporting
     *
     * @param node The JDOM {@link Element} to display
     * @return A string display format where elements and attributes are shown in ( ) and each attribute separated by commas, e.g.),
     *         "ID(hdl=TransPlantAnal,i=44,a=fixed)"
     */

    public static String elementToString(Element node) {
        StringBuffer buffer = new StringBuffer(50);
        int index;

        buffer.append(node.getName());
        index = getChildIndexOf(node);
        // Index 0 is left out, so the first sibling of a given name and an only child look the
        // same.
        if (index != 0)
            buffer.append("[" + index + "]");

        ListIterator iterator = node.getAttributes().listIterator();
        if (iterator.hasNext()) {
            buffer.append("(");

            while (iterator.hasNext()) {
                Attribute attribute = (Attribute) iterator.next();
                buffer.append(attribute.getName());
                buffer.append("=");
                buffer.append(attribute.getValue());
                if (iterator.hasNext())
                    buffer.append(",");
            }
            buffer.append(")");
        }
        return buffer.toString();
    }

    /**
     * Returns the numeric index of this child within its siblings that have THE SAME NAME
     *
     * @return the number of prior siblings with the same name. If this is the first or only element
     *         with that name, this method returns 0.
     */

    public static int getChildIndexOf(Element node) {
        Element parent = node.getParentElement();
        if (parent == null)
            return 0;
        // Only siblings with the same name are counted; for a parent holding a, b, a, the second a
        // gives 1.
        return parent.getChildren(node.getName()).indexOf(node);
    }

    /**
     * Returns readable path of an {@link Element}
     *
     * @param node {@link Element} to create a path for
     * @return a formated string representing the path to an element
     */

    public static String pathToString(Element node) {
        StringBuffer buffer = new StringBuffer(50);

        buffer.append(elementToString(node));
        // Each ancestor is put in front, giving root/child[1](k=v)/leaf.
        while ((node = node.getParentElement()) != null) {
            buffer.insert(0, "/");
            buffer.insert(0, elementToString(node));
        }
        return buffer.toString();
    }

    /**
     * Returns the values found by searching for a required integer child
     * of the element provided by <i>parent</i>. Required means that
     * a {@link JDOMException} will be thrown if the value either isn't found or
     * the value found can't be parsed into a valid <code> int </code>.
     *
     * @param parent    an {@link Element} to search for the required child on
     * @param childName the name of the child that's value is sought
     * @return the integer value of a required child, specially parsed as a <code> long <code/>
     * @throws JDOMException if the child doesn't exist, or the text value of the child couldn't be parsed into a valid long integer
     */

    public static int getRequiredIntChild(Element parent, String childName) throws JDOMException {
        // The long is narrowed to int, so values past the int range wrap instead of throwing;
        // 4294967297 gives 1.
        return (int) getRequiredLongChild(parent, childName);
    }

    /**
     * Returns the values found by searching for an optioanl integer child
     * of the element provided by <i>parent</i>. Optional means that a <i>defaultValue</i>
     * will be returned if either the value doesn't exist, or it couldn't be parsed into a valid integer value.
     *
     * @param parent       an {@link Element} to search for the optional child on
     * @param childName    the name of the child that's value is sought
     * @param defaultValue the default value to use if the child doesn't exist, or its value can't be parsed
     * @return the integer value of an optional child, specially parsed as a <code> long <code/> or <i>defaultValue</i>
     *         if there was a problem finding or parsing the value
     */

    public static int getOptionalIntChild(Element parent, String childName, int defaultValue) {
        return (int) getOptionalLongChild(parent, childName, (long) defaultValue);
    }

    /**
     * Returns the value found by searching the <i>parent</i> element for the attributeName. This value is
     * parsed into an int and returned. Note this method fails silently and returns <i>defaultValue</i> if there are any problems.
     *
     * @param parent An {@link Element} who will have its attributes searched for an attribute named <i>attributeName</i>
     * @param attributeName the name of the attribute to get the requested int value for.
     * @param defaultValue the default value to return is any exception are encountered.
     * @return the value of the attribute as an int or <i>defaultValue</i> if exceptions are encountered.
     */

    public static int getOptionalIntAtrribute(Element parent, String attributeName, int defaultValue) {
        String attr;

        attr = parent.getAttributeValue(attributeName);
        if (attr == null)
            return defaultValue;
        else
            try {
                return Integer.parseInt(attr);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
    }

    /**
     * Return the boolean value of a child element given by <i>childName</i>.
     *
     * @param parent    the {@link Element} whose children will be searched for the <i>childName</i>
     * @param childName the name of the child that has the desired boolean value
     * @return the boolean value of the child named <i>childName</i> from the <i>parent</i>
     * @throws JDOMException if the <i>parent</i> element doesn't have a child named <i>childName</i> a {@link JDOMException}
     *                       will be thrown
     */

    public static boolean getRequiredBooleanChild(Element parent, String childName) throws JDOMException {
        Element child;

        child = parent.getChild(childName);
        if (child == null)
            throw new JDOMException("required child \"" + childName + "\" of " + pathToString(parent) + " is missing");
        // Anything other than exactly "true" is false, including "TRUE" and text with surrounding
        // whitespace.
        return child.getText().equals("true");
    }

    /**
     * Return the boolean value of a child element given by <i>childName</i> from the <i>parent</i> Element. If that
     * child can't be found, then the <i>defaultValue</i> is returned instead.
     *
     * @param parent       the {@link Element} whose children will be searched for the <i>childName</i>
     * @param childName    the name of the child that has the desired boolean value
     * @param defaultValue the value to be returned if the <i>childName</i> can't be found
     * @return the boolean value of the child named <i>childName</i> from the <i>parent</i>, or <i>defaultValue</i> if there was a problem finding that child
     */

    public static boolean getOptionalBooleanChild(Element parent, String childName, boolean defaultValue) {
        Element child;

        child = parent.getChild(childName);
        if (child == null)
            return defaultValue;
        else
            return child.getText().equals("true");
    }

    /**
     * Returns the value found by searching the <i>parent</i> element for the attributeName. This value is
     * defined as "true" or everything else. Note this method fails silently and returns <i>defaultValue</i> if there are any problems.
     *
     * @param parent the {@link Element} who's attributes will be searched for <i>attributeName</i>
     * @param attributeName the name of the attribute whose boolean value is desired
     * @param defaultValue the value to be returned if there is any issues obtaining the desired boolean value
     *
     * @return the boolean value of the attribute, or <i>defaultValue</i> if there are any issues
     */

    public static boolean getOptionalBooleanAtrribute(Element parent, String attributeName, boolean defaultValue) {
        String attr;

        attr = parent.getAttributeValue(attributeName);
        if (attr == null)
            return defaultValue;
        else
            return attr.equals("true");
    }

    /**
     * Return the long integer value of a child element given by <i>childName</i> from the <i>parent</i> {@link Element}.
     * If the <i>childName</i> can't be found, or can't be parsed for some reason, a {@link JDOMException} is thrown.
     *
     * @param parent    the {@link Element} whose children will be searched for the <i>childName</i>
     * @param childName the name of the child that has the desired long integer value
     * @return the long value of the child named <i>childName</i> from the <i>parent</i>
     * @throws JDOMException if the <i>parent</i> element doesn't have a child named <i>childName</i> or that
     *                       child's value can't be parsed into a legal long integer, a {@link JDOMException} will be thrown
     */

    public static long getRequiredLongChild(Element parent, String childName) throws JDOMException {
        Element child;
        String value;
        long li;

        child = parent.getChild(childName);
        if (child == null) {
            throw new JDOMException("required child \"" + childName + "\" of " + pathToString(parent) + " is missing");
        }
        value = child.getText();
        try {
            // The text is parsed without trimming, so " 5" counts as a bad value.
            li = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new JDOMException("required child \"" + childName + "\" of " + pathToString(parent) + " has bad value of "
                    + value);
        }
        return li;
    }

    /**
     * Return the long integer value of a child element given by <i>childName</i> from the <i>parent</i> Element. If that
     * child can't be found, or can't be parsed properly, then the <i>defaultValue</i> is returned instead.
     *
     * @param parent       the {@link Element} whose children will be searched for the <i>childName</i>
     * @param childName    the name of the child that has the desired long integer value
     * @param defaultValue the value to be returned if the <i>childName</i> can't be found
     * @return the long value of the child named <i>childName</i> from the <i>parent</i>, or <i>defaultValue</i> if there was a problem finding or parsing that child
     */

    public static long getOptionalLongChild(Element parent, String childName, long defaultValue) {
        Element child;
        String value;
        long li;

        child = parent.getChild(childName);
        if (child == null) {
            return defaultValue;
        }
        value = child.getText();
        try {
            li = Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
        return li;
    }

    /**
     * Return the string value of a child element of the <i>parent</i> given by <i>childName</i>. If that
     * child can't be found, a {@link JDOMException} will be thrown.
     * <p/>
     * This method explicitly <u>does not</u> do filtering on the string; instead, you
     * will need to do that yourself.
     *
     * @param parent    the {@link Element} whose children will be searched for <i>childName</i>
     * @param childName the name of the required child containing the string value
     * @return the string value of the element identified by <i>childName</i>
     * @throws JDOMException if the child element cannot be found
     */

    public static String getRequiredStringChild(Element parent, String childName) throws JDOMException {
        Element child;

        child = parent.getChild(childName);
        if (child == null)
            throw new JDOMException("required child \"" + childName + "\" of " + pathToString(parent) + " is missing");
        return child.getText();
    }

    /**
     * Return the string value of a child element of the <i>parent</i> given by <i>childName</i>. If that
     * child can't be found, the default value is returned instead.  The <i>defaultValue</i> is not filtered
     * in any way.  If you want a valid string then please provide one.
     * <p/>
     * This method explicitly <u>does not</u> do filtering on the string; instead, you
     * will need to do that yourself.
     *
     * @param parent       the {@link Element} whose children will be searched for <i>childName</i>
     * @param childName    the name of the required child containing the string value
     * @param defaultValue the string value to be returned if the element identified by <i>childName</i> cannot be found
     * @return the string value of the element, if found, or <i>defaultValue</i>
     */
    public static String getOptionalStringChild(Element parent, String childName, String defaultValue) {
        Element child;

        child = parent.getChild(childName);
        if (child == null)
            return defaultValue;
        else
            return child.getText();
    }

    /**
     * This method parses the value of the child element given by <i>childName</i> from <i>parent</i> into
     * a {@link Date} using a {@link SimpleDateFormat}.  This method uses one of two flavors of this date format:
     * <pre>
     *      "EEE MMM dd HH:mm:ss z yyyy"   or
     *      "yyyy-MM-dd'T'HH:mm:ss"
     * </pre>
     * The <code>toString()</code> method and <code>"yyyy-MM-dd'T'HH:mm:ss"</code> are recommended formats for export and import.
     * <p/>
     * Any errors occur if the child can't be found, or if the value of the <i>childName</i> child can't be
     * parsed into a legal date.
     *
     * @param parent    an element whose children contain a date with the <i>childName</i> identifier
     * @param childName the name of the element with the text value containing the date/time
     * @return a {@link Date} object containing the date and time of that element
     * @throws JDOMException if the date is missing or in bad format
     */

    public static Date getRequiredDateChild(Element parent, String childName) throws JDOMException {
        Element child;
        String childValue;
        Date date;

        child = parent.getChild(childName);
        if (child == null)
            throw new JDOMException("required child \"" + childName + "\" of " + pathToString(parent) + " is missing");

        childValue = child.getText();
        try {
            // The toString-style format is tried first and the ISO form second; a value matching
            // neither gets an example of each in the error message.
            date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").parse(childValue);
        } catch (ParseException e) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(childValue);
            } catch (ParseException e2) {
                throw new JDOMException("date format of " + pathToString(parent) +
                        " (" + childValue + ") is bad.  Try a format like: \"" +
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\" or \"" +
                        new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").format(new Date()) + "\"");
            }
        }
        return date;
    }

    /**
     * see {@link #getRequiredDateChild}. If the child doesn't exist, <i>defaultValue</i> is returned instead.
     *
     * @param parent       an element whose children contain a date with the <i>childName</i> identifier
     * @param childName    the name of the element with the text value containing the date/time
     * @param defaultValue the default value of the Date to return
     * @return a {@link Date} object containing the date and time of that element, or <i>defaultValue</i> if that
     *         element doesn't exist
     * @throws JDOMException if the element's text is in a bad format
     */

    public static Date getOptionalDateChild(Element parent, String childName, Date defaultValue) throws JDOMException {
        Element child;
        String childValue;
        Date date;

        child = parent.getChild(childName);
        if (child == null)
            return defaultValue;

        childValue = child.getText();
        try {
            // A child that exists but holds bad text throws instead of returning defaultValue.
            date = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").parse(childValue);
        } catch (ParseException e) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(childValue);
            } catch (ParseException e2) {
                throw new JDOMException("date format of " + pathToString(parent) +
                        " (" + childValue + ") is bad.  Try a format like: \"" +
                        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()) + "\" or \"" +
                        new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy").format(new Date()) + "\"");
            }
        }
        return date;
    }

    /**
     * locates the child element of <i>parent</i> with the attribute <i>attributeValue</i>
     * <p/>
     * Note: returns the first such child if multiple are found with the same attribute
     *
     * @param parent         a JDOM element
     * @param attributeName  the attribute name to match
     * @param attributeValue the value of the attribute to match
     * @return null if no children have this value, otherwise the first child with this attribute value
     */

    public static Element getChildByAttribute(Element parent, String attributeName, String attributeValue) {
        ListIterator iterator;
        String val;
        Element child;

        iterator = parent.getChildren().listIterator();
        while (iterator.hasNext()) {
            child = (Element) iterator.next();
            val = child.getAttributeValue(attributeName);
            // Children without the attribute give null and are skipped; the first match in
            // document order is returned.
            if (val != null && val.equals(attributeValue))
                return child;
        }
        return null;
    }

    /**
     * Given an input String, this prepares that string for insertion into XML.  Printable ASCII characters,
     * line feeds and carriage returns are kept as they are. Other characters below 0x10ffff that are outside the
     * surrogate range, except character 194, are replaced by their <code>&amp;#&lt;text number&gt;;</code> form;
     * all remaining characters are dropped.
     *
     * @param str input string that will be cleaned up for use inside an XML document
     * @return the filtered string that can now be saved in an XML doc
     */

    public static String stringToNumericEntity(String str) {
        StringCharacterIterator sci;
        char c;
        int i;
        StringBuffer sb;

        sb = new StringBuffer(str.length());
        sci = new StringCharacterIterator(str);
        for (c = sci.first(); c != CharacterIterator.DONE; c = sci.next()) {
            i = (int) c;
            // Printable ASCII, LF and CR are kept; tab and the other control characters become
            // entities.
            if ((i >= 32 && i < 127) || i == 10 || i == 13)
                sb.append(c);   // sensible range
            else {
                // A char never reaches 0x10ffff, so that test always passes; 0xd800 itself is
                // still encoded, and only 0xd801 to 0xdfff is dropped, so a surrogate pair loses
                // all but possibly a leading 0xd800 half.
                if (i < 0x10ffff && (i <= 0xd800 || i > 0xdfff)  // skip the surrogate range d800 - dfff
                        && i != 194) {
                    // For example 'é', 233, becomes "&#233;", and character 194 is dropped
                    // entirely.
                    sb.append("&#").append(Integer.toString(i)).append(";");
                }
            }
        }
        return sb.toString();
    }

    // outputter that escapes non-ASCII characters to numeric entities
    private static class XMLOutputter2 extends XMLOutputter {

        /**
         * Attribute text also escapes double quotes, because attributes are written inside them.
         */
        public String escapeAttributeEntities(String str) {
            return escapeInternal(str, false);
        }

        public String escapeElementEntities(String str) {
            return escapeInternal(str, true);
        }

        private String escapeInternal(String str, boolean forElement) {
            if (str == null)
                return null;

            char ch;
            int chInt;
            StringBuffer buf = new StringBuffer(str.length());
            StringCharacterIterator iter = new StringCharacterIterator(str);
            for (ch = iter.first(); ch != CharacterIterator.DONE; ch = iter.next()) {
                chInt = (int) ch;
                if (chInt >= 32 && chInt < 127) {
                    switch (chInt) {
                        case '<':
                            buf.append("&lt;");
                            break;
                        case '>':
                            buf.append("&gt;");
                            break;
                        case '&':
                            buf.append("&amp;");
                            break;
                        case '"':
                            if (forElement)
                                buf.append('"');
                            else
                                buf.append("&quot;");
                            break;
                        default:
                            buf.append(ch);
                            break;
                    }
                } else {
                    // Control characters, tab and newline included, become numeric entities, a
                    // surrogate pair becomes one entity for its code point, and lone surrogates are dropped.
                    if (Character.isHighSurrogate(ch)) {
                        char low = iter.next();
                        if (Character.isLowSurrogate(low))
                            buf.append("&#" + Integer.toString(Character.toCodePoint(ch, low)) + ";");
                        else
                            iter.previous();
                    } else if (chInt < 0x10ffff && (chInt < 0xd800 || chInt > 0xdfff)  // skip the surrogate range d800 - dfff
                    ) {
                        buf.append("&#" + Integer.toString(chInt) + ";");
                    }
                }
            }
            // last check to convert non-breaking (unicode) spaces to the &#160; character entity
            String res = buf.toString();
            // Character 160 was already written as "&#160;" above, so this replacement finds
            // nothing to change.
            char unicodeSpace = 160;
            String unicodeStr = "" + unicodeSpace;
            res = res.replaceAll(unicodeStr, "&#160;");
            return res;
        }
    }

}
