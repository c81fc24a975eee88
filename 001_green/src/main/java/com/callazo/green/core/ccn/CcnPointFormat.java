/*
 * Presents one CcnPointRow's point as a CcnFormat, answering each query from the point or its
 * CcnDataType, both fetched once in the constructor. A communication-layer CcnException from the
 * point is logged as a fault and rethrown unchecked as CJRuntimeException, so these getters throw
 * no checked exception. The definition map comes from the row, which refreshes the point's text
 * map through the table's service helper on each call.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnDataType;
import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.comm.ccn.CcnUnits;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.util.Map;

public class CcnPointFormat extends CcnFormat
{
	private final static CJTrace trace = new CJTrace(CcnPointFormat.class);

	private CcnDataType pointType;
	private CcnPointRow pointRow;
    private CcnPoint point;

    public CcnPointFormat(CcnPointRow pointRow)
	{
		try
		{
			this.pointRow = pointRow;
			this.point = pointRow.getPoint();

            pointType = point.getDataType();
		}
        catch (com.callazo.green.comm.ccn.CcnException e)
		{
			CJProduct.logFault("Unexpected error", e);
			throw new CJRuntimeException("Unexpected error", e);
		}
	}

    public int getDependency()
    {
        return point.getDependency();
    }

    public Map getDefMap()
    {
        return pointRow.getTextMapHelper();
    }

    // Maps the CCN point type code to a data type number
    public short getDataType()
	{
		// Several codes share a number: unsigned char and unsigned int give 3, both float kinds
		// give 6, and the three string kinds and TIME_4BYTE all give 8. Any other code gives -1.
		byte dataType = pointType.getType();
		switch(dataType)
		{
			case CcnDataType.BIT_FLAGS: return 2;

			case CcnDataType.UNSIGNED_CHAR:
			case CcnDataType.UNSIGNED_INT: return 3;

			case CcnDataType.BEST_FLOAT:
			case CcnDataType.IEEE_FLOAT: return 6;

			case CcnDataType.SIGNED_CHAR:
			case CcnDataType.SIGNED_INT: return 4;

			case CcnDataType.TIME_2BYTE: return 11;

			case CcnDataType.CHARSTRING:
			case CcnDataType.BCD_CHARSTRING:
			case CcnDataType.CHARSTRING_8: return 8;

			case CcnDataType.TIME_4BYTE: return 8;

			case CcnDataType.ENUM_STRING: return 14;

			default:
				return -1;
		}
	}

	public int getMagnitude()
	{
		return pointType.getMagnitude();
	}

	public int getPrecision()
	{
        // Starts from the type's precision and, for a system-metric point, adds the units' decimal
        // adjust; e.g. precision 1 with adjust 1 yields 2. If the units cannot be found, the
        // unadjusted value is returned and the error is traced only when tracing is on.
        int decimalDigits = pointType.getPrecision();
        if (point.isSystemMetric())
        {
            try
            {
                CcnUnits units = CcnUnits.findUnits(point.getUnits());
                int decimalAdjust = units.getDecimalAdjust();
                decimalDigits += decimalAdjust;
            }
			catch (CJException e)
			{
				if (trace.on)
					trace.error("Could not locate units enumeration to get decimal adjust for " + point);
			}
		}
        return decimalDigits;
	}

	public boolean isDiscrete()
	{
		try
		{
			return point.isDiscreteText();
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			CJProduct.logFault("Unexpected error", e);
			throw new CJRuntimeException("Unexpected error", e);
		}
	}

	protected int getDiscrete()
	{
		try
		{
			return point.getDiscrete();
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			CJProduct.logFault("Unexpected error", e);
			throw new CJRuntimeException("Unexpected error", e);
		}
	}

	public int getLength()
	{
		return pointType.getSize();
	}
}
