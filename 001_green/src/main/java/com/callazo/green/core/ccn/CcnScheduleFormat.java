/*
 * Describes a schedule field by a one-byte code: 'P' gives type 2 and length 8, 'W' gives type 11
 * and length 2, and anything else gives type 3 and length 1. Magnitude equals length; the format
 * is never discrete, has no definition map and has dependency -1.
 */
package com.callazo.green.core.ccn;

import java.util.Map;

public class CcnScheduleFormat extends CcnFormat
{
	private byte dataType;

	public CcnScheduleFormat(byte dataType)
	{
		this.dataType = dataType;
	}

	public short getDataType()
	{
		if (dataType == 'P') return 2;
		if (dataType == 'W') return 11;
		return 3;
	}

	public int getMagnitude()
	{
		return getLength(); // Magnitude is the length
	}

    public int getPrecision()
    {
        return 0;
    }

    public boolean isDiscrete()
    {
        return false;
    }

    public int getLength()
	{
		if (dataType == 'P') return 8;
		if (dataType == 'W') return 2;
		return 1;
	}

	public Map getDefMap()
	{
		return null;
	}

    public int getDependency()
    {
        return -1;
    }

    protected int getDiscrete()
	{
		return 0;
	}
}
