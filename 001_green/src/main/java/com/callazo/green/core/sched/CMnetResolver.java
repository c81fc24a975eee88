package com.callazo.green.core.sched;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleContNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleListNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.DailySchedule;
import com.callazo.green.core.data.DatedSchedule;

import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CMnetResolver implements Resolver
{
    private static final CJTrace trace = new CJTrace(CMnetResolver.class);

    private final CJDateContent myDate = new CJTimeStamp(new Date()).getDateContent();

    public Object resolveScheduleData(CoreNode targetNode, List orderedSchedules, ScheduleCategory category)
            throws ScheduleException
    {
        ResolvedCMnetSchedule schedules = new ResolvedCMnetSchedule();

        // Only boolean categories can be downloaded, because each block only carries an on or off
        // state (a priority), not an analog value.
        if (category.getAllowedType() != 401)
        {
            String msg = "Category \"" + category.getDisplayName() + "\" must be boolean type to download CMnet equipment";
            if (trace.general)
                trace.error(msg);
            throw new ScheduleException(msg);
        }

        int size = orderedSchedules.size();
        for (int i = 0; i < size; i++)
        {
            CoreNode node = (CoreNode) orderedSchedules.get(i);
            if (node.getNodeType() == 20)
            {
                // First, just encode undated schedules
                encodeUndatedSchedule(node, schedules);
            }
        }


        // Dated and list schedules are encoded in a second pass, so every undated block comes
        // first in the buffer, ahead of all dated blocks.
        for (int i = 0; i < orderedSchedules.size(); i++)
        {
            CoreNode node = (CoreNode) orderedSchedules.get(i);

            switch (node.getNodeType())
            {
                case 21:
                case 22:
                case 50:
                case 51:
                    encodeDatedSchedule(node, node, schedules);
                    break;
                case 23:
                case 25:
                    // Assumes the schedule node has a parent and a grandparent; this is used only
                    // to build the message text.
                    String schedLocation = node.getParent().getParent().getDisplayPath();
                    String msg = "Calendar and Wildcard schedules are not supported for CMnet equipment.  \""
                    	+ node.getDisplayName() + "\" schedule was entered at \"" + schedLocation + "\" for category \""
                    	+ category.getDisplayName() + "\"";
                    if (trace.general)
                    	trace.error(msg);
                    // This aborts the whole download, so a single calendar or wildcard schedule
                    // anywhere in the ordered list stops any blocks from being sent.
                    throw new ScheduleException(msg, ErrorNumber.SCHEDULE_ENCODING_FAILED);
                case 24:
                    // Each date in the list becomes its own dated block set, while the times and
                    // priority still come from the list node itself.
                    for (int j = 0; j < ((CoreScheduleListNode) node).getDates().size(); j++)
                    {
                        CoreNode child = ((CoreScheduleListNode) node).getNextDate(j);
                        encodeDatedSchedule(node, child, schedules);
                    }
                    break;
                default:
                    //ignore anything else (undated schedules were already handled)
                    break;
            }
        }

        // The end block must come last; the decoder stops at the first end block, so anything
        // encoded after it would be ignored.
        encodeEndBlock(schedules);

        return schedules;
    }

    /**
     * A null node counts as not null here, so a missing transition is treated like one with a
     * definition.
     */
    private boolean isTimeValueNull(CoreNode node)
    {
        if (node == null)
            return false;

        return !node.hasAttribute(CoreNode.DEFINITION);
    }

    /**
     * A missing definition, a bad definition or a bad value all read as false, so such a
     * transition is encoded as HOLIDAY or skipped, never as on.
     */
    private boolean isTimeValueTrue(CoreNode node)
    {
        if (isTimeValueNull(node))
            return false;

        try
        {
            CoreBooleanNode valueNode = (CoreBooleanNode)node.getCoreNodeAttribute(CoreNode.DEFINITION);
            return valueNode.getValue();
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.error("Definition node is not valid for: " + node, e);
        }
        catch (CJDataValueException ex)
        {
            if (trace.general)
                trace.error("Value is not valid for: " + node, ex);
        }
        return false;
    }

    /**
     * Returns minutes since midnight when the node is a time node, and 0 for any other node type,
     * which puts the block boundary at midnight.
     */
    private int getTime(CoreNode node) throws CJDataValueException
    {
        if (node.getNodeType() == 411)
            return ((CoreTimeNode) node).getValue().toJulian(0);
        else
            return 0;
    }

    /**
     * An undated schedule with no days selected produces no blocks at all.
     */
    private void encodeUndatedSchedule(CoreNode node, ResolvedCMnetSchedule schedules)
    {
        BitSet days = setDays(node);
        if (days.cardinality() > 0)
            createUndatedBlocks(node, schedules, days); // if no days are chosen, don't create this undated schedule
    }

    /**
     * A node that is not a DailySchedule gets an empty day set.
     */
    private BitSet setDays(CoreNode node)
    {
        BitSet days = new BitSet(7);
        if (!(node instanceof DailySchedule))
            return days;
        // day 7 maps to bit 0 (Sunday), days 1 to 6 map to bits 1 to 6 (Monday to Saturday)
        if (((DailySchedule)node).isDayRepresented(7) == true)
            days.set(0);
        if (((DailySchedule)node).isDayRepresented(1) == true)
            days.set(1);
        if (((DailySchedule)node).isDayRepresented(2) == true)
            days.set(2);
        if (((DailySchedule)node).isDayRepresented(3) == true)
            days.set(3);
        if (((DailySchedule)node).isDayRepresented(4) == true)
            days.set(4);
        if (((DailySchedule)node).isDayRepresented(5) == true)
            days.set(5);
        if (((DailySchedule)node).isDayRepresented(6) == true)
            days.set(6);
        return days;
    }

    /**
     * Checks the specified start and end date of a schedule to determine which days of the week apply
     *
     * @param startDate The CJDateContent Start normalized date contained in the schedule
     * @param endDate The CJDateContent End normalized date contained in the schedule.
     * 		Note that this is inclusive (last day of the User Entered Schedule Date range) 
     * @return a BitSet set up with the appropriate days of the week enabled in the
     * 		range entered for that schedule (bit 0 = Sunday to bit 6 = Saturday)
     */
    private BitSet setDays(CJDateContent startDate, CJDateContent endDate)
    {
        BitSet days = new BitSet(7);
        // Unless both dates are the same single day with a known day of week, assume every day of the week
        if (startDate == null || endDate == null || !startDate.equals(endDate)
        		|| startDate.dayOfWeek < 0)
        {
        	days.set(0, 7);
        	return days;
        }

        // Otherwise the time pair only applies to that particular day of the week
        if (startDate.dayOfWeek == CJDateContent.SUN)	// day of week 7 is Sunday, which is bit 0
        	days.set(0);
        else
        	days.set(startDate.dayOfWeek);

        return days;
    }

    // Terminates the list of schedule blocks with an end block
    private void encodeEndBlock(ResolvedCMnetSchedule schedules)
    {
        CMnetSchedBlock block = createEndBlock();
        schedules.addScheduleBlock(block);
    }

    /**
     * Used to add a dated schedule block to the resolved CMnet schedule.
     *
     * @param schedNode The Core schedule node currently being examined for dates
     * @param dateNode The specific date or CoreSchedule containing the date(s) whose transitions we wish to compile into a CMnet equivalent
     * @param schedules The CMnet schedule set that we are adding this date to
     * @throws ScheduleException when the dates contain wild cards.
     */
    private void encodeDatedSchedule(CoreNode schedNode, CoreNode dateNode, ResolvedCMnetSchedule schedules) throws ScheduleException
    {
        CJDateContent startDate = null;
        CJDateContent endDate = null;

        try
        {
	        // A single date node becomes a range that starts and ends on the same day.
	        if (dateNode.getNodeType() == 410)
	        {
	            startDate = ((CoreDateNode) dateNode).getValue();
	            endDate = startDate;
	        }
	        else	// otherwise a DatedSchedule
	        {
	            startDate = ((DatedSchedule) dateNode).getStartDate();
	            endDate = ((DatedSchedule) dateNode).getEndDate();

	            if ((dateNode instanceof CoreScheduleRangeNode) ||
	                (dateNode instanceof CoreScheduleDatedWeeklyNode))
	            {
	                // Drop end dates more than 20 years ahead and start dates more than 2 years back
	                if (endDate.year > myDate.year + 20)
	                    endDate = null;
	                if (startDate.year + 2 < myDate.year)
	                    startDate = null;
	            }
	        }
	
	
	        // ok, which days of the week are applicable?
	        BitSet days = null;
	        if (dateNode instanceof DailySchedule)	// used if dateNode has its own days of the week
	            days = setDays(dateNode);
	        else if (dateNode instanceof CoreScheduleContNode)	// used if dateNode is a continuous schedule
	            days = new BitSet(7); // set up an empty BitSet. (continuous schedules have no start or end day of the week)
	        else 	// otherwise derive the days from the start and end dates
	        {
	        	days = setDays(startDate, endDate);
	        }
	
	        createDatedBlocks(schedNode, schedules, startDate, endDate, days);
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Date is invalid in this schedule.  Did not encode this schedule. " + dateNode);
        }
    }

    private CMnetSchedBlock createEndBlock()
    {
        return new CMnetSchedBlock();
    }

    private void createDatedBlocks(CoreNode node, ResolvedCMnetSchedule schedules, CJDateContent startDate, CJDateContent endDate, BitSet days) throws ScheduleException
    {
        // "on" transitions are encoded as OVERRIDE, or as NORMAL when the schedule priority is 0
        short trueEncoding = CMnetSchedBlock.OVERRIDE;
        int priority = node.getIntAttribute(CoreNode.PRIORITY);
        if (priority == 0)
            trueEncoding = CMnetSchedBlock.NORMAL;
        // This check runs after the date limits are applied, so a wildcard on a date that was
        // dropped as too far away does not cause the error.
        if (((startDate != null) && startDate.hasANYField()) ||
            ((endDate != null) && endDate.hasANYField()))
        {
            String msg = "Can't create a CMnet type schedule because the dates given contain wild cards. Schedule: "
                    + node + " Dates are: " + startDate + "," + endDate;
            if (trace.general)
                trace.error(msg);
            throw new ScheduleException(msg, ErrorNumber.SCHEDULE_ENCODING_FAILED);
        }

        // get the list of time pairs
        List timeValues = ((CoreScheduleNode) node).getTransitionNodes();
        if (timeValues.size() == 0)
        {
        	if (trace.general)
        		trace.error("Problem: the list of time value pairs should never be empty!!!");
        	CJProduct.logFault("The list of time value pairs should never be empty.  They are for this schedule " + node);
            return;
        }

        // a continuous schedule becomes a single block from its start time to its end time
        if (node.getNodeType() == 50)
        {
            try
            {
                int startTime = 0;
                int endTime = 0;
                startTime = ((CoreScheduleContNode) node).getStartTime().toJulian(0);
                endTime = ((CoreScheduleContNode) node).getEndTime().toJulian(0);


                CMnetSchedBlock block = null;
                if (isTimeValueTrue((CoreNode) timeValues.get(0)))
                    block = new CMnetSchedBlock(days, startTime, endTime, trueEncoding, startDate, endDate);
                else
                    block = new CMnetSchedBlock(days, startTime, endTime, CMnetSchedBlock.HOLIDAY, startDate, endDate);
                
                schedules.addScheduleBlock(block);

                if (trace.detail)
                    trace.info("Block created: " + block);
            }
            catch (CJDataValueException e)
            {
                CJProduct.logFault("The times for this continuous schedule are invalid in the database. " + node);
            }
        }
        else	// one block per non-null transition, ending at the next transition or at the end of the day
        {
            CoreNode child = null;
            for (int i = 0; i < timeValues.size(); i++)
            {
                child = (CoreNode) timeValues.get(i);
                try
                {
                	if (!isTimeValueNull(child))	// if this transition time isn't null
                	{
	                    int startTime = getTime(child);
	                    // 1440 minutes is midnight at the end of the day, so the last transition
	                    // runs until the day ends.
	                    int endTime = 1440;
	                    // The next transition's time is used as this block's end even if that
	                    // transition has no definition; getTime only requires that it be a time
	                    // node.
	                    if (i + 1 < timeValues.size())
	                    {
	                        // get the end time of this transition time
	                        CoreNode endChild = (CoreNode) timeValues.get(i + 1);
	                        endTime = getTime(endChild);
	                    }
	                    CMnetSchedBlock block = null;
	                    // A false transition is still sent as a HOLIDAY block so that it masks
	                    // lower-priority blocks for that period.
	                    if (isTimeValueTrue(child))
	                        block = new CMnetSchedBlock(days, startTime, endTime, trueEncoding, startDate, endDate);
	                    else	// value false
	                        block = new CMnetSchedBlock(days, startTime, endTime, CMnetSchedBlock.HOLIDAY, startDate, endDate);
	                    
	                    schedules.addScheduleBlock(block);	                    
	
	                    if (trace.detail)
	                        trace.info("Block created: " + block);
                	}
                }
                catch (CJDataValueException e)
                {
                    CJProduct.logFault("Could not get the times for this schedule.  Did not create the schedule encoding. " + node);
                }
            }
        }
    }

    private void createUndatedBlocks(CoreNode node, ResolvedCMnetSchedule schedules, BitSet days)
    {
        List timeValues = ((CoreScheduleNode) node).getTransitionNodes();
        if (timeValues.size() == 0)
        {
        	if (trace.general)
        		trace.error("Problem: the list of time value pairs should never be empty!!!");
        }
        

        // Transitions are read in pairs: a true transition consumes the following one as its end,
        // so a false transition that follows a true one is never checked on its own.
        CoreNode child = null;
        Iterator iter = timeValues.iterator();
        while (iter.hasNext())
        {
            child = (CoreNode) iter.next();
            try
            {
                if (isTimeValueTrue(child))
                {
	                int startTime = getTime(child);
	                // A true transition with no closing transition gets end time 0.
	                int endTime = 0;	// stays 0 if there is no closing transition
	                if (iter.hasNext())
	                {
		                CoreNode endChild = (CoreNode) iter.next();
	                    endTime = getTime(endChild);
	                }
	                CMnetSchedBlock block = new CMnetSchedBlock(days, startTime, endTime, CMnetSchedBlock.NORMAL);
	                schedules.addScheduleBlock(block);
	
	                if (trace.detail)
	                    trace.info("Block created: " + block);
                }
            }
            catch (CJDataValueException e)
            {
            	CJProduct.logFault("Could not get time pair for schedule " + node + ".  No schedule created.");
            }
        }
    }

    public void applyResolvedSchedule(Connection conn, CoreNode node, Object sched) throws CJException
    {
        CJService commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        // encode the CMnet schedule blocks into a buffer and send it as a file request
        ResolvedCMnetSchedule resolved = (ResolvedCMnetSchedule)sched;

        // The schedules are expected to finish with the end block from encodeEndBlock;
        // encodeSchedules adds no terminator of its own.
        CMnetBuffer buffer = (CMnetBuffer) CMnetSchedBlock.encodeSchedules(resolved.getSchedules());

        CmnetAddressInfo addr = new CmnetAddressInfo();
        node.getSGMP(addr);
        int site = addr.site;
        int gateway = addr.gateway;
        int module = addr.module;
        int program = addr.program;
        // The whole schedule table is written as a single file starting at offset 0.
        int offset = 0;
        CMnetFileContainer container = new CMnetFileContainer(site, gateway, module, program, offset, buffer.getBufferSize());
        container.setBuffer(buffer);
        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOWNLOAD_SCHEDULES, CJServiceRequest.PRIORITY_NORMAL, container, null);

        try
        {
            commService.doSyncServiceRequest(request, waitTime);
        }
        catch (CMnetException e)
        {
            String msg = "[Request Error: " + e.getMessage() + "]";
            // Reason 28175 gets its own error code, 4924, so that exceeded schedule memory can be
            // reported apart from general request failures (4911).
            if (e.getReason() == CMnetException.NAK) // the module's schedule memory is exceeded
            {
                msg = "The schedule memory available in the module has been exceeded. Reduce the number of schedules and try again. " + msg;
                if (trace.on)
                    trace.error(msg, e);
                throw new ScheduleException(msg, ErrorNumber.DOWNLOAD_SCHEDULE_INCOMPLETE);
            }

            if (trace.on)
                trace.error(msg, e);
            throw new ScheduleException(msg, ErrorNumber.DOWNLOAD_SCHEDULE_FAILED);
        }
        catch (CJException e)
        {
            String msg = "[Request Error " + e.getMessage() + "]";
            if (trace.on)
                trace.error(msg, e);
            throw new ScheduleException(msg, ErrorNumber.DOWNLOAD_SCHEDULE_FAILED);
        }
    }
}
