/*
 * Exposes one CcnPoint as an editable row of a CcnTable. Column reads and writes go through
 * CcnColumn.PointColumn, except that writing VALUE on a forcible point queues a forced value on
 * the table instead. release queues the point back to auto at its force level. Rows are linked by
 * addDependency: setting VALUE resets each dependent row to its low limit and clears its text map,
 * and a decision-point row also flags the table.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnPoint;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CcnPointRow implements CcnRow
{
	private CcnPoint point;
	private CcnTable table;
	/**
	 * Rows whose VALUE is reset when this row's VALUE is set; this list is filled only through
	 * addDependency.
	 */
	private List dependencies = new ArrayList(0);
    private boolean isDecisionPoint;
    private String id;

    public CcnPointRow(CcnPoint point, CcnTable table, boolean isDecisionPoint, String id)
	{
		this.point = point;
		this.table = table;
        this.isDecisionPoint = isDecisionPoint;
        this.id = id;
    }

	/**
	 * Errors of any kind, including passing a non-point column, are rethrown as CcnException
	 * naming the column.
	 */
	public String get(CcnColumn col) throws CcnException
	{
		try
		{
			return getPointColumn(col).getData(point);
		}
		catch (Exception e)
		{
			throw new CcnException("Error finding value for column " + col + ". Reason: " + e.getMessage(), e);
		}
	}

    public String getLowLimit() throws CcnException
    {
        try
        {
            return point.getLowLimit();
        }
        catch (CJException e)
		{
			throw new CcnException("Error finding low limit of the point. Reason: " + e.getMessage(), e);
		}
    }

    public String getHighLimit() throws CcnException
    {
        try
        {
            return point.getHighLimit();
        }
        catch (CJException e)
		{
			throw new CcnException("Error finding high limit of the point. Reason: " + e.getMessage(), e);
		}
    }

	public CcnFormat getFormat()
	{
		return new CcnPointFormat(this);
	}

	CcnPoint getPoint()
	{
		return point;
	}

	void addDependency(CcnPointRow row)
	{
		dependencies.add(row);
	}

	/**
	 * The reset goes through set, so it cascades to this row's own dependents and may flag the
	 * table. A failed reset is logged as a fault, and the text map is still cleared.
	 */
	void dependencyChanged()
	{
        try
        {
            set(CcnColumn.VALUE, getLowLimit());
        }
        catch (CcnException e)
        {
            CJProduct.logFault("Error getting low limit of row " + point, e);
        }
        point.clearTextMap();
	}

    public boolean hasDependencies()
    {
        return !dependencies.isEmpty();
    }

    public List getDependencies()
    {
        return Collections.unmodifiableList(dependencies);
    }

    public String getId()
    {
        return id;
    }

    public boolean getIsDecisionPoint()
    {
        return isDecisionPoint;
    }

    Map getTextMapHelper()
    {
        return point.refreshTextMap(table.getServiceHelper());
    }

	/**
	 * Only DESCRIPTION and VALUE can be editable, each as the point reports; every other column
	 * returns false.
	 */
	public boolean isEditable(CcnColumn col)
	{
		try
		{
			if (col == CcnColumn.DESCRIPTION) return point.isDescriptionEditable();
			if (col != CcnColumn.VALUE) return false;
			return point.isValueEditable();
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			throw new CJRuntimeException("Unexpected error. Reason: " + e.getMessage(), e);
		}
	}

	public boolean isForcible()
	{
		try
		{
			return point.isForcible();
		}
		catch (CJException e)
		{
			throw new CJRuntimeException("Error determining whether point is forcible. Reason: " + e.getMessage(), e);
		}
	}

	/**
	 * On a forced write the text is converted and parsed as a float; if conversion yields "72.5",
	 * the table gets 72.5 under the point's variable number. Any failure, including
	 * NumberFormatException from the parse, is rethrown as CcnException.
	 */
	public void set(CcnColumn col, String value) throws CcnException, NumberFormatException
	{
		try
		{
			if (point.isForcible() && CcnColumn.VALUE == col)
            {
                value = point.convertValueForWrite(value);
                table.addForcedPoint(point.getVarNumber(), Float.parseFloat(value));
            }
			else
			{
				getPointColumn(col).setData(point, value);
			}
			// Dependents are reset only after this row's own write has been queued or applied, and
			// only when the column is VALUE.
			if (CcnColumn.VALUE == col)
			{
				for (Object dependency : dependencies)
				{
					CcnPointRow depRow = (CcnPointRow)dependency;
					depRow.dependencyChanged();
				}
			}
			if (isDecisionPoint) table.setDecisionPointChanged();

		}
		catch (Exception e)
		{
			throw new CcnException("Error setting column " + col + " to " + value + ".  Reason: " + e.getMessage(), e);
		}
	}


	/**
	 * Queues an auto request at the point's current force level; communication errors become
	 * CJRuntimeException.
	 */
	public void release()
	{
		try
		{
			table.addAutoPoint(point.getVarNumber(), point.getForceLevel());
		}
		catch (com.callazo.green.comm.ccn.CcnException e)
		{
			throw new CJRuntimeException("Error autoing VALUE.  Reason: " + e.getMessage(), e);
		}
	}

	private CcnColumn.PointColumn getPointColumn(CcnColumn col)
	{
		if (col instanceof CcnColumn.PointColumn)
		{
			return (CcnColumn.PointColumn)col;
		}
		throw new IllegalArgumentException(col + " is not a valid column for a standard (point) table.");
	}


}
