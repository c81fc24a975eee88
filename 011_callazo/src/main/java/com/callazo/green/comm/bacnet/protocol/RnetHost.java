/*
 * Pairs a device object id with a BACnet address taken through clone() at construction. It offers
 * accessors for the MAC, network and device instance, a byte-wise MAC comparison, and a check for
 * whether the host is still unconfigured. Equality compares both the device id and the address, so
 * two entries with the same id on different addresses are different hosts.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;

/**
 * Stores information about a host. Specifically, the host device instance
 * and the BACnet address and Mac address
 */
public class RnetHost
{
    private BACnetAddress address;
    private int deviceId;

    RnetHost(BACnetAddress addr, int deviceId)
    {
        this.deviceId = deviceId;
        this.address = (BACnetAddress) addr.clone();
    }

    public byte[] getMac()
    {
        return address.getMacAddress();
    }

    public BACnetAddress getAddress()
    {
        return address;
    }

    public int getDeviceId()
    {
        return deviceId;
    }

    public int getNetwork()
    {
        return address.getNetwork();
    }

    /**
     * deviceId holds a full object id; only its instance part is returned here.
     */
    public int getDeviceInstance()
    {
        return BACnet.getObjidInstance(deviceId);
    }

    /**
     * A null address is never equal; two null MACs count as equal; otherwise lengths and then
     * every byte must match.
     */
    public boolean isMacEqual(byte[] mac)
    {
        if (address == null)
            return false;

        byte[] myMac = address.getMacAddress();
        if (myMac == null && mac == null)
            return true;
        if (myMac == null || mac == null)
            return false;
        if (myMac.length != mac.length)
            return false;

        for (int i = 0; i < myMac.length; i++)
        {
            if (myMac[i] != mac[i])
                return false;
        }
        return true;
    }

    /**
     * A host with no address is always unconfigured. When the product is not Rnet listening, a
     * network number of 0 also counts. Because || short-circuits, getNetwork is not called when
     * address is null.
     */
    public boolean isUnconfigured()
    {
        boolean retVal = address == null;

        if (!CJProduct.doesRnetListening())
            retVal = retVal || (address.getNetwork() == 0);

        return retVal;

    }

    @Override
    public String toString()
    {
        // Produces "net:mac Device=id"; with a null address only " Device=id" remains, and a null
        // MAC prints as "invalid".
        StringBuffer tmp = new StringBuffer(10);
        if (address != null)
        {
            int net = address.getNetwork();
            tmp.append(net);
            tmp.append(":");
            byte[] mac = address.getMacAddress();
            tmp.append(mac == null ? "invalid" : CJIO.byteArrayToString(mac));

        }
        tmp.append(" Device=");
        tmp.append(BACnet.intToDisplayString(deviceId));
        return tmp.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Anything that is not an RnetHost, including null, is unequal.
        if (obj instanceof RnetHost)
        {

            RnetHost host = (RnetHost) obj;
            return this.getDeviceId() == host.getDeviceId() &&
                    this.getAddress().equals(host.getAddress());
        }
        else
            return false;
    }

}
