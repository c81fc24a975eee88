/*
 * Continuous schedule running from a start date and time to an end date and time, held in four
 * child nodes ("start", "end", "start_time", "end_time") that loadScheduleData fetches together
 * and caches. The getters and setters call loadScheduleData first, while the audit and JavaScript
 * output read the cached fields directly and so expect an earlier load. appliesToDate tests a day
 * against the inclusive date range, treating a missing start or end as open.
 * getEffectiveTransitions turns the range into one day's on/off transitions using the first
 * transition node's DEFINITION as the active value. Conflict checks go through
 * datedScheduleMightConflict.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.core.sched.Transition;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CoreScheduleContNode extends CoreScheduleNode implements DatedSchedule
{
    /**
     * Cached child nodes; all four are null until loadScheduleData runs.
     */
    private CoreDateNode          start_date;
    private CoreDateNode          end_date;
    private CoreTimeNode          start_time;
    private CoreTimeNode          end_time;

    public CoreScheduleContNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    public void loadScheduleData()
    {
        // If any one field is missing, all four children are fetched again.
        if(start_date == null || end_date == null || start_time == null || end_time == null)
        {
            start_date = (CoreDateNode) getExpectedChild("start");
            end_date   = (CoreDateNode) getExpectedChild("end");
            start_time = (CoreTimeNode) getExpectedChild("start_time");
            end_time   = (CoreTimeNode) getExpectedChild("end_time");
        }
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Type \"Continuous\", \"" + start_date.getValueString() + "\" through \"" + end_date.getValueString() + "\" from \"" + start_time.getValueString() + "\" to \"" + end_time.getValueString() + "\"");
    }

    /**
     * @see com.callazo.green.core.data.CoreScheduleNode#checkExpired
     */
    public int checkExpired(Calendar expirationDate)
    {
        loadScheduleData();
        try
        {
            CJDateContent dcEnd = end_date.getValue();
            // A null end date never expires; otherwise 2 is returned once the end date lies before
            // the given date.
            if(dcEnd != null && dcEnd.isBefore(expirationDate))
                return 2;
            else
                return 0;
        }
        catch(CJDataValueException e)
        {
            // An unreadable end date counts as not expired.
            return 0;
        }
    }

    public void setStartDate(CJDateContent dc)
    {
        loadScheduleData();
        start_date.setValue(dc);
    }

    public void setEndDate(CJDateContent dc)
    {
        loadScheduleData();
        end_date.setValue(dc);
    }

    public void setStartTime(CJTimeContent tc)
    {
        loadScheduleData();
        start_time.setValue(tc);
    }

    public void setEndTime(CJTimeContent tc)
    {
        loadScheduleData();
        end_time.setValue(tc);
    }

    public CJTimeContent getStartTime() throws CJDataValueException
    {
        loadScheduleData();
        return start_time.getValue();
    }

    public CJTimeContent getEndTime() throws CJDataValueException
    {
        loadScheduleData();
        return end_time.getValue();
    }

    public CJDateContent getStartDate() throws CJDataValueException
    {
        loadScheduleData();
        return start_date.getValue();
    }

    public CJDateContent getEndDate() throws CJDataValueException
    {
        loadScheduleData();
        return end_date.getValue();
    }

    public boolean appliesToDate(Calendar cal)
    {
        loadScheduleData();
        try
        {
            CJDateContent startDate = start_date.getValue();
            CJDateContent endDate = end_date.getValue();
            if(startDate != null && endDate != null)
            {
                // Both ends are inclusive: for a range from day 3 to day 5, day 3 matches the
                // start, day 5 matches the end, and day 4 is after the start and before the end,
                // so all three return true.
                return ((startDate.matchesCalendar(cal) || startDate.isBefore(cal))
                        && (endDate.matchesCalendar(cal) || endDate.isAfter(cal)));
            }
            else if(startDate != null) // always applicable after start, if end date does not exist
            {
                return startDate.matchesCalendar(cal) || startDate.isBefore(cal);
            }
            else if(endDate != null)
                return endDate.matchesCalendar(cal) || endDate.isAfter(cal);
            else
                return true;
        } catch (CJDataValueException e)
        {
           // An unreadable date value makes the schedule not apply.
           return false;
        }
    }

    public boolean mightConflict(CoreScheduleNode testNode)
    {
        return datedScheduleMightConflict(testNode);
    }
    /**
     * Outputs parameter data in JavaScript format.
     *
     * @param out the PrintWriter to send data to
     */
    public void outputJavaScriptDetail(PrintWriter out)
    {
        // A missing start or end is written as a JavaScript null instead of a quoted empty string.
        if(start_date.getValueString() == null)
            out.println("  start: null, ");
        else out.println("  start:'" + start_date.getValueString() + "', ");
        if (end_date.getValueString() == null)
            out.println("  end: null, ");
        else out.println("  end:'" + end_date.getValueString() +"', ");
        out.println("  starttime:'" + start_time.getValueString() + "', ");
        out.println("  endtime:'" + end_time.getValueString() + "', ");
        super.outputJavaScriptDetail(out);
    }

    public List getEffectiveTransitions(CJDateContent date)
    {
        DailyScheduleEntry ds = new DailyScheduleEntry();
        try
        {
            CoreNode valueNode = null;
            List trans = getTransitionNodes();
            // Expects at least one transition node; only the first one supplies the active value,
            // through its DEFINITION attribute.
            CoreNode tNode = (CoreNode) trans.get(0);
            try
            {
                // valueNode stays null when the node has no DEFINITION, or when the DEFINITION
                // cannot be resolved (the fault is logged).
                if(tNode.hasAttribute(CoreNode.DEFINITION))
                    valueNode = tNode.getCoreNodeAttribute(CoreNode.DEFINITION);
            }
            catch(CoreNotFoundException e)
            {
                CJProduct.logFault("Value of the transition " + tNode + " was invalid. Defaulting to null.");
            }
            CJDateContent startDate = getStartDate();
            CJDateContent endDate = getEndDate();
            CJTimeContent zeroTime = new CJTimeContent(0, 0, 0, 0);
            // Days other than the first and last with both dates set are active from 00:00; days
            // outside the range, including any day when both dates are null, get no transitions. A
            // null startDate never equals date, so this branch needs a set start.
            if(date.equals(startDate)) //first day of continuous schedule
            {
                if(startDate.equals(endDate)) //only one day this schedule is valid for
                {
                    // Example for a one-day schedule from 08:00 to 17:00: transitions are 00:00
                    // inactive, 08:00 active, 17:00 inactive. With a start of 00:00 the leading
                    // inactive step is left out, so the day opens active.
                    if (!zeroTime.equals(getStartTime()))
                        ds.addTransition(new Transition(zeroTime, null)); //inactive before start time on this day
                    ds.addTransition(new Transition(getStartTime(), valueNode)); //active between start and end times
                    ds.addTransition(new Transition(getEndTime(), null)); //inactive after end time on this last day
                }
                else // continuing schedule past first day
                {
                    if (!zeroTime.equals(getStartTime()))
                        ds.addTransition(new Transition(zeroTime, null)); //inactive before start time on this day
                    ds.addTransition(new Transition(getStartTime(), valueNode)); //active between start and 24:00:00
                }
            }
            else if(date.equals(endDate)) //last day as this schedule is ending
            {
                // Example with an end time of 17:00: 00:00 active, then 17:00 inactive. With an
                // end time of 00:00 the active step is skipped and the whole day stays inactive.
                if (!zeroTime.equals(getEndTime()))
                    ds.addTransition(new Transition(zeroTime, valueNode)); //active from 00:00:00
                ds.addTransition(new Transition(getEndTime(), null)); //inactive between end and 24:00:00
            }
            else if((startDate == null || !startDate.isAfter(date)) && (endDate == null || !endDate.isBefore(date)))
                    ds.addTransition(new Transition(zeroTime, valueNode)); //active all day for the middle dates after the first and before last day of this schedule
            // if current date does not fall inside of startDate and endDate, we just return an empty transition list
        }
        catch(CJDataValueException e)
        {
            // Transitions added before the failing read are still returned, so the list can be
            // partial.
            CJProduct.logFault("Date or time values could not be read from the database for schedule " + this);
        }
        return ds.getTransitions();
    }

    public String describeType()
    {
        final StringBuffer result = new StringBuffer(40);
        // The locale comes from the operator, while the date and time formats and the 12-hour
        // setting come from the user session.
        final Locale userLocale = getSession().getOperator().getUserLocale();
        final DateFormatter dformatter = new DateFormatter(userLocale,
                getSession().getUserSession().getDateFormat(), getSession().getUserSession().getTimeFormat());
        try
        {
            result.append(dformatter.toDisplayString(getStartDate()));
            result.append(' ');
            result.append(CJTimeContent.formatTime(getStartTime(), userLocale, getSession().getUserSession().uses12HourTimeFormat()));
            result.append(" - ");
            result.append(dformatter.toDisplayString(getEndDate()));
            result.append(' ');
            result.append(CJTimeContent.formatTime(getEndTime(), userLocale, getSession().getUserSession().uses12HourTimeFormat()));
        }
        catch(CJDataValueException e)
        {
            CJProduct.logFault("Invalid Date Format", e);
            // Any unreadable date or time gives an empty string instead of partly built text.
            return ""; //invalid date, just ignore
        }
        return result.toString();
    }


    public List getBands() throws CoreNotFoundException, CJException
    {
        loadScheduleData();
        final List results = new ArrayList();
        List nodes = getTransitionNodes();
        final Iterator iter = nodes.iterator();
        // Expects at least one transition node, cast to CoreTimeNode; only its transition type
        // makes the single band, which has no start or end.
        CoreTimeNode nextNode = (CoreTimeNode)iter.next();
        results.add(new ScheduleDisplayBand(nextNode.getTransitionType(), null, null));
        return results;
    }
}
