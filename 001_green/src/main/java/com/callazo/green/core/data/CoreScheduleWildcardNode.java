package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;

import java.io.PrintWriter;
import java.util.Calendar;

/**
 * A schedule for the days matching a date with wildcard fields ("date"), optionally limited to
 * one week of the month ("week_of_month": 0 any week, 1 to 5 the week, 6 the last seven days).
 */
public class CoreScheduleWildcardNode extends CoreScheduleNode
{
    private CoreDateNode date;
    private CoreNode week;

    public CoreScheduleWildcardNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    public void loadScheduleData()
    {
        // Both children are looked up again until both are held, so a node read before its
        // children were added picks them up on a later call.
        if (date == null || week == null)
        {
            date = (CoreDateNode) getExpectedChild("date");
            week = getExpectedChild("week_of_month");
        }
    }

    public CJDateContent getDate()
    {
        loadScheduleData();
        try
        {
            return date.getValue();
        }
        catch (CJDataValueException e)
        {
            // An unreadable stored date yields a default date content instead of an exception, so
            // describing and auditing a damaged node still works.
            return new CJDateContent();
        }
    }

    public int getWeekOfMonth()
    {
        loadScheduleData();
        try
        {
            return Integer.parseInt(week.getValueString().trim());
        }
        catch (RuntimeException e)
        {
            // A missing, empty or non-numeric week_of_month reads as 0 (any week). A null value is
            // caught here too, as the NullPointerException from trim.
            return 0;
        }
    }

    public void setWildcard(CJDateContent dc, int weekOfMonth)
    {
        loadScheduleData();
        date.setValue(dc);
        week.setValueString(String.valueOf(weekOfMonth));
    }

    public boolean appliesToDate(Calendar cal)
    {
        // The date's wildcard fields are tested first; the week rule only narrows the days the
        // date already matches.
        if (!getDate().matchesCalendar(cal))
            return false;
        int weekOfMonth = getWeekOfMonth();
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        if (weekOfMonth == 0)
            return true;
        // These are the last seven days of the month. In a 30-day month the test is day > 23, so
        // days 24 to 30 match.
        if (weekOfMonth == 6)
            return dayOfMonth > cal.getActualMaximum(Calendar.DAY_OF_MONTH) - 7;
        // Days 1-7 are week 1 and 8-14 week 2; day 29 gives 28 / 7 + 1 = 5. Days 29 to 31 are week
        // 5, and a value above 6 matches no day.
        return (dayOfMonth - 1) / 7 + 1 == weekOfMonth;
    }

    /** A wildcard date recurs, so it never expires. */
    public int checkExpired(Calendar expirationDate)
    {
        return 0;
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        auditLog.addDetail("   Type \"Wildcard\", \"" + getDate() + "\" week " + getWeekOfMonth());
    }

    public void outputJavaScriptDetail(PrintWriter out)
    {
        out.println("  date:'" + getDate() + "', ");
        out.println("  week:" + getWeekOfMonth() + ", ");
        super.outputJavaScriptDetail(out);
    }

    public String describeType()
    {
        int weekOfMonth = getWeekOfMonth();
        return getDate().toString() + ((weekOfMonth != 0) ? " week " + CJIO.numToString(weekOfMonth) : "");
    }
}
