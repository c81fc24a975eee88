/*
 * Reads and writes JDOM documents. Every load overload gets its parser from createBuilder, whose
 * entity resolver answers each external entity request with empty input, so DOCTYPE references are
 * not fetched. Every write overload ends in the stream-and-format overload; the path and File
 * overloads open a stream, write pretty-printed output, then close it.
 */
package com.callazo.green.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtility{

    /**
     * JDOM Format objects are mutable and these are shared, so a setter called on one changes
     * output for every caller, writeToConsole included.
     */
    public final static Format PRETTYPRINT_FORMAT = Format.getPrettyFormat();
    public final static Format COMPACT_FORMAT = Format.getCompactFormat();
    public final static Format RAW_FORMAT = Format.getRawFormat();


    public static void write(String outputPath, Document document) throws IOException{
        File outFile = new File(outputPath);
        write(outFile, document);
    }

    public static void write(File outFile, Document document) throws IOException{
        // A read-only file is deleted so the stream below can create it afresh; for a missing file
        // canWrite is false and delete does nothing.
        if (!outFile.canWrite()) outFile.delete();
        FileOutputStream outStream = new FileOutputStream(outFile);
        write(outStream, document);
        outStream.close();
    }

    public static void write(OutputStream outStream, Document document) throws IOException{
        // Same layout as PRETTYPRINT_FORMAT, but a new Format each call, so changes to the shared
        // constant do not affect it.
        write(outStream, document, Format.getPrettyFormat());
    }

    public static void write(OutputStream outStream, Document document, Format format) throws IOException{
        XMLOutputter xmlOut = new XMLOutputter(format);
        xmlOut.output(document, outStream);
    }

    public static Document loadDocument(String path) throws IOException, JDOMException {
        File file = new File(path);
        return loadDocument(file);
    }

    public static Document loadDocument(File file) throws IOException, JDOMException{
        SAXBuilder saxBuilder = createBuilder();
        return saxBuilder.build(file);
    }

    private static SAXBuilder createBuilder() {
        SAXBuilder saxBuilder = new SAXBuilder();
        saxBuilder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                // Empty input makes an external DTD or entity resolve to nothing, so parsing does
                // not fail when the referenced resource is unreachable.
                return new InputSource(new StringReader(""));
            }
        });
        return saxBuilder;
    }

    public static Document createDocument(String rootName) {
            // JDOM rejects a root name that is not a legal XML name by throwing from the Element
            // constructor.
            return new Document(new Element(rootName));
    }

    public static Document loadDocument(InputStream inputStream) throws IOException, JDOMException{
        SAXBuilder saxBuilder = createBuilder();
        return saxBuilder.build(inputStream);
    }

    public static Document loadDocumentFromXMLString(String xmlString) throws IOException, JDOMException{
        // The string is parsed as characters, so any encoding declared in it is not applied.
        SAXBuilder saxBuilder = createBuilder();
        return saxBuilder.build(new StringReader(xmlString));
    }

    public static void writeToConsole(Element root) {
      XMLOutputter xmlOut = new XMLOutputter(PRETTYPRINT_FORMAT);
      try {
            xmlOut.output(root, System.out);
      } catch(IOException e) {
            // Output errors are printed and swallowed, so callers never see a failure.
            e.printStackTrace();
      }

    }

}
