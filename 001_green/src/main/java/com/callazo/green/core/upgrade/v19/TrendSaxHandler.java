/*
 * Imports an XML trend database export into the trend database. Each METADATA element starts a
 * trend log: processMetadata loads currentMetaData from its attributes and inserts it. Each
 * following TRENDDATA element is parsed into the reused coreTrendRecord and inserted against that
 * metadata, which counts the records and tracks the newest sample time. On an end tag while the
 * element type is METADATA, the updated metadata is written back and committed. Commits go through
 * doCommit, and any insert or commit failure aborts the import with a CJRuntimeException.
 */
package com.callazo.green.core.upgrade.v19;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;
import com.callazo.green.core.upgrade.UpgradeContext;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TrendSaxHandler extends BaseSaxHandler {
    private static final CJTrace trace = new CJTrace(TrendSaxHandler.class);
    private UpgradeContext upgradeCtx;
    protected static final int DATABASE = 1;
    protected static final int METADATA = 2;
    protected static final int TRENDDATA = 3;

    /**
     * Shared by processMetadata, processTrenddata and endElement. It describes the trend log being
     * imported and is refilled in place for each METADATA element, so trend records belong to the
     * most recent metadata element.
     */
    private MetaDataObject currentMetaData = new MetaDataObject();
    /**
     * Reused for every trend record and overwritten from each element's attributes before its
     * insert.
     */
    private CoreTrendRecord coreTrendRecord = new CoreTrendRecord();

    /**
     * doCommit calls since the last successful trend database commit.
     */
    private int recordsSinceCommit = 0;

    public TrendSaxHandler(UpgradeContext upgradeCtx) {
        super(null, new HashMap<String, Integer>(0));
        this.upgradeCtx = upgradeCtx;
        try {
            session = CoreDataSession.open();
        } catch (CoreDatabaseException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    protected void initElementTypeMap() {
        //map the element names to ID constants
        elementTypeMap.put("DATABASE",          new Integer(DATABASE));
        elementTypeMap.put("METADATA",          new Integer(METADATA));
        elementTypeMap.put("TRENDDATA",         new Integer(TRENDDATA));
    }


    /**
     * Accepts only a DATABASE element whose type attribute is trend in any letter case and whose
     * release begins with 1.9. Anything else throws a CJRuntimeException.
     */
    protected boolean validateDocument(String name, Attributes atts) {
        if (currentElementType != DATABASE) { //must be first that we see
            throw new CJRuntimeException("The XML document is not an trend database export");
        }
        String type = atts.getValue("type");
        if ((type == null) || !type.equalsIgnoreCase("trend")) {
            throw new CJRuntimeException("The XML document is not an trend database export");
        }
        String xmlDbVersion= atts.getValue("release");
        if (!xmlDbVersion.startsWith("1.9")) {
            throw new CJRuntimeException("Cannot upgrade from version " + xmlDbVersion);
        }
        return true;
    }
    /**
     * Process different element types (database, metadata, trend data)
     *
     * @param name
     * @param atts
     */
    protected void processElement(String name, Attributes atts) {
        switch (currentElementType) {
            case DATABASE: // we got the root level element we already dealth with it
                return;
            case METADATA:
                 processMetadata(name, atts);
                 break;
            case TRENDDATA:
                 processTrenddata(name, atts);
                 break;
            default:
                setParseError(true);
        }
    }

    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException  {
        super.startElement(namespaceURI, localName, qName, atts);
        processElement(localName, atts);
    }

    /**
     * The metadata update and forced commit store the record count and newest sample time gathered
     * while the trend records were inserted.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException  {
        super.endElement(namespaceURI, localName, qName);
        //end of metadata section
        if (currentElementType == METADATA) {
            try {
                CoreDatabaseServer.getTrendDB().updateMetaData(currentMetaData);
                doCommit(true);
            } catch (DatabaseException e) {
                if (trace.general)
                    trace.error("Exception: ", e);
                throw new CJRuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Reset for each metadata element, so progress messages restart at first 10000 records for
     * every trend log.
     */
    private int trendRecordCount = 0;

    public void processMetadata(String name, Attributes atts) {
        // Each trend log gets a fresh session, which fromXml below receives.
        switchToNewDataSession();
        try {
            trendRecordCount = 0;
            currentMetaData.fromXml(atts, session);
            CoreDatabaseServer.getTrendDB().insertMetaData(currentMetaData);
            // Any failure here, including a failed commit, is rethrown as CJRuntimeException.
            doCommit(false);
        } catch (Exception e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new CJRuntimeException(e.getMessage());
        }
    }



    public void processTrenddata(String name, Attributes atts){
        // Progress is reported as in event import but names the trend log's source path; at a
        // count of 10000 the message reads records 10000-20000.
        if (trendRecordCount % 10000 == 0) {
            int thousandsOfRecs = trendRecordCount / 10000;
            String msg = "Importing trends for "+ currentMetaData.getTrendLogSourcePath();
            if (thousandsOfRecs != 0){
                msg = msg + " (records "+ thousandsOfRecs+ "0000-"+ (thousandsOfRecs+1)+ "0000)";
            } else {
                msg = msg + " (first 10000 records)";
            }
            upgradeCtx.getReporter().reportMessage(msg);
        }
        trendRecordCount++;

        try {
            coreTrendRecord.fromXml(atts);
            // The record count is raised before insertRecord, so the metadata passed in already
            // includes this record. The newest sample time is updated only after a successful
            // insert.
            currentMetaData.setRecordCount(currentMetaData.getRecordCount() + 1);
            CoreDatabaseServer.getTrendDB().insertRecord(currentMetaData, coreTrendRecord);
            currentMetaData.setNewestSampleTime(coreTrendRecord.getTimestamp());
            doCommit(false);
        } catch (Exception e) {
            if (trace.general)
                trace.error("Exception: ", e);
            throw new CJRuntimeException(e.getMessage());
        }
    }

    /**
     * currently does a commit every 1000 records
     * 
     * @param force always does a commit and reset
     * @throws com.callazo.green.core.database.DatabaseException
     *
     */
    private void doCommit(boolean force) throws DatabaseException {
        // Commits the trend database on exactly the thousandth call or when forced, and resets the
        // counter only after success. Failures surface as CJRuntimeException.
        recordsSinceCommit ++;
        if (recordsSinceCommit ==1000 || force){
            try {
                CoreDatabaseServer.getTrendDB().commit();
                recordsSinceCommit = 0;
            } catch (Exception e) {
                if (trace.general)
                    trace.error("Exception: ", e);
                throw new CJRuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Closes the current session and opens its replacement from it; if opening fails, the field
     * keeps the closed session.
     */
    private void switchToNewDataSession() {
        session.close();
        try {
            session = CoreDataSession.open(session);
        } catch (CoreDatabaseException e) {
            throw new CJRuntimeException(e.getMessage());
        }
    }

    /**
     * Closes the last session; the caller must call this after parsing.
     */
    public void parsingFinshed() {
        session.close();
    }

}
