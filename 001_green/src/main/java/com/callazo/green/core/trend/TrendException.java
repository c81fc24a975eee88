/*
 * Trend-specific CJException whose error number defaults to ErrorNumber.UNKNOWN_SYSTEM_ERROR
 * unless given to the constructor or changed later through setErrorNumber.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;

public class TrendException extends CJException
{
    private int errorNumber = ErrorNumber.UNKNOWN_SYSTEM_ERROR;

    public TrendException( String msg )
    {
        super( msg );
    }
	public TrendException( String msg, int errorNumber )
	{
		super(msg);
		this.errorNumber = errorNumber;
	}
	@Override
	public int getErrorNumber()
	{
		return errorNumber;
	}
	@Override
	public void setErrorNumber(int errorNumber)
	{
		this.errorNumber = errorNumber;
	}
}
