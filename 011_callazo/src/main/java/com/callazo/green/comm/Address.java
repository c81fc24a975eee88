package com.callazo.green.comm;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

/**
* An address class that can identify individual nodes in an arbitrary comm system.<p>
*/
public class Address implements Cloneable
{
    /**
     * Holds an IP address in its first four bytes when it is four or more bytes long; it may be
     * longer, e.g. six bytes with a trailing port.
     */
    private byte[] mac;
    private byte[] subnet;

    public Address ()
	{
        mac = null;
        subnet = null;
    }

    /**
     * Create the <code>Address</code> with an IP address, &lt;a&gt;.&lt;b&gt;.&lt;c&gt;.&lt;d&gt;, and a network mask.
     * @param macAddress mac address to use to create this coomm ID.
     * @param subnetMask subnet mask used
     */
     public Address (byte[] macAddress, byte[] subnetMask)
     {
        // The caller's array is copied, so later changes to it do not reach this address.
        if (macAddress != null)
        {
            mac = new byte[macAddress.length];
            System.arraycopy(macAddress, 0, mac, 0, macAddress.length);
        }

        // A mask longer than the address would index past the end of mac in createSubnet, so that
        // case falls back to a mask derived here.
        if (subnetMask != null && macAddress != null && macAddress.length >= subnetMask.length)
        {
            createSubnet(subnetMask);
        }
        else
        {
            byte[] tmpSubnetMask = new byte[4];
            if (macAddress != null && macAddress.length >= 4)
            {
                tmpSubnetMask[0] = (byte) 0xFF;
                if ((macAddress[0] & 0xff) > 127) // greater than 0x7F
                {
                    tmpSubnetMask[1] = (byte) 0xff;
                }
                if ((macAddress[0] & 0xff) > 191) // greater than 0xBF
                {
                    tmpSubnetMask[2] = (byte) 0xff;
                }
                if ((macAddress[0] & 0xff) > 223) // greater than 0xDF
                {
                    tmpSubnetMask[3] = (byte) 0xff;
                }
            }
            else // we have a garbage address so just set the mask to all ones
            {
                // A null address or one under four bytes gets an all-ones mask.
                for (int i = 0; i < 4; i++)
                {
                    tmpSubnetMask[i] = (byte) 0xFF;
                }
            }
            createSubnet(tmpSubnetMask);
        }
    }

    /**
     * The subnet is the broadcast form: host bits set to one, network bits kept from the address.
     */
    private void  createSubnet(byte[] mask)
    {
        subnet = new byte[mask.length];
        if (mac != null && mac.length >= 4)
        {
            for (int i = 0; i < mask.length; i++)
            {
                subnet[i] = (byte) (0xFF & (~mask[i] | mac[i]));
            }
        }
        else
        {
            subnet = new byte[4];
            for (int i = 0; i < 4; i++)
            {
                subnet[i] = (byte) 0xFF;
            }
        }
    }

    /**
     * Returns the length of derived comm ID or <code>0</code> if one cannot be created.
     * @return The length of this Address.
     */
    public final int getLen()
	{
        // A null mac counts as length 0, which toString reports as "broadcast".
        if(mac == null)
            return 0;
        else
            return mac.length;
    }

    /**
     * Determine if this Address is equal to another Address.
     * @param that1 The address to compare to
     * @return <code>true</code> if equal, <code>false</code> otherwise
     */
    public boolean equals (Object that1)
	{
        if(that1 instanceof Address)
        {
            // Equality looks only at mac bytes; the subnet is ignored, which keeps it consistent
            // with hashCode.
            return isMacComponentEqual((Address) that1);
        }
        else{
            return false;
        }
    }

    public boolean isMacComponentEqual(Address that){

        // Two addresses with null mac are equal to each other.
        if (mac == null && that.mac == null)
        {
            return true;
        }
        else if (that.mac == null || mac == null)
            return false;
        else if (mac.length != that.mac.length)
            return false;
        else
        {
            for (int i = 0; i < mac.length; i++)
            {
                if (mac[i] != that.mac[i])
                    return false;
            }
            return true;
        }
    }

    public boolean isIPComponentEqual(Address that)
    {
         // Compares only the first four (IP) bytes, but the lengths must still match, so a
         // four-byte and a six-byte address never match.
         if (mac == null || that.mac == null  || mac.length != that.mac.length || mac.length < 4)
         {
            return false;
         }
         else
         {
            for (int i = 0; i < 4; i++)
            {
                if (mac[i] != that.mac[i])
                    return false;
            }
            return true;
         }
     }
    /**
     * Returns an integer representation of this Address.
     * @return A hash code for the address.
     */
    public int hashCode()
	{
        int result = 17; // prime numbers are a good choice.

        if(mac == null)
            return result;

        for (int i = 0; i < mac.length; i++)
        {
            // Bytes are added signed, so 0xC0 contributes -64.
            result = 37*result + mac[i]; // prime numbers for each term are always a good choice
        }
        return result;
    }

    public String toString(MediaType type)
    {
        if(getLen() == 0)
            return "broadcast";

        try
        {
            // 0xBAC0 is passed as the port value used when formatting the address string.
            return CJCommUtility.createMacAddressString(mac, type, 0xBAC0);
        }
        catch (CJException e)
        {
            // If formatting fails, the raw bytes are printed instead.
            StringBuffer s = new StringBuffer();
            s.append( CJIO.byteArrayToString( mac));
            return s.toString();
        }
    }

    /**
     * Returns a string representation of this Address.
     * @return The Address as a String
     */
    public String toString()
	{
        if(getLen() == 0)
            return "broadcast";

        try
        {
            return CJCommUtility.createMacAddressString(mac, MediaType.UNKNOWN, 0xBAC0);
        }
        catch (CJException e)
        {
            StringBuffer s = new StringBuffer();
            s.append( CJIO.byteArrayToString( mac));
            return s.toString();
        }
    }

    /**
     * Returns the mac address, or <code>null</code> if one cannot be created.
     * @return A byte array representation of the Address (mac address)
     */
    public final byte[] getMacAddress()
	{
        // Returns a copy, so callers cannot change the stored mac.
        if (mac == null)
            return null;

        byte[] newMac = new byte[mac.length];
        System.arraycopy(mac, 0, newMac, 0, mac.length);
        return newMac;

	}

    /**
     * Sets the mac address.
     * @param macAddress MAC address to assign to this <code>Address</code>.
     */
    final public void setMacAddress(byte[] macAddress)
	{
		// The existing array is reused when it is long enough, else a new one is made. A shorter
		// input leaves the old trailing bytes in place; DataLinkIP relies on this to keep the
		// port when it sets a new four-byte IP.
		if(mac == null || mac.length < macAddress.length)
            mac = new byte[macAddress.length];
        System.arraycopy(macAddress, 0, mac, 0, macAddress.length);
	}

    /**
     * Return the subnet to use in calculations of how to address data to this node.
     * @return Subnet expected for this node.
     */
    public byte[] getSubnet()
	{
        // Returns the internal array itself, not a copy.
        return subnet;
    }

    /**
     * Set the subnet to use in calculations of how to address data to this node.
     * @param subnet Subnet used.
     */
    public void setSubnet(byte[] subnet)
	{
        // The existing array is reused when it has the same length; otherwise a new one is made.
        if(this.subnet == null || this.subnet.length != subnet.length)
            this.subnet = new byte[subnet.length];
        System.arraycopy(subnet, 0, this.subnet, 0, subnet.length);
    }

    /**
     * Return the subnet to use in calculations of how to address data to this node as if it were
	 * an ip address.
     * @return Subnet expected for this node.
     */
    public String getSubnetString()
	{
        // Only the first four bytes are shown as dotted decimal; a subnet under four bytes gives
        // an empty string.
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
            return(buffer.toString());
        }
        else
            return "";
    }

    /**
    * Clones this object
    * @return A clone of this object
    */
    public Object clone()
    {
        Address cloneData = null;

        try
        {
            // The arrays are cloned as well, so the clone shares no bytes with this address.
            cloneData = (Address) super.clone();
            if (mac != null)
                cloneData.mac = mac.clone();
            if (subnet != null)
                cloneData.subnet = subnet.clone();
        }
        catch (CloneNotSupportedException ex)
        {
            //should never happen
        }

        return cloneData;
    }

    /**
     * Self-check: equal bytes must give equal addresses and hash codes; different lengths must
     * differ.
     */
    public static void main(String args[])
	{
        byte a[] = {(byte)0xC0, (byte) 0xA8, 0x01, 0x64,(byte)0xBA,(byte)0xC0 };
        byte b[] = {(byte)0xC0, (byte) 0xA8, 0x01, 0x64,(byte)0xBA,(byte)0xC0 };
        byte c[] = {0x03};
        Address A1 = new Address();
        A1.setMacAddress(a);
        Address B1 = new Address();
        B1.setMacAddress(b);
        Address C1 = new Address();
        C1.setMacAddress(c);

        if(A1.equals(B1) && B1.equals(A1))
            System.out.println("equals working");
        if(A1.hashCode() - B1.hashCode() == 0)
            System.out.println("hashCode working");

        if(!A1.equals(C1) && !C1.equals(A1))
            System.out.println("equals working");
        if(A1.hashCode() - C1.hashCode() != 0)
            System.out.println("hashCode working");

    }
}
