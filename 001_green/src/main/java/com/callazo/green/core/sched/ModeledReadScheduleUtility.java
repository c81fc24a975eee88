/*
 * Reads a device's module-bound weekly and exception schedules over BACnet and rebuilds them as
 * schedule nodes under the equipment. loadModeledSchedule connects and uses one fresh instance.
 * The helper checks that the field is writable, replaces the equipment's schedules node, then
 * reads seven weekly entries and each exception entry in turn, decoding each reply buffer. The
 * fields schedNode and isFirstTransition carry decoding state. cloneScheduleNode sets them for
 * each new schedule, and decodeTimeValue uses them to insert transitions and an implied
 * start-of-day false.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;

/*
* Reads the module-bound weekly and exception schedules from BACnet
* and rebuilds them as schedule nodes under the equipment.
*/
public class ModeledReadScheduleUtility
{
    private static final CJTrace trace = new CJTrace(ModeledReadScheduleUtility.class);

    /**
     * Time-value entries at exactly this time are treated as an end marker and not stored.
     */
    static CJTimeContent END_OF_DAY     = new CJTimeContent(23, 59, 59, 99);
    static CJTimeContent START_OF_PATTERN	= new CJTimeContent(0, 0, 255, 255);
	static CJTimeContent START_OF_DAY	= new CJTimeContent(0, 0, 255, 255);

    private CoreNode tildeSched = null;
    private CoreDataSession session = null;
    private ScheduleCategory cat = null;
	private CoreScheduleNode schedNode = null;
	/**
	 * Computed from the occupancy category's level count: with 3 levels it is 2.
	 */
	private int exceptionPriority = 0;
	/**
	 * Stays true after cloning until a transition is inserted, so an empty or late-starting
	 * sequence gets an implied false at START_OF_DAY.
	 */
	private boolean isFirstTransition = false;

    private ModeledReadScheduleUtility()
    {
    }

    public static void loadModeledSchedule(CoreEquipmentNode eqNode) throws CJException
    {
        final ConnectionSession cs = ConnectionManager.connectTo(eqNode);
        new ModeledReadScheduleUtility().loadModeledScheduleHelper(cs.getConnection(), eqNode);
    }

    /**
     * The writability check comes before the existing schedules child is deleted, so an unwritable
     * field leaves the current schedules untouched.
     */
    private void loadModeledScheduleHelper(Connection conn, CoreEquipmentNode eqNode) throws CJException
    {
        this.session = eqNode.getSession();
        this.cat = new ScheduleCategory(session, "occupancy");
		exceptionPriority = cat.getLevels().size() - 1;
        
		final CoreNode mbsched=eqNode.getChildByType((short)266); // moduleboundschedules
		final String devid=eqNode.findMyDevice().eval("driver/device/object_identifier");
		final String objid=mbsched.eval("object_identifier");

		if(!mbsched.canWriteToField())
		{
			if(trace.general)
			{
				trace.info("Can not write to field. Ignoring readSchedules request for :" + mbsched);
			}
			return;
		}
	    
        if(eqNode.hasChild(RefName.SCHEDULES))
		{
		    eqNode.getChild(RefName.SCHEDULES).delete();
		}
        this.tildeSched = ScheduleUtility.getSchedulesNode(eqNode, true);
		ScheduleUtility.setIgnoreTree(eqNode, true);
		
		ScheduleUtility.getScheduleCategory(mbsched);

		readModuleSchedulesHelper(conn, devid, objid);
    }
    
    /**
     * Weekly reads use indexes 1 to 7, one per weekday, and a failure aborts the whole load. A
     * failure while reading or decoding exceptions ends the load quietly, keeping the schedules
     * built so far.
     */
    private void readModuleSchedulesHelper(Connection conn, String devid, String objid) throws CJException
    {
	    for(int i=1; i<=7; i++)
	    {
		    // read weekly
	    	ASNBuffer buffer=readWeeklyModuleSchedules(conn, devid, objid, i);
		    // decode and insert into weekly schedule
			decodeWeeklySchedule(i, buffer);
	    }
        int size=getNumberOfExceptionSchedules(conn,  devid, objid);
        try
        {
	    for(int j=1; j<(size+1); j++)
	    {
		    ASNBuffer buffer=readExceptionModuleSchedules(conn, devid, objid, j);
		    decodeExceptionSchedule(buffer);
	    }
        }catch(CJException e){return;}
	}

	/**
	 * Clones the template at path under a unique ref, sets the clone's category, and makes it the
	 * target for the transitions decoded next.
	 */
	private void cloneScheduleNode(String path)
	{
		isFirstTransition = true;
		String ref = tildeSched.makeUniqueRefName("sched");
		schedNode = (CoreScheduleNode)session.getExpectedNode(path).clone(tildeSched, ref);
		schedNode.setCoreNodeAttribute(CoreNodeConstants.DEFINITION, cat.getBaseNode());
	}
	
	/**
	 * A calendar-entry period creates a schedule node. An object-reference period is consumed
	 * without creating one, so its time values and priority are decoded but not stored.
	 */
	private void decodeExceptionSchedule(ASNBuffer buffer) throws CJException
	{
        schedNode = null;
        if(buffer==null)
        {
            return;
        }

        if(buffer.isContext(0))
        {
            buffer.decodeOpen(0);
            decodeCalendarEntry(buffer);
            buffer.decodeClose(0);
        }
        else if(buffer.isContext(1))
        {
        	buffer.decodeObjectId(1);
        }
        
		buffer.decodeOpen(2);
		// Ends true if any decoded entry returned true; null entries count as true because they
		// decode as -1.
		boolean state = false;
		while(!buffer.isClose(2))		// time_value_sequence
		{
			boolean newstate = decodeTimeValue(buffer);
			if (state == false)				//1st value will stick
				state = newstate;
		}
		buffer.decodeClose(2);
		
		if (isFirstTransition && schedNode != null)
		{
			schedNode.insertTransitionNode(cat.getAllowedValueNode("false"), START_OF_DAY);						// implied
		}
        
		int priority=buffer.decodeUnsigned(3);
		
		if (schedNode != null)
		{
			// A lower device priority number gives a higher sort value: priority 16 gives 84.
			schedNode.setSort(100 - priority);
			// Exceptions with no true entry are placed one category level lower, as long as that
			// stays above level 1.
			if (state == false && exceptionPriority > 1)
				schedNode.setIntAttribute(CoreNodeConstants.PRIORITY, exceptionPriority - 1);
			else
				schedNode.setIntAttribute(CoreNodeConstants.PRIORITY, exceptionPriority);
		}
	}
	
	/**
	 * Each weekday gets its own weekly node. Its 8-character bit string has a '1' only at index
	 * day, so day 3 gives 00010000.
	 */
	private void decodeWeeklySchedule(int day, ASNBuffer buffer) throws CJException
	{
        schedNode = null;
        cloneScheduleNode("/defs/core/scheduleclones/weekly");
		schedNode.setSort(day);
		
		StringBuffer bits = new StringBuffer(8);
		for (int i=0; i<8; i++)
		{
			bits.append((i != day) ? "0" : "1");
		}
		((CoreScheduleWeeklyNode)schedNode).setBitString(bits.toString());
		schedNode.setDisplayName("Weekly: " + CJDateContent.daysOfWeek[day]);

        // A BACnet decode error is traced, and the node keeps whatever transitions were already
        // inserted.
        try
        {
	        buffer.decodeOpen(0);
	        while(!buffer.isClose(0))		// time_value_sequence
	        {
		        decodeTimeValue(buffer);
	        }
		    buffer.decodeClose(0);
			if (isFirstTransition)
			{
				schedNode.insertTransitionNode(cat.getAllowedValueNode("false"), START_OF_DAY);				// implied
			}
        }catch(BACnetException e){ if (trace.general) trace.error("DecodeWeeklySchedule: ", e);}
	}

    /**
     * Enumerated and unsigned values are kept as numbers and null becomes -1; any other tag leaves
     * the value 0. A nonzero value maps to the category's "true" node, zero to "false", and -1 to
     * a null node that clears the time.
     */
    boolean decodeTimeValue(ASNBuffer buffer) throws CJException
    {
        byte time[]=buffer.decodeTime(-1);

        int value=0;
		if (buffer.isTagType((byte)BACnet.DATATYPE_ENUM))	// enumerated...
		{
			value=buffer.decodeEnumerated(-1);
		}
		else if (buffer.isTagType((byte)BACnet.DATATYPE_UNS))	// unsigned...
		{
			value=buffer.decodeUnsigned(-1);
		}
		else if (buffer.isTagType((byte)BACnet.DATATYPE_NULL))	// null...
		{
			value=-1;
			buffer.decodeNull(-1);
		}
        
        CoreNode valNode = null;
		if (schedNode != null)
		{
	    	CJTimeContent tc = new CJTimeContent();
			tc.fromASN(time);
			// skip the END_OF_DAY 23:59:59.99 marker
			if ( !tc.hasANYField() && tc.equals(END_OF_DAY) )
			{
				return false;
			}
			if (value == -1)
     		    valNode=null;
     		else
			{
        		valNode=cat.getAllowedValueNode(value != 0 ? "true" : "false");
			}

			// If the first stored transition is not at the start of the pattern, an implied false
			// is inserted at START_OF_DAY first.
			if (isFirstTransition && !tc.equals(START_OF_PATTERN))
			{
				schedNode.insertTransitionNode(cat.getAllowedValueNode("false"), START_OF_DAY);			// implied
			}
			isFirstTransition = false;
            schedNode.insertTransitionNode(valNode, tc);
		}

        // Returns false for the end marker, otherwise whether the value was nonzero, even when no
        // node is being built.
        return (value != 0);
    }

	/**
	 * Context 0 is a single date, context 1 a date range and context 2 a week-and-day pattern;
	 * each clones the matching template before its content is decoded into it.
	 */
	void decodeCalendarEntry(ASNBuffer buffer) throws CJException
	{
        if(buffer.isContext(0))
        {
            byte date[]=buffer.decodeDate(0);
			cloneScheduleNode("/defs/core/scheduleclones/date");
			CJDateContent dc = new CJDateContent();
			dc.fromASN(date);
			((CoreScheduleDateNode)schedNode).setDate(dc);
			schedNode.setDisplayName("Date: " + dc.toString());
        }
        else if(buffer.isContext(1))
        {
			cloneScheduleNode("/defs/core/scheduleclones/range");
	        buffer.decodeOpen(1);
        	decodeDateRange(buffer);
	        buffer.decodeClose(1);
        }
        else if(buffer.isContext(2))
        {
        	cloneScheduleNode("/defs/core/scheduleclones/wildcard");
	        decodeWeekNDay(2, buffer);
        }
	}

	void decodeDateRange(ASNBuffer buffer) throws CJException
	{
		byte[] startDate = buffer.decodeDate(-1);
		byte[] endDate = buffer.decodeDate(-1);

		if (schedNode != null)
		{
			CJDateContent dcStart = new CJDateContent();
			CJDateContent dcEnd = new CJDateContent();
			dcStart.fromASN(startDate);
			((CoreScheduleRangeNode)schedNode).setStartDate(dcStart);
			dcEnd.fromASN(endDate);
			((CoreScheduleRangeNode)schedNode).setEndDate(dcEnd);
			schedNode.setDisplayName("Range: " + dcStart.toString() + " to " + dcEnd.toString());
		}
	}
	
	/**
	 * Byte 1 of the octet string is the week, shown as ANY when 0. Bytes 0 and 2 go into the date,
	 * with its other fields set to ANY.
	 */
	void decodeWeekNDay(int context, ASNBuffer buffer) throws CJException
	{
		byte[] weekNDay = buffer.decodeOctetString(context);
		if (schedNode != null)
		{
			int week = weekNDay[1];
			CoreScheduleWildcardNode wildNode = (CoreScheduleWildcardNode)schedNode;
			CJDateContent dc = new CJDateContent(CJDateContent.ANY, weekNDay[0], CJDateContent.ANY, weekNDay[2]);
			wildNode.setWildcard(dc, week);
			schedNode.setDisplayName("Wildcard: " + dc.toString() + " week " + ((week != 0) ? CJIO.numToString(week) : "ANY"));
		}
	}
	
	/**
	 * Requests array index 0 of the exception property and decodes one unsigned value as the
	 * number of exception entries. Unlike readSchedules, a failure rethrows the original
	 * exception.
	 */
	private static int getNumberOfExceptionSchedules(Connection conn, 
		                                             String devid,
												     String objid) throws CJException
	{
	    CJService commService = conn.getClientService();
	    TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
	    int index=0;
	    ASNBuffer buffer=null;
	    BACnetPropertyContainer container = new BACnetPropertyContainer(devid, 
	                                                                    objid, 
                                                                        38,  //schedexceptions,
                                                                        index, 
                                                                        -1);
	    BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 
                                                                CJServiceRequest.PRIORITY_NORMAL, 
                                                                container, 
                                                                null);

	    try
	    {
	        commService.doSyncServiceRequest(request, waitTime);
		    if(trace.verbose)
		    {
	            trace.info("read schedule request: " + index);
	        }
		}catch(CJException e)
		{
		    String msg = "Index #" + index + " failed to read.  Error ";
		    if(trace.general)
		    {
		        trace.error(msg, e);
		    }
            throw e;
		}
        buffer=(ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
        return buffer.decodeUnsigned(-1);
	}
	
	private static ASNBuffer readExceptionModuleSchedules(Connection conn, 
		                                                  String devid, 
											              String objid,
											              int index) throws CJException
	{
		return readSchedules(conn, devid, objid, 38, index);
	}                                       

	private static ASNBuffer readWeeklyModuleSchedules(Connection conn,
	                                                    String devid,
							                            String objid,
							                            int dayOfWeek) throws CJException
	{
        return readSchedules(conn, devid, objid, 123, dayOfWeek);
	}
    
    /**
     * Sends a synchronous upload request for one array index of the given property. A failure is
     * traced and rethrown as a ScheduleException carrying the index.
     */
    private static ASNBuffer readSchedules(Connection conn, 
                                           String devid,
                                           String objid,
                                           int propId,
                                           int index) throws CJException
    {
        CJService commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
        BACnetPropertyContainer container = new BACnetPropertyContainer(devid, 
                                                                        objid, 
                                                                        propId,
                                                                        index, 
                                                                        -1);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, 
                                                                CJServiceRequest.PRIORITY_NORMAL, 
                                                                container, 
                                                                null);

        try
        {
            commService.doSyncServiceRequest(request, waitTime);
            if(trace.verbose)
            {
                trace.info("read schedule request: " + index);
            }
        }catch(CJException e)
        {
            String msg = "Index #" + index + " failed to read.  Error ";
            if(trace.general)
            {
                trace.error(msg, e);
            }
            throw new ScheduleException(msg + e.getMessage(), ErrorNumber.UNKNOWN_FIELD_ERROR);
        }
        return (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
    }
}
