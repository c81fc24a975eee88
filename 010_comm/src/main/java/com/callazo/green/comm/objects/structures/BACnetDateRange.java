/*
 * Pairs a start and an end BACnetDate written back to back, start first. Both are null until
 * decodeProperty runs or a caller sets them, and encodeProperty needs both set.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetDateRange {
    public BACnetDate startDate;
    public BACnetDate endDate;

    public void encodeProperty(ASNBuffer buf) throws CommException {
        startDate.encodeProperty(buf);
        endDate.encodeProperty(buf);
    }

    public void decodeProperty(ASNBuffer buf) throws CommException {
        byte[] asn;
        asn = buf.decodeDate(-1);
        startDate = new BACnetDate(asn);
        asn = buf.decodeDate(-1);
        endDate = new BACnetDate(asn);
    }
}
