package com.callazo.green.core.xml;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.MetaDataObject;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX Trend database handler.
 * This SAX handler reads trend records from an
 * XML source.
 *
 */

public class TrendSaxHandler extends BaseSaxHandler
{
    private static final CJTrace trace = new CJTrace(TrendSaxHandler.class);

    //XML element types
    protected static final int DATABASE    = 1;
    protected static final int METADATA = 2;
    protected static final int TRENDDATA = 3;

    private MetaDataObject   currentMetaData;
    private CoreTrendRecord coreTrendRecord;
    /**
     * Counts trend inserts since the last commit; a commit happens every 1000 records, and at the
     * end of each METADATA element.
     */
    private int             recordsSinceCommit;

    public TrendSaxHandler(HashMap options)
    {
        super(null, options);

        recordsSinceCommit = 0;
        currentMetaData = new MetaDataObject();
        coreTrendRecord = new CoreTrendRecord();

        try
        {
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
        elementTypeMap.put("METADATA",    new Integer(METADATA));
        elementTypeMap.put("TRENDDATA", new Integer(TRENDDATA));
    }

    /**
     * Validate parsed document. If the currentElementType type is not
     * DATABASE, or the type attribute is not "trend", the document is rejected
     *
     * @param element Should be DATABASE
     * @param atts
     * @return true if the document is valid
     */
    protected boolean validateDocument(String element, Attributes atts)
    {
        // Only a DATABASE root whose type attribute is "trend" is accepted; any other root throws
        // instead of returning false.
        if (currentElementType != DATABASE)
            throw new CJRuntimeException("The XML document is not an trend database export");

        String typeAtr = atts.getValue("type");

        if((typeAtr != null) && (typeAtr.equalsIgnoreCase("trend"))){

            validateProductAndVersion(element, atts);
            return true;
        }else{
            throw new CJRuntimeException("The XML document is not an trend database export");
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
            case DATABASE:
                break;

            case METADATA:
                processMetadata(element, atts);
                break;

            case TRENDDATA:
                processTrenddata(element, atts);
                break;
            default:
                setParseError("Unexpected current element type \"" + currentElementType + "\"");
                break;
        }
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
        processElement(localName, atts);
    }

     /**
     * Process the end of an element to handle end of metadata Elements
     * At the end of each metadata element, update the metadata record
     * with the number of records for the trend and then do the final
     * commit.
     */
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException
    {
        super.endElement(namespaceURI, localName, qName);
        //do this after your are done processing the metadata element to update
        //the tally from processtrenddata
        if (currentElementType == METADATA){
            try
            {
                CoreDatabaseServer.getTrendDB().updateMetaData(currentMetaData);
                doCommit(true);
            }
            catch (DatabaseException e)
            {
                if (trace.general) trace.error("Exception: ", e);

                throw new CJRuntimeException(e.toString());
            }
        }
    }

    public void processMetadata(String element, Attributes atts)
    {
        // switch to a new data session to clear the cache
        switchToNewDataSession();
        
        // read remaining attribs into metaDataObj
        try
        {
            // The metadata is inserted when it is first read, before its data rows are counted.
            // The count is written later in endElement.
            currentMetaData.fromXml(atts, session);

                CoreDatabaseServer.getTrendDB().insertMetaData(currentMetaData);
            doCommit(false);
        }
        catch (Exception e)
        {
            if (trace.general) trace.error("Exception: ", e);

            // Unlike the event import, any failure here ends the whole parse.
            throw new CJRuntimeException(e.toString());
        }
    }

    public void processTrenddata(String element, Attributes atts)
    {
        try
        {
            coreTrendRecord.fromXml(atts);
            // The count is raised before the insert, so the stored tally includes a record even if
            // its insert fails (the failure aborts the parse anyway).
            currentMetaData.setRecordCount(currentMetaData.getRecordCount()+1);
            // now insert it into the database
            CoreDatabaseServer.getTrendDB().insertRecord(currentMetaData,coreTrendRecord);

            doCommit(false);
        }
        catch (Exception e)
        {
            if (trace.general) trace.error("Exception: ", e);

            throw new CJRuntimeException(e.toString());
        }
    }


    private void doCommit(boolean force)
    {
        recordsSinceCommit++;
        if (recordsSinceCommit == 1000 || force)
        {
            try
            {
                CoreDatabaseServer.getTrendDB().commit();
                recordsSinceCommit = 0;
            }
            catch (Exception e)
            {
                if (trace.general) trace.error("Exception: ", e);
                throw new CJRuntimeException(e.toString());
            }
        }
    }

    private void switchToNewDataSession()
    {
        session.close();
        try
        {
            // We don't want to start the parse with an empty cache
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
