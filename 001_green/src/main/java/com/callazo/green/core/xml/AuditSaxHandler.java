/*
 * Imports an audit database export into the audit database as a SAX stream, making one
 * insertAuditLogRecord call per AUDIT element. On the first start tag the base class validates the
 * root DATABASE element, and on every tag it records the current element type. startElement
 * captures an AUDIT element's attributes, characters gathers text into the details or
 * change-reason buffers, and the end of an AUDIT element writes the record. Records are committed
 * in batches of 1000 and once more when the document ends.
 */
package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDatabaseServer;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AuditSaxHandler extends BaseSaxHandler
{
    private static final CJTrace trace = new CJTrace(AuditSaxHandler.class);

    /**
     * Codes stored in the base class's element map; they start at 1 because 0 is the base OTHER
     * code for names not in the map.
     */
    protected static final int DATABASE = 1;
    protected static final int AUDIT = 2;
    protected static final int CHANGEREASON = 3;

    /**
     * These fields describe the AUDIT element being read; they are reset at each AUDIT start tag
     * and used when that element ends.
     */
    private long dateStamp;
    private String operator;
    private String refName;
    private String dispName;
    private String summary;
    private StringBuffer details;
    private StringBuffer reason;

    /**
     * Number of doCommit calls since the last commit; a successful commit sets it back to 0.
     */
    private int entriesSinceCommit = 0;

    public AuditSaxHandler(final HashMap options)
    {
        // No session is given, so the base message() reports SAX errors only through trace and not
        // through a session error log.
        super(null, options);
    }

    protected void initElementTypeMap()
    {
        elementTypeMap.put("DATABASE",      DATABASE);
        elementTypeMap.put("AUDIT",         AUDIT);
        elementTypeMap.put("CHANGE-REASON", CHANGEREASON);
    }

    /**
     * Called only until the document is accepted, which in practice is the first start tag. The
     * root must be DATABASE with a type of "audit" in any letter case, and it must pass the
     * version check. Every other outcome throws, so the return value is always true.
     */
    protected boolean validateDocument(final String name, final Attributes atts)
    {
        if (currentElementType != DATABASE)
            throw new CJRuntimeException("The XML document is not an audit database export");
        final String type = atts.getValue("type");
        if (type != null && type.equalsIgnoreCase("audit"))
            validateProductAndVersion(name, atts);
        else
            throw new CJRuntimeException("The XML document is not an audit database export");
        return true;
    }

    public void endDocument() throws SAXException
    {
        super.endDocument();
        // The forced commit keeps a final batch of fewer than 1000 records; this call is also
        // counted by doCommit.
        doCommit(true);
    }
    
    protected void processElement(String name, Attributes atts)
    {
        switch(currentElementType)
        {
            case DATABASE:
            case CHANGEREASON:
                // At this point we care about none of these
                // because we will process them as individual events are created.
                break;
            case AUDIT:
                processAuditData(name, atts);
                break;
            // Any other code, including OTHER for element names not in the map, is recorded as a
            // parse error instead of being thrown. Parsing continues, and CoreXml.parse reports
            // the error afterwards.
            default:
                setParseError("Unexpected current element type \"" + currentElementType + "\"");
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
    {
        super.startElement(namespaceURI, localName, qName, atts);
        // Runs after the base call, so currentElementType already holds this element's code.
        processElement(localName, atts);
    }
    
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);
        // The base endElement has just set the code from the closing tag, so this block runs once
        // for each </AUDIT>.
        if (currentElementType == AUDIT)
        {
            try
            {
                // If the element had no text the buffer is still null and an empty string is
                // stored; otherwise surrounding whitespace is trimmed.
                final String detailStr = (details == null) ? "" : details.toString().trim();
                final String reasonStr = (reason == null) ? "" : reason.toString().trim();
                CoreDatabaseServer.getAuditDB().insertAuditLogRecord(new Date(dateStamp), operator, refName, dispName, summary, detailStr, reasonStr);

                // The commit happens on every 1000th insert; for example, 2500 records commit at
                // 1000 and 2000, and the last 500 are committed by the forced call in endDocument.
                doCommit(false);
            }
            catch (SQLException e)
            {
                if (trace.general)
                    trace.error("Exception: ", e);
                // A database failure ends the whole parse as a runtime exception rather than being
                // recorded as a parse error.
                throw new CJRuntimeException(e.toString());
            }
        }
    }
    
    public void processAuditData(String name, Attributes atts)
    {
        try
        {
            // Long.parseLong throws NumberFormatException when dateStamp is missing or not
            // numeric, and the catch below then aborts the import.
            dateStamp  = Long.parseLong(atts.getValue("dateStamp"));
            operator =  atts.getValue("operator");
            refName = atts.getValue("referenceName");
            dispName = atts.getValue("displayName");
            summary = atts.getValue("summary");

            // details and reason are collected from the element text
            details = null;
            reason = null;
        }
        catch(NumberFormatException e)
        {
            if (trace.general)
                trace.error("Exception parsing xml data: ", e);
            throw new CJRuntimeException(e.getMessage());
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException
    {
        // SAX may split one run of text across several calls, which is why text is appended. The
        // code reflects the last start or end tag seen, so which buffer gets the text follows tag
        // order rather than nesting.
        if (currentElementType == AUDIT)
        {
            if (details == null)
                details = new StringBuffer();
            details.append(ch, start, length);
        }
        else if (currentElementType == CHANGEREASON)
        {
            if (reason == null)
                reason = new StringBuffer();
            reason.append(ch, start, length);
        }
    }

    private void doCommit(boolean force)
    {
        entriesSinceCommit++;
        // A count of exactly 1000 triggers a commit; force commits whatever the count is.
        if (entriesSinceCommit == 1000 || force)
        {
            try
            {
                CoreDatabaseServer.getAuditDB().commit();
                // The counter is reset only after the commit succeeds.
                entriesSinceCommit = 0;
            }
            catch (Exception e)
            {
                if (trace.general)
                    trace.error("Exception: ", e);
                throw new CJRuntimeException(e.toString());
            }
        }
    }
}
