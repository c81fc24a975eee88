/*
 * Abstract description of a CCN field's type, size, precision and discrete-text code, implemented
 * for points and schedules. getSetDefPath is the one shared step, turning a discrete code into its
 * CcnDiscreteText definition path.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJDataValueException;

import java.util.Map;

public abstract class CcnFormat
{

	public abstract short getDataType();
	public abstract int getMagnitude();
	public abstract int getPrecision();
    public abstract boolean isDiscrete();
    public abstract int getLength();
    public abstract Map getDefMap();
    public abstract int getDependency();


    protected abstract int getDiscrete(); 

	public final String getSetDefPath() throws CJDataValueException
	{
		// Non-discrete formats have no definition path and return null.
		if (!isDiscrete()) return null;
		int value = getDiscrete();
		try
		{
			CcnDiscreteText discreteText = CcnDiscreteText.findDiscreteText(value);
			return discreteText.getGqlExpression();
		}
		catch (CJDataValueException e)
		{
			throw new CJDataValueException("Unknown discrete value code (" + value + ") read from field. ", e);
		}
	}
}
