/*
 * Raised when no field access exists, such as for an unknown access method.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJException;

public class FieldAccessException extends CJException
{
	public FieldAccessException(String msg)
	{
		super(msg);
	}
}
