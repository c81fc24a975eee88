package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.repactions.CoreRARecord;
import com.callazo.green.core.repactions.CoreRARecordManager;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX 2.0 Event database handler.
 * This SAX event handler reads event records from an
 * XML source.
 *
 */

public class EventSaxHandler extends BaseSaxHandler
{
    private static final CJTrace trace = new CJTrace(EventSaxHandler.class);

    //XML element types
    protected static final int DATABASE    = 1;
    protected static final int EVENTRECORD = 2;
    protected static final int RARECORD    = 3;

    /**
     * Counts inserts since the last event database commit; a commit happens every 100 records and
     * at the end of the document.
     */
    private int      recordsSinceCommit;

    public EventSaxHandler(HashMap options)
    {
        super(null, options);

        recordsSinceCommit = 0;

        try
        {
            // The handler owns this session; each event record replaces it, and parsingFinshed
            // closes the last one.
            this.session = CoreDataSession.open();
        }
        catch (CoreDatabaseException e)
        {
            throw new CJRuntimeException(e.toString());
        }
    }

    /**
     * Fills the element type map with the element names handled here.
     */
    protected void initElementTypeMap()
    {
        elementTypeMap.put("DATABASE",    new Integer(DATABASE));
        elementTypeMap.put("TYPE_RARECORD",    new Integer(RARECORD));
        Integer eventRecord = new Integer(EVENTRECORD);
        // Record types 0 through 6 all map to the same element type, so each of their element
        // names is parsed as an event record.
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_BACNET), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_SNVT_NOTIFY_LONG), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_SNVT_NOTIFY_SHORT), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_SNVT_ALARM), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_S2020_ALERT), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_S2020_BIT), eventRecord);
        elementTypeMap.put(CoreEventRecord.getXmlElementName(CoreEventRecord.TYPE_CORE), eventRecord);
    }

    /**
     * Validate parsed document. If the currentElementType type is not
     * DATABASE, or the type attribute is not "event", the document is rejected
     *
     * @param type  the name of the element
     * @param atts  the attributes of the element
     * @return true if the document is valid
     */
    protected boolean validateDocument(String type, Attributes atts)
    {
        // Only a DATABASE root element whose type attribute is "event" (in any case) is accepted;
        // any other root throws instead of returning false.
        if (currentElementType != DATABASE)
            throw new CJRuntimeException("The XML document is not an event database export");

        String typeAtr = atts.getValue("type");

        if((typeAtr != null) && (typeAtr.equalsIgnoreCase("event"))){

            validateProductAndVersion(type, atts);
            return true;
        }else{
            throw new CJRuntimeException("The XML document is not an event database export");
        }

    }


    /**
    * Process the document elements and its attributes.The database tag
    * is parsed.
    *
    * @param element    the name of the element
    * @param atts       the attributes of the element
    */
    protected void processElement(String element, Attributes atts)
    {
        switch (currentElementType)
        {
            case EVENTRECORD:
                processEventRecord(element, atts);
                break;

            case RARECORD:
                processRARecord(element, atts);
                break;

            case DATABASE:
                break;

            default:
                setParseError("Unexpected current element type \"" + currentElementType + "\"");
                break;
        }
    }

    /**
     * Process end of Document and do the final commit
     */
    public void endDocument() throws SAXException
    {
        // The final forced commit writes out whatever is left below the batch threshold of 100.
        super.endDocument();
        //do final commit
        doCommit(true);
    }

    /**
     * Process the start of element. Do handling accordingly.
     *
     * @param namespaceURI  the namespace uri or empty if none
     * @param localName     the local name or the empty string if not namespace processing
     * @param qName         the qualified name or the empty string if none
     * @param atts          the attributes for the element
     * @throws SAXException
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException
    {
        super.startElement(namespaceURI, localName, qName, atts);
        // The local name is passed on, so element names are matched without their namespace
        // prefix.
        processElement(localName, atts);
    }

    /**
     * For each event record, process the event record element. Validate and then insert the event
     * into the database
     *
     * @param element
     * @param atts
     */
    public void processEventRecord(String element, Attributes atts)
    {
        //switch to a new datasession to clear the cache
        switchToNewDataSession();
        // A new session per record keeps the session cache from growing across a large import.
        CoreEventRecord eventR = new CoreEventRecord();

        //set the record type
        eventR.set("recordType", element);
        for (int i = 0; i < atts.getLength(); i++)
        {
            String attName  = atts.getLocalName(i);
            String attValue = atts.getValue(i);
            if (attName.equalsIgnoreCase("EquipmentDbid")
                || attName.equalsIgnoreCase("AckOperatorDbid")
                || attName.equalsIgnoreCase("InstructionsTextDbid")
                || attName.equalsIgnoreCase("InstructionsOperatorDbid")
                || attName.equalsIgnoreCase("GenerationOperatorDbid"))
            {
                try
                {
                    // A value of "0" stays as it is; any other value is an expression resolved to
                    // a node, and its dbid replaces the text.
                    if(!attValue.equals("0"))
                    {
                        attValue = session.getRoot().evalToNode(attValue).getDbNodeData().getDbidObject().toString();
                    }
                }
                catch (CoreExpressionException e)
                {
                    // When the reference cannot be resolved, the error is logged, the reference is
                    // stored as 0 and the record is still inserted.
                    attValue            = "0";
                    String msg = e.toString();;

                    if (trace.general)
                        trace.error(msg);

                    session.logError(ErrorNumber.UNKNOWN, msg);
                }
            }
            boolean setStatus = eventR.set(attName, attValue);
            // A rejected attribute is logged and skipped, but the rest of the record is still
            // inserted.
            if (!setStatus)
            {
                String msg = "Illegal value \"" + attValue + "\" for attribute \"" + attName +
                             "\" in " + getSourceLocation();
                if (trace.general)
                    trace.error(msg);

                session.logError(ErrorNumber.UNKNOWN, msg);
            }
        }

        // Now insert it into database
        try
        {
            CoreEventManager.insertXMLEvent(eventR, session);
        }
        catch (Exception er)
        {
            String msg = "Error inserting CoreEventRecord : " + er.toString();

            if (trace.general)
                trace.error(msg);

            session.logError(ErrorNumber.UNKNOWN, msg);
            return;
        }
        doCommit(false);
    }

    /**
     * Reporting action records do not replace the session and use no reference lookup; attribute
     * values are passed on exactly as parsed.
     */
    public void processRARecord(String element, Attributes atts)
    {
        // new up a instance of CoreRARecord
        CoreRARecord raRecord = new CoreRARecord();

        for (int i = 0; i < atts.getLength(); i++)
        {
            boolean setStatus = raRecord.set(atts.getLocalName(i), atts.getValue(i));
            if (!setStatus)
            {
                String msg = "Illegal value \"" + atts.getValue(i) + "\" for attribute \"" + atts.getLocalName(i) +
                             "\" in " + getSourceLocation();
                if (trace.general)
                    trace.error(msg);

                session.logError(ErrorNumber.UNKNOWN, msg);
            }
        }

        // Now insert it into database
        try
        {
            CoreRARecordManager.insertXMLReportingActionRecord(raRecord);
        }
        catch (Exception e)
        {
            String msg = "Exception inserting CoreRARecord : " + e.toString();

            if (trace.general)
                trace.error(msg);

            session.logError(ErrorNumber.UNKNOWN, msg);
            return;
        }
        doCommit(false);
    }


    /**
     * Every call counts as one record, including the forced call at the end. For example, after
     * 250 records, commits happen at the 100th and 200th, and the final forced commit holds the
     * last 50.
     */
    private void doCommit(boolean force)
    {
        recordsSinceCommit++;
        if (recordsSinceCommit == 100 || force)
        {
            try
            {
                if (trace.detail)
                    trace.info("Commiting Event and RA records to database");

                try
                {
                   CoreDatabaseServer.getEventDB().commit();
                }
                catch (Exception e)
                {
                    if (trace.general)
                        trace.error(e.toString());
                    throw new CJRuntimeException(e.toString());
                }
                // The counter is reset only after a successful commit; a failure is rethrown
                // unchecked and ends the parse.
                recordsSinceCommit = 0;
            }
            catch (Exception e)
            {
                if (trace.general)
                    trace.error("Exception: ", e);
                throw new CJRuntimeException(e.toString());
            }
        }
    }

    private void switchToNewDataSession()
    {
        // The closed session is still passed to open below so that its context carries over to the
        // new one.
        session.close();

        try
        {
            // We don't want to start the event parse with an empty cache
            // so use this form that hands context information to the newly
            // created datasession.
            session = CoreDataSession.open(session);
        }
        catch (CoreDatabaseException e)
        {
            throw new CJRuntimeException(e.toString());
        }
    }

    /**
     * Once the parsing is done, close the database connection
     */
    public void parsingFinshed()
    {
        session.close();
    }
}
