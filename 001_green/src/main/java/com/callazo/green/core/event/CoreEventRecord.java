package com.callazo.green.core.event;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.XmlPrintWriter;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;

import java.util.Date;
import java.util.StringTokenizer;

/**
 *         com.callazo.green.core.event.CoreEventRecord
 * The core server event record. This information uniquely describes a core server event record.
 */
@SuppressWarnings({"UnusedDeclaration"})
public class CoreEventRecord implements Cloneable
{
    private static final CJTrace trace = new CJTrace(CoreEventRecord.class);

    /** The Type Identifier of a BACnet Message. */
    public static final int TYPE_BACNET = 0;
    /** The Type Identifier for an SNVT Long Message. */
    public static final int TYPE_SNVT_NOTIFY_LONG = 1;
    /** The Type Identifier for an SNVT Short Message. */
    public static final int TYPE_SNVT_NOTIFY_SHORT = 2;
    /** The Type Identifier for an SNVT Alarm. */
    public static final int TYPE_SNVT_ALARM = 3;
    /** The Type Identifier for an InterOp Alert message. */
    public static final int TYPE_S2020_ALERT = 4;
    /** The Type Identifier for an InterOp Bit Alarm. */
    public static final int TYPE_S2020_BIT = 5;
    /** The Type Identifier for a Core Server system Error. */
    public static final int TYPE_CORE = 6;
    /** The Type Identifier for a Propagate Server system Error. */
    public static final int TYPE_PROPAGATE_SERVER = 7;

    /** The Type Identifier for an InterOp trend */
    public static final int TYPE_S2020_TREND = 8;

    /** The index in the Alarm Data database field containing the alarm state. */
    public static final int BIT_ALARM_ALARM = 0;
    /** The index in the Alarm Data database field containing the alarm source message. */
    public static final int BIT_ALARM_MESSAGE = 1;
    /** The index in the Alarm Data database field containing the alarm source lock. */
    public static final int BIT_ALARM_LOCK = 2;
    /** The index in the Alarm Data database field containing the alarm source status. */
    public static final int BIT_ALARM_STATUS = 3;
    /** The index in the Alarm Data database field containing the alarm source trend. */
    public static final int BIT_ALARM_TREND = 4;

    /* The toDoSort value for a records that need to be acknowledged */
    public static final int ACK_PENDING = 1;

    /* The toDoSort value that indicate the record has requested return information */
    public static final int RETURN_PENDING = 5;

    /* The toDoSort value that indicate the record has been acknowledged or does not require ack.
     * AND does not reqauest return information or return data has been received
     */
    public static final int CLOSED = 6;

    /**
     * Maps record ID name to columnID number
     */
    public static final int RECORD_ID = 8;
    public static final int TODO_SORT = RECORD_ID+1;

    public static final int INCIDENT_START_RECORD_ID = TODO_SORT+1;
    public static final int FILTER_DBID        = INCIDENT_START_RECORD_ID+1;
    public static final int LEVEL              = FILTER_DBID+1;
    public static final int INCIDENT_CLOSED_TIME = LEVEL+1;

    public static final int ACK_TIME           = INCIDENT_CLOSED_TIME+1;
    public static final int RECORD_TYPE        = ACK_TIME+1;
    public static final int CATEGORY_DBID      = RECORD_TYPE+1;

    public static final int MAX_LEVELS      = 10;
    public static final int SHORT_TEXT_LEN  = 150;

    /** The key that contains the alarm source name. */
    public static final String BIT_ALARM_SRC_NAME_KEY = "bit_alarm_source_name";

    /** The key that contains the system error source name. */
    public static final String SYS_ERROR_SRC_NAME_KEY = "system_error_source_name";

    /** The key that contains the system critical error source name. */
    public static final String SYS_CRIT_ERROR_SRC_NAME_KEY = "system_critical_error_source_name";

    // CoreEventRecord fields
    private long recordID;                  // Primary key = ID of the event record
    private int recordType;                 // Type of record (TYPE_BACNET, TYPE_SNVT_NOTIFY_LONG, TYPE_SNVT_NOTIFY_SHORT, TYPE_S2020_ALERT, TYPE_S2020_BIT, TYPE_CORE, TYPE_PROPAGATE_SERVER)
    private long equipmentDbid;             // Dbid of the source equipment (UParameter)
    private String sourcePath;              // Path to the source
    private int device;                     // Device instance (BACnet only)
    private int object;                     // Object instance (BACnet only)
    private long incidentStartRecordID;     // Record ID of the incident (initial alarm that started this problem condition)
    private long incidentEndRecordID;       // Record ID of the incident ending
    private String shortText;               // Short text (equivalent to NotifyClass name)
    private String longText;                // Long text
    private int eventType;                  // Event type (@see getEventTypeString)
    private int fromState;                  // State in which the alarm condition is generated  (@see getBACnetStateString)
    private int toState;                    // State in which the event is transitioning to
    private boolean critical;               // Flag for a critical alert
    private Date generationTime;            // Time the alarm was generated
    private long generationOperatorDbid;    // The Dbid of the operator who generated this event ore equipment UParameter Dbid if system or BACnet
    private Date receiptTime;               // Time the alarm was received by the core server
    private boolean returnExpected;         // Return data is expected
    private Date returnTime;                // Time the operator returned the event
    private boolean ackRequired;            // Indicate an acknowledgement is required
    private Date ackTime;                   // Time the operator returned the acknowledgement
    private long ackOperatorDbid;           // The Dbid of the operator who acknowledged this event or equipment UParameter Dbid.
                                            // All system ACK come here.
    private boolean fieldAckRequired;       // If an ackkowledged is sent to the source site, and an ack expected back.
    private boolean fieldAckPending;        // An ack was sent, but one was not received back (or notified by the comm central).
    private String categoryRefName;         // Static reference name (fix the database name) of the category (equivalent to Priority/Filter)
    private String templateRefName;         // Static reference name (fix the database name) of the event template.
    private String messageText;             // The message text of the event (equivalent to Notify Type)
    private byte eventValues[];             // The list of value in the BACnet event data
    private int processID;                  // The BACnet process id

    private Date incidentClosedTime;
    private int todoSort;
    // Holds MAX_LEVELS (10) entries by default. setLevels can replace it with an array of another
    // length or null.
    private long[] levels = new long[MAX_LEVELS];

    private String alternateSourcePath; // Up parameter was deleted (dbid could not be resolved, but object still has text name source).

    private Operator deletionOperator;   // The Operator who deleted these messages
    private Date deletionTime;
    private Object alarmData;            // Alarm data for bit alarms only
    private String alertid;

    public final void setAlternateSourcePath(String path)
    {
        alternateSourcePath = path;
    }

    public final String getAlternateSourcePath()
    {
        return alternateSourcePath;
    }

    /* Setters */
    public final void setRecordID(long theRecordID)
    {
        recordID =theRecordID;
    }
    
    public final void setRecordType(int theRecordType)
    {
        recordType =theRecordType;
    }
    
    public final void setEquipmentDbid(long theEquipmentDbid)
    {
        equipmentDbid = theEquipmentDbid;
    }

    public final void setSourcePath(String path)
    {
        sourcePath = path;
    }

    public final void setDevice(int theDevice)
    {
        device = theDevice;
    }

    public final void setObject(int theObject)
    {
        object = theObject;
    }
    
    public final void setIncidentStartRecordID(long theIncidentStartRecordID)
    {
        incidentStartRecordID = theIncidentStartRecordID;
    }

    public final void setIncidentEndRecordID(long theIncidentEndRecordID)
    {
        incidentEndRecordID = theIncidentEndRecordID;
    }

    public final void setShortText(String theShortText)
    {
        shortText = theShortText;
    }

    public final void setLongText(String theLongText)
    {
        longText = theLongText;
    }

    public final void setEventType(int theEventType)
    {
        eventType = theEventType;
    }

    public final void setFromState(int theFromState)
    {
        fromState = theFromState;
    }

    public final void setToState(int theToState)
    {
        toState = theToState;
    }

    public final void setCritical (boolean theCritical)
    {
        critical = theCritical;
    }
    public final void setGenerationTime(Date theTime)
    {
        generationTime = theTime;
    }

    public final void setGenerationOperatorDbid(long theDbid)
    {
        generationOperatorDbid = theDbid;
    }
    public final void setReceiptTime(Date theReceiptTime)
    {
        receiptTime = theReceiptTime;
    }

    public final void setReturnExpected(boolean theReturnExpected)
    {
        returnExpected = theReturnExpected;
    }
    
    public final void setReturnTime(Date theReturnTime)
    {
        returnTime = theReturnTime;
    }

    public final void setAckRequired(boolean theAckRequired)
    {
        ackRequired = theAckRequired;
    }
    
    public final void setAckTime(Date theAckTime)
    {
        ackTime = theAckTime;
    }

    public final void setAckOperatorDbid(long theDbid)
    {
        ackOperatorDbid = theDbid;
    }
    
    public final void setFieldAckRequired(boolean theReportingRequired)
    {
        fieldAckRequired = theReportingRequired;
    }

    public final void setFieldAckPending(boolean thePending)
    {
        fieldAckPending = thePending;
    }

    public final void setCategory(String theCategory)
    {
        categoryRefName = theCategory;
    }
    
    public final void setTemplate(String theTemplate)
    {
        templateRefName = theTemplate;
    }
    
    public final void setMessageText(String theMessageText)
    {
        messageText = theMessageText;
    }

    public final void setEventValues(byte[] eventValues)
    {
        this.eventValues = eventValues;
    }

    public final void setProcessID(int id)
    {
        this.processID = id;
    }

    public final void setIncidentClosedTime(Date closedTime)
    {
        incidentClosedTime = closedTime;
    }

    public final void setToDoSort(int todo)
    {
        this.todoSort = todo;
    }

    public final void setLevels(long[] dbids)
    {
        this.levels = dbids;
    }

    public final void setData(Object data)
    {
        this.alarmData = data;
    }

    public final void setAlertId(String str)
    {
        this.alertid = str;
    }

    public final void setDelOperator(Operator operator)
    {
        deletionOperator = operator;
    }

    public final void setDelTime(Date delTime)
    {
        deletionTime = delTime;
    }

    /************************************* Getters ****************************************/

    /**
     * @return the record ID associated with this specific event.
     */
    public final long getRecordID()
    {
        return recordID;
    }

    /**
     * @return the recordType
     */
    public final int getRecordType()
    {
        return recordType;
    }

    /**
     * @return Returns the equipment dbid, can be used to point to the equipment in the EDL trees
     */
    public final long getEquipmentDbid()
    {
        return equipmentDbid;
    }

    /**
     * @return Returns the source path
     */
    public final String getSourcePath()
    {
        return sourcePath;
    }

    /**
     * @return Returns the device instance.
     */
    public final int getDevice()
    {
        return device;
    }
    
    /**
     * @return the object
     */
    public final int getObject()
    {
        return object;
    }
    
    /**
     * @return Returns the incidentStartRecordID.
     */
    public final long getIncidentStartRecordID()
    {
        return incidentStartRecordID;
    }

    /**
     * @return the incidentEndRecordID
     */
    public final long getIncidentEndRecordID()
    {
        return incidentEndRecordID;
    }

    /**
     * @return Returns the shortText.
     */
    public final String getShortText()
    {
        // Null is returned as "" so callers never have to check.
        return (shortText == null) ? "" : shortText;
    }
    
    /**
     * @return Returns the longText.
     */
    public final String getLongText()
    {
        return (longText == null) ? "" : longText;
    }

    /**
     * @return Returns the eventType.
     */
    public final int getEventType()
    {
        return eventType;
    }

    /**
     * @return Returns the fromState.
     */
    public final int getFromState()
    {
        return fromState;
    }
    
    /**
     * @return Returns the toState.
     */
    public final int getToState()
    {
        return toState;
    }

    /**
     * @return Returns the critical alert flag
     */
    public final boolean getCritical()
    {
        return critical;
    }

    /**
     * @return Returns the generationTime.
     */
    public final Date getGenerationTime()
    {
        return generationTime;
    }

    /**
     * @return Returns the dbid processed the alert (either Dbid of the operator or Dbid of the BACnet or SNVT device)
     */
    public final long getGenerationOperatorDbid()
    {
        return generationOperatorDbid;
    }

    /**
     * @return Returns the receiptTime.
     */
    public final Date getReceiptTime()
    {
        return receiptTime;
    }

    /**
     * @return Returns the returnExpected.
     */
    public final boolean getReturnExpected()
    {
        return returnExpected;
    }

    /**
     * @return true if a return is expected but no return time has been recorded.
     */
    public final boolean getReturnPending()
    {
        // A return time of 0 ms counts as not returned. This matches toXml, which writes an unset
        // time as 0, so that 0 read back through set() stays pending.
        return returnExpected && (returnTime == null || returnTime.getTime() == 0);
    }

    /**
     * @return Returns the returnTime.
     */
    public final Date getReturnTime()
    {
        return returnTime;
    }

    /**
     * @return Returns the ackRequired.
     */
    public final boolean getAckRequired()
    {
        return ackRequired;
    }

    /**
     * @return Returns the ackPending.
     */
    public final boolean getAckPending()
    {
        // As with returns, an ack time of 0 ms is treated as no ack.
        return ackRequired && (ackTime == null || ackTime.getTime() == 0);
    }

    /**
     * @return Returns the ackTime
     */
    public final Date getAckTime()
    {
        return ackTime;
    }

    /**
     * @return Returns the dbid processed the ack (either Dbid of the operator or Dbid of the BACnet
     * or SNVT device, or system UParameter dbid)
     */
    public final long getAckOperatorDbid()
    {
        return ackOperatorDbid;
    }

    /**
     * @return Returns the fieldAckRequired.
     */
    public final boolean getFieldAckRequired()
    {
        return fieldAckRequired;
    }

    /**
     * @return Returns the fieldAckPending.
     */
    public final boolean getFieldAckPending()
    {
        return fieldAckPending;
    }

    /**
     * @return Returns the category, the static node reference.
     */
    public final String getCategory()
    {
        return categoryRefName;
    }

    /**
     * @return Returns the notify class template, the static node reference.
     */
    public final String getTemplate()
    {
        return templateRefName;
    }

    /**
     * @return Return the operator who deleted the record.
     */
    public final Operator getDelOperator()
    {
        return deletionOperator;
    }

    /**
     * @return Return the deletion time.
     */
    public final Date getDelTime()
    {
        return deletionTime;
    }
    
    /**
     * @return Returns the dbid of the category node (this is the notify class object).
     */
    public final long getCategoryDbid()
    {
        // get a temporary session so we can fetch information from the database
        CoreDataSession tempSession = null;
        try
        {
            // Each call opens and closes its own session. A category missing from the tree falls
            // back to the "unknown" node rather than failing.
            tempSession = CoreDataSession.open();
            CoreNode categoryNode = getCategoryNode(tempSession);
            return categoryNode.getDbid();
        }
        catch (CoreDatabaseException e)
        {
            if (trace.general)
                trace.error("Cannot create temporary session", e);
            // A database error is reported as dbid 0.
            return 0;
        }
        finally
        {
            // The session is closed on every path, including the return inside the try block.
            if (tempSession != null)
                tempSession.close();
        }
    }

    /**
     * @return Returns the notify class object for the record.
     */
    private final CoreNode getCategoryNode(CoreDataSession returnSession)
    {
        try
        {
            CoreNode eventCategoryRoot = returnSession.getExpectedNode("#eventCategories");
            return eventCategoryRoot.getChild(categoryRefName);
        }
        catch (CoreNotFoundException e)
        {
            // If the named child is missing, the "unknown" category is used. If that node is
            // missing too, the exception comes from this call and is not caught here.
            return returnSession.getExpectedNode("#eventCategories/unknown");
        }
    }

    /**
     * @return Returns the distinct display name of the category node (notifyclass object).
     */
    public final String getCategoryDisplayName(CoreDataSession session)
    {
        try
        {
            CoreNode eventCategoryRoot = session.getExpectedNode("#eventCategories");
            return eventCategoryRoot.getChild(categoryRefName).getDisplayName();
        }
        catch (CoreNotFoundException e)
        {
            // When the category node is not found, the raw reference name is shown instead.
            return categoryRefName;
        }
    }

    /**
     * @return Returns the object (type BnEventParams), which controls the reporting and display attributes for
     * the event.
     */
    protected final CoreNode getTemplateNode(CoreDataSession session)
    {
        try
        {
            // TODO: We need to distinguish among BACnet, SNVT etc.,template branches
            CoreNode eventTemplateRoot = session.getExpectedNode("#eventTemplates/bacnet");
            return eventTemplateRoot.getChild(templateRefName);
        }
        catch (CoreNotFoundException e)
        {
            // Templates are always looked up under the BACnet branch, whatever the record type.
            return session.getExpectedNode("#eventTemplates/bacnet/unknown");
        }
    }

    /**
     * @see CoreEventRecord#getTemplateNode
     * @return Returns the display name of the BnEventParams object.
     */
    public final String getTemplateDisplayName(CoreDataSession session)
    {
        try
        {
            // TODO: We need to distinguish among BACnet, SNVT etc.,template branches
            CoreNode eventTemplateRoot = session.getExpectedNode("#eventTemplates/bacnet");
            CoreNode templateNode = eventTemplateRoot.getChild(templateRefName);
            return templateNode.getDisplayName();
        }
        catch (CoreNotFoundException e)
        {
            // When the template node is not found, the raw reference name is shown.
            return templateRefName;
        }
    }

    /**
     * @return Get the EVENT acknowledgement message . This is the message used specifically not
     * the event itself.
     */
    public final String getMessageText()
    {
        return (messageText == null) ? "" : messageText;
    }

    /**
     * @return Get the values of the BACnet event data.
     */
    public final byte[] getEventValues()
    {
        return eventValues;
    }

    /**
     * @return Get the process ID of the record
     */
    public final int getProcessID()
    {
        return processID;
    }

    public final boolean getIncidentClosed()
    {
        // A time of 0 ms means not closed, the same convention toXml uses for unset times.
        return incidentClosedTime != null && incidentClosedTime.getTime() != 0;
    }

    public final Date getIncidentClosedTime()
    {
        return incidentClosedTime;
    }

    /**
     * @return Get the sort index for the records.
     */
    public final int getToDoSort()
    {
        return todoSort;
    }

    public final long[] getLevels()
    {
        return levels;
    }

    public final Object getData()
    {
        return alarmData;
    }

    public final String getAlertId()
    {
        return alertid;
    }
    
    /**
     * @return true if the event has been acknowledged and any request returns have been processed.
     */
    public final boolean getClosed()
    {
        // This reads the stored value and does not recompute it.
        return getToDoSort() == CLOSED;
    }

    /**
     * @return the latest of the receipt, ack and return times if the record is closed, otherwise null.
     */
    public final Date getClosedTime()
    {
        if (getToDoSort() != CLOSED)
            return null;

        // never null
        Date closedTime = receiptTime;

        // receiptTime is compared directly, so a closed record with a null receipt time throws
        // NullPointerException here. The ack time only counts when an ack was required. For
        // example, receipt at 100 ms and ack at 250 ms gives 250 ms.
        if (ackRequired && ackTime != null && closedTime.before(ackTime))
            closedTime = ackTime;

        if (returnExpected && returnTime != null && closedTime.before(returnTime))
            closedTime = returnTime;

        return closedTime;
    }

    /**
     * Return a the string representation of a record type
     *
     * @param recordType the type of record defined by
     * TYPE_BACNET, TYPE_SNVT_NOTIFY_LONG, TYPE_SNVT_NOTIFY_SHORT, TYPE_S2020_ALERT, TYPE_S2020_BIT, TYPE_CORE, TYPE_PROPAGATE_SERVER
     * @return   a string representation of the defined record type
     */
    public static final String getRecordTypeString(int recordType)
    {
        switch (recordType)
        {
        case TYPE_BACNET:
            return "BACnet";
        case TYPE_SNVT_NOTIFY_LONG:
            return "SNVT_NOTIFY_LONG";
        case TYPE_SNVT_NOTIFY_SHORT:
            return "SNVT_NOTIFY_SHORT";
        case TYPE_SNVT_ALARM:
            return "SNVT_ALARM";
        case TYPE_S2020_ALERT:
            return "InterOp Alert";
        case TYPE_S2020_BIT:
            return "InterOp Old-Style";
        case TYPE_CORE:
            return "System";
        case TYPE_PROPAGATE_SERVER:
            return "Propagate Server";
        }
        // An unknown type gives "". TYPE_S2020_TREND has no case, so it also gives "".
        return "";
    }

    public static String getXmlElementName(int type)
    {
        switch (type)
        {
        case TYPE_BACNET:
            return "TYPE_BACNET";
        case TYPE_SNVT_NOTIFY_LONG:
            return "TYPE_SNVT_NOTIFY_LONG";
        case TYPE_SNVT_NOTIFY_SHORT:
            return "TYPE_SNVT_NOTIFY_SHORT";
        case TYPE_SNVT_ALARM:
            return "TYPE_SNVT_ALARM";
        case TYPE_S2020_ALERT:
            return "TYPE_S2020_ALERT";
        case TYPE_S2020_BIT:
            return "TYPE_S2020_BIT";
        case TYPE_CORE:
            return "TYPE_CORE";
        case TYPE_PROPAGATE_SERVER:
            return "TYPE_PROPAGATE_SERVER";
        case TYPE_S2020_TREND:
            return "TYPE_S2020_TREND";
        }
        return "";
    }

    /**
     * Return a the string representation of the event type
     *
     * @param eventType Event type identifier
     * @return a string from the alarm events we support.
     */
    public static String getEventTypeString(final int eventType)
    {
        // Codes outside 0..6 give "ERROR".
        switch (eventType)
        {
        case 0:
            return "CHANGE OF BITSTRING";
        case 1:
            return "CHANGE OF STATE";
        case 2:
            return "CHANGE OF VALUE";
        case 3:
            return "COMMAND FAILURE";
        case 4:
            return "FLOATING LIMIT";
        case 5:
            return "OUT OF RANGE";
        case 6:
            return "COMPLEX EVENT TYPE";
        default:
            return "ERROR";
        }
    }

    /**
     * Return a the string representation of an event normal or abnormal
     *
     * @param eventState event normal or abnormal condition
     * @return a string naming the event state
     */
    public static String getBACnetStateString(int eventState)
    {
        switch (eventState)
        {
            case 0:
                return "NORMAL";
            case 1:
                return "FAULT";
            case 2:
                return "OFF NORMAL";
            case 3:
                return "HIGH LIMIT";
            case 4:
                return "LOW LIMIT";
            default:
                return "ERROR";
        }
    }

    /**
     * @return    Dump out the event.
     */
    public final String toString()
    {
        StringBuffer recordBuffer = new StringBuffer();
        recordBuffer.append("[RecordID = "+recordID+", RecordType = "+recordType+
            ", SourcePath = "+ sourcePath + ", IncidentStartRecordId = " + incidentStartRecordID +
            ", IncidentEndRecordId = " + incidentEndRecordID +"\n");
        recordBuffer.append("\tGeneration Time = "+generationTime+
               ",Gen.OpDbid = "+generationOperatorDbid +", Receipt Time = "+receiptTime+"\n");        
        recordBuffer.append("\tShort Text = "+shortText+", Long Text = "+longText+"\n");
        recordBuffer.append("\tAck Required = "+ackRequired+", Ack Time = "+ackTime+"\n");
        recordBuffer.append("\tReturn Expected = "+returnExpected+", Return Time = "+returnTime + ", ProcesId = " + processID + "\n");
        recordBuffer.append("\tIncident Closed Time = "+incidentClosedTime + ", Record closed time :"+getClosedTime()+"\n");

        recordBuffer.append("\tField Ack Req = "+fieldAckRequired + ", Field Ack Pending = " +fieldAckPending);
        if (eventValues != null)
        {
            recordBuffer.append("\tEvent Values = ");
            for (int i = 0; i < eventValues.length; i++)
                recordBuffer.append(eventValues[i] +" ");

        }

        if (levels != null)
        {
            recordBuffer.append("\tLevels are :");
            for (int i = 0; i < levels.length; i++)
                recordBuffer.append(levels[i] +" ");

        }
        recordBuffer.append("]");
        return recordBuffer.toString();    
    }

    private String findFullPathForDbid(final CoreDataSession session, final long dbid)
    {
        // Dbid 0 is written as "0" without a lookup, which is the same output as a dbid that
        // cannot be found.
        if (dbid == 0)
            return "0";

        try
        {
            CoreNode node = session.getNode((new Long(dbid)).longValue());
            return node.getPath();
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.info("Could not find node for dbid " + dbid + ".  Writing 0 instead.");

            return "0";
        }

    }

    // Writes one self-closing element named from the record type, with every field as an
    // attribute. The dbid fields are written as node paths, not numbers. Reading these back
    // through set() with Long.parseLong fails for any real path, and toXml writes no levels.
    public void toXml(final XmlPrintWriter out, final CoreDataSession session, final int indent)
    {
        out.indent(indent);
        out.print("<");
        out.print(getXmlElementName(getRecordType()));

        out.writeXmlItem("recordID", recordID, indent);

        out.writeXmlItem("incidentStartRecordID", incidentStartRecordID, indent);
        out.writeXmlItem("incidentEndRecordID", incidentEndRecordID, indent);

        // The ensure calls are spread through the attribute list. The meaning of 999 is left to
        // XmlPrintWriter.
        out.ensure(999, indent);

        out.writeXmlItem("device", device, indent);
        out.writeXmlItem("object", object, indent);
        out.writeXmlItem("eventType", eventType, indent);
        out.writeXmlItem("fromState", fromState, indent);
        out.writeXmlItem("toState", toState, indent);
        out.writeXmlItem("critical", critical, indent);

        out.ensure(999, indent);

        out.writeXmlItem("fieldAckRequired", fieldAckRequired, indent);
        out.writeXmlItem("fieldAckPending", fieldAckPending, indent);

        out.writeXmlItem("messageText", CJIO.xml(messageText), indent);
        out.writeXmlItem("processID", processID, indent);

        // Write the short and long text
        out.writeXmlItem("shortText", CJIO.xml(shortText), indent);
        out.writeXmlItem("longText", CJIO.xml(longText), indent);

        out.ensure(999, indent);

        out.writeXmlItem("ackRequired", ackRequired, indent);

        out.ensure(999, indent);

    out.writeXmlItem("returnExpected", returnExpected, indent);
    out.writeXmlItem("todoSort", todoSort, indent);

        out.ensure(999, indent);

    // Times are written as milliseconds, 0 when not set
    out.writeXmlItem("returnTime", (returnTime == null) ? 0 : returnTime.getTime(), indent);
        out.writeXmlItem("incidentClosedTime",
            (incidentClosedTime == null) ? 0 : incidentClosedTime.getTime(), indent);
        out.writeXmlItem("receiptTime", (receiptTime == null) ? 0 : receiptTime.getTime(), indent);
        out.writeXmlItem("ackTime", (ackTime == null) ? 0 : ackTime.getTime(), indent);
        out.writeXmlItem("generationTime", (generationTime == null) ? 0 : generationTime.getTime(), indent);

        out.ensure(999, indent);

        out.writeXmlItem("equipmentDbid", findFullPathForDbid(session, equipmentDbid), indent);
        out.writeXmlItem("sourcePath", (sourcePath == null) ? "" : sourcePath, indent);

        // Record the notify class template and category
        out.writeXmlItem("templateName", templateRefName, indent);
        out.writeXmlItem("categoryName", categoryRefName, indent);

        out.writeXmlItem("generationOperatorDbid", findFullPathForDbid(session, generationOperatorDbid), indent);
        out.writeXmlItem("ackOperatorDbid", findFullPathForDbid(session, ackOperatorDbid), indent);
        out.ensure(999, indent);

        // Handle a list of event values 
        if (eventValues != null)
        {
            // The bytes are written as a comma-separated list, the same form the EventValues
            // branch of set() splits on.
            out.print(" eventValues=\"");
            for (int i = 0; i < eventValues.length; i++ )
            {
                if (i > 0)
                    out.print(",");
                out.print(CJIO.numToString(eventValues[i]));
            }
            out.print("\"");

            out.ensure(999, indent);
        }
        out.print("/>");
        out.println();
    }
    
    public final boolean isObsolete(String member)
    {
        // Names listed here are accepted by set() but their values are dropped.
        return member.equalsIgnoreCase("Category") ||
            member.equalsIgnoreCase("ReturnPending") ||
            member.equalsIgnoreCase("AckPending")  ||
            member.equalsIgnoreCase("ReportingRequired") ||
            member.equalsIgnoreCase("ReportingPending") ||
            member.equalsIgnoreCase("ReportingCompletedTime") ||
            member.equalsIgnoreCase("InstructionsRequired") ||
            member.equalsIgnoreCase("InstructionsPending") ||
            member.equalsIgnoreCase("InstructionsTime") ||
            member.equalsIgnoreCase("InstructionsTextDbid") ||
            member.equalsIgnoreCase("NotesRequired") ||
            member.equalsIgnoreCase("NotesPending") ||
            member.equalsIgnoreCase("NotesText") ||
            member.equalsIgnoreCase("NotificationClass") ||
            member.equalsIgnoreCase("Priority") ||
            member.equalsIgnoreCase("NotifyType") ||
            member.equalsIgnoreCase("IncidentClosed");
    }

    // Applies one named attribute, matching the name without regard to case. Returns false only
    // when a number fails to parse. An unknown member name is ignored and still returns true. A
    // null value throws.
    public final boolean set(String member, String value)
    {
        // Obsolete members are accepted and ignored
        if (isObsolete(member))
            return true;
    
        try
        {
            if (member.equalsIgnoreCase("recordID"))
            {
                setRecordID(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("recordType"))
            {
                // Convert the textual string record type to the record type code
                setRecordType(recordTypeFromString(value));
            }
            else if (member.equalsIgnoreCase("equipmentDbid"))
            {
                setEquipmentDbid(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("sourcePath"))
            {
                setSourcePath(value);
            }
            else if (member.equalsIgnoreCase("device"))
            {
                setDevice(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("object"))
            {
                setObject(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("IncidentStartRecordID"))
            {
                setIncidentStartRecordID(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("IncidentEndRecordID"))
            {
                setIncidentEndRecordID(Long.parseLong(value));
            }

            else if (member.equalsIgnoreCase("ShortText"))
            {
                setShortText(value);
            }
            else if (member.equalsIgnoreCase("LongText"))
            {
                // An empty value leaves the current long text unchanged, and getLongText already
                // maps null to "".
                if (value.length() != 0)
                    setLongText(value);
            }
            else if (member.equalsIgnoreCase("EventType"))
            {
                setEventType(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("FromState"))
            {
                setFromState(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("ToState"))
            {
                setToState(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("Critical"))
            {
                // Only "true", in any case, sets the flag. Any other text clears it and still
                // returns true.
                setCritical(value.equalsIgnoreCase("true"));
            }
            else if (member.equalsIgnoreCase("GenerationTime"))
            {
                // The value is epoch milliseconds, the same form toXml writes.
                setGenerationTime(new Date(Long.parseLong(value)));
            }
            else if (member.equalsIgnoreCase("GenerationOperatorDbid"))
            {
                setGenerationOperatorDbid(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("ReceiptTime"))
            {
                setReceiptTime(new Date(Long.parseLong(value)));
            }
            else if (member.equalsIgnoreCase("ReturnExpected"))
            {
                setReturnExpected(value.equalsIgnoreCase("true"));
            }
            else if (member.equalsIgnoreCase("ReturnTime"))
            {
                setReturnTime(new Date(Long.parseLong(value)));
            }
            else if (member.equalsIgnoreCase("AckRequired"))
            {
                setAckRequired(value.equalsIgnoreCase("true"));
            }
            else if (member.equalsIgnoreCase("AckTime"))
            {
                setAckTime(new Date(Long.parseLong(value)));
            }
            else if (member.equalsIgnoreCase("AckOperatorDbid"))
            {
                setAckOperatorDbid(Long.parseLong(value));
            }
            else if (member.equalsIgnoreCase("FieldAckRequired"))
            {
                setFieldAckRequired(value.equalsIgnoreCase("true"));
            }
            else if (member.equalsIgnoreCase("FieldAckPending"))
            {
                setFieldAckPending(value.equalsIgnoreCase("true"));
            }
            else if (member.equalsIgnoreCase("TemplateName") || member.equalsIgnoreCase("TemplateDbid"))
            {
                // The template - stored as the static reference name
                setTemplate(value);
            }
            else if (member.equalsIgnoreCase("CategoryName") || member.equalsIgnoreCase("CategoryDbid"))
            {
                // The category - stored as the static reference name
                setCategory(value);
            }
            else if (member.equalsIgnoreCase("MessageText"))
            {
                // An empty value leaves the current message text unchanged.
                if (value.length() != 0)
                    setMessageText(value);
            }
            else if (member.equalsIgnoreCase("ProcessID"))
            {
                setProcessID(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("IncidentClosedTime"))
            {
                setIncidentClosedTime(new Date(Long.parseLong(value)));
            }
            else if (member.equalsIgnoreCase("todoSort"))
            {
                setToDoSort(Integer.parseInt(value));
            }
            else if (member.equalsIgnoreCase("EventValues"))
            {
                StringTokenizer tokens = new StringTokenizer(value, ",");
                int count = 0;
                // The array is sized from the token count. Empty items between commas are dropped
                // by StringTokenizer, so "1,,2" yields two bytes.
                byte[] values = new byte[tokens.countTokens()];
                while (tokens.hasMoreTokens())
                {
                    String nextToken = tokens.nextToken();
                    // Each value is narrowed to a byte, so 200 is stored as -56 and 256 as 0. An
                    // out-of-range number does not fail.
                    values[count++] = (byte)(Integer.parseInt(nextToken));
                }
                setEventValues(values);
            }
            else if (member.indexOf("levels") != -1)
            {
                // The text after the first six characters must be a plain index. For example,
                // "levels3" writes levels[3]. The match looks for "levels" anywhere in the name
                // but always cuts at position 6, so the name must start with it. An index outside
                // 0..length-1 throws ArrayIndexOutOfBoundsException, which this method does not
                // catch. A non-numeric suffix returns false.
                int index = Integer.parseInt(member.substring(6));
                levels[index] = Long.parseLong(value);
            }
        }
        catch (NumberFormatException nf)
        {
            // The value could not be parsed
            return false;
        }
        return true;
    }

    public final boolean canBeClosed()
    {
        return getToDoSort() == CLOSED;
    }

    /**
     * The Event Records computes it's own to do sort check only touching the public methods on
     * the underening record class
     *
     */
    public final int computeToDoSort()
    {
        // The order sets the priority: a pending ack wins over a pending return. So a record that
        // needs both reads ACK_PENDING, and it only moves to RETURN_PENDING once the ack time is
        // set.
        if (getAckPending())
            todoSort = ACK_PENDING;
        else if (getReturnPending())
            todoSort = RETURN_PENDING;
        else
            todoSort = CLOSED;

        // The field is overwritten here, so any value stored earlier through setToDoSort or parsed
        // by set() is replaced.
        return todoSort;
    }
    
    /**
     * Create a complete deep clone of this object in new memory.
     */
    public Object clone()
    {
        // The dates and arrays are copied so that changes to the clone do not reach this record.
        // The Strings are immutable, so sharing them is enough. alarmData and deletionOperator
        // stay shared with the original.
        CoreEventRecord cloneRecord = null;
        try
        {
            cloneRecord = (CoreEventRecord)super.clone();
            if (incidentClosedTime != null)
                cloneRecord.incidentClosedTime = (Date)incidentClosedTime.clone();

            if (ackTime != null)
                cloneRecord.ackTime = (Date)ackTime.clone();

            if (returnTime != null)
                cloneRecord.returnTime = (Date)returnTime.clone();

            if (receiptTime != null)
                cloneRecord.receiptTime = (Date)receiptTime.clone();

            if (generationTime != null)
                cloneRecord.generationTime = (Date)generationTime.clone();

            if (sourcePath != null)
                cloneRecord.sourcePath = sourcePath;

            if (shortText != null)
                cloneRecord.shortText = shortText;

            if (longText != null)
                cloneRecord.longText = longText;

            if (messageText != null)
                cloneRecord.messageText = messageText;

            if (eventValues != null)
            {
                cloneRecord.eventValues = new byte[eventValues.length];
                System.arraycopy(eventValues, 0, cloneRecord.eventValues, 0, eventValues.length);
            }

            if (levels != null)
            {
                cloneRecord.levels = new long[levels.length];
                System.arraycopy(levels, 0, cloneRecord.levels, 0, levels.length);
            }

            if (alertid != null)    // just a reference, immutable
                cloneRecord.alertid = alertid;
        }
        catch (CloneNotSupportedException e)
            {}
        // This class implements Cloneable, so super.clone() does not throw here and the result is
        // not null.
        return cloneRecord;
    }

    private int recordTypeFromString(String type)
    {
        if(type.equalsIgnoreCase("TYPE_BACNET"))
            return TYPE_BACNET;
        if(type.equalsIgnoreCase("TYPE_SNVT_NOTIFY_LONG"))
            return TYPE_SNVT_NOTIFY_LONG;
        if(type.equalsIgnoreCase("TYPE_SNVT_NOTIFY_SHORT"))
            return TYPE_SNVT_NOTIFY_SHORT;
        if(type.equalsIgnoreCase("TYPE_SNVT_ALARM"))
            return TYPE_SNVT_ALARM;
        if(type.equalsIgnoreCase("TYPE_S2020_ALERT"))
            return TYPE_S2020_ALERT;
        if(type.equalsIgnoreCase("TYPE_S2020_BIT"))
            return TYPE_S2020_BIT;
        if(type.equalsIgnoreCase("TYPE_CORE"))
            return TYPE_CORE;
        if(type.equalsIgnoreCase("TYPE_PROPAGATE_SERVER"))
            return TYPE_PROPAGATE_SERVER;
        return -1;
    }

    /**
     * Compares two records based on sort order. Returns greater than 0 if the first is less than the
     * second, and less than 0 if the first is greater than the second. This return is so that ascending
     * works properly.
     * @param sortOrder sort order. This contains numbers in order as defined above. A negative number
     * represents descending order for that field, positive represents ascending order.
     * @param record1 first record to compare
     * @param record2 second record to compare
     * @return int greater than 0: record1 < record2, record less than zero: record1 > record2, 0: equal
     */
    public static int difference(final int[] sortOrder, final CoreEventRecord record1, CoreEventRecord record2)
    {
        for (int i = 0; i < sortOrder.length; i++)
        {
            final int index = Math.abs(sortOrder[i]);
            final boolean order = sortOrder[i] > 0;

            final long id1;
            final long id2;
            final int td1;
            final int td2;
            switch(index)
            {
                case RECORD_ID:
                    id1 = record1.getRecordID();
                    id2 = record2.getRecordID();
                    if(id1 == id2) continue;

                    // With a positive key a larger ID returns 1. For example, IDs 7 and 3 give 1
                    // ascending and -1 descending.
                    if(order) return (id1 > id2) ? 1 : -1;
                    return (id1 < id2) ? 1 : -1;

                case INCIDENT_START_RECORD_ID:
                    if ((id1 = record1.getIncidentStartRecordID()) == (id2 = record2.getIncidentStartRecordID()))
                        continue;

                    if(order) return (id1 > id2) ? 1 : -1;
                    return (id1 < id2) ? 1 : -1;

                case TODO_SORT:
                    if ((td1 = record1.getToDoSort()) == (td2 = record2.getToDoSort()))
                        continue;

                    if (order) return (td1 < td2) ? 1 : -1;
                    return (td1 > td2) ? 1 : -1;

                default:
                    continue;
            }
        }
        return 0;
    }

}
