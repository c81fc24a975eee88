/*
 * Entry points for moving data between files and the application as XML. Reads build a SAX
 * handler, either CoreSaxHandler for the node tree or an event, trend or audit handler for
 * database exports, and run it through one shared parse routine. That routine wires the handler
 * into an XMLReader and turns SAX failures and recorded parse errors into CoreXmlParsingException.
 * Writes open the file, emit a DATABASE root carrying product, release, type and version
 * attributes, pass the writer to the matching writer class, and close the root and the file in a
 * finally block. The version attribute is built the same way the import handlers check it.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.XMLHelper;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class CoreXml
{
    private static final CJTrace trace = new CJTrace(CoreXml.class);

    /**
     * Keys for the options map handed to the handlers; the CHECK options hold Booleans, and when
     * CHECK_DB_VERSION is absent the version check in BaseSaxHandler stays on.
     */
    public static final String OPTION_EXPECTED_GCP_NAME = "EXPECTED_GCP_NAME";
    public static final String OPTION_EXPECTED_GCP_TYPE = "EXPECTED_GCP_TYPE";
    public static final String OPTION_LOGICAL_GCP_NAME = "LOGICAL_GCP_NAME";
    public static final String OPTION_TRANSIENT_GCP_DATA = "TRANSIENT_GCP_DATA";
    public static final String OPTION_USE_PATHSTACK_FOR_GCP = "USE_PATHSTACK_FOR_GCP";
    public static final String OPTION_CHECK_DB_VERSION = "CHECK_DB_VERSION";             // Boolean true/false
    public static final String OPTION_CHECK_PRODUCT_TYPE = "CHECK_PRODUCT_TYPE";         // Boolean true/false
    public static final String OPTION_IGNORE_UNKNOWN_NODETYPES = "IGNORE_UNKNOWN_NODETYPES";
    public static final String OPTION_ROOT_NAME = "ROOT_NAME";

    /**
     * Despite its name, this is the XML declaration written as the first line of every export.
     */
    private static final String DTD_VERSION = "<?xml version='1.0' encoding='UTF-8'?>";

    /**
     * These codes index typeNames; for example, AUDIT = 3 selects "audit", the DATABASE type value
     * that AuditSaxHandler requires.
     */
    public static final int CORE = 0;
    public static final int EVENT = 1;
    public static final int TREND = 2;
    public static final int AUDIT = 3;

    public static final String typeNames[] = { "core", "event", "trend", "audit" };

    public static DocumentBuilderFactory getDocumentBuilderFactory()
    {
        final String propName = "javax.xml.parsers.DocumentBuilderFactory";
        String docBuilderFactoryClassName = CJProduct.getProperty("xml_doc_builder_factory_class");

        //noinspection VariableNotUsedInsideIf
        if (docBuilderFactoryClassName == null || docBuilderFactoryClassName.length() == 0)
            docBuilderFactoryClassName = "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl";

        // Point the JAXP system property at the chosen factory class
        if (!docBuilderFactoryClassName.equals(System.getProperty(propName)))
            System.setProperty(propName, docBuilderFactoryClassName);

        return DocumentBuilderFactory.newInstance();
    }

    private static void parse(File location, CoreDataSession session, CoreNode rootNode, HashMap options)
            throws CoreXmlParsingException, IOException
    {
        // A null file is ignored without error.
        if (location == null)
            return;
        if (trace.general)
        {
            trace.info("Input source: \"" + location.getPath() + "\"");
        }
        InputStream fis = null;
        try
        {
            fis = FileHelper.getStreamFromFile(location);
            // The file's parent directory is passed to the handler as its base directory.
            CoreSaxHandler handler = new CoreSaxHandler(location.getParentFile(), session, rootNode, options);
            // The absolute file URL becomes the system id, which getSourceLocation turns back into
            // a path for error messages.
            parse(location.getAbsoluteFile().toURL().toString(), fis, handler);
        }
        finally
        {
            // The stream is closed even when parsing throws.
            if( fis != null )
                fis.close();
        }
    }

    private static void parse(String fileURL, InputStream is, CoreDataSession session, CoreNode rootNode,
                              HashMap options)
            throws CoreXmlParsingException, IOException
    {
        // Stream input has no file directory, so the web root is used as the base directory.
        CoreSaxHandler handler = new CoreSaxHandler(CJProduct.webrootDir, session, rootNode, options);
        parse(fileURL, is, handler);        
    }

    public static void parse(String fileURL, InputStream is, XmlHandler handler)
            throws CoreXmlParsingException, IOException
    {
        InputSource isource = new InputSource(is);
        // The parser resolves relative references against the system id, and error locations
        // report it.
        isource.setSystemId(fileURL);
        parse(isource, handler);
    }

    public static void parse(InputSource isource, XmlHandler handler)
            throws CoreXmlParsingException, IOException
    {
        XMLReader reader;
        try
        {
            // Any failure to obtain a reader becomes a parsing exception carrying the original
            // exception's text.
            reader = XMLHelper.getXMLReader();
        }
        catch (Exception e)
        {
            throw new CoreXmlParsingException("Cannot get reader: "+e);
        }
        // Each role is set only when the handler supplies it; BaseXmlHandler supplies no DTD
        // handler.
        if (handler.getContentHandler() != null)
            reader.setContentHandler(handler.getContentHandler());
        if (handler.getDTDHandler() != null)
            reader.setDTDHandler(handler.getDTDHandler());
        if (handler.getEntityResolver() != null)
            reader.setEntityResolver(handler.getEntityResolver());
        if (handler.getErrorHandler() != null)
            reader.setErrorHandler(handler.getErrorHandler());
        try
        {
            handler.setPropertiesAndFeatures(reader);
            reader.parse(isource);
        }
        catch (SAXParsingStopException ignored)
        {
            // parsing was stopped deliberately
        }
        catch (SAXException e)
        {
            // Unwraps a SAXException that carries another exception, such as the
            // FileNotFoundException from BaseXmlHandler.resolveEntity, so the real cause is
            // reported.
            Exception useEx = e.getException() == null ? e : e.getException();
            if (trace.general)
                trace.error("Exception parsing: ", useEx);
            throw new CoreXmlParsingException("Encountered errors while parsing XML", useEx);
        }
        finally
        {
            // Runs whether parsing finished, was stopped or failed.
            handler.parsingFinshed();
        }

        // Errors recorded with setParseError do not stop the parse; they surface here, with the
        // recorded exception as the cause when there is one.
        if (handler.hasParseErrors())
        {
            CJException ex = handler.getParseException();
            if (ex != null)
                throw new CoreXmlParsingException(ex.getMessage(), ex);

            throw new CoreXmlParsingException("Encountered errors while parsing XML");
        }
    }

    public static void readXML(File location, CoreDataSession session)
            throws IOException, CoreXmlParsingException
    {
        readXML(location, session, new HashMap(0));
    }

    public static void readXML(File location, CoreDataSession session, HashMap options)
            throws IOException, CoreXmlParsingException
    {
        CoreNode useRoot;
        // With a null session the data goes into the root session's tree, but the handler still
        // receives the null session.
        if( session == null )
            useRoot = CoreDataSession.getRootSession().getRoot();
        else
            useRoot = session.getRoot();

        parse(location, session, useRoot, options);
    }

    public static void readXML(String fileURL, InputStream is, CoreDataSession session, HashMap options)
            throws IOException, CoreXmlParsingException
    {
        CoreNode useRoot;
        if( session == null )
            useRoot = CoreDataSession.getRootSession().getRoot();
        else
            useRoot = session.getRoot();

        parse(fileURL, is, session, useRoot, options);
    }

    public static void readXMLAlternateRoot(File location, CoreDataSession session, CoreNode useRoot)
            throws IOException, CoreXmlParsingException
    {
        readXMLAlternateRoot(location, session, useRoot, new HashMap());
    }

    public static void readXMLAlternateRoot(File location, CoreDataSession session, CoreNode useRoot, HashMap options)
            throws IOException, CoreXmlParsingException
    {
        // This writes into the caller's map, so the map keeps both checks switched off after the
        // call.
        options.put(CoreXml.OPTION_CHECK_DB_VERSION, Boolean.FALSE);
        options.put(CoreXml.OPTION_CHECK_PRODUCT_TYPE, Boolean.FALSE);

        parse(location, session, useRoot, options);
    }

    public static void readCoreXml(File location) throws IOException, CoreXmlParsingException
    {
        // Core data read this way goes into the root session's tree.
        readXML(location, null);
    }

    public static void readTrendXml(File location) throws IOException, CoreXmlParsingException
    {
        readDatabaseXml(location, TREND);
    }

    public static void readEventXml(File location) throws IOException, CoreXmlParsingException
    {
        readDatabaseXml(location, EVENT);
    }

    public static void readAuditXml(File location) throws IOException, CoreXmlParsingException
    {
        readDatabaseXml(location, AUDIT);
    }

    public static void readDatabaseXml(File location, int type) throws IOException, CoreXmlParsingException
    {
        InputStream is = null;
        try
        {
            is = FileHelper.getStreamFromFile(location);

            // The type selects EventSaxHandler, TrendSaxHandler or AuditSaxHandler; each receives
            // an empty options map, so the version check stays on.
            BaseSaxHandler handler = null;
            switch (type)
            {
                case EVENT:
                    handler = new EventSaxHandler(new HashMap(0));
                    break;
                case TREND:
                    handler = new TrendSaxHandler(new HashMap(0));
                    break;
                case AUDIT:
                    handler = new AuditSaxHandler(new HashMap(0));
                    break;
            }

            parse(location.getAbsoluteFile().toURL().toString(), is, handler);
        }
        finally
        {
            // The input stream is closed even when parsing throws.
            if( is != null )
                is.close();
        }
    }

    private static XmlPrintWriter prepareForXml(File location, int type) throws IOException, UnsupportedEncodingException
    {
        // Creates or truncates the file and returns a writer with the DATABASE start tag complete;
        // the caller must call finishForXml to close the root element and the writer.
        FileOutputStream fos = new FileOutputStream(location);
        try
        {
            // The output encoding matches the UTF-8 declared in DTD_VERSION.
            XmlPrintWriter out = new XmlPrintWriter(new OutputStreamWriter(fos, "UTF8"), 120);
            out.println(CoreXml.DTD_VERSION);
            // The values written between "<DATABASE" and ">" form the header that validateDocument
            // and validateProductAndVersion check on import.
            out.print("<DATABASE");
            out.writeXmlItem("product", buildProductString(), 0);
            out.writeXmlItem("release", buildReleaseString(), 0);
            out.writeXmlItem("type", typeNames[type], 0);
            out.writeXmlItem("version", buildVersionString(), 0);
            out.println(">");
            return out;
        }
        catch (UnsupportedEncodingException e)
        {
            // If the encoding is not supported, the file stream is closed before the exception is
            // passed on.
            fos.close();
            throw e;
        }
    }

    private static String buildProductString()
    {
        return CJProduct.getKey();
    }

    private static String buildReleaseString()
    {
        // trim removes the trailing space when the build description is empty.
        return (CJProduct.getVersion() + " " + CJProduct.getBuildDescription()).trim();
    }

    private static String buildVersionString()
    {
        // Must stay identical to the format in BaseSaxHandler.validateProductAndVersion, or files
        // exported by this build fail their own version check.
        return CJProduct.getServerRevision() + "." + Core.getSubVersion();
    }

    private static void finishForXml(XmlPrintWriter out)
    {
        out.print("</DATABASE>");
        out.close();
    }

    public static void writeCoreXml(File location) throws IOException
    {
        // With no node and allNodes false, the whole tree is written through the writer's
        // no-argument write().
        writeCoreXml(location, null, false);
    }

    public static void writeCoreXml(File location, CoreNode node, boolean allNodes) throws IOException
    {
        XmlPrintWriter out = prepareForXml(location, CORE);
        try
        {
            CoreXmlWriter w = new CoreXmlWriter(out, 2, allNodes);
            // A null node calls write() with no argument; otherwise only the given node is passed
            // to write(node).
            if( node == null)
                w.write();
            else
                w.write(node);
        }
        finally
        {
            // Runs even when the write fails, so the file is still ended with </DATABASE> and
            // closed.
            finishForXml(out);
        }
    }

    public static void writeEventXml(File location) throws IOException
    {
        XmlPrintWriter out = prepareForXml(location, EVENT);
        try
        {
            // Every export uses an indent of 2, one level below the DATABASE root.
            EventXmlWriter w = new EventXmlWriter(out, 2);
            w.write();
        }
        finally
        {
            finishForXml(out);
        }
    }

    public static void writeTrendXml(File location) throws IOException
    {
        XmlPrintWriter out = prepareForXml(location, TREND);
        try
        {
            TrendXmlWriter w = new TrendXmlWriter(out, 2);
            w.write();
        }
        finally
        {
            finishForXml(out);
        }
    }

    public static void writeAuditXml(File location) throws IOException
    {
        XmlPrintWriter out = prepareForXml(location, AUDIT);
        try
        {
            // AuditXmlWriter opens and closes its own data session around the export.
            AuditXmlWriter w = new AuditXmlWriter(out, 2);
            w.write();
        }
        finally
        {
            finishForXml(out);
        }
    }
}
