/*
 * Holds one reporting action row from the event database: its ID, a type that names its service,
 * the owning event's ID, status code and text, start and end times, configuration and output text,
 * the alarm location's dbid and a run condition. CoreRAManager fills a new record with RA_PENDING,
 * then moves it through the status codes via CoreRARecordManager.updateRecord, which also stamps
 * the start or end time. toXml writes a subset of the fields as attributes, and set parses those
 * same names back one at a time, so a record can be rebuilt from its XML form.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.XmlPrintWriter;

import java.util.Date;

/**
 * This class represents a Notification record in the Event database
 */
public class CoreRARecord implements Cloneable {

	// reporting action status codes
	public static final int RA_PENDING = 1;      // reporting action is waiting for execution
	public static final int RA_EXECUTING = 2;    // reporting action is being executed
	public static final int RA_COMPLETED = 3;    // reporting action has successfully completed
	public static final int RA_FAILED = 4;       // reporting action has not successfully completed
	/**
	 * CoreRAManager.deleteRA treats completed, failed and aborted as finished, so a record in any
	 * other state is aborted before its row is deleted.
	 */
	public static final int RA_ABORTED = 5;      // reporting action has been aborted
	/**
	 * Set by CoreRAManager when the delay type or schedule state check fails; updateRecord treats
	 * it as a finish and stamps the end time.
	 */
	public static final int RA_DISCARDED = 6;      // reporting action was discarded because it doesn't satisfy some of the run criteria

	// setter methods

	public void setRecordID(long recID) { lRARecordID = recID; }

	public void setRAType(int type) { nRAType = type; }

	public void setEventRecordID(long recID) { lEventRecordID = recID; }

	public void setStatusCode(int status) { nStatusCode = status; }

	public void setStatusText(String text) { strStatusText = text; }

	public void setStartTime(Date time) { timeStart = time; }

	public void setEndTime(Date time) { timeEnd = time; }

	public void setConfigText(String text) { strConfigText = text; }

	public void setOutputText(String text) { strOutputText = text; }

	public void setHasLongText(boolean val) { hasLongText = val; }

	public void setRALocation(long dbid) { raLocationDbid = dbid; }

	public void setRunCondition(RunCondition rc) { runCondition = rc; }

	// getter methods

	public long getRecordID() { return lRARecordID; }

	public int getRAType() { return nRAType; }
	/**
	 * Derived from the type on each call rather than stored, so it follows setRAType; toXml writes
	 * it, but set has no case for it.
	 */
	public String getServiceName() { return RAServiceBase.getName(nRAType); }

	public long getEventRecordID() { return lEventRecordID; }

	public int getStatusCode() { return nStatusCode; }

	public String getStatusText() { return strStatusText; }

	public Date getStartTime() { return timeStart; }

	public Date getEndTime() { return timeEnd; }

	public String getConfigText() { return strConfigText; }

	public String getOutputText() { return strOutputText; }
	
	public boolean getHasLongText()	{return hasLongText; }

	public long getRALocation() { return raLocationDbid; }
	
	public RunCondition getRunCondition() { return runCondition; }

	// member variables and fields
	private long lRARecordID = 0;
	private int nRAType = 0;
	private long lEventRecordID = 0;
	private int nStatusCode = 0;
	private String strStatusText = "";
	private Date timeStart;
	private Date timeEnd;
	private String strConfigText = "";
	private String strOutputText = "";
	private boolean hasLongText = false;
	private long raLocationDbid = 0;
    /**
     * Every new record starts with the default run condition, so getRunCondition returns null only
     * after setRunCondition(null).
     */
    private RunCondition runCondition = RunCondition.getDefaultRunCondition();

	public String toString() {
		StringBuffer recordBuffer = new StringBuffer();
		recordBuffer.append("[RA RecordID = " +  lRARecordID + ", RA ServiceName = " + getServiceName() + "\n");
		recordBuffer.append("\tEvent Record ID = " +  lEventRecordID + ", Status Code = " + nStatusCode + "\n");
		recordBuffer.append("\tStatus Text = " + strStatusText + ", Config Text = " + strConfigText + "\n");
		recordBuffer.append("\tOutput Text = " + strOutputText + "\n");
		recordBuffer.append("\tRA Entered at location with dbid = " + raLocationDbid + "]");
		return recordBuffer.toString();
	}
	
    // This just prints this one record
    // indenting is used externally
    public void toXml(XmlPrintWriter out, int indent) {
        out.indent(indent);
        out.print("<");
        out.print("TYPE_RARECORD");
	    out.writeXmlItem("recordID", lRARecordID, indent);
	    out.writeXmlItem("recordType", nRAType, indent);	
	    out.writeXmlItem("serviceName", CJIO.xml(getServiceName()), indent);
	    out.ensure(999, indent);
	    out.writeXmlItem("eventRecordID", lEventRecordID, indent);
	    out.writeXmlItem("statusCode", nStatusCode, indent);	
	    out.writeXmlItem("statusText", CJIO.xml(strStatusText), indent);
	    // A null time is written as 0, and set turns 0 back into null, so an unset start or end
	    // time survives the round trip.
	    out.writeXmlItem("timeStart", (timeStart == null) ? 0 : timeStart.getTime(), indent);	
	    out.ensure(999, indent);
	    out.writeXmlItem("timeEnd", (timeEnd == null) ? 0 : timeEnd.getTime(), indent);	
	    out.writeXmlItem("configText", CJIO.xml(strConfigText), indent);	
	    out.writeXmlItem("outputText", CJIO.xml(strOutputText), indent);	
        out.println();
        out.indent(indent);
        out.print("/>");
        out.println();
    }

    /**
     * Assigns one field from its XML attribute name, matched case-insensitively. It returns false
     * only when a numeric value fails to parse, e.g. set("statusCode", "x"), and then leaves the
     * field unchanged. An unknown name changes nothing yet still returns true.
     */
    public boolean set(String member, String value) {
        long msecs=0l;
        try{
            if(member.equalsIgnoreCase("recordID")){
                setRecordID(Long.parseLong(value));
            }    else if(member.equalsIgnoreCase("recordType")){
                setRAType(Integer.parseInt(value));
            }    else if(member.equalsIgnoreCase("eventRecordID")){
                setEventRecordID(Long.parseLong(value));
            }    else if(member.equalsIgnoreCase("statusCode")){
                setStatusCode(Integer.parseInt(value));
            }    else if(member.equalsIgnoreCase("statusText")){
                setStatusText(value);
            }    else if(member.equalsIgnoreCase("timeStart")){
                 setStartTime((msecs = Long.parseLong(value))==0l ? null : new Date(msecs));
            }    else if(member.equalsIgnoreCase("timeEnd")){
                 setEndTime((msecs = Long.parseLong(value))==0l ? null : new Date(msecs));
           }    else if(member.equalsIgnoreCase("configText")){
                setConfigText(value);
          }    else if(member.equalsIgnoreCase("outputText")){
                setOutputText(value);
           }
            return true;
        } catch (NumberFormatException nf){
            return false;
        }
    }   

}
