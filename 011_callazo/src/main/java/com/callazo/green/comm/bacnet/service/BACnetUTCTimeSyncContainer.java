/*
 * Holds a time synchronization target with the zone fixed to UTC and daylight saving off. The
 * target is either a device id string handed to BACnetContainer or a network number with MAC
 * bytes; the no-argument constructor leaves the zone null. Equality builds on the parent's
 * comparison and then checks zone id, network and MAC content.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTrace;

import java.util.TimeZone;

public class BACnetUTCTimeSyncContainer extends BACnetContainer
{
    private static final CJTrace trace = new CJTrace(BACnetUTCTimeSyncContainer.class);

    private int net = 0;
    private byte[] mac;
    private TimeZone timezone;
    boolean usesDaylightSavings;

    public BACnetUTCTimeSyncContainer()
    {
    }

    public BACnetUTCTimeSyncContainer(final String sdevid) {
        super(sdevid, sdevid);

        // Both targeting constructors look up the same zone id, so the zone check in equals only
        // separates them from instances made by the no-argument constructor.
        timezone = TimeZone.getTimeZone("UTC");
        usesDaylightSavings = false;
    }

    /**
     * Network targeting: the parent receives null for both arguments, and the MAC array reference
     * is stored as given.
     */
    public BACnetUTCTimeSyncContainer(final int net, final byte[] mac) {
        super(null, null);
        this.net = net;
        this.mac = mac;
        timezone = TimeZone.getTimeZone("UTC");
        usesDaylightSavings = false;       
    }

    public int getNet() {
        return net;
    }
    public byte[] getMac() {
        return mac;
    }
    public TimeZone getTimeZone() {
    	return timezone;
    }
    public boolean getUseDST() {
    	return usesDaylightSavings;
    }

    /**
     * Zones compare by ID and MACs by content, and null equals only null. The type is checked
     * before the cast.
     */
    public boolean equals(Object thatObject) {
        if(!(thatObject instanceof BACnetUTCTimeSyncContainer))
            return false;
        boolean equal = super.equals(thatObject);
        if(!equal)
            return false;

        BACnetUTCTimeSyncContainer that = (BACnetUTCTimeSyncContainer) thatObject;

        if (timezone != null) {
            if (that.timezone == null)
                return false;
            if (!timezone.getID().equals(that.timezone.getID()))
                return false;
        }
        else {
            if (that.timezone != null)
                return false;
        }

        if (net != that.net)
            return false;

        // Both arrays present: lengths must match, then every byte; {5} against {5} is equal, {5}
        // against {6} is not.
        if (mac != null && that.mac != null) {
            if (mac.length != that.mac.length)
                return false;

            for (int idx = 0; idx < mac.length; ++idx)
            {
                if (mac[idx] != that.mac[idx])
                    return false;
            }
            return true;
        }
        if (mac == null && that.mac == null)
            return true;

        return false;
    }
}
