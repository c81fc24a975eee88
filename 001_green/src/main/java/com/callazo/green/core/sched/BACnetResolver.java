/*
 * Turns an ordered list of schedule nodes for one target into BACnet-encoded weekly and exception
 * buffers, then downloads them to the target's device. resolveScheduleData first gives each
 * schedule a priority from 16 downward. It then encodes one daily schedule per weekday and special
 * events for every schedule not of node type 20, collecting them in a ResolvedBACnetSchedule that
 * also carries the transition counts needed. applyResolvedSchedule takes that object and works in
 * a fixed order: it checks dated-weekly support, raises the stored sizing parameters, writes the
 * seven weekly elements, resets the device's exception array, and finally writes each exception
 * buffer. Every write is a synchronous request through the connection's client service.
 */
package com.callazo.green.core.sched;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleListNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.DatedSchedule;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Resolver for BACnet targets; it holds no instance state, only the shared static trace.
 */
public class BACnetResolver implements Resolver {

    private final static CJTrace trace = new CJTrace(BACnetResolver.class);

    /**
     * Builds the result in three passes over ordered_schedules: priorities, the seven weekdays,
     * then exception events. Throws ScheduleException when more than 15 priority levels would be
     * needed, when the category has no default value node, or when any encoding fails.
     */
    public Object resolveScheduleData(CoreNode targetNode, List ordered_schedules, ScheduleCategory cat) throws ScheduleException {

        ResolvedBACnetSchedule schedules = new ResolvedBACnetSchedule(cat);

        // Holds one priority per list position. The first pass fills it and the exception pass
        // reads it by the same index; positions of node type 20 hold 16.
        int schedulePriorities[] = new int[ordered_schedules.size()];
        // lastGrandparent and lastSchedPriority identify the current group: consecutive schedules
        // that share a grandparent and the same PRIORITY attribute.
        CoreNode lastGrandparent = null;

		// With 15 or more schedules, a group member takes a new level only when it might conflict
		// with an earlier member, which saves levels. With fewer schedules, every member takes its
		// own level.
		boolean needToCheckPriority = ordered_schedules.size() >= 15;
		// Start of the range of earlier positions that a group member is checked against. It moves
		// to i whenever a new level is taken, and past every type-20 node so those nodes are never
		// cast and compared.
		int lastCheckPosition = 0;

        // Next free level, counting down. 16 is kept for type 20, so the first other schedule gets
        // 15 and the lowest allowed is 1. For example, three non-20 schedules in a short list with
        // one grandparent and priority get 15, 14 and 13.
        int myPriority=16;
        int lastSchedPriority = -1;
        for (int i=0; i < ordered_schedules.size(); i++) {

            CoreNode node = (CoreNode) ordered_schedules.get(i);

            switch (node.getNodeType()) {
                // Type 20 nodes take no level of their own and are left out of later conflict
                // checks.
                case 20:
                    schedulePriorities[i] = 16;
                    lastCheckPosition = i + 1;
                    break;
                default:
                    CoreNode myGrandparent = node.getParent().getParent();

                    // Same group as the previous schedule: the level is shared or lowered here,
                    // and the group bookkeeping below is not touched.
                    if ((myGrandparent== lastGrandparent) &&
                        (node.getIntAttribute(CoreNode.PRIORITY)==lastSchedPriority)) {

                        if (needToCheckPriority && myPriority != 16) {
                            if (needToCheckPriority && lastCheckPosition < i) {
                                CoreScheduleNode curr_sched_node = (CoreScheduleNode) node;
                                // Example: positions 5 to 7 form a group and 5 got 13 with
                                // lastCheckPosition at 5. If 6 might conflict with 5, then 6 gets
                                // 12 and the range restarts at 6. Otherwise 6 shares 13, and 7 is
                                // checked against both 5 and 6.
                                for (int checkPos = lastCheckPosition; checkPos < i; checkPos++) {
                                    CoreScheduleNode test_sched_node = (CoreScheduleNode) ordered_schedules.get(checkPos);
                                    if (curr_sched_node.mightConflict(test_sched_node)) {
                                        lastCheckPosition = i;
                                        myPriority--;
                                        break;
                                    }
                                }                     
                            }

                        } else {
                            // Short list: each group member simply takes the next lower level.
                            lastCheckPosition = i;
                            myPriority--;
                        }
                        // A level below 1 cannot be encoded, so the whole resolve fails rather
                        // than reusing level 1.
                        if (myPriority < 1) {
                            myPriority = 1;
                            if (trace.general)
                                trace.error("Too many Special Event schedules for this target node... Can't encode anymore. " + targetNode);
                            throw new ScheduleException("Too many Special Event schedules. ", ErrorNumber.TOO_MANY_EXCEPTION_SCHEDULES);
                        }
                        schedulePriorities[i] = myPriority;
                        // Leaves the switch, so the new-group steps below run only for the first
                        // schedule of each group.
                        break;
                    }
                    // A new group always takes a fresh level and restarts the conflict range at
                    // its own position.
                    lastGrandparent = myGrandparent;

                    lastSchedPriority = node.getIntAttribute(CoreNode.PRIORITY);
                    myPriority--;
                    lastCheckPosition = i;
                    if (myPriority < 1) {
                        myPriority = 1;
                        if (trace.general)
                            trace.error("Too many Special Event schedules for this target node... Can't encode anymore. " + targetNode);
                        throw new ScheduleException("Too many Special Event schedules. ", ErrorNumber.TOO_MANY_EXCEPTION_SCHEDULES);
                    }
                    schedulePriorities[i] = myPriority;

            }

        }

        // Supplies the category's default value for null slots in each daily schedule; if the
        // default node cannot be found, the resolve aborts.
        CoreNode defValue = null;
        try {
            defValue = cat.getDefaultValueNode();
        } catch (CoreNotFoundException e) {
            String msg = "Cannot determine default value for schedule category \"" + cat.getDisplayName() + "\"";
            if (trace.general)
                trace.error(msg,e);
            throw new ScheduleException(msg + " : " + e.getMessage(), ErrorNumber.SCHEDULE_ENCODING_FAILED);
        }

        // Days are numbered 1 to 7, and applyResolvedSchedule uses the same numbers as weekly
        // array indexes.
        for (int dayOfWeek = 1; dayOfWeek <= 7; dayOfWeek ++)  //1 -> 7
        {
            // A CoreNotFoundException for a day adds no buffer for it, and applyResolvedSchedule
            // writes an empty daily schedule for any day without one. Any other CJException aborts
            // with the day named in the message.
            try {
                DailyScheduleEntry dailySchedule = ScheduleUtility.resolveScheduleForDayOfWeek(ordered_schedules, dayOfWeek, true);
                if(defValue != null){
                    dailySchedule.replaceNulls(defValue);
                }
                ASNBuffer buffer =  BACnetBaseTypeEncoder.encodeDailySchedule(dailySchedule);
                // Passes the day's transition count along with its buffer.
                // verifyAndUpdateMaxScheduleSizes and the weekly error text later read
                // maxWeeklyTransitionNeeded from this same object.
                schedules.addWeeklySchedule(dayOfWeek, buffer, dailySchedule.getTransitions().size());
            } catch (CoreNotFoundException e) {
                // ignored, the day is skipped
            } catch (CJException CJe) {
                String msg = "Encoding of weekly node failed for day of week: " + dayOfWeek;
                if (trace.general)
                    trace.error(msg,CJe);
                throw new ScheduleException(msg + " : " + CJe.getMessage(), ErrorNumber.SCHEDULE_ENCODING_FAILED);
            }
        }

        // exceptions are processed from the last schedule to the first

        for (int i = ordered_schedules.size()-1; i >= 0; i--) {

            // The loop runs from the end of the list, so the last schedule's events are added to
            // the exception list first.
            CoreNode node = (CoreNode) ordered_schedules.get(i);
            List nodes = ((CoreScheduleNode) node).getTransitionNodes();
            // Counts the transitions, plus one when the last transition has a DEFINITION
            // attribute. For example, three transitions with a defined last one give 4.
            int num_pairs = nodes.size();
            if (nodes.size() > 0) {
                CoreNode last = (CoreNode) nodes.get(nodes.size()-1);
                if (last.hasAttribute(CoreNode.DEFINITION))
                    num_pairs ++;
            }
            if (trace.verbose)
                trace.info("Number of Transitions is " + num_pairs + " for " + node);
            switch (node.getNodeType()) {
                // Type 20 schedules went into the weekly pass only and add no exception events.
                case 20:
                    break;
                case 24:
                    try {
                        // Type 24 produces one special event per date, and all of them share this
                        // schedule's priority.
                        CoreScheduleListNode rs = (CoreScheduleListNode) node;

                        // get all special dates that are present in the schedule
                        int totalDates = rs.getDates().size();
                        for (int j=0; j < totalDates; j++) {

                            CoreDateNode specialDay = rs.getNextDate(j);
                            // Null dates are skipped without error.
                            if (specialDay != null) {
                                ASNBuffer buffer = BACnetBaseTypeEncoder.encodeSpecialEvent(specialDay, schedulePriorities[i]);
                                schedules.addExceptionSchedule(buffer);

                            }
                        }

                        // Records the transition need once per list, not once per date.
                        schedules.recordMaxExceptionTrans(num_pairs);
                    } catch (CJException e) {
                        if (trace.general)
                            trace.error("Encoding of special schedule failed: " + node, e);
                        throw new ScheduleException("Encoding of special schedule failed. " + e.getMessage(), ErrorNumber.SCHEDULE_ENCODING_FAILED);
                    }
                    break;
                case 50:
                    try {
                        // Type 50 covers a date range and is split into edge events and a middle
                        // event. Calendar.equals compares the whole calendar state, so the dates
                        // only match when both convert to the same instant.
                        CJDateContent startDate = ((DatedSchedule)node).getStartDate();
                        CJDateContent endDate = ((DatedSchedule)node).getEndDate();
                        Calendar start = startDate.toCalendar();
                        Calendar end = endDate.toCalendar();
                        Calendar startPlusOne = startDate.toCalendar();
                        startPlusOne.add(Calendar.DAY_OF_MONTH,1);

                        if (end.equals(start)) { // start and end are the same day
                            ASNBuffer startEvent = BACnetBaseTypeEncoder.encodeContinuousEvent(node, schedulePriorities[i], startDate, null);
                            schedules.addExceptionSchedule(startEvent);

                        } else if (end.equals(startPlusOne)) { // start and end are 1 day apart
                            ASNBuffer startEvent = BACnetBaseTypeEncoder.encodeContinuousEvent(node, schedulePriorities[i], startDate, null);
                            schedules.addExceptionSchedule(startEvent);
                            ASNBuffer endEvent = BACnetBaseTypeEncoder.encodeContinuousEvent(node, schedulePriorities[i], null, endDate);
                            schedules.addExceptionSchedule(endEvent);

                        } else { // start, middle and end events

                            // Example: start on the 1st and end on the 5th matches neither case
                            // above, so three events are written: the start day alone, the span
                            // from start to end, and the end day alone.
                            ASNBuffer startEvent = BACnetBaseTypeEncoder.encodeContinuousEvent(node, schedulePriorities[i], startDate, null);
                            schedules.addExceptionSchedule(startEvent);
                            ASNBuffer middleEvent = BACnetBaseTypeEncoder.encodeContinuousEvent(node, schedulePriorities[i], startDate, endDate);
                            schedules.addExceptionSchedule(middleEvent);
                            ASNBuffer endEvent = BACnetBaseTypeEncoder.encodeContinuousEvent(node, schedulePriorities[i], null, endDate);
                            schedules.addExceptionSchedule(endEvent);

                        }
                        // Records 3 whether one, two or three events were written.
                        schedules.recordMaxExceptionTrans(3);
                    } catch (CJException e) {
                        if (trace.general)
                            trace.error("Encoding of continous schedule failed: " + node, e);
                        throw new ScheduleException("Continuous Schedule failed to encode. " + e.getMessage(), ErrorNumber.SCHEDULE_ENCODING_FAILED);
                    }

                    break;
                default:
                    try {
                        // Type 51 marks the result so that applyResolvedSchedule can reject
                        // devices without dated-weekly support before any write.
                        if (node.getNodeType() == 51)
                            schedules.containsDatedWeeklys = true;
                        ASNBuffer buffer = BACnetBaseTypeEncoder.encodeSpecialEvent(node, schedulePriorities[i]);
                        schedules.addExceptionSchedule(buffer);
                        schedules.recordMaxExceptionTrans(num_pairs);
                        break;

                    } catch (CJException e) {
                        if (trace.general)
                            trace.error("Encoding of special schedule failed: " + node, e);
                        throw new ScheduleException("Special schedule encode failed with error: " + e.getMessage(), ErrorNumber.SCHEDULE_ENCODING_FAILED);
                    }
            }
        }

        return schedules;
    }

    /**
     * sched must be the ResolvedBACnetSchedule from resolveScheduleData; any other object fails
     * the cast. Nothing is rolled back, so a failure part way leaves the earlier writes on the
     * device.
     */
    public void applyResolvedSchedule(Connection conn, CoreNode targetNode, Object sched) throws CJException {
        CJService commService = conn.getClientService();
        // The DOSYNC tuning parameter is the wait passed with every synchronous request below.
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        /* transform the generic resolved schedule object to a bacnet specific one */
        ResolvedBACnetSchedule resolved = (ResolvedBACnetSchedule) sched;

        if (trace.general)
            enumerateSchedules(targetNode, resolved); // trace only

        CoreNode device = targetNode.findMyDevice();
        // Reads the device's object identifier from the device node's driver/device child chain.
        String devid =      device.getChild("driver").getChild("device").getChild("object_identifier").getValueString();
        String objid = "";
        // Node type 266 carries its own object_identifier; other targets take it from their child
        // of type 229, the same child that verifyAndUpdateMaxScheduleSizes resizes.
        if (targetNode.getNodeType() == 266)
            objid = targetNode.getChild("object_identifier").getValueString();
        else
            objid = targetNode.getChildByType((short)229).getChild("object_identifier").getValueString();


        // Checked before any write, so an unsupported device receives nothing.
        if (resolved.containsDatedWeeklys) {
            if (!supportsDatedWeekly(device)) {
                if (trace.general)
                    trace.error("Can not encode a DATEWEEK type into this ExecB device " + device);
                throw new ScheduleException("Dated Weekly type schedules can not be encoded into this ExecB device (" + device + ").",ErrorNumber.SCHEDULE_ENCODING_FAILED);
            }
        }

        // Sizing parameters are raised before the download so they cover the counts this download
        // needs.
        verifyAndUpdateMaxScheduleSizes(resolved, targetNode);

        // add the weekly schedules
        for (int dayOfWeek = 1; dayOfWeek < 8; dayOfWeek ++)  //1 -> 7
        {
            try {
                ASNBuffer buffer = null;
                // A day without a buffer is sent as an empty daily schedule, so all seven elements
                // are always written.
                ASNBuffer origBuffer = resolved.getWeeklySchedule(dayOfWeek);
                if (origBuffer == null)
                    buffer =  BACnetBaseTypeEncoder.encodeEmptyDailySchedule();
                else
                    buffer = (ASNBuffer) origBuffer.clone();

                // Writes array element dayOfWeek, from 1 to 7, of property 123.
                BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 123, dayOfWeek, -1);
                container.setBuffer(buffer);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
                commService.doSyncServiceRequest(request, waitTime);
                if (trace.verbose)
                    trace.info("added another weekly schedule request: " + dayOfWeek);
            } catch (BACnetException bnException) {
                // An error of class 3 is reported as too few weekly transitions, with the count
                // needed. Any other BACnetException is rethrown unchanged.
                if (BACnetException.getErrorClass(bnException.getReason()) == 3) {
                    String msg = "Weekly #" + dayOfWeek + " failed to apply.  Weekly transitions parameter must be >= " + resolved.getMaxWeeklyTransitionNeeded() + " for \"" + targetNode.getDisplayPath() + "\". ";
                    if (trace.general)
                        trace.error(msg,bnException);
                    throw new ScheduleException(msg + bnException.getMessage(), ErrorNumber.DOWNLOAD_WEEKLY_SCHEDULE_FAILED);
                }
                throw bnException;
            }
        }

        // Takes the device node because the reset flags live on its BACnet protocol node. It runs
        // after the weekly writes and before any exception element is written.
        resetScheduleArray(conn, device, devid, objid, resolved);


        // add the exception schedules
        if (resolved.exceptions != null ) {
            // Buffer index 0 goes to array element 1, so the elements are written from 1 to size.
            for (int index=0; index < resolved.exceptions.size(); index++) { // loop through each of the calendar entries

                ASNBuffer buffer = null;
                ASNBuffer origBuffer = resolved.getExceptionSchedule(index);
                // Every list entry was added by resolveScheduleData, so a null one ends the
                // download.
                if (origBuffer == null)
                    throw new CJException("Exception schedule is null.  Should never happen.");
                else
                    buffer = (ASNBuffer) origBuffer.clone();


                BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 38, index + 1, -1);
                container.setBuffer(buffer);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);

                try {
                    commService.doSyncServiceRequest(request, waitTime);
                    if (trace.verbose)
                        trace.info("added another exception schedule request: " + index);
                } catch (CJException e) {

                    StringBuffer msg = new StringBuffer();
                    msg.append("Error occured while trying to download Exception Schedule #" + (index + 1) + ".  " + e.getMessage()
                            + ". Exception transitions parameter must be >= " + resolved.getMaxExceptionTransitionNeeded() + " for \"" + targetNode.getDisplayPath() + "\"");
                    // Past the first element at least one write has succeeded, so the array size
                    // limit is also named as a possible cause.
                    if (index > 0) {
                        msg.append(" Hardware limit could have been exceeded.  Exception Schedules parameter must be >= " + resolved.exceptions.size() + " for \"" + targetNode.getDisplayPath() + "\"");
                    }
                    if (trace.general)
                        trace.error(msg.toString(),e);
                    throw new ScheduleException(msg.toString(), ErrorNumber.DOWNLOAD_EXCEPTION_SCHEDULE_FAILED);
                }
            }
        }
    }

    /**
     * Runs only for targets not of node type 266 and only ever raises the three max_ values, never
     * lowers them. Example: max_daily_pairs at 4 with 6 needed becomes 6 and adds to the audit
     * text. If any max_ child cannot be found, the error is logged and nothing is committed. A
     * CJDataValueException is rethrown, and the session is closed in every case.
     */
    private void verifyAndUpdateMaxScheduleSizes(ResolvedBACnetSchedule resolved, CoreNode targetNode) throws CJException {
        CoreNode schedNode = null;
        CoreDataSession session = null;
        try {
            if (targetNode.getNodeType() != 266) {
                boolean changed = false;
                StringBuffer audit_text = new StringBuffer();
                audit_text.append("Schedule sizing changed. ");
                schedNode = targetNode.getChildByType((short)229);
                // The edits are made on the matching node in a separate field-data session, not on
                // schedNode itself.
                session = CoreDataSession.open(schedNode.getSession());
                session.useFieldDataSession();
                CoreNode mySessionSchedNode = session.getCorrespondingCoreNode(schedNode);

                CoreUnsignedNode dailyPairs = (CoreUnsignedNode)mySessionSchedNode.getChild("max_daily_pairs");
                if (dailyPairs.getValue() < resolved.maxWeeklyTransitionNeeded) {
                    dailyPairs.setValue(resolved.maxWeeklyTransitionNeeded);
                    audit_text.append("Updated max daily transition pairs to " + resolved.maxWeeklyTransitionNeeded + ". ");
                    changed = true;
                }
                CoreUnsignedNode specialPairs = (CoreUnsignedNode)mySessionSchedNode.getChild("max_special_pairs");
                if (specialPairs.getValue() < resolved.maxExcepTransitionNeeded) {
                    specialPairs.setValue(resolved.maxExcepTransitionNeeded);
                    audit_text.append("Updated max exception transition pairs to " + resolved.maxExcepTransitionNeeded + ". ");
                    changed = true;
                }
                // With no exceptions, max_special_events is left as it is.
                if (resolved.exceptions != null) {
                    CoreUnsignedNode specialEvents = (CoreUnsignedNode)mySessionSchedNode.getChild("max_special_events");
                    if (specialEvents.getValue() < resolved.exceptions.size()) {
                        specialEvents.setValue(resolved.exceptions.size());
                        audit_text.append("Updated max number of exception schedules allowed to " + resolved.exceptions.size() + ". ");
                        changed = true;
                    }

                }
                if (changed) {
                    try {
                        if (trace.on)
                            trace.info("Before commit and wait");
                        // The commit waits up to 60000 before the fixed three-second pause and the
                        // audit entry; a failure gains extra info and is rethrown.
                        mySessionSchedNode.getSession().commitAndWait(60000);
                        try {
                            // An interrupt during the pause is swallowed and the thread's
                            // interrupt flag is not set again.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            ;
                        }
                        AuditLog.logComment(session.getUserSession().getOperator(), mySessionSchedNode, audit_text.toString(),"");
                    } catch (CJException e) {
                        e.addInfo("Could not resize schedules in the field.");
                        throw e;
                    }
                }
            }
        }  catch (CoreNotFoundException fnfe) {
            if (trace.on)
                trace.error("Could not find one of the max_... children of schedule node " + schedNode, fnfe);
        } catch (CJDataValueException dve) {
            if (trace.on)
                trace.error("Could not set a value on one of the max_... children of schedule node " + schedNode, dve);
            throw dve;
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * targetNode here is the device node. The defaults favour the clear method when no protocol
     * flags can be read.
     */
    private void resetScheduleArray(Connection conn, CoreNode targetNode, String devid, String objid, ResolvedBACnetSchedule resolved) throws CJException {
        boolean writeIndex = false;
        boolean writePastEnd = true;

        try {
            if (targetNode instanceof CoreBACnetHWDevice) {
                CoreNode standards = ((CoreBACnetHWDevice)targetNode).getBacnetProtocolNode();
                writeIndex = standards.getChild("array_resize_write_index").getBooleanAttribute(CoreNode.VALUE);
                writePastEnd = standards.getChild("array_resize_write_past_end").getBooleanAttribute(CoreNode.VALUE);
            }
        } catch (CJException e) {
            // If the first flag was read and the second failed, writeIndex keeps its read value
            // and writePastEnd stays true.
            if (trace.general)
                trace.info("Could not retrieve bacnet_protocol standards for device " + targetNode +". WriteIndex is " + writeIndex + " WritePastEnd is " + writePastEnd);
        }

        if (writeIndex) {
            // Example: with 4 exception buffers the array size is written as 4 before elements 1
            // to 4 are written; with none it is written as 0.
            int setIndexTo = resolved.exceptions == null ? 0 : resolved.exceptions.size();
            setExceptionScheduleIndex(conn, devid, objid, setIndexTo);
            if (trace.detail)
                trace.info("Resetting the Exception schedule array using write index method. Index is " + setIndexTo);
        } else if (writePastEnd) {
            // Used only when writeIndex is false.
            clearExceptionSchedules(conn, devid, objid);
            if (trace.detail)
                trace.info("Resetting the Exception schedule array using clear method. ");
        } else if  (trace.general)
            trace.error("Did not reset exception schedules before writing new. Bacnet protocol standard parameters are not set in this driver file for device " + targetNode + ".");
    }

    /**
     * This method will retrieve the core bacnet standards for the  device, and return whether the hardware supports dated weekly schedules.
     * @param device
     * @return  status
     */
    private boolean supportsDatedWeekly(CoreNode device) {

        // Returns false for any device that is not a CoreBACnetHWDevice, for a protocol node
        // without the dated_weekly_schedules child, and when the child's value is absent. A lookup
        // failure is logged as a product fault and also yields false.
        try {
            if (!(device  instanceof CoreBACnetHWDevice))
                return false;
            CoreNode protocol = ((CoreBACnetHWDevice)device).getBacnetProtocolNode();
            if (!protocol.hasChild("dated_weekly_schedules"))
                return false;
            return  protocol.getChild("dated_weekly_schedules").getBooleanAttribute(CoreNode.VALUE,false);
        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Dated weekly support status could not be determined for " + device, e);
            if (trace.on)
                trace.error("Dated weekly support status could not be determined for " + device, e);
            return false;
        }
    }

    /**
     * Tracing only: lists the weekly and exception buffers and changes nothing in resolved.
     */
    private void enumerateSchedules(CoreNode targetNode, ResolvedBACnetSchedule resolved) {
        if (resolved.weekly != null ) {

            if (trace.general)
                trace.info("ApplyResolvedSchedule: For node " + targetNode.getDbid()  + "  weekly sched has " + resolved.weekly.length + " items:");

            // Starts at 1 because days are stored at indexes 1 to 7. Slot 0 is counted in the
            // printed length but not listed.
            for (int i=1; i < resolved.weekly.length; i++) {
                ASNBuffer buffer = (ASNBuffer) resolved.weekly[i];
                try {
                    // The empty schedule replaces a null day only in this local variable, for
                    // printing.
                    if (buffer == null)
                        buffer = BACnetBaseTypeEncoder.encodeEmptyDailySchedule();
                    if (trace.detail)
                        trace.info("Buffer:  " + buffer.toString());
                } catch (CJException e) {
                    // do nothing
                }
            }
        }
        if (resolved.exceptions != null) {
            if (trace.general)
                trace.info("ApplyResolvedSchedule for node " + targetNode.getDbid() + "  exception sched has " + resolved.exceptions.size()  + " items:");

            Iterator iter = resolved.exceptions.iterator();
            while (iter.hasNext()) {
                ASNBuffer buffer = (ASNBuffer) iter.next();
                if (trace.detail)
                    trace.info("Buffer:  " + buffer.toString());
            }
        }
    }

    /**
     * Sets the exception array's size on the device by writing index to array element 0 of
     * property 38. The trace text calls this the size. The session serves only to find the object
     * node and test canWriteToField; if the node is not writable, the method returns silently
     * without sending anything.
     */
    public void setExceptionScheduleIndex(Connection conn, String devid, String objid, int index) throws CJException {

        CJService commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();
            CoreNode node = DeviceAndObjectCache.findObjectNode(session, devid, objid);
            if (!node.canWriteToField()) {
                if (trace.general)
                    trace.info("Can not write to field. Ignoring setExceptionScheduleIndex request for :" + node);
                return;
            }

            // Encodes the size as a single unsigned value in a 10-byte buffer.
            ASNBuffer buffer = new ASNBuffer(10);
            buffer.encodeUnsigned(-1, index);

            BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 38, 0, -1);
            container.setBuffer(buffer);

            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL,  container, null);
            try {
                commService.doSyncServiceRequest(request, waitTime);
                if (trace.verbose)
                    trace.info("Setting our Exception Schedule size to " + index + ". ");
            } catch (CJException cjException) {
                // A failed write becomes a ScheduleException that asks for an Exception Schedule
                // parameter above index.
                String msg = "Failed to set Exception Schedule size to " + index + ".  Ensure that the Exception Schedule parameter is > " + index + ". ";
                if (trace.general)
                    trace.error(msg, cjException);
                throw new ScheduleException(msg + cjException.getMessage(), ErrorNumber.DOWNLOAD_SCHEDULE_FAILED);
            }
        } finally {
            if (session != null)
                session.close();
        }
    }

    /**
     * Sends a property download for property 38 with array index argument -1 and no buffer set. A
     * failed request becomes a ScheduleException with DOWNLOAD_SCHEDULE_FAILED.
     */
    public void clearExceptionSchedules(Connection conn, String devid, String objid) throws CJException {

        CJService commService = conn.getClientService();
        TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);

        CoreDataSession session = null;

        try {
            session = CoreDataSession.open();
            BACnetPropertyContainer container = new BACnetPropertyContainer(devid, objid, 38, -1, -1);

            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL,  container, null);
            try {
                commService.doSyncServiceRequest(request, waitTime);
                if (trace.verbose)
                    trace.info("cleared exception schedules. ");
            } catch (CJException cjException) {
                String msg = "Clear Exceptions Failed: ";
                if (trace.general)
                    trace.error(msg, cjException);
                throw new ScheduleException(msg + cjException.getMessage(), ErrorNumber.DOWNLOAD_SCHEDULE_FAILED);
            }
        } finally {
            if (session != null)
                session.close();
        }
    }
}
