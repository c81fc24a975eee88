/*
 * Abstract SAX handler base that tracks the type of the element being parsed and whether the
 * document has been recognised as valid. startDocument has the subclass fill elementTypeMap, keyed
 * by upper-cased local names. Each start and end tag then sets currentElementType from that map,
 * falling back to OTHER for unknown names. Recoverable errors, fatal errors and warnings are
 * traced and logged to the session without being rethrown.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.xml.BaseXmlHandler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

abstract public class BaseSaxHandler extends BaseXmlHandler
{
    private static final CJTrace trace = new CJTrace(BaseSaxHandler.class);

    /********************  ELEMENT TYPES    **************************/

    protected final static int OTHER        = 0;

    protected Map elementTypeMap = new HashMap();
    protected int currentElementType = OTHER;

    protected Locator locator = null;

    protected HashMap options = null;

    /**
     * Changed only through setParseError; the SAX error callbacks below leave it as it is.
     */
    private boolean parseError = false;

    protected boolean documentIsValid = false;

    protected CoreDataSession session = null;
    

    public BaseSaxHandler(CoreDataSession session, HashMap options)
    {
        this.session = session;
        this.options = options;
    }

    abstract protected void initElementTypeMap();
    abstract protected boolean validateDocument(String localName, Attributes atts);

    public void startDocument() throws SAXException
    {
        initElementTypeMap();
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        currentElementType = getElementType(localName.toUpperCase());

        // validateDocument is called on each start tag until it first returns true. After that the
        // flag stays set for the rest of the parse.
        if (!documentIsValid)
            documentIsValid = validateDocument(localName, atts);
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        // End tags also set the current type, so after the end tag of an element x it names x, not
        // the enclosing element.
        currentElementType = getElementType(localName.toUpperCase());
    }

    public void setParseError(boolean value)
    {
        parseError = value;
    }

    public boolean hasParseErrors()
    {
        return parseError;
    }

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    protected String getSourceLocation()
    {
        // Empty until the parser supplies a locator.
        if (locator == null)
            return "";

        return locator.getSystemId() + " at line : " + locator.getLineNumber();
    }

    public void error(SAXParseException e)
    {
        message("Error (recoverable)", e);
    }

    public void fatalError(SAXParseException e)
    {
        message("FATAL ERROR", e);
    }

    public void warning(SAXParseException e)
    {
        message("Warning", e);
    }

    private void message(String level, SAXParseException e)
    {
        StringBuffer s1 = new StringBuffer();

        s1.append(" ** " + level);
        s1.append("   URI = " + e.getSystemId() + " Line = " + e.getLineNumber());
        s1.append("   Message = " + e.getMessage());

        final String msg = s1.toString();

        if (trace.general)
            trace.error(msg);
        // Every reported SAX problem is logged to the session, so a handler built with a null
        // session cannot report one.
        session.logError(ErrorNumber.UNKNOWN, msg);
    }


    protected final int getElementType(String name)
    {
        Integer type = (Integer) elementTypeMap.get(name);
        return (type != null ? type.intValue() : OTHER);
    }
}
