/*
 * Holds the SAX logic shared by the import handlers. Element names are upper-cased and looked up
 * in a table that each subclass fills, and the code of the last start or end tag is kept for the
 * subclass. On start tags the document is validated until the subclass accepts it. Parse problems
 * are recorded rather than thrown, and only the first is kept, tagged with its file and line, so
 * CoreXml.parse can report it once parsing ends. SAX error callbacks go to trace and, when a
 * session exists, to that session's error log.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class BaseSaxHandler extends BaseXmlHandler
{
    private static final CJTrace trace = new CJTrace(BaseSaxHandler.class);

    /**
     * Code returned for any element name that is not in elementTypeMap.
     */
    protected static final int OTHER = 0;

    /**
     * Keys are upper-case element names and values are Integer codes; initElementTypeMap fills the
     * map at startDocument.
     */
    protected Map elementTypeMap = new HashMap();
    /**
     * Holds the code of the most recent start or end tag; both startElement and endElement set it.
     */
    protected int currentElementType = OTHER;
    /**
     * The parser supplies this through setDocumentLocator; if it never does, error locations are
     * left empty.
     */
    protected Locator locator = null;
    protected HashMap options;

    /**
     * Only the first error is stored; later calls to setParseError are ignored.
     */
    private boolean parseError = false;
    private CJException parseException = null;

    /**
     * Once this is true, validateDocument is no longer called.
     */
    protected boolean documentIsValid = false;
    /**
     * Null for whole-database import handlers such as AuditSaxHandler.
     */
    protected CoreDataSession session = null;

    public BaseSaxHandler(CoreDataSession session, HashMap options)
    {
        this.session = session;
        this.options = options;
    }

    protected abstract void initElementTypeMap();

    protected abstract boolean validateDocument(String name, Attributes atts);

    protected void validateProductAndVersion(String name, Attributes atts)
    {
        // The version check is on unless the options map holds a Boolean under
        // OPTION_CHECK_DB_VERSION; readXMLAlternateRoot sets that value to FALSE.
        boolean checkDbVersion = true;
        if (options.containsKey(CoreXml.OPTION_CHECK_DB_VERSION))
            checkDbVersion = (Boolean)options.get(CoreXml.OPTION_CHECK_DB_VERSION);

        if (checkDbVersion)
        {
            final String xmlDbVersion = atts.getValue("version");
            // Uses the same format as CoreXml.buildVersionString, so a file exported by this build
            // has a matching version attribute. A missing attribute never matches and is rejected.
            final String dbVersion = CJProduct.getServerRevision() + "." + Core.getSubVersion();
            if (!dbVersion.equals(xmlDbVersion))
            {
                // The optional release attribute is used only to make the error message more
                // specific.
                final String xmlRelease = atts.getValue("release");
                if (xmlRelease != null)
                    throw new CJRuntimeException("This XML is from " + xmlRelease + " and cannot be imported into this version.");
                else
                    throw new CJRuntimeException("This XML is from a different version and cannot be imported.");
            }
        }
    }

    public void startDocument() throws SAXException
    {
        // The map is filled here, before the first startElement looks any name up.
        initElementTypeMap();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        // Matching ignores case on the local name; for example, "audit" and "Audit" both map to
        // the same code as "AUDIT".
        currentElementType = getElementType(localName.toUpperCase());
        if (!documentIsValid)
        {
            // Subclasses either return true or throw; a false return would run validation again on
            // the next start tag.
            documentIsValid = validateDocument(localName, atts);
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // Takes the code from the closing tag, so after an element ends the current code still
        // names that element until the next tag arrives.
        currentElementType = getElementType(localName.toUpperCase());
    }

    //------------------------------------------------------------------------------------------------
    // Error handling methods
    //------------------------------------------------------------------------------------------------
    public void setParseError(String msg)
    {
        if (!parseError)
        {
            parseError = true;
            parseException = new CJException(msg + " at " + getSourceLocation());
        }
    }

    public void setParseError(CJException ex)
    {
        if (!parseError)
        {
            parseError = true;
            parseException = ex;
            // The location is appended to the message of the exception that was passed in.
            parseException.appendToMessage(" at " + getSourceLocation());
        }
    }

    //------------------------------------------------------------------------------
    // Methods affected by errors in parsing
    //------------------------------------------------------------------------------
    public boolean hasParseErrors()
    {
        return parseError;
    }
    public CJException getParseException()
    {
        return parseException;
    }

    //------------------------------------------------------------------------------------------------
    // Other methods used by subclasses
    //------------------------------------------------------------------------------------------------
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    protected String getSourceLocation()
    {
        // With no locator the stored message ends with a bare " at ".
        if (locator == null)
            return "";
        String filename;
        try
        {
            //real files are handled with a URI when passed in an InputSource
            URI uri = new URI(locator.getSystemId());
            // For a file URL such as "file:/tmp/a.xml" the path is "/tmp/a.xml"; a system id that
            // is not valid URI syntax is used as it stands.
            File file = new File(uri.getPath());
            filename = file.getAbsolutePath();
        }
        catch (URISyntaxException e)
        {
            filename = locator.getSystemId();
        }
        return filename + ", line " + locator.getLineNumber();
    }

    //------------------------------------------------------------------------------------------------
    // message printing methods that can be overrided
    //------------------------------------------------------------------------------------------------
    public void error( SAXParseException e )
    {
        // These override DefaultHandler's callbacks and none of them throws or calls
        // setParseError, so they only log.
        message( "Error (recoverable)", e );
    }
    public void fatalError( SAXParseException e )
    {
        message( "FATAL ERROR", e );
    }
    public void warning( SAXParseException e )
    {
        message( "Warning", e );
    }
    private void message(String level, SAXParseException e)
    {
        StringBuffer s1 = new StringBuffer();
        // Produces text such as " ** Warning   URI = file:/tmp/a.xml Line = 7   Message = ...".
        s1.append(" ** " + level);
        s1.append("   URI = " + e.getSystemId() + " Line = " + e.getLineNumber());
        s1.append("   Message = " + e.getMessage());
        String msg = s1.toString();
        if (trace.general)
        {
            trace.error(msg);
        }
        // database handlers are created without a session
        if (session != null)
            session.logError(ErrorNumber.UNKNOWN, msg);
    }

    //------------------------------------------------------------------------------------------------
    // Other private methods
    //------------------------------------------------------------------------------------------------
    protected final int getElementType(String name)
    {
        // Any name not in the map gives OTHER.
        Integer type = (Integer)elementTypeMap.get(name);
        return (type != null) ? type : OTHER;
    }
}
