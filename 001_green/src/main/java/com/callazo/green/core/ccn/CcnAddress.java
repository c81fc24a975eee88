/*
 * Holds a CCN bus and element pair with value equality and a "(bus,elem)" text form, and checks it
 * against the allowed address range and the gateway's element number.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;

public class CcnAddress
{
    private int bus = -1;
    private int elem = -1;

    public CcnAddress(int bus, int elem)
    {
        this.bus = bus;
        this.elem = elem;
    }

    private CcnAddress()
    {
    }

    @Override
    public final String toString()
    {
        final StringBuilder sb = new StringBuilder(10);
        sb.append("(").append(bus).append(",").append(elem).append(")");
        return sb.toString();
    }

    @Override
    public boolean equals(Object other)
    {
        if (other instanceof CcnAddress)
        {
            CcnAddress otherAddress = (CcnAddress) other;
            if (otherAddress.bus == bus && otherAddress.elem == elem)
                return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Elements up to 239 stay below 1000, so distinct valid addresses get distinct hashes:
        // (2,15) gives 2015.
        return (bus * 1000) + elem;
    }

    public final int getBus()
    {
        return bus;
    }

    public final int getElement()
    {
        return elem;
    }

    private int getGatewayElementNumber()
    {
        try
        {
            return CvuUtility.getGatewayElementNumber();
        } catch (CJException e)
        {
            CJProduct.logFault("Can't determine Ccn gateway element number.", e);
            // Falling back to bus makes the gateway comparison in isInvalidCcnAddress true, so the
            // address is reported invalid whenever the gateway number cannot be found.
            return bus;
        }
    }

    public boolean isInvalidCcnAddress()
    {
        // The address is invalid when either part lies outside 0 to 239, when both parts are 0, or
        // when the bus equals the gateway element number.
        return (bus < 0 || bus > 239 || bus == getGatewayElementNumber() || elem < 0 || elem > 239 || (bus == 0 && elem == 0));
    }
}
