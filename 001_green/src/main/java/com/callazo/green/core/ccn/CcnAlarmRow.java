/*
 * Exposes one CcnAlarm as a read-only row of an alarm table. Reading a column delegates to the
 * AlarmColumn's getData, passing the alarm and the table's comm table. isEditable, isForcible and
 * hasDependencies all answer false, while the limit, dependency, set and release methods throw
 * UnsupportedOperationException, so callers check those flags first.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnAlarm;

import java.util.List;

public class CcnAlarmRow implements CcnRow
{
    private CcnAlarm alarm;
    private CcnTable table;
    private String id;
    
    public CcnAlarmRow(CcnAlarm alarm, CcnTable table, String id)
    {
        this.alarm = alarm;
        this.table = table;
        this.id = id;
    }

    public String get(CcnColumn col) throws CcnException
    {
        try
        {
            // Any failure, including the IllegalArgumentException for a column that is not an
            // AlarmColumn, is wrapped in a CcnException naming the column and the reason.
            return getAlarmColumn(col).getData(alarm, table.getCommTable());
        } catch (Exception e)
        {
            throw new CcnException("Error finding value for column " + col + ". Reason: " + e.getMessage(), e);
        }
    }

    public String getLowLimit() throws CcnException
    {
        throw new UnsupportedOperationException("Alarm tables do not have a low limit");
    }

    public String getHighLimit() throws CcnException
    {
        throw new UnsupportedOperationException("Alarm tables do not have a high limit");
    }

    public CcnFormat getFormat()
    {
        // A new format object is built on every call, and each one reads from the same alarm.
        return new CcnAlarmFormat(alarm);
    }

    public boolean isEditable(CcnColumn col)
    {
        return false;
    }

    public boolean isForcible()
    {
        return false;
    }

    public boolean hasDependencies()
    {
        return false;
    }

    public List getDependencies()
    {
        throw new UnsupportedOperationException("Alarm tables do not have dependencies");
    }

    public String getId()
    {
        return id;
    }

    public void set(CcnColumn col, String value) throws CcnException, NumberFormatException
    {
        throw new UnsupportedOperationException("Cannot modify alarm tables");
    }

    public void release()
    {
        throw new UnsupportedOperationException("Cannot modify alarm tables");
    }
    
    private CcnColumn.AlarmColumn getAlarmColumn(CcnColumn col)
    {
        if (col instanceof CcnColumn.AlarmColumn)
            return (CcnColumn.AlarmColumn) col;
        else
            throw new IllegalArgumentException(col + " is not a valid column for an alarm table.");
    }
}
