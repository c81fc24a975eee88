package com.callazo.green.common;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.JDOMResult;
import org.jdom.transform.JDOMSource;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Various helper methods for XML
 */
public final class XMLHelper {
    /**
     * Name of Sax parser to use
     */
    public static final String SAX_PARSER = "org.apache.xerces.parsers.SAXParser";

    /**
     * Parses an XML file into a JDOM document.
     *
     * @param xmlFile The file to parse
     * @return the JDOM document
     * @throws org.jdom.JDOMException invalid XML
     * @throws java.io.IOException           I/O error
     */
    public static Document JDOMParse(File xmlFile)
            throws JDOMException, IOException {
        return JDOMParse(xmlFile, false, false);
    }

    /**
     * Parses an XML file into a JDOM document.
     *
     * @param xmlFile  The file to parse
     * @param validate true if XML file should be validated
     * @return the JDOM document
     * @throws org.jdom.JDOMException invalid XML
     * @throws java.io.IOException  I/O error
     */
    public static Document JDOMParse(File xmlFile, boolean validate)
            throws JDOMException, IOException {
        return JDOMParse(xmlFile, validate, false);
    }

    /**
     * Parses an XML file into a JDOM document.
     *
     * @param xmlFile  The file to parse
     * @param validate true if XML file should be validated
     * @param resolveEntitiesUsingRelativePath true if entities should be looked up in the file's directory
     * @return the JDOM document
     * @throws org.jdom.JDOMException invalid XML
     * @throws java.io.IOException  I/O error
     */
    public static Document JDOMParse(File xmlFile, boolean validate, boolean resolveEntitiesUsingRelativePath)
            throws JDOMException, IOException {
        InputStream is = null;
        try {
            is = FileHelper.getStreamFromFile(xmlFile);
            // Entities resolve beside the file only when asked; otherwise a null parent directory
            // is used.
            return JDOMParse(is, validate, resolveEntitiesUsingRelativePath ? xmlFile.getParentFile() : null);
        }
        finally {
            // Closed here because the stream was opened here; the stream overloads leave closing
            // to the caller.
            FileHelper.closeQuiet(is);
        }
    }

    /**
     * Parses a stream of XML into a JDOM document.
     *
     * @param is The InputStream to parse
     * @return the JDOM document
     * @throws org.jdom.JDOMException invalid XML
     * @throws java.io.IOException  I/O error
     */
    public static Document JDOMParse(InputStream is)
            throws JDOMException, IOException {
        return JDOMParse(is, false, null);
    }

    /**
     * Parses a stream of XML into a JDOM document.
     *
     * @param is       The InputStream to parse
     * @param validate true if XML file should be validated
     * @return the JDOM document
     * @throws org.jdom.JDOMException invalid XML
     * @throws java.io.IOException  I/O error
     */
    public static Document JDOMParse(InputStream is, boolean validate)
            throws JDOMException, IOException {
        return JDOMParse(is, validate, null);
    }

    /**
     * Parses a stream of XML into a JDOM document.
     *
     * @param is               The InputStream to parse
     * @param validate         true if XML file should be validated
     * @param resolveEntitiesRelativeTo Directory to look for entities like the DTD
     * @return the JDOM document
     * @throws org.jdom.JDOMException invalid XML
     * @throws java.io.IOException  I/O error
     */
    private static Document JDOMParse(InputStream is, boolean validate, final File resolveEntitiesRelativeTo)
            throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder(validate);
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId)
                    throws SAXException, IOException {
                // Throws MalformedURLException for a systemId that is not an absolute URL.
                URL url = new URL(systemId);
                // Only the last path segment is kept, so an entity is looked up by its file name
                // in the chosen directory.
                String fileName = new File(url.getFile()).getName();
                // With a null directory the name resolves against the working directory.
                File file = new File(resolveEntitiesRelativeTo, fileName);
                if (file.exists())
                    return new InputSource(new FileReader(file));
                else
                    return null;
            }
        });

        return builder.build(is);
    }

    /**
     * Returns an XMLReader instance using the default Sax Parser to use
     *
     * @return Instance of an XMLReader using the default Sax parser
     * @throws org.xml.sax.SAXException propagates createXMLReader exception
     */
    public static XMLReader getXMLReader()
            throws SAXException {
        // Needs Xerces on the class path; a different parser class cannot be chosen here.
        return XMLReaderFactory.createXMLReader(SAX_PARSER);
    }

    /**
     * Transforms a Document using an XSL transform.
     *
     * @param in            The Document to be transformed
     * @param stylesheetIS Input stream containing the transform
     * @return the transformed Document
     * @throws org.jdom.JDOMException transformation failed
     */
    public static Document transform(Document in, InputStream stylesheetIS)
            throws JDOMException {
        return transformHelper(new JDOMSource(in), new StreamSource(stylesheetIS));
    }

    /**
     * Transforms a Document using an XSL transform.
     *
     * @param in        The Document to be transformed
     * @param stylesheet File containing the transform
     * @return the transformed Document
     * @throws org.jdom.JDOMException transformation failed
     */
    public static Document transform(Document in, File stylesheet)
            throws JDOMException {
        return transformHelper(new JDOMSource(in), new StreamSource(stylesheet));
    }

    private static Document transformHelper(Source xmlSource, Source xslSource)
            throws JDOMException {
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);

            // Setup output
            JDOMResult out = new JDOMResult();

            // Execute the transformation
            transformer.transform(xmlSource, out);

            return out.getDocument();
        } catch (TransformerException e) {
            // Wrapped so callers only deal with JDOMException for both parse and transform
            // failures.
            throw new JDOMException("XSL Transformation failed", e);
        }
    }

    /**
     * Transforms a Document using an XSL transform, writing the results to
     * the specified Writer.  This is most often used to write the
     * transformed Document to a file.
     *
     * @param in        Document to be transformed
     * @param out       Writer object to receive the transformed document
     * @param stylesheet File containing the transform
     * @throws org.jdom.JDOMException transformation failed
     */
    public static void transform(Document in, Writer out, File stylesheet)
            throws JDOMException {

        // Setup Source
        Source xmlSource = new JDOMSource(in);
        Source xslSource = new StreamSource(stylesheet);

        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer(xslSource);
            StreamResult result = new StreamResult(out);
            // The Writer is neither flushed nor closed; the caller owns it.
            transformer.transform(xmlSource, result);

        } catch (TransformerException e) {
            throw new JDOMException("XSL Transformation failed", e);

        }
    }


}
