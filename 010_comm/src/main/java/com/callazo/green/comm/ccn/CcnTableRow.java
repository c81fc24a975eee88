/*
 * Read-only and settable view of one table row, giving its description, name, value and type.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

public interface CcnTableRow
{
    public String getDescription() throws CcnException;
    public String getName() throws CcnException;
    public String getValue() throws CJException;
    public void setValue(String value) throws CJException;
    public byte getType() throws CcnException;
}
