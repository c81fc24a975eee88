/*
 * Pairs an expression string with a value string and an optional UnitConversion, and compares
 * overrides by all three fields. Only the value can change after construction; the expression and
 * the conversion stay fixed.
 */
package com.callazo.opentools.publicapi.modelnumber;

public class PropertyOverride
{
	public PropertyOverride(String expression, String value, UnitConversion conversionMethod)
	{
		this.expression = expression;
		this.value = value;
		this.conversionMethod = conversionMethod;
	}

	private String expression;
	public String getExpression()
	{
		return expression;
	}

	private String value;
	public String getValue()
	{
		return value;
	}
	public void setValue(String value)
	{
		this.value= value;
	}

	private UnitConversion conversionMethod;
	public UnitConversion getConversionMethod()
	{
		return conversionMethod;
	}
	
	@Override
	public boolean equals(Object object)
	{
		if(!(object instanceof PropertyOverride))
			return false;
		
		PropertyOverride compareOverride = (PropertyOverride) object;
		
		// Two non-null conversions compare by enum equality; otherwise both must be null, because
		// the reference check fails when only one side is null.
		if (conversionMethod != null && compareOverride.conversionMethod != null)
		{
			if (!conversionMethod.equals(compareOverride.conversionMethod))
				return false;
		}
		else
		{
			if(compareOverride.conversionMethod != conversionMethod)
				return false;				
		}
		
		return expression.equals(compareOverride.getExpression()) && value.equals(compareOverride.getValue());
	}
	
	@Override
	public int hashCode()
	{
		// Hashes the same three fields that equals compares, so equal overrides give equal hashes;
		// calling setValue changes the hash.
		return java.util.Objects.hash(expression, value, conversionMethod);
	}

	@Override
	public String toString()
	{
		return expression + " = " + value + " " + " Conversion Method: " + conversionMethod;
	}
}
