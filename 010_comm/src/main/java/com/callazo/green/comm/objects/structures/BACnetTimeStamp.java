/*
 * Holds one of three timestamp forms, selected by choice, and writes or reads it under context tag
 * 0, 1 or 2. Encoding looks only at the field that matches choice. Decoding sets choice from the
 * tag it finds and replaces that one field, leaving the others as they were.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJTimeStamp;

import java.util.Date;

public class BACnetTimeStamp
{
    public int choice = 2; // 0 = time, 1 = sequence number, 2 = date-time

    public BACnetTime time = new BACnetTime();

    public int sequenceNumber;

    public BACnetDateTime dateTime = new BACnetDateTime();



    public void setDateTime(Date current)
    {
        choice = 2;

        // Always switches to the date-time form and builds both halves from the same CJTimeStamp
        // of the given Date.
        CJTimeStamp ts = new CJTimeStamp(current);

        dateTime.date = new BACnetDate(ts.getDateAsASN());
        dateTime.time = new BACnetTime(ts.getTimeAsASN());
    }


    public void encodeProperty(ASNBuffer buf)
            throws CommException
    {
        // A choice outside 0 to 2 writes nothing.
        switch (choice) {
            case 0:
                buf.encodeTime(0, time.getTime().toASN(), 4);
                break;
            case 1:
                buf.encodeUnsigned(1, sequenceNumber);
                break;
            case 2:
                buf.encodeOpen(2);
                dateTime.encodeProperty(buf);
                buf.encodeClose(2);
                break;
        }
    }


    public void decodeProperty(ASNBuffer buf)
            throws CommException
    {
        // If the next tag is none of 0, 1 or 2, nothing is read and the object is left unchanged.
        if (buf.isContext(0)) {
            choice = 0;
            time = new BACnetTime(buf.decodeTime(0));
        } else if (buf.isContext(1)) {
            choice = 1;
            sequenceNumber = buf.decodeUnsigned(1);
        } else if (buf.isContext(2)) {
            choice = 2;
            buf.decodeOpen(2);
            dateTime = new BACnetDateTime();
            dateTime.decodeProperty(buf);
            buf.decodeClose(2);
        }
    }
}
