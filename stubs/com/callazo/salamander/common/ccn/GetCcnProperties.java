/*
 * Stand-in for the Salamander tool's CCN properties reader (the host program's side, which is
 * not in this tree), not the real thing: with no data source open it refuses.
 */
package com.callazo.salamander.common.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.salamander.ccn.CcnProperties;

import java.util.List;

public class GetCcnProperties
{
    public List<CcnProperties> getCcnProperties(CcnSalConnection.Source connection, String picType) throws CJException
    {
        throw new CJException("No Salamander CCN data source is open for " + picType);
    }
}
