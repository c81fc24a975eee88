/*
 * Encodes and decodes a date followed by a time, always in that order.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetDateTime {

    BACnetDate date = new BACnetDate();
    BACnetTime time = new BACnetTime();

    public BACnetDateTime() {
    }

    public BACnetDateTime(byte[] asndate, byte[] asntime) {
        date = new BACnetDate(asndate);
        time = new BACnetTime(asntime);
    }

    public BACnetDate getDate() {
        return date;
    }

    public BACnetTime getTime() {
        return time;
    }

    public void encodeProperty(ASNBuffer buf) throws CommException {
        date.encodeProperty(buf);
        time.encodeProperty(buf);
    }

    /**
     * Decodes into the existing date and time objects rather than creating new ones, so the
     * holders returned by getDate and getTime stay the same objects.
     */
    public void decodeProperty(ASNBuffer buf) throws CommException {
        date.decodeProperty(buf);
        time.decodeProperty(buf);
    }
}
