package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class handles Xml transformations using Xsl Stylesheets.
 * The transformation process loads an Xsl file before
 * performing the transformation.
 *
 */
public class XslTransformer
{

    private Transformer transformer;
    private StringBuffer transformationErrorMessages;
    private final String CALLER_ID_KEY = "callerId";


    public final static int S2S  = 0;
    public final static int D2D  = 1;


    // cached loaded xsls
    private static final Map<String, Templates> cachedXsls =
        new LinkedHashMap<String,Templates>(50, 1.0f, true) {
            // Access-ordered map capped at 20 entries: once a 21st stylesheet is added, the least
            // recently used one is evicted. The map is static, so concurrent constructors lock
            // on it for every access.
            public boolean removeEldestEntry(Map.Entry<String,Templates> entry) {
                return size() >20;
            }
        };

    /**
     * This will initialize the XslTransformer with a transform stylesheet.
     * @param xslFilename The XSL stylesheet that will apply a transform when
     * the transform() method is called.
     * @throws javax.xml.transform.TransformerConfigurationException
     */
    public XslTransformer(String xslFilename)
        throws TransformerConfigurationException
    {
        this(xslFilename, S2S);
    }

    public XslTransformer(String xslFilename, int flavor)
        throws TransformerConfigurationException
    {
        // The cache key is the filename alone, so the same file requested with a different flavor
        // reuses the Templates built by the first flavor.
        Templates templates;
        synchronized (cachedXsls) {
            templates = cachedXsls.get(xslFilename);
            if (templates == null) {
                templates = buildStylesheet(xslFilename, flavor);
                cachedXsls.put(xslFilename, templates);
            }
        }
        // Templates is shared through the cache, but each instance gets its own Transformer, so
        // parameters and error state stay per instance.
        transformer = templates.newTransformer();
        // The listener appends to this instance's message buffer, so errors land in the transform
        // call that raised them.
        transformer.setErrorListener(new GenericXslErrorListener());
    }

    private Templates buildStylesheet(String xslFilename, int flavor)
    throws TransformerConfigurationException
    {
        Templates stylesheet;

        switch(flavor) {
            case S2S:
                stylesheet = buildS2SStylesheet(xslFilename);
                break;
            case D2D:
                stylesheet = buildD2DStylesheet(xslFilename);
                break;
            default:
                throw new TransformerConfigurationException("Invalid Transformer type provided.");
        }
        return stylesheet;
    }

    /**
     * Stream-to-stream style transformation.
     */
    private Templates buildS2SStylesheet(String xslFilename)
        throws TransformerConfigurationException
    {
        InputStream xslStream = null;
        
        try {
            xslStream = new FileInputStream(xslFilename);
            StreamSource xslSource = new StreamSource(xslStream);
            // The system id lets relative includes and imports in the stylesheet resolve against
            // the stylesheet's own location.
            xslSource.setSystemId(xslFilename);

            return TransformerFactory.newInstance().newTemplates(xslSource);
        }
        catch(FileNotFoundException e) {
            throw new TransformerConfigurationException("XSL File Not Found", e);
        }
        finally{
            try {
                if (xslStream != null)
                    xslStream.close();
            }
            catch(Exception e) { // ignore
            }
        }
    }

    /**
     * DOM-to-DOM based transformation.
     */
    private Templates buildD2DStylesheet(String xslFilename)
    throws TransformerConfigurationException
    {
        Node xslDom;

        try{
            xslDom = getXslDom(xslFilename);
            return TransformerFactory.newInstance().newTemplates(new DOMSource(xslDom, xslFilename));
        }
        catch (Exception ex) {
            // Parser, IO and SAX failures are all wrapped in one configuration exception so
            // callers handle a single type.
            throw new TransformerConfigurationException(ex.getMessage(), ex);
        }
    }

    private Node getXslDom(String xslFilename)
    throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory dfactory;
        DocumentBuilder        docBuilder;

        dfactory =  CoreXml.getDocumentBuilderFactory();
        // XSLT depends on namespaces; without namespace awareness the xsl: elements would not be
        // recognized.
        dfactory.setNamespaceAware(true);
        docBuilder = dfactory.newDocumentBuilder();
        // The filename is passed as a system id, so the parser resolves it as a URI rather than
        // opening a stream.
        return docBuilder.parse(new InputSource(xslFilename));
    }


    /**
     * Transforms the given document into a document fragment.
     * @param sourceDoc
     * @return the transformed fragment
     * @throws javax.xml.transform.TransformerException
     */
    public DocumentFragment transform(Document sourceDoc)
    throws TransformerException
    {
        try {
            DocumentBuilderFactory dfactory =  CoreXml.getDocumentBuilderFactory();
            dfactory.setCoalescing(true);
            dfactory.setNamespaceAware(true);

            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            Document doc = dbuilder.newDocument();

            DocumentFragment outNode = doc.createDocumentFragment();
            // The result must be attached to a document so the transformer can create nodes owned
            // by it.
            transform(new DOMSource(sourceDoc), new DOMResult(outNode));
            return outNode;
        }
        catch (ParserConfigurationException ex) {
            throw new TransformerException(ex.getMessage(), ex);
        }
    }

    /**
     * Transforms the given document and serializes the result to the writer
     * using the output properties of the stylesheet.
     * @param sourceDoc
     * @param writer
     * @throws javax.xml.transform.TransformerException
     */
    public void transform(Document sourceDoc, Writer writer)
    throws TransformerException
    {
        try {
            DocumentBuilderFactory dfactory =  CoreXml.getDocumentBuilderFactory();
            dfactory.setCoalescing(true);
            dfactory.setNamespaceAware(true);
            SAXTransformerFactory stf;

            TransformerFactory tf = TransformerFactory.newInstance();
            // This feature check is what makes the cast to SAXTransformerFactory below legal.
            if (!tf.getFeature("http://javax.xml.transform.sax.SAXTransformerFactory/feature"))
                throw new CJException("Transformation Factory does not support SAX castwill not serialize correctly.");

            stf = (SAXTransformerFactory)tf;

            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            Document doc = dbuilder.newDocument();
            DocumentFragment outNode = doc.createDocumentFragment();

            // make the d2d transformation
            transform(new DOMSource(sourceDoc), new DOMResult(outNode));

            // create a serializer that has the same settings as the transformer
            Transformer serializer = stf.newTransformer();
            // The stylesheet's xsl:output settings (method, indent, encoding) are copied so the
            // identity serializer writes the fragment as the stylesheet would have.
            Properties serialProps = transformer.getOutputProperties();
            serializer.setOutputProperties(serialProps);
            serializer.transform(new DOMSource(outNode), new StreamResult(writer));
        }
        catch (Exception ex) {
            // Every failure, including the CJException from the feature check, is rethrown as a
            // TransformerException.
            throw new TransformerException(ex.getMessage(), ex);
        }
    }

    /**
     * Applies the configured transformation on the target XML file.
     * @param sourceXmlFilename The source XML filename that will be transformed.
     * @param destFilename The destination transformed XML file;
     * it will be created even if it exists.
     * @throws javax.xml.transform.TransformerException
     */
    public void transform(String sourceXmlFilename, String destFilename)
    throws TransformerException
    {
        // create input and output streams
        InputStream sourceStream = null;
        OutputStream outputStream = null;

        // The source is opened before the destination, so a missing source leaves any existing
        // destination file untouched.
        try {
            try {
                // create source stream
                sourceStream = new FileInputStream(sourceXmlFilename);
            }
            catch(FileNotFoundException e) {
                throw new TransformerConfigurationException(
                    "Source XML File to Transform Not Found or Unable to Open [" + sourceXmlFilename + "]", e);
            }

            try {
                // create destination stream
                outputStream = new FileOutputStream(destFilename);
            }
            catch(FileNotFoundException e) {
                throw new TransformerConfigurationException(
                        "Destination Transformation File Not Found or Unable to Open [" + destFilename + "]", e);
            }

            // perform the transformation
            transform(sourceStream, outputStream);
        }
        finally{
            // If closing the source throws, the output stream is not closed here; the inner
            // transform has already closed both quietly.
            try{
                if (sourceStream != null)
                    sourceStream.close();

                if (outputStream != null)
                    outputStream.close();
            }
            catch(IOException ex) { // ignore
            }
        }
    }

    /**
     * Perform the transformation on given stream and place result in the destination stream.
     * Added as a more generic method.  transform(String, String) calls this method.
     * @param sourceXmlStream    Stream the source xml file will be read from
     * @param destTransformedStream   Stream will place the transformed xml.
     */
    public void transform(InputStream sourceXmlStream, OutputStream destTransformedStream)
    throws TransformerException
    {
        BufferedInputStream  sourceStream = null;
        BufferedOutputStream outputStream = null;

        try {
            // Both wrappers are closed in finally, and that also closes the caller's streams.
            sourceStream = new BufferedInputStream(sourceXmlStream);
            outputStream = new BufferedOutputStream(destTransformedStream);
            transform(new StreamSource(sourceStream), new StreamResult(outputStream));
        }
        catch(TransformerException exception) {
            throw new TransformerException("Unrecoverable transformation error", exception);
        }
        finally{     
            FileHelper.closeQuiet(sourceStream);
            // Closing the buffered output flushes it; closeQuiet hides any flush failure.
            FileHelper.closeQuiet(outputStream);
        }
    }


    /**
     * Sets a parameter in the Xsl for the transformation.  These
     * parameters will be sent with the transformation.
     *
     * @param key   The parameter name or key
     * @param value The value to set the parameter to.
     */
    public void setParameter(String key, String value)
    {
        // callerId is reserved because every transform sets it and then clears all parameters.
        if (CALLER_ID_KEY.equals(key))
            throw new CJRuntimeException("Invalid key - callerId used internally.");

        transformer.setParameter(key, value);
    }

    private void transform(Source source, Result result)
    throws TransformerException
    {
        try {
            // Reset for each run so that errors from an earlier transform do not fail this one.
            transformationErrorMessages = new StringBuffer();
            // Lets the stylesheet read which class invoked it through an xsl:param named callerId.
            transformer.setParameter(CALLER_ID_KEY, this.getClass().getName());
            transformer.transform(source, result);

           // check if any error messages were thrown
            if (transformationErrorMessages.length() > 0)
                throw new TransformerException(transformationErrorMessages.toString());
        }
        finally{
            // Clears parameters set through setParameter as well, so they apply to one transform
            // only and must be set again before the next.
            transformer.clearParameters();
        }
    }

    /**
     * Applies the given transformation to an XML file to create the destination replicate file.
     * @param sourceXmlFilename  Fully qualified path/name of the XML file to transform.
     * @param xslStylesheetFilename  The Xsl transform stylesheet to apply to the xml file.
     * @param destFilename  The name of the file that will hold the replicate file.
     * @throws javax.xml.transform.TransformerException
     */
    public static void transform(String sourceXmlFilename, String xslStylesheetFilename, String destFilename)
    throws TransformerException
    {
        try{
            XslTransformer transformer = new XslTransformer(xslStylesheetFilename);
            //  the source xml file and its location
            transformer.transform(sourceXmlFilename, destFilename);
        }
        catch(TransformerConfigurationException tcex) {
            // Wrapping with toString keeps the message but drops the cause chain.
            throw new TransformerException(tcex.toString());
        }
    }

    /**
     * Applies the given transformation to an XML stream.
     * @param sourceXmlStream Stream the source xml will be read from
     * @param xslStylesheetFilename  The Xsl transform stylesheet to apply to the xml file.
     * @param destTransformedStream Stream the transformed xml file will be written to.
     * @throws javax.xml.transform.TransformerException
     */
    public static void transform(InputStream sourceXmlStream, String xslStylesheetFilename, OutputStream destTransformedStream)
    throws TransformerException
    {
        try {
            XslTransformer transformer = new XslTransformer(xslStylesheetFilename);
            transformer.transform(sourceXmlStream, destTransformedStream);
        }
        catch(TransformerConfigurationException tcex) {
            throw new TransformerException(tcex.toString());
        }
    }

    public static void main(String[] args)
    throws TransformerException, FileNotFoundException, Exception
    {
        try {
            File xslFile = new File(args[2]);
            XslTransformer transformer = new XslTransformer(xslFile.getCanonicalPath());

            // Runs exactly once. Arguments are source, destination, then stylesheet.
            for (int i=0;i<1;i++)
                transformer.transform(args[0], args[1]);
        }
        catch(TransformerConfigurationException tcex) {
            throw new TransformerException(tcex.toString());
        }
        catch(Exception excp) {
            throw excp;
        }
    }

    /**
     * Error listener that places transformation error messages into a string.
     */
    private class GenericXslErrorListener
        implements ErrorListener
    {
        /**
         * Warnings are ignored and never fail a transform.
         */
        public void warning(TransformerException exception)
        throws TransformerException
        {
        }

        public void error(TransformerException exception)
        throws TransformerException
        {
            transformationErrorMessages.append( exception.toString() );
            // Rethrowing aborts the transform; the message has already been recorded for the check
            // after it.
            throw exception;
        }

        public void fatalError(TransformerException exception)
        throws TransformerException
        {
            transformationErrorMessages.append( exception.toString() );
            throw exception;
        }
    } // end GenericXslErrorListener class
}
