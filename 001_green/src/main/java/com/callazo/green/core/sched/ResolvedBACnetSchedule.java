package com.callazo.green.core.sched;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;

/* The resolved schedule is the schedule that we want
   to upload to controllers that support BACnet Schedules.
   It holds the ASN encoding of each weekly day schedule and
   of each exception schedule.  Days without a weekly schedule
   fall back to the encoded default daily schedule.
*/
public class ResolvedBACnetSchedule {
    private static final CJTrace trace = new CJTrace(ResolvedBACnetSchedule.class);
    /**
     * Indexed by day of week 1 through 7, so slot 0 is unused.
     */
    Object []weekly;
    ArrayList exceptions;
    ASNBuffer defaultDailyBuffer;
    boolean containsDatedWeeklys;
    int maxWeeklyTransitionNeeded = 0;
    int maxExcepTransitionNeeded = 0;

    /**
     * If the default daily schedule cannot be encoded, the error is logged rather than thrown, and
     * defaultDailyBuffer stays null; days without their own schedule then return null from
     * getWeeklySchedule.
     */
    public ResolvedBACnetSchedule( ScheduleCategory cat ) {
        weekly = new Object[8];

        try {
            defaultDailyBuffer = BACnetBaseTypeEncoder.encodeDefaultDailySchedule(cat.getDefaultValueNode());
        }
        catch(CoreNotFoundException e) {
            String text = "Default value has not been defined for schedule category: " + cat.getDisplayName();
            if (trace.general)
                trace.error(text, e);
            ErrorManager.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, text + " - " + e.getMessage());
        }
        catch(CommException e) {
            String msg = "Encoding of default daily schedule failed: ";
            if (trace.general)
                trace.error(msg, e);
            cat.getBaseNode().getSession().logError(ErrorNumber.SCHEDULE_ENCODING_FAILED, msg+e.getMessage());
        }
    }

    /**
     * dayOfWeek must be 0 through 7, or the array store throws. The transition maximum only ever
     * grows.
     */
    public void addWeeklySchedule( int dayOfWeek, ASNBuffer daily, int numTransitions ) {
        weekly[dayOfWeek] = daily;
        maxWeeklyTransitionNeeded = Math.max(numTransitions, maxWeeklyTransitionNeeded);
    }

    public int getMaxWeeklyTransitionNeeded() {
        return(maxWeeklyTransitionNeeded);
    }

    public boolean hasWeeklySchedule( int dayOfWeek ) {
        return(weekly[dayOfWeek]!=null);
    }

    /**
     * Since exceptions look like:
     *         BACnetExceptionSchedule ::= SEQUENCE {
     *           calendarEntry [0] BACnetCalendarEntry OPTIONAL,   -- Choice of one
     *           calendarReference [1] BACnetObjectIdentifier OPTIONAL,   -- Choice of one
     *           timeValues      [2] SEQUENCE OF BACnetTimeValue,
     *           priority        [3] Unsigned (1..16)
     *         }
     *
     * @param exception encoded exception schedule
     */
    public void addExceptionSchedule(ASNBuffer exception) {
        // Created lazily, so exceptions stays null until the first add.
        if( exceptions == null )
            exceptions = new ArrayList();
        exceptions.add(exception);
    }

    public void recordMaxExceptionTrans(int numTransitions) {
        maxExcepTransitionNeeded = Math.max(numTransitions, maxExcepTransitionNeeded);
    }

    public int getMaxExceptionTransitionNeeded() {
        return maxExcepTransitionNeeded;
    }

    /**
     * Out-of-range or unset days fall back to the default daily buffer, which may be null.
     */
    public ASNBuffer getWeeklySchedule( int dayOfWeek ) {
        if((weekly!=null) && (dayOfWeek<weekly.length)&&(weekly[dayOfWeek]!=null))
            return (ASNBuffer) weekly[dayOfWeek];
        return defaultDailyBuffer;
    }

    /**
     * Returns null past the end or when none were added; a negative index would throw.
     */
    public ASNBuffer getExceptionSchedule( int index ) {
        if((exceptions!=null)&&(index<exceptions.size()))
            return (ASNBuffer) exceptions.get(index);
        else
            return null;
    }
}
