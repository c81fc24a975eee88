package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.PropertyResource;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * A schedule for chosen days of every week. Its "days" child holds one bit a day, bit 1 Monday
 * through bit 7 Sunday, as in CJDateContent.
 */
public class CoreScheduleWeeklyNode extends CoreScheduleNode implements DailySchedule
{
    private CoreBitStringNode bits;

    public CoreScheduleWeeklyNode(CoreDataSession session, DbNodeData dnd)
    {
        super(session, dnd);
    }

    public void loadScheduleData()
    {
        if (bits == null)
            bits = (CoreBitStringNode) getExpectedChild("days");
    }

    public boolean appliesToDate(Calendar cal)
    {
        loadScheduleData();
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        // The table maps Calendar's DAY_OF_WEEK to this node's bit index. Index 0 is skipped,
        // because there is no bit 0.
        for (int i = 1; i < CJDateContent.JavaUtilCalendayDaysOfWeek.length; i++)
            if (dow == CJDateContent.JavaUtilCalendayDaysOfWeek[i])
                return bits.getBit(i);
        // A day missing from the table never applies.
        return false;
    }

    /** A weekly schedule never expires. */
    public int checkExpired(Calendar expirationDate)
    {
        // Always 0, whatever the expiration date.
        return 0;
    }

    /** Two weekly schedules might conflict when they share a day; other kinds may always. */
    public boolean mightConflict(CoreScheduleNode testNode)
    {
        // Against other kinds no shared days can be checked, so a conflict is assumed.
        if (!(testNode instanceof CoreScheduleWeeklyNode))
            return true;
        CoreScheduleWeeklyNode other = (CoreScheduleWeeklyNode) testNode;
        // One shared day, 1 (Monday) through 7 (Sunday), is enough for a conflict.
        for (int i = 1; i <= 7; i++)
            if (isDayRepresented(i) && other.isDayRepresented(i))
                return true;
        return false;
    }

    public String getBitString()
    {
        loadScheduleData();
        return bits.getValueString();
    }

    public void setBitString(String s)
    {
        loadScheduleData();
        bits.setValueString(s);
    }

    public boolean isDayRepresented(int day)
    {
        loadScheduleData();
        return bits.getBit(day);
    }

    public void setDayRepresented(int day, boolean represented)
    {
        loadScheduleData();
        bits.setBit(day, represented);
    }

    protected void recordAuditTypeInfo(AuditLog auditLog)
    {
        loadScheduleData();
        StringBuffer buf = new StringBuffer("   Type \"Weekly\", days: ");
        for (int i = 1; i <= 7; i++)
        {
            if (bits.getBit(i))
            {
                buf.append(CJDateContent.daysOfWeek[i]);
                buf.append(" ");
            }
        }
        auditLog.addDetail(buf.toString());
    }

    public void outputJavaScriptDetail(PrintWriter out)
    {
        loadScheduleData();
        try
        {
            // An unreadable bit string is written as an empty string.
            out.println("  bits:'" + bits.getValue() + "', ");
        }
        catch (CJDataValueException e)
        {
            out.println("  bits:'', ");
        }
        super.outputJavaScriptDetail(out);
    }

    public String describeType()
    {
        loadScheduleData();
        StringBuffer days = new StringBuffer(40);
        Locale locale = getSession().getOperator().getUserLocale();
        PropertyResource pr = new PropertyResource(locale, "core");
        for (int i = 1; i <= 7; i++)
        {
            if (bits.getBit(i))
            {
                // Day names are comma-separated, with no trailing comma.
                if (days.length() > 0) days.append(",");
                // Day names are localized through the "core" resource for the operator's locale.
                days.append(pr.lookup(CJDateContent.daysOfWeek[i]));
            }
        }
        return days.toString();
    }
}
