/*
 * Row contract for CCN tables: get and set by column, limits, a CcnFormat, editability and
 * forcing, dependent rows, an id, and release back to auto.
 */
package com.callazo.green.core.ccn;

import java.util.List;

public interface CcnRow
{
	public String get(CcnColumn col) throws CcnException;
    public String getLowLimit() throws CcnException;
    public String getHighLimit() throws CcnException;
	public com.callazo.green.core.ccn.CcnFormat getFormat();
	public boolean isEditable(CcnColumn col);
	public boolean isForcible();
    public boolean hasDependencies();
    public List getDependencies();
    public String getId();
	public void set(CcnColumn col, String value) throws CcnException, NumberFormatException;
	public void release();
}
