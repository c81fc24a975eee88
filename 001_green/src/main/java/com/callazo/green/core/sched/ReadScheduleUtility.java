/*
 * Reads a device object's weekly and exception schedules over a connection, one array element at a
 * time, and renders them as CRLF-separated text. readModuleSchedules drives the flow. It makes
 * seven weekly reads by day index, then reads a count from index 0 of the exception property, then
 * makes one read per exception entry. Each read sends a synchronous upload-property request and
 * takes the reply buffer from the property container it sent. The decode methods walk that buffer
 * tag by tag, consuming the elements they print so the next decoder starts in the right place.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;

public class ReadScheduleUtility {
    private static final CJTrace trace = new CJTrace(ReadScheduleUtility.class);


    /**
     * Only static methods are offered, so instantiation is blocked.
     */
    private ReadScheduleUtility() {
    }

    /**
     * Weekly read failures propagate to the caller, and so does a failed count read. Only failures
     * inside the exception loop are swallowed, so the report may list fewer exception entries than
     * the count.
     */
    public static String readModuleSchedules(Connection conn, String devid, String objid) throws CJException {

        StringBuffer longString = new StringBuffer();

        longString.append("WeeklySchedules: \r\n");
        // Day indices 1 through 7 are requested; index 0 of the weekly property is never read
        // here.
        for (int i=1; i<8; i++) {
            longString.append("Day #"+i+"\r\n");
            ASNBuffer buffer = readWeeklyModuleSchedules(conn, devid, objid, i);
            longString.append(decodeWeeklySchedule(buffer)+"\r\n");
        }

        longString.append("ExceptionSchedules: \r\n");
        // This call sits outside the try, so a failed count read is thrown rather than ending the
        // listing. A count of 0 skips the loop and leaves only the header.
        int size = getNumberOfExceptionSchedules(conn, devid, objid);
        try {
            // Entries are 1-based: a count of 3 reads indices 1, 2 and 3.
            for (int i=1; i<(size+1); i++) {
                ASNBuffer buffer = readExceptionModuleSchedules(conn, devid, objid, i);
                longString.append(decodeExceptionSchedule(buffer)+"\r\n");
            }
        }
        catch(CJException e) {
            // A failed read ends the listing of exception schedules.
        }
        
        return longString.toString();
    }

    /**
     * Reads index 0 of the exception schedule property, which holds the number of entries.
     * Shares most of its logic with readSchedules.
     */
    private static int getNumberOfExceptionSchedules(Connection conn, String devid, String objid) throws CJException {
        CJService commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter( TuningParameter.DOSYNC );
        int index = 0;
        ASNBuffer buffer = null;

        BACnetPropertyContainer container;
        container = new BACnetPropertyContainer(devid, objid, 38, index, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            commService.doSyncServiceRequest(request, waitTime);
            if (trace.verbose)
                trace.info( "read schedule request: " + index );
        }
        catch(CJException e) {
            String msg = "Index #"+index+" failed to read.  Error ";
            if (trace.general)
                trace.error(msg, e);
            // Unlike readSchedules, this rethrows the original exception unwrapped.
            throw e;
        }
        // The reply is taken from the container passed into the request once the synchronous call
        // returns.
        buffer = (ASNBuffer)((BACnetPropertyContainer) request.getArgs()).getBuffer();
        // The count is decoded with -1 as the tag argument, the same form used for the untagged
        // time and dates below.
        return buffer.decodeUnsigned(-1);
    }
        
    private static ASNBuffer readExceptionModuleSchedules(Connection conn, String devid, String objid, int index) throws CJException {
        return readSchedules( conn, devid, objid, 38, index );
    }

    private static ASNBuffer readWeeklyModuleSchedules(Connection conn, String devid, String objid, int dayOfWeek) throws CJException {
        return readSchedules( conn, devid, objid, 123, dayOfWeek );
    }


    /**
     * Both property readers share this single-element synchronous upload, identified by property
     * id and array index. It waits according to the connection's DOSYNC tuning parameter.
     */
    private static ASNBuffer readSchedules(Connection conn, String devid, String objid, int propId, int index) throws CJException {
        CJService commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter( TuningParameter.DOSYNC );

        BACnetPropertyContainer container;
        container = new BACnetPropertyContainer(devid, objid, propId, index, -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
        try {
            commService.doSyncServiceRequest(request, waitTime);
            if (trace.verbose)
                trace.info( "read schedule request: " + index );
        }
        catch(CJException e) {
            String msg = "Index #"+index+" failed to read.  Error ";
            if (trace.general)
                trace.error(msg, e);
            // Any CJException becomes a ScheduleException with UNKNOWN_FIELD_ERROR and a message
            // holding the index and the original message. The original exception object is not
            // attached.
            throw new ScheduleException(msg+e.getMessage(), ErrorNumber.UNKNOWN_FIELD_ERROR);
        }
        return (ASNBuffer)((BACnetPropertyContainer) request.getArgs()).getBuffer();
    }

    static String decodeExceptionSchedule(ASNBuffer buffer) throws CJException {
        StringBuffer longString = new StringBuffer();

        // A null buffer yields an empty string, so the caller appends just a line break for that
        // entry.
        if (buffer == null)
            return "";

        // Context 0 and context 1 are alternatives. If neither is present, decoding goes straight
        // to the time values.
        if (buffer.isContext(0)) {
            buffer.decodeOpen(0);
            longString.append(decodeCalendarEntry(buffer)+"\r\n");
            buffer.decodeClose(0);
        }
        else if (buffer.isContext(1)) {
            int objid = buffer.decodeObjectId( 1 );
            longString.append(" ObjId=" + BACnetDebug.tsObjid( objid )+"\r\n");
        }
        buffer.decodeOpen(2);
        // Each decodeTimeValue call consumes one time and one value, looping until closing tag 2.
        while (!buffer.isClose(2)) {
            longString.append(" TimeValue: "+decodeTimeValue(buffer)+"\r\n");
        }
        buffer.decodeClose(2);
        // Priority follows the closing tag as context 3; priority 10 appends " priority = 10".
        int priority = buffer.decodeUnsigned(3);
        longString.append(" priority = "+priority+"\r\n");

        return longString.toString();
    }

    /**
     * Expects one day's list wrapped in context tag 0. Entries are numbered from 1, so two entries
     * give "TimeValue(1) ..." and "TimeValue(2) ...".
     */
    static String decodeWeeklySchedule(ASNBuffer buffer) throws CJException {
        StringBuffer longString = new StringBuffer();
        try {
            // Open Context (0)
            buffer.decodeOpen(0);
            int i = 0;
            while (!buffer.isClose(0)) {
                i++;
                longString.append("TimeValue("+i+") ");
                longString.append(decodeTimeValue(buffer)+"\r\n");
            }
            buffer.decodeClose(0);
        }
        catch(BACnetException e) {
            if (trace.general)
                trace.error("BACnetException: "+e);
        }
        return longString.toString();
    }

    static String decodeTimeValue(ASNBuffer buffer) throws CJException {
        StringBuffer longString = new StringBuffer();
        // The time comes first, then a value whose tag type picks the decoder below.
        byte []time = buffer.decodeTime(-1);
        int value = 0;
        // application tags: 9 = enumerated, 2 = unsigned, 0 = null
        if (buffer.isTagType((byte) BACnet.DATATYPE_ENUM)) {
            value = buffer.decodeEnumerated(-1);
        }
        else if (buffer.isTagType((byte) BACnet.DATATYPE_UNS)) {
            value = buffer.decodeUnsigned(-1);
        }
        else if (buffer.isTagType((byte) BACnet.DATATYPE_NULL)) {
           // A null value is allowed.
           value = -1;
           buffer.decodeNull(-1);
        }
        
        // The four time bytes are printed as signed numbers separated by colons.
        longString.append(time[0]+":"+time[1]+":"+time[2]+":"+time[3]+" change to ");
        longString.append( value == -1 ? "null" : Integer.toString(value) );
        return longString.toString();
    }

    private static String showDate(byte[] date) {
        StringBuffer longString = new StringBuffer();
        // A byte of -1 (0xFF) prints as "*". The year byte is masked to 0..255 before 1900 is
        // added, so 0xC8 gives 200+1900 rather than a negative sum.
        longString.append( date[0] == -1 ? "*" : Integer.toString((date[0] & 0xFF)+1900) );
        longString.append("/");
        longString.append( date[1] == -1 ? "*" : Integer.toString(date[1]) );
        longString.append("/");
        longString.append( date[2] == -1 ? "*" : Integer.toString(date[2]) );
        longString.append(" DOW=");
        longString.append( date[3] == -1 ? "*" : Integer.toString(date[3]) );
        return longString.toString();
    }



    /**
     * Four choices are handled by context tag. With any other tag nothing is consumed and the
     * result is empty.
     */
    static String decodeCalendarEntry(ASNBuffer buffer) throws CJException {
        StringBuffer longString = new StringBuffer();

        if (buffer.isContext(0)) {
            byte []date = buffer.decodeDate(0);
            longString.append("Date: "+showDate(date));
        }
        else if (buffer.isContext(1)) {
            // Context 1 wraps a start date and an end date.
            buffer.decodeOpen(1);
            longString.append(decodeDateRange(buffer));
            buffer.decodeClose(1);
        } else if (buffer.isContext(2)){
            longString.append(decodeWeekNDay(2, buffer));
        } else if (buffer.isContext(14)) {
            // Context 14 holds a date range followed by a bit string of days.
            buffer.decodeOpen(14);
            longString.append(decodeDateRange(buffer));
            longString.append(" Days(MTWTFSS):");
            longString.append(buffer.decodeBitStringIntoString(-1));
            buffer.decodeClose(14);
        }
        return longString.toString();
    }

    static String decodeDateRange(ASNBuffer buffer) throws CJException {
        StringBuffer longString = new StringBuffer();
        byte []startDate, endDate;
        // The two dates are read back to back with no tag of their own, so the caller must open
        // any enclosing context first.
        startDate = buffer.decodeDate(-1);
        endDate = buffer.decodeDate(-1);
        longString.append("startDate=" + showDate(startDate));
        longString.append(" endDate=" + showDate(endDate));
        return longString.toString();
    }

    static String decodeWeekNDay(int context, ASNBuffer buffer) throws CJException {
        StringBuffer longString = new StringBuffer();
        byte []weekNDay;
        weekNDay = buffer.decodeOctetString(context);
        // The three bytes are printed as signed numbers, so a 0xFF byte appears as -1.
        longString.append("wild: month="+weekNDay[0]+" weekOfMonth="+weekNDay[1]+" dayOfWeek="+weekNDay[2]);
        return longString.toString();
    }
}
