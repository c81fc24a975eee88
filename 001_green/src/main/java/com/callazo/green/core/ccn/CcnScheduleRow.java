/*
 * Adapts one schedule point to the row interface used for CCN tables. Reads and writes go through
 * the column, which must be a point column that can get or set schedule data on the point, and any
 * failure is rethrown as a CcnException that names the column. Limits come straight from the
 * point, and the display format is picked from the point's data type byte.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnSchedulePoint;

import java.util.Collections;
import java.util.List;

public class CcnScheduleRow implements CcnRow
{
    CcnSchedulePoint point;
    private String id;
    private CcnScheduleFormat OVRD_FORMAT = new CcnScheduleFormat((byte)'Q');
    private CcnScheduleFormat DOW_FORMAT = new CcnScheduleFormat((byte)'P');
    private CcnScheduleFormat TIME_FORMAT = new CcnScheduleFormat((byte)'W');

    CcnScheduleRow(CcnSchedulePoint point, String id)
    {
        this.point = point;
        this.id = id;
    }

    /**
     * The catch also covers the IllegalArgumentException thrown by getPointColumn, so a column
     * that is not a point column reaches the caller as a CcnException.
     */
    public String get(CcnColumn col) throws CcnException
    {
        try
        {
            return getPointColumn(col).getScheduleData(point);
        }
        catch(Exception e)
        {
            throw new CcnException("Error finding value for column "+col+". "+
                    "Reason: " +e.getMessage(), e);
        }

    }

    public String getLowLimit() throws CcnException
    {
        return point.getLowLimit();
    }

    public String getHighLimit() throws CcnException
    {
        return point.getHighLimit();
    }

    /**
     * A data type of 'Q' or 'P' selects its own format; every other byte, not only 'W', falls back
     * to TIME_FORMAT.
     */
    public CcnFormat getFormat()
    {
        byte dataType = point.getDataType();
        if(dataType == 'Q')
        {
            return OVRD_FORMAT;
        }
        else if(dataType == 'P')
        {
            return DOW_FORMAT;
        }
        else
        {
            return TIME_FORMAT;
        }
    }

    public boolean isEditable(CcnColumn col)
    {
        return true;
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
        return Collections.EMPTY_LIST;
    }

    public String getId()
    {
        return id;
    }

    public void set(CcnColumn col, String value) throws CcnException, NumberFormatException
    {
        try
        {
            getPointColumn(col).setScheduleData(point, value);
        }
        catch(Exception e)
        {
            throw new CcnException("Error setting column "+col+" to "+value+".  Reason: " + e.getMessage(), e);

        }
    }

    /**
     * Always throws, since rows of a schedule table cannot be released.
     */
    public void release()
    {
        throw new UnsupportedOperationException("Cannot modify schedule tables");
    }

    /**
     * Only CcnColumn.PointColumn instances can read or write schedule data, and any other column
     * is rejected here.
     */
    private CcnColumn.PointColumn getPointColumn(CcnColumn col)
    {
        if(col instanceof CcnColumn.PointColumn)
        {
            return (CcnColumn.PointColumn)col;
        }

        throw new IllegalArgumentException(col+" is not a valid column for a standard (schedule) table.");
    }

}
