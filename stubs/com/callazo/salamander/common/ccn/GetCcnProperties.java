/*
 * Stand-in for the Salamander tool's CCN properties reader (the host program's side, which is
 * not in this tree), not the real thing. With a source open it answers, for a PIC type, one
 * property naming the model the PIC type gives (its PIC number and type, e.g. 64CC for 64CC-3)
 * and no table to read, as it holds no product data; No_PIC (the generic equipment) names no
 * model. With no source open it refuses.
 */
package com.callazo.salamander.common.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.salamander.ccn.CcnProperties;

import java.util.ArrayList;
import java.util.List;

public class GetCcnProperties
{
    public List<CcnProperties> getCcnProperties(CcnSalConnection.Source connection, String picType) throws CJException
    {
        if (connection == null)
            throw new CJException("No Salamander CCN data source is open for " + picType);
        String model = picType.equals("No_PIC") ? "" : picType.split("-")[0];
        List<CcnProperties> properties = new ArrayList<CcnProperties>();
        properties.add(new CcnProperties(picType, "", "", "", "", "", model));
        return properties;
    }
}
