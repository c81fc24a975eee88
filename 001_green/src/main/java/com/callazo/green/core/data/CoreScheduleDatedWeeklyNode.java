/*
 * Decides whether a schedule applies to a given calendar day by combining an optional start and
 * end date with a seven-bit day-of-week mask, held in the child nodes start, end and days. Those
 * children are fetched lazily by loadScheduleData, which most public methods call first so the
 * cached fields are filled before use. appliesToDate and checkExpired report on matching and
 * expiry, and the getters and setters read or write the children. recordAuditTypeInfo,
 * outputJavaScriptDetail and describeType render the same data for an audit log, a JavaScript
 * object fragment and a localized display string.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.DateFormatter;
import com.callazo.green.common.PropertyResource;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Locale;

/**
 * Like a weekly schedule node, except it is bounded by two dates: start date and stop date
 */
public class CoreScheduleDatedWeeklyNode extends CoreScheduleNode
        implements DailySchedule, DatedSchedule {

    // these are required
    private CoreBitStringNode bits;
    private CoreDateNode start;
    private CoreDateNode end;

    public CoreScheduleDatedWeeklyNode(CoreDataSession session, DbNodeData data) {
        super(session, data);
    }

    public void loadScheduleData()
    {
        // If any one of the three cached children is missing, all three are fetched again
        // together.
        if(bits==null || start==null || end==null)
        {
            start = (CoreDateNode)getExpectedChild("start");
            end = (CoreDateNode)getExpectedChild("end");
            bits = (CoreBitStringNode) getExpectedChild("days");
        }
    }

    /**
     * Both bounds are inclusive, since a date counts as inside a bound when it matches it or lies
     * on its inner side. With one bound null, only the other is tested, and once inside, the
     * day-of-week bit decides. An unreadable date means the schedule does not apply.
     */
    public boolean appliesToDate(Calendar cal) {
        loadScheduleData();
        try {
            CJDateContent startDate = start.getValue();
            CJDateContent endDate = end.getValue();

            // Both start and end date are null -- it applies to every day
            if (startDate == null && endDate == null) {
                // This path returns before the day bits are consulted, so the mask is ignored when
                // neither date is set.
                return true;
            }

            // both start and end date exist
            if (startDate != null && endDate != null) {
                // cal is between start and end dates
                if ((startDate.matchesCalendar(cal) || startDate.isBefore(cal)) && (endDate.matchesCalendar(cal) || endDate.isAfter(cal))) {
                    return isDOWAffected(cal);
                }
                return false;
            }

            // end date not specified (null) so just check if cal is after start date
            if (startDate != null && (startDate.matchesCalendar(cal) || startDate.isBefore(cal))) {
                return isDOWAffected(cal);
            }

            // start date not specified (null) so just check if cal is before end date
            if (endDate != null && (endDate.matchesCalendar(cal) || endDate.isAfter(cal))) {
                return isDOWAffected(cal);
            }

            return false;
        }
        catch (CJDataValueException e) {
            return false;
        }
    }

    // helper method to check if day of week is affected
    private boolean isDOWAffected (Calendar cal) {
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        for (int i = 1; i < CJDateContent.JavaUtilCalendayDaysOfWeek.length; i++)
            if (dow == CJDateContent.JavaUtilCalendayDaysOfWeek[i])
                return bits.getBit(i);

        // should never get here.
        return false;
    }

    /**
     * Returns 2 when the end date lies before expirationDate. It returns 0 otherwise, including
     * when no end date is set or the end date cannot be read.
     */
    public int checkExpired(Calendar expirationDate) {
            loadScheduleData();
            try
            {
                CJDateContent dc = end.getValue();
                if (dc == null)
                    return 0;    // null dates definitely aren't expired.
                if (dc.isBefore(expirationDate))
                    return 2;
                else
                    return 0;
            }
            catch (CJDataValueException e) {
                return 0;
            }
    }

    public void setStartDate(CJDateContent dc) {
        loadScheduleData();
        start.setValue(dc);
    }
    public void setEndDate(CJDateContent dc) {
        loadScheduleData();
        end.setValue(dc);
    }

    public CJDateContent getStartDate() throws CJDataValueException {
        loadScheduleData();
        return start.getValue();
    }

    public CJDateContent getEndDate() throws CJDataValueException {
        loadScheduleData();
        return end.getValue();
    }

    public String getBitString() {
        loadScheduleData();
        return bits.getValueString();
    }

    public void setBitString(String s) {
        loadScheduleData();
        bits.setValueString(s);
    }

    public boolean isDayRepresented(int day) {
        loadScheduleData();
        return bits.getBit(day);
    }

    public void setDayRepresented(int day, boolean represented) {
        loadScheduleData();
        bits.setBit(day, represented);
    }

    public boolean mightConflict(CoreScheduleNode testNode) {
        return datedScheduleMightConflict(testNode);
    }

    /**
     * Reads the cached fields without calling loadScheduleData, so they must already be loaded.
     * Bits 1 to 7 select names from CJDateContent.daysOfWeek, and each name is followed by a
     * space.
     */
    protected void recordAuditTypeInfo(AuditLog auditLog) {
        StringBuffer buf = new StringBuffer();
        buf.append("   Type \"Dated Weekly\", \"");
        buf.append(start.getValueString());
        buf.append("\" through \"");
        buf.append(end.getValueString());
        buf.append("\"");
        buf.append(" days: ");
        for(int i=1; i<=7; i++) {
            if (bits.getBit(i)) {
                buf.append(CJDateContent.daysOfWeek[i]);
                buf.append(" ");
            }
        }
        auditLog.addDetail(buf.toString());
    }


    /**
     * Writes start and end as quoted strings or as bare null, then the raw bits, with an empty
     * string if the bits cannot be read. The base class fields come last.
     */
    public void outputJavaScriptDetail(PrintWriter out)
    {
        if(start.getValueString()==null)
            out.println("  start: null, ");
        else
            out.println("  start:'"+start.getValueString()+"', ");

        if(end.getValueString()==null)
            out.println("  end: null, ");
        else
            out.println("  end:'"+end.getValueString()+"', ");

        try {
            out.println("  bits:'"+bits.getValue()+"', ");
        }
        catch (CJDataValueException e) {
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

        String dowString[] = new String[8];
        dowString[0] = pr.lookup("Any");
        dowString[1] = pr.lookup("Mon");
        dowString[2] = pr.lookup("Tue");
        dowString[3] = pr.lookup("Wed");
        dowString[4] = pr.lookup("Thu");
        dowString[5] = pr.lookup("Fri");
        dowString[6] = pr.lookup("Sat");
        dowString[7] = pr.lookup("Sun");


        // With day at 7 the index is ((7 + i) % 7) + 1, so i = 0 gives 1 and i = 6 gives 7. The
        // loop walks bits 1 to 7 in order, Mon through Sun in dowString, and never uses the Any
        // entry at 0.
        int day = 7;
        for (int i = 0; i < 7; i++)
        {
            int index = ((((day + i) % 7) + 1));
            boolean applies = bits.getBit(index);

            if (applies)
            {
                if (days.length() > 0) days.append(",");
                days.append(dowString[index]);
            }
        }

        days.append("  ");

        DateFormatter formatter = new DateFormatter(locale,getSession().getUserSession().getDateFormat(),getSession().getUserSession().getTimeFormat());
        try
        {
            // If either date cannot be read, the fault is logged and the whole description becomes
            // an empty string, dropping the day names already built.
            days.append(formatter.toDisplayString(getStartDate()) + " - " + formatter.toDisplayString(getEndDate()));
        } catch (CJDataValueException e)
        {
            CJProduct.logFault("Invalid Date Format", e);
            return "";
        }
        return days.toString();
    }
}
