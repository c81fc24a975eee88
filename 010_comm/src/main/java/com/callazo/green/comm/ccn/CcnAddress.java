package com.callazo.green.comm.ccn;

/**
 * Internal representation of a Carrier CCN device address.
 */
public class CcnAddress
{
    /**
     * Both fields start at -1 but the only constructor overwrites them.
     */
    private int bus = -1;
    private int elem = -1;

    public CcnAddress(int bus, int elem)
    {
        this.bus = bus;
        this.elem = elem;
    }

    public boolean isBusZero()
    {
        return bus == 0;
    }

    public final String toString()
    {
        StringBuilder sb = new StringBuilder(10);
        sb.append("(");
        sb.append(bus);
        sb.append(",");
        sb.append(elem);
        sb.append(")");
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof CcnAddress)
        {
            CcnAddress other = (CcnAddress) o;
            if (other.bus == bus && other.elem == elem)
            {
                return true;
            }
        }
        return false;
    }

    public int hashCode()
    {
        // Distinct for elements 0-999 within a bus; for the valid range up to 0xEF (239) no two
        // addresses collide.
        return bus * 1000 + elem;
    }

    public final int getBus()
    {
        return bus;
    }

    public final int getElement()
    {
        return elem;
    }

    /**
     * Check whether this CCN address is unusable.
     * @param gatewayElementNumber the gateway's element number, which the bus must not equal
     * @return true if the bus or element is out of range, the bus equals the gateway element number,
     *         or the address is (0,0)
     */
    public boolean isInvalidCcnAddress(int gatewayElementNumber)
    {
        // Bus and element must each lie in 0..239 (0xEF); bus 0 with element 0 is rejected, but
        // bus 0 with a nonzero element is allowed.
        return (bus < 0 || bus > 0xef ||
                bus == gatewayElementNumber ||
                elem < 0 || elem > 0xef ||
                bus == 0 && elem == 0);
    }

    /**
     * Produce the address string of this address to be used in device status warnings
     * and configuration dialogs.
     * @return the address as "bus,element"
     */
    public String getUIString()
    {
        StringBuilder sb = new StringBuilder(10);
        sb.append(bus);
        sb.append(",");
        sb.append(elem);
        return sb.toString();
    }

}
