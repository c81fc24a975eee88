/*
 * Holds a recipient named either by a device object identifier or by a network address, and
 * converts it to and from the ASN buffer encoding. A null address means the device-identifier
 * form. encode writes context tag 0 for that form and tag 1 for an address; decode reads it back
 * by checking for tag 0 first. Time zone and daylight-saving flag are set only through the
 * package-private constructors and take no part in encoding, equality or hashing.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

import java.util.TimeZone;

/**
 * A BACnetRecipient identifies a recipient either by device identifier or by address.
 */
public class BACnetRecipient {

    private static final CJTrace trace = new CJTrace(BACnetRecipient.class);

    private BACnetAddress address = null;
    /**
     * Stays -1 whenever the address form is used.
     */
    private int device_identifier = -1;
    private TimeZone timezone;
    private boolean usesDaylightSavings;

    BACnetRecipient(int device_identifier, TimeZone zone, boolean useDST) {
        this.address = null;
        this.device_identifier = device_identifier;
        this.timezone = zone;
        this.usesDaylightSavings = useDST;
    }
    BACnetRecipient(BACnetAddress addr, TimeZone zone, boolean useDST) {
        this.device_identifier = -1;
        this.address = addr;
        this.timezone = zone;
        this.usesDaylightSavings = useDST;
    }
    /**
     * The public constructors leave timezone null and the daylight-saving flag false.
     */
    public BACnetRecipient(int device_identifier) {
        this.address = null;
        this.device_identifier = device_identifier;
    }
    public BACnetRecipient(BACnetAddress addr) {
        this.device_identifier = -1;
        this.address = addr;
    }

    public String toString() {
        if (this.address == null) {
            return BACnet.intToString(this.device_identifier);
        } else {
            return this.address.toString();
        }
    }

    /**
     * A CommException from the buffer is logged only when tracing is on and is not rethrown. The
     * same buffer is returned either way.
     */
    public ASNBuffer encode(ASNBuffer buf) {
        try {
            if (this.address == null) {
                buf.encodeObjectId(0, device_identifier);
            } else {
                buf.encodeAddress(1, this.address);
            }
        }
        catch (CommException ex) {
            if (trace.on)
                trace.error("Could not encode this recipient into ASN.", ex);
        }
        return buf;
    }

    /**
     * Any buffer not positioned on context tag 0 is read as an address under tag 1, and decode
     * errors propagate as CommException. Recipients built here have no time zone.
     */
    public static BACnetRecipient decode(ASNBuffer buf) throws CommException {
        BACnetRecipient recipient = null;
        if (buf.isContext(0)) {
            int device_identifier = buf.decodeObjectId(0);
            recipient = new BACnetRecipient(device_identifier);
        } else {
            BACnetAddress addr = buf.decodeAddress(1);
            recipient = new BACnetRecipient(addr);
        }
        return recipient;
    }

    /**
     * For the device form the result is the identifier itself (31*0 + id), so device 5 hashes to
     * 5. For the address form it defers to the address's hash.
     */
    @Override
    public int hashCode() {
        int result = 0;

        if (this.address == null) {
            result = 31 * result + this.device_identifier;
        } else {
            result = this.address.hashCode();
        }
        return result;
    }

    /**
     * A device-form recipient never equals an address-form one. Time zone and daylight-saving
     * settings are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BACnetRecipient))
            return false;
        BACnetRecipient that = (BACnetRecipient)obj;
        if (this.address == null && that.address == null) {
            return this.device_identifier == that.device_identifier;
        } else if (this.address != null && that.address != null) {
            return this.address.equals(that.address);
        } else {
            return false;
        }
    }

    public TimeZone getTimezone() {
        return timezone;
    }

    public boolean getUseDST() {
        return usesDaylightSavings;
    }

    public BACnetAddress getAddress() {
        return address;
    }

    public int getDeviceIdentifier() {
        return device_identifier;
    }
}
