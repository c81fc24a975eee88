/*
 * Schedule for a single day, kept in a child node "date" that loadScheduleData fetches once and
 * caches. The start and end accessors all map to that one date, so through DatedSchedule the
 * schedule is a one-day range. getDate returns a new empty CJDateContent when the stored value
 * cannot be read, so later calls such as matchesCalendar or isBefore never get null from it.
 * mightConflict compares two date schedules directly and hands list and other dated schedules
 * their own check, with this node as the argument. checkExpired returns 2 once the date lies
 * before the given calendar, else 0.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.DateFormatter;

import java.io.PrintWriter;
import java.util.Calendar;

public class CoreScheduleDateNode extends CoreScheduleNode implements DatedSchedule
{
    private CoreDateNode date;

    public CoreScheduleDateNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    public void loadScheduleData()
    {
        if(date == null)
        {
            date = (CoreDateNode) getExpectedChild("date");
        }
    }

    public void setStartDate(CJDateContent dc)
    {
        setDate(dc);
    }

    public void setEndDate(CJDateContent dc)
    {
        setDate(dc);
    }

    public CJDateContent getStartDate() throws CJDataValueException
    {
        return getDate();
    }

    public CJDateContent getEndDate() throws CJDataValueException
    {
        return getDate();
    }

    public CJDateContent getDate()
    {
        try
        {
            this.loadScheduleData();
            return date.getValue();
        }
        catch(CJDataValueException e)
        {
           // A new empty CJDateContent takes the place of an unreadable value.
           return new CJDateContent();
        }
    }

    public void setDate(CJDateContent dc)
    {
        this.loadScheduleData();
        date.setValue(dc);
    }

    public boolean appliesToDate(Calendar cal)
    {
        this.loadScheduleData();
        return getDate().matchesCalendar(cal);
    }

    public boolean mightConflict(CoreScheduleNode testNode)
    {
        this.loadScheduleData();
        if(testNode instanceof CoreScheduleDateNode)
        {
            CJDateContent thisContent = getDate();
            CJDateContent testContent = ((CoreScheduleDateNode)testNode).getDate();
            // When hasANYField is true for either date, a possible conflict is reported without
            // comparing; otherwise matchesDateContent decides.
            return
                    thisContent.hasANYField() ||
                    testContent.hasANYField() ||
                    thisContent.matchesDateContent(testContent);
        }
        else if(testNode instanceof CoreScheduleListNode)
        {
            // The check is reversed, so the list schedule or other dated type does the comparison
            // against this single date.
            return testNode.mightConflict(this);
        }
        else if(testNode instanceof DatedSchedule)
            return testNode.mightConflict(this);
        else
            return true; // this should only occur if some unrecognized schedule type is introduced...
    }

    public int checkExpired(java.util.Calendar expirationDate)
    {
        this.loadScheduleData();
        if(getDate().isBefore(expirationDate))
            return 2;
        else
            return 0;
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        // Reads the cached date field directly, so loadScheduleData must already have run.
        auditLog.addDetail("   Type \"Date\", \"" + date.getValueString() + "\"");
    }

    public void outputJavaScriptDetail(PrintWriter out)
    {
        // Uses getDate, so an unreadable value is written as the text of an empty CJDateContent.
        out.println("  date:'" + getDate().toString() + "', ");
        super.outputJavaScriptDetail(out);
    }

    public String describeType()
    {
        DateFormatter formatter = new DateFormatter(getSession().getOperator().getUserLocale(),
                getSession().getUserSession().getDateFormat(), getSession().getUserSession().getTimeFormat());
        return formatter.toDisplayString(getDate());
    }

}
