package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.DateFormatter;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * A schedule for every day from its "start" date through its "end" date, both included.
 */
public class CoreScheduleRangeNode extends CoreScheduleNode implements DatedSchedule
{
    private CoreDateNode start;
    private CoreDateNode end;

    public CoreScheduleRangeNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    public void loadScheduleData()
    {
        // Loaded once. If either child is missing from the cache, both are fetched again.
        if (start == null || end == null)
        {
            start = (CoreDateNode) getExpectedChild("start");
            end = (CoreDateNode) getExpectedChild("end");
        }
    }

    public boolean appliesToDate(Calendar cal)
    {
        loadScheduleData();
        try
        {
            CJDateContent startDate = start.getValue();
            CJDateContent endDate = end.getValue();
            // Both ends are inclusive, and a null date leaves that side open.
            boolean afterStart = startDate == null || startDate.matchesCalendar(cal) || startDate.isBefore(cal);
            boolean beforeEnd = endDate == null || endDate.matchesCalendar(cal) || endDate.isAfter(cal);
            return afterStart && beforeEnd;
        }
        catch (CJDataValueException e)
        {
            // When a date cannot be read, the schedule applies on no day.
            return false;
        }
    }

    /** 2 when the end date lies before expirationDate, else 0. */
    public int checkExpired(Calendar expirationDate)
    {
        loadScheduleData();
        try
        {
            CJDateContent dc = end.getValue();
            // Returns only 2 or 0, never 1. A null end never expires.
            if (dc != null && dc.isBefore(expirationDate))
                return 2;
            return 0;
        }
        catch (CJDataValueException e)
        {
            // An unreadable end counts as not expired.
            return 0;
        }
    }

    public void setStartDate(CJDateContent dc)
    {
        loadScheduleData();
        start.setValue(dc);
    }

    public void setEndDate(CJDateContent dc)
    {
        loadScheduleData();
        end.setValue(dc);
    }

    public CJDateContent getStartDate() throws CJDataValueException
    {
        loadScheduleData();
        return start.getValue();
    }

    public CJDateContent getEndDate() throws CJDataValueException
    {
        loadScheduleData();
        return end.getValue();
    }

    public boolean mightConflict(CoreScheduleNode testNode)
    {
        return datedScheduleMightConflict(testNode);
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        loadScheduleData();
        auditLog.addDetail("   Type \"Date Range\", \"" + start.getValueString() + "\" through \"" + end.getValueString() + "\"");
    }

    public void outputJavaScriptDetail(PrintWriter out)
    {
        loadScheduleData();
        out.println("  start:'" + start.getValueString() + "', ");
        out.println("  end:'" + end.getValueString() + "', ");
        // The range fields come before the shared priority and transitions.
        super.outputJavaScriptDetail(out);
    }

    public String describeType()
    {
        DateFormatter formatter = new DateFormatter(getSession().getOperator().getUserLocale(),
                getSession().getUserSession().getDateFormat(), getSession().getUserSession().getTimeFormat());
        try
        {
            // For example, "start - end" in the operator's locale and date format.
            return formatter.toDisplayString(getStartDate()) + " - " + formatter.toDisplayString(getEndDate());
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Invalid Date Format", e);
            // An unreadable date is logged and gives an empty description.
            return "";
        }
    }
}
