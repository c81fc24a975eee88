package com.callazo.green.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

public class Address implements Cloneable
{
    private byte[] mac;                     // MAC address
    private byte[] subnet;                  // subnet address of an IP


    /**
     * Create an address with a null or blank MAC address
     */
    public Address()
    {
        mac = null;
        subnet = null;
    }

    /**
     * Create a new Address from a mac address, and an optional subnetMask
     * of the IP is given.
     *
     * @param macAddress
     * @param subnetMask
     */
    public Address(byte[] macAddress, byte[] subnetMask)
    {
        // The MAC bytes are copied, so later changes to the caller's array do not reach this
        // address.
        if (macAddress != null)
        {
            mac = new byte[macAddress.length];
            System.arraycopy(macAddress, 0, mac, 0, macAddress.length);
        }

        // A given mask is used only when it is no longer than the MAC, because createSubnet
        // indexes mac with the mask's positions.
        if (subnetMask != null && macAddress != null && macAddress.length >= subnetMask.length) // normal IP
        {
            createSubnet(subnetMask);
        }
        else                                // try to make a subnet from the MAC
        {
            byte[] tmpSubnetMask = new byte[4];

            if (macAddress != null && macAddress.length >= 4)
            {
                tmpSubnetMask[0] = (byte) 0xff;

                if ((macAddress[0] & 0xff) > 127)
                    tmpSubnetMask[1] = (byte) 0xff;

                if ((macAddress[0] & 0xff) > 191)
                    tmpSubnetMask[2] = (byte) 0xff;

                // A first octet above 223 gives a mask of all 0xff, so the subnet equals the first
                // four MAC bytes.
                if ((macAddress[0] & 0xff) > 223)
                    tmpSubnetMask[3] = (byte) 0xff;
            }
            else
                for (int i = 0; i < 4; i++)
                    tmpSubnetMask[i] = (byte) 0xff;

            createSubnet(tmpSubnetMask);
        }
    }


    private void createSubnet(byte[] mask)
    {
        subnet = new byte[mask.length];

        // Without at least four MAC bytes the subnet is four 0xff bytes, whatever the mask length
        // is.
        if (mac != null && mac.length >= 4)
            for (int i = 0; i < mask.length; i++)
                subnet[i] = (byte) (~mask[i] | mac[i]);
        else
        {
            subnet = new byte[4];
            for (int i = 0; i < 4; i++)
                subnet[i] = (byte) 0xff;
        }
    }


    public final int getLen()
    {
        if (mac == null)
            return 0;
        else
            return mac.length;
    }

    /**
     * Compares the mac address of this address with another object.
     *
     * @param that object to compare
     * @return true if equal, false if not equal
     */
    public boolean equals(Object that)
    {
        // Equality covers only the MAC; the subnet is ignored, which keeps it consistent with
        // hashCode.
        if (that instanceof Address)
            return isMacComponentEqual((Address) that);
        else
            return false;
    }

    /**
     * Compare the full mac address of the two addresses.
     *
     * @param that Address to compare
     * @return true of the mac addresses are identical, false otherwise.
     */
    public boolean isMacComponentEqual(Address that)
    {
        if (mac == null && that.mac == null)
            return true;

        if (that.mac == null || mac == null)
            return false;

        if (mac.length != that.mac.length)
            return false;

        for (int i = 0; i < mac.length; i++)
            if (mac[i] != that.mac[i])
                return false;

        return true;
    }

    /**
     * Compare the IP portion of the mac address
     *
     * @param that
     * @return true if the IP part of the mac is identical, false otherwise.
     */
    public boolean isIPComponentEqual(Address that)
    {
        // Only the first four bytes are compared, and both MACs must have the same length of at
        // least four. Two null MACs are not equal here, unlike in isMacComponentEqual.
        if (mac == null || that.mac == null || mac.length != that.mac.length || mac.length < 4)
            return false;

        for (int i = 0; i < 4; i++)
            if (mac[i] != that.mac[i])
                return false;

        return true;
    }

    /**
     * Returns a hash code for the receiver. Any two objects that return
     * <code>true</code> when passed to <code>equals</code> must
     * return the same value for this method.
     *
     * @return the receiver's hash
     * @see #equals
     */
    public int hashCode()
    {
        int result = 17;             // start value
        int mult = 37;

        if (mac == null)
            return result;

        // Bytes are added signed, so 0xff contributes -1. The hash depends only on mac, so it
        // matches equals.
        for (int i = 0; i < mac.length; i++)
            result = mult * result + mac[i];  // calc new value

        return result;
    }


    public String toString(MediaType type)
    {
        // An empty or null MAC is shown as "broadcast".
        if (getLen() == 0)
            return "broadcast";

        try
        {
            return CJCommUtility.createMacAddressString(mac, type, 0xBAC0);
        }
        catch (CJException e)
        {
            StringBuffer s = new StringBuffer();
            s.append(CJIO.byteArrayToString(mac));
            return s.toString();
        }
    }


    /**
     * Convert the mac address into a string
     *
     * @return the mac address string
     */
    public String toString()
    {
        if (getLen() == 0)
            return "broadcast";

        try
        {
            return CJCommUtility.createMacAddressString(mac, MediaType.UNKNOWN, 0xBAC0);
        }
        catch (CJException e)
        {
            StringBuffer s = new StringBuffer();
            s.append(CJIO.byteArrayToString(mac));
            return s.toString();
        }
    }

    /**
     * Get the mac from this address
     *
     * @return mac address or null if broadcast
     */
    public final byte[] getMacAddress()
    {
        if (mac == null)
            return null;

        // A copy is returned so callers cannot change this address's MAC.
        byte[] newMac = new byte[mac.length];
        System.arraycopy(mac, 0, newMac, 0, mac.length);
        return newMac;
    }


    /**
     * set the mac address
     *
     * @param newmac of the address
     */
    public final void setMacAddress(byte newmac[])
    {
        // The existing array is reused when it is long enough, else a new one is made. A shorter
        // newmac leaves the old trailing bytes in place; DataLinkIP relies on this to keep the
        // port when it sets a new four-byte IP.
        if (mac == null || mac.length < newmac.length)
        {
            mac = new byte[newmac.length];
        }
        System.arraycopy(newmac, 0, mac, 0, newmac.length);
    }

    /**
     * Return the subnet address of this address.
     *
     * @return the subnet address bytes
     */
    public byte[] getSubnet()
    {
        // The internal array is returned without copying, so changes by the caller alter this
        // address.
        return subnet;
    }

    /**
     * Set the subnet address of this address.
     *
     * @param subnet a subnet address
     */
    public void setSubnet(byte[] subnet)
    {
        // This reuses the existing array when it has the same length, and otherwise makes a new
        // one.
        if (this.subnet == null || this.subnet.length != subnet.length)
            this.subnet = new byte[subnet.length];

        System.arraycopy(subnet, 0, this.subnet, 0, subnet.length);
    }

    /**
     * Return the subnet address in dotted decimal format, "UNKNOWN" if none is set,
     * or an empty string if it is shorter than four bytes.
     *
     * @return the subnet string
     */
    public String getSubnetString()
    {
        if (subnet == null)
            return "UNKNOWN";
        else if (subnet.length >= 4)
        {
            StringBuffer buffer = new StringBuffer(15);
            buffer.append(CJIO.numToString(subnet[0] & 0xff));
            buffer.append(".");
            buffer.append(CJIO.numToString(subnet[1] & 0xff));
            buffer.append(".");
            buffer.append(CJIO.numToString(subnet[2] & 0xff));
            buffer.append(".");
            buffer.append(CJIO.numToString(subnet[3] & 0xff));
            return buffer.toString();
        }
        else
            return "";
    }

    public Object clone()
    {
        Address cloneData = null;
        try
        {
            // Both arrays are cloned so the copy shares no mutable state with this address.
            cloneData = (Address) super.clone();

            if (mac != null)
                cloneData.mac = (byte[]) mac.clone();

            if (subnet != null)
                cloneData.subnet = (byte[]) subnet.clone();
        }
        catch (CloneNotSupportedException ex)
        {
        }

        return cloneData;
    }
}
