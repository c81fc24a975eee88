/*
 * Wraps a CJDateContent so a date can be written to and read from an ASNBuffer with tag -1.
 * decodeProperty installs a fresh content object, so a reference taken earlier from getDate keeps
 * the old value.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJDateContent;

public class BACnetDate {

    CJDateContent date = new CJDateContent();

    public BACnetDate() {
    }

    public BACnetDate(byte[] asn) {
        date = new CJDateContent();
        date.fromASN(asn);
    }

    public CJDateContent getDate() {
        return date;
    }

    public void encodeProperty(ASNBuffer buf) throws CommException {
        buf.encodeDate(-1, date.toASN(), 4);
    }

    public void decodeProperty(ASNBuffer buf) throws CommException {
        byte[] asn = buf.decodeDate(-1);
        date = new CJDateContent();
        date.fromASN(asn);
    }
}
