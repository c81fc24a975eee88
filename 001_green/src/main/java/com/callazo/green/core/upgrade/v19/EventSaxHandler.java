/*
 * Imports an XML event database export into the event database, one SAX element at a time. The
 * element-type map sorts each start tag into the root DATABASE element, a reporting-action record
 * or one of several event record types. startElement then passes the element to processEventRecord
 * or processRARecord, which build a record from its attributes and insert it. Both insert paths
 * share one commit counter through doCommit, and endDocument forces a final commit. Each event
 * record gets a freshly reopened data session, and parsingFinshed must be called afterwards to
 * close the last one.
 */
package com.callazo.green.core.upgrade.v19;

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
import com.callazo.green.core.upgrade.UpgradeContext;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Sax Handler that imports a 1.9 event database export.
 *
 */
public class EventSaxHandler extends BaseSaxHandler {
    private static final CJTrace trace = new CJTrace(EventSaxHandler.class);
    /**
     * Element type codes stored in elementTypeMap and compared against currentElementType in
     * validateDocument and processElement.
     */
    protected static final int DATABASE = 1;
    protected static final int EVENTRECORD = 2;
    protected static final int RARECORD = 3;
    /**
     * Number of doCommit calls since the last successful event database commit; it is reset to
     * zero only after a commit succeeds.
     */
    private int recordsSinceCommit = 0;
    private UpgradeContext upgradeCtx;

    /**
     * Opens the first data session up front. A failure to open becomes an unchecked
     * CJRuntimeException, so construction fails outright.
     */
    public EventSaxHandler(UpgradeContext upgradeCtx){
        super(null, new HashMap<String, Integer>(0));
        this.upgradeCtx = upgradeCtx;
        try {
            session = CoreDataSession.open();
        } catch (CoreDatabaseException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    /**
     * All seven event record element names share the EVENTRECORD code, so processEventRecord tells
     * them apart only by the element name it stores as recordType.
     */
    protected void initElementTypeMap() {
        elementTypeMap.put("DATABASE",        new Integer(DATABASE));
        elementTypeMap.put("TYPE_RARECORD",   new Integer(RARECORD));
        Integer eventRecord = new Integer(EVENTRECORD);
        elementTypeMap.put("TYPE_BACNET",             eventRecord);
        elementTypeMap.put("TYPE_SNVT_NOTIFY_LONG",   eventRecord);
        elementTypeMap.put("TYPE_SNVT_NOTIFY_SHORT",  eventRecord);
        elementTypeMap.put("TYPE_SNVT_ALARM",         eventRecord);
        elementTypeMap.put("TYPE_S2020_ALERT",        eventRecord);
        elementTypeMap.put("TYPE_S2020_BIT",          eventRecord);
        elementTypeMap.put("TYPE_CORE",               eventRecord);
    }

    /**
     * Rejects the document unless the current element is DATABASE, its type attribute is event in
     * any letter case, and its release attribute begins with 1.9; release 1.9.2 passes while 2.0
     * throws. Every rejection is a thrown CJRuntimeException, so true is the only value returned.
     */
    protected boolean validateDocument(String name, Attributes atts) {
        if (currentElementType != DATABASE) { //must be first that we see
            throw new CJRuntimeException("The XML document is not an event database export");
        }
        String type = atts.getValue("type");
        if ((type == null) || !type.equalsIgnoreCase("event")) {
            throw new CJRuntimeException("The XML document is not an event database export");
        }
        String xmlDbVersion= atts.getValue("release");
        if (!xmlDbVersion.startsWith("1.9")) {
            throw new CJRuntimeException("Cannot upgrade from version " + xmlDbVersion);
        }
        return true;
    }

    /**
     * Any other element type marks the parse as failed through setParseError instead of throwing.
     */
    protected void processElement(String name, Attributes atts) {
        switch (currentElementType) {
            case DATABASE: // we got the root level element we already dealth with it
                return;
            case RARECORD:
                processRARecord(name, atts);
                break;
            case EVENTRECORD:
                processEventRecord(name, atts);
                break;
            default:
                setParseError(true);
        }
    }

    /**
     * The forced commit writes whatever records remain below the hundred-record threshold.
     */
    public void endDocument() throws SAXException {
        super.endDocument();
        doCommit(true);
    }

    /**
     * The base handler runs first because the dispatch below switches on currentElementType, not
     * on the element name; the local name is what reaches the record processors.
     */
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException  {
        super.startElement(namespaceURI, localName, qName, atts);
        processElement(localName, atts);
    }



    /**
     * Counts event records seen, including ones whose insert later fails, and drives the progress
     * messages.
     */
    private int eventRecordCount = 0;
    public void processEventRecord(String name, Attributes atts){
        // Before each event record the previous session is closed and a new one opened, so
        // reference lookups and error logging for this record use a fresh session.
        switchToNewDataSession();

        // Progress is reported when the count is a multiple of 10000, checked before it is
        // incremented. At 0 the message says first 10000 records; at 20000 the quotient is 2,
        // giving records 20000-30000.
        if (eventRecordCount % 10000 == 0) {
            int thousandsOfRecs = eventRecordCount / 10000;
            String msg = "Importing events";
            if (thousandsOfRecs != 0){
                msg = msg + " (records "+ thousandsOfRecs+ "0000-"+ (thousandsOfRecs+1)+ "0000)";
            } else {
                msg = msg + " (first 10000 records)";
            }
            upgradeCtx.getReporter().reportMessage(msg);
        }
        eventRecordCount++;

        CoreEventRecord eventR = new CoreEventRecord();
        // The element name, such as TYPE_BACNET, becomes the recordType before any attributes are
        // copied.
        eventR.set("recordType", name);
        for(int i = 0; i<atts.getLength(); i++){
            String attName = atts.getLocalName(i);
            String attValue = atts.getValue(i);

            //Check for attributes that would need change from old to new GUID
            if (attName.equalsIgnoreCase("EquipmentDbid")
                    || attName.equalsIgnoreCase("AckOperatorDbid")
                    || attName.equalsIgnoreCase("InstructionsTextDbid")
                    || attName.equalsIgnoreCase("InstructionsOperatorDbid")
                    || attName.equalsIgnoreCase("GenerationOperatorDbid")) {
                 // These five attributes hold node references. Any value other than 0 is evaluated
                 // as an expression from the session root and replaced by the resolved node's dbid
                 // string, while 0 passes through unchanged.
                 try {
                    if (!attValue.equals("0")) attValue = session.getRoot().evalToNode(attValue).getDbNodeData().getDbidObject().toString();
                } catch (CoreExpressionException e) {
                    // An unresolvable reference is stored as 0 and logged, so the record is still
                    // imported.
                    attValue = "0"; // the referenced node may have been deleted
                    String msg = e.getMessage();
                    if (trace.general) trace.error(msg, e);
                    session.logError(ErrorNumber.UNKNOWN, msg);
                }
            } else
            //Check for attributes that would need change from old to new dbid format
            if (attName.equalsIgnoreCase("TemplateDbid") || attName.equalsIgnoreCase("CategoryDbid")) {
                // For TemplateDbid and CategoryDbid, 0 becomes unknown and any other value keeps
                // only the text after its last slash, so a/b/c becomes c. With no slash,
                // lastIndexOf gives -1 and the whole value is kept.
                if (attValue.equalsIgnoreCase("0")) { // special case
                    attValue = "unknown";
                } else { // convert to new dbid format - use just the last part
                    int index = attValue.lastIndexOf('/');
                    attValue =  attValue.substring(index+1);
                }
            }

            // A rejected attribute value is logged with the source location, but the record is
            // still inserted with its other attributes.
            boolean setStatus = eventR.set(attName, attValue);
            if (!setStatus) {
                String msg = ("Illegal value \""+ attValue+ "\" for attribute \""+ attName+ "\" in "+ getSourceLocation());
                if (trace.general) trace.error(msg);
                session.logError(ErrorNumber.UNKNOWN, msg);
            }
        }
        try {
			CoreEventManager.insertXMLEvent(eventR, session);

        } catch (Exception er) {
            String msg = ("Error inserting CoreEventRecord : "+ er.toString());
            if (trace.general) trace.error(msg);
            session.logError(ErrorNumber.UNKNOWN, msg);
            // A failed insert returns before doCommit, so it does not count toward the commit
            // threshold.
            return;
        }
        doCommit(false);
    }


    /**
     * Reporting-action records copy every attribute unchanged, with no reference conversion and no
     * session switch, and share the event commit counter.
     */
    public void processRARecord(String name, Attributes atts){
        CoreRARecord raRecord = new CoreRARecord();

        for(int i = 0; i<atts.getLength(); i++){
            boolean setStatus = raRecord.set(atts.getLocalName(i), atts.getValue(i));
            if (!setStatus) {
                String msg = ("Illegal value \""+ atts.getValue(i)+ "\" for attribute \""+ atts.getLocalName(i)+ "\" in "+ getSourceLocation());
                if (trace.general) trace.error(msg);
                session.logError(ErrorNumber.UNKNOWN, msg);
            }
        }
        try {
			CoreRARecordManager.insertXMLReportingActionRecord(raRecord);
        } catch (Exception e) {
            String msg = ("Exception inserting CoreRARecord");
            if (trace.general) trace.error(msg, e);
            session.logError(ErrorNumber.UNKNOWN, msg, e);
            return;
        }
        doCommit(false);
    }


    /**
     * currently does a commit every 100 records
     * @param force always does a commit and reset
     */
    private void doCommit(boolean force){
        // The counter rises on every call, forced or not. A commit happens on exactly the
        // hundredth call or when forced, and it commits the event database rather than the data
        // session.
        recordsSinceCommit ++;
        if (recordsSinceCommit ==100 || force){
            try {
                if (trace.detail)
                    trace.info("Commiting Event and RA records to database");
                try {
                    CoreDatabaseServer.getEventDB().commit();
                } catch(Exception e) {
                    if (trace.general)
                        trace.error(e.toString());
                    // Any commit failure is rethrown as CJRuntimeException, which ends the import
                    // from within the SAX callback.
                    throw new CJRuntimeException(e.toString());
                }
                // Reset only after a successful commit, so the next batch counts from zero.
                recordsSinceCommit = 0;
            } catch (Exception e) { 
                if (trace.general)
                    trace.error("Exception: ", e);
                throw new CJRuntimeException(e.getMessage());
            }
        }
    }


    private void switchToNewDataSession() {
        // The old session is closed first and then handed to CoreDataSession.open. If opening
        // fails, the field still refers to the closed session and a CJRuntimeException is thrown.
        session.close();
        try {
            session = CoreDataSession.open(session);
        } catch (CoreDatabaseException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    /**
     * Closes the session left open by the last record; nothing in this handler calls it, so the
     * caller must do so after parsing.
     */
    public void parsingFinshed() {
        session.close();
    }

}
