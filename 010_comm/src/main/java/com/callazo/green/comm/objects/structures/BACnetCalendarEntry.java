/*
 * Holds one calendar entry in one of four forms chosen by choice: a single date, a date range, an
 * octet-string pattern in weeknday, or a range followed by a day-of-week bit string. The choice
 * value doubles as the context tag number. encodeProperty writes the form matching choice, and
 * decodeProperty sets choice from whichever of those tags it finds.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;

public class BACnetCalendarEntry {
    /**
     * Defaults to 0, the single-date form, which is why date starts filled while range, weeknday
     * and daysofweek start null and must be set before another form is encoded.
     */
    public int choice = 0;

    public byte[] weeknday;
    public byte[] daysofweek;
    public BACnetDate date = new BACnetDate();
    public BACnetDateRange range;

    public void encodeProperty(ASNBuffer buf) throws CommException {
        switch (choice) {
            case 0:
                buf.encodeDate(0, date.getDate().toASN(), 4);
                break;
            case 1:
                buf.encodeOpen(1);
                range.encodeProperty(buf);
                buf.encodeClose(1);
                break;
            case 2:
                buf.encodeOctetString(2, weeknday, 3);
                break;
            case 14:
                buf.encodeOpen(14);
                range.encodeProperty(buf);
                buf.encodeBitString(-1, daysofweek, 7);
                buf.encodeClose(14);
                break;
        }
    }

    /**
     * If the next item carries none of the tags 0, 1, 2 or 14, nothing is read and every field
     * keeps its previous value.
     */
    public void decodeProperty(ASNBuffer buf) throws CommException {
        if (buf.isContext(0)) {
            choice = 0;
            date = new BACnetDate(buf.decodeDate(0));
        } else if (buf.isContext(1)) {
            choice = 1;
            range = new BACnetDateRange();
            buf.decodeOpen(1);
            range.decodeProperty(buf);
            buf.decodeClose(1);
        } else if (buf.isContext(2)) {
            choice = 2;
            weeknday = buf.decodeOctetString(2);
        } else if (buf.isContext(14)) {
            choice = 14;
            range = new BACnetDateRange();
            buf.decodeOpen(14);
            range.decodeProperty(buf);
            daysofweek = buf.decodeBitString(-1);
            buf.decodeClose(14);
        }
    }
}
