/*
 * Holds one named, typed value of a time schedule table as a string. decode and encode both
 * convert through getRawType, so a value read from a buffer is written back with the same raw
 * type. setValue flags block 2 of the owning table as changed. Limits and units come from fixed
 * rules per data type, not from the device.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;

public class CcnSchedulePoint
{
    CcnTimeScheduleTable table;
    private String name;
    private byte dataType;
    String description;
    String value;

    public CcnSchedulePoint(CcnTimeScheduleTable table, String name, byte dataType, String description)
    {
        this.table = table;
        this.name = name;
        this.dataType = dataType;
        this.description = description;
        this.value = "";
    }

    public byte getDataType()
    {
        return dataType;
    }

    public String getDescription()
    {
        return description;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * A change is marked on the table only through this method; decode and direct assignment to
     * the package-visible field skip setBlockChanged.
     */
    public void setValue(String value)
    {
        this.value = value;
        table.setBlockChanged(2);
    }

    public int getUnits()
    {
        return dataType == CcnDataType.UNSIGNED_CHAR ? 81 : 0;
    }

    public boolean isSystemMetric()
    {
        return false;
    }

    public String getName()
    {
        return name;
    }

    public String getLowLimit()
    {
        return "0";
    }

    /**
     * Unsigned-char points get the range 0 to 4; other types take their high limit from
     * CcnDataType.useDefaultHighLimit.
     */
    public String getHighLimit()
    {
        return dataType == CcnDataType.UNSIGNED_CHAR
               ? "4" : CcnDataType.useDefaultHighLimit(dataType);
    }

    public void decode(CcnBuffer buf) throws CommException
    {
        value = buf.decodeByType(getRawType(), (byte) 0);
    }

    public void encode(CcnBuffer buf) throws CommException
    {
        buf.encodeByType(getRawType(), (byte) 0, value);
    }

    // maps the point's data type to the raw encoding type used in the buffer
    private int getRawType()
    {
        if (dataType == CcnDataType.TIME_2BYTE)
            return 12;
        else if (dataType == CcnDataType.BIT_FLAGS)
            return 0;
        else
            return 1;

    }
}
