/*
 * Carries the settings for a BACnet time synchronization request: a time zone, a daylight-saving
 * flag, and a target. The target is either a device id string handed to BACnetContainer or a
 * network number with MAC bytes. Callers read the values through the getters and compare instances
 * with equals, which adds zone, network and MAC checks on top of the parent's comparison.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTrace;

import java.util.TimeZone;

public class BACnetTimeSyncContainer extends BACnetContainer
{
    private static final CJTrace trace = new CJTrace(BACnetTimeSyncContainer.class);

    /**
     * Stays 0, and mac stays null, under the device-id constructor; equals still compares both.
     */
    private int net = 0;
    private byte[] mac;
    private TimeZone timezone;
    boolean usesDaylightSavings;

    public BACnetTimeSyncContainer()
    {
    }

    /**
     * Targets a device by id; the same string goes to both parent arguments, and net and mac keep
     * their defaults.
     */
    public BACnetTimeSyncContainer(final String sdevid, final TimeZone tz, boolean dst) {
        super(sdevid, sdevid);

        timezone = tz;
        usesDaylightSavings = dst;
    }

    /**
     * Targets a network number and MAC; the parent gets null for both arguments, and the array
     * reference is kept as passed, so later changes by the caller show through getMac and equals.
     */
    public BACnetTimeSyncContainer(final int net, final byte[] mac, final TimeZone tz, boolean dst) {
        super(null, null);
        this.net = net;
        this.mac = mac;
        timezone = tz;
        usesDaylightSavings = dst;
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
     * Time zones match by ID only, and MAC arrays match by content; null matches only null. The
     * type is checked before the cast.
     */
    public boolean equals(Object thatObject) {
        if(!(thatObject instanceof BACnetTimeSyncContainer))
            return false;
        boolean equal = super.equals(thatObject);
        if(!equal)
            return false;

        BACnetTimeSyncContainer that = (BACnetTimeSyncContainer) thatObject;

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

        // Example: {1,2} against {1,2} passes the loop and returns true; {1,2} against {1,2,3}
        // fails on length; a null array against a non-null one falls through to the final false.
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
