/*
 * Holds one address-binding entry: a network number and a MAC address byte array. The device
 * identifier goes to BACnetContainer. equals adds a null-aware, byte-by-byte MAC comparison on top
 * of base-class equality.
 */
package com.callazo.green.comm.bacnet.service;

/**
 *  This class holds the BACnet address binding data stored in the properties address-binding.
 */
public class BACnetAddressBindingContainer extends BACnetContainer
{
    private  int    net     = 0;
    private  byte[] mac;

    public  BACnetAddressBindingContainer()
    {
    }

    public BACnetAddressBindingContainer(String sdevid, int net, byte[] mac)
    {
        // The same device string is passed as both the device and the object identifier.
        super(sdevid, sdevid);
        this.net = net;
        // The array is stored by reference, so later changes by the caller show through getMac.
        this.mac = mac;
    }

    /**
     * @param   net         The network number of the device
     * @param   mac         The MAC address of the device
     */
    public BACnetAddressBindingContainer(int net, byte[] mac)
    {
        // This constructor binds no device, so both base identifiers are null.
        super(null, null);
        this.net = net;
        this.mac = mac;
    }

    public int getNet()
    {
        return net;
    }

    public byte[] getMac()
    {
        return mac;
    }

    public boolean equals(Object thatObject)
    {
        if(!(thatObject instanceof BACnetAddressBindingContainer))
            return false;
        if(!super.equals(thatObject))
            return false;
        BACnetAddressBindingContainer that = (BACnetAddressBindingContainer) thatObject;
        if(this.net != that.net)
            return false;
        // Two null MACs are equal; a single null MAC makes the entries unequal.
        if(this.mac == null || that.mac == null)
        {
            if(this.mac == null && that.mac == null)
                return true;
            else
                return false;
        }
        else
        {
            // MACs of different lengths never match. Otherwise each byte is compared: {0x0A, 0x01}
            // and {0x0A, 0x02} differ at index 1, so equals returns false.
            if(this.mac.length != that.mac.length)
                return false;
            else
            {
                for(int i = 0; i < this.mac.length; i++)
                {
                    if(this.mac[i] != that.mac[i])
                        return false;
                }
                return true;
            }
        }
    }
}
