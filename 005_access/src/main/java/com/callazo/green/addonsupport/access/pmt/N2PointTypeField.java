/*
 * Wraps each N2PointType in an enum and converts between the two by comparing references.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.common.foundation.pmt.N2PointType;

/**
 * The N2 point types available to an N2 mapping, each wrapping the corresponding
 * {@link N2PointType}.
 * 
 */
public enum N2PointTypeField
{

    AI (N2PointType.AI),
    BI (N2PointType.BI),
    AO (N2PointType.AO),
    BO (N2PointType.BO),
    ADF(N2PointType.ADF),
    ADI(N2PointType.ADI),
    BD(N2PointType.BD);

    private N2PointType n2PointType;

    N2PointTypeField(N2PointType n2PointType)
    {
        this.n2PointType = n2PointType;
    }

    /**
     * Scans values() in declaration order and returns null when no constant wraps the given type.
     */
    static N2PointTypeField getN2PointTypeField(N2PointType n2PointType)
    {
        for (N2PointTypeField n2PointTypeField : N2PointTypeField.values())
        {
            if (n2PointTypeField.n2PointType == n2PointType)
                return n2PointTypeField;
        }

        return null;
    }

    /**
     * Returns the wrapped type, reversing the lookup done by getN2PointTypeField.
     */
    N2PointType getN2PointType(){
        return n2PointType;
    }
}
