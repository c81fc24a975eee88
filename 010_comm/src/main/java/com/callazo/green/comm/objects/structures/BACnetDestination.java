package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetRecipient;
import com.callazo.green.common.CJTimeContent;

import java.util.Date;

/*
BACnetDestination ::= SEQUENCE {
    ValidDays BitString,
    FromTime Time,
    ToTime Time,
    Recipient BACnetRecipient,
    ProcessIdentifier Unsigned32,
    IssueConfirmedNotifications BOOLEAN,
    Transitions BitString
}
 */
public class BACnetDestination {

    /**
     * Defaults: valid on all seven days, any time, wildcard recipient, process 1, confirmed, no
     * transitions.
     */
    private byte[] daysofweek = {0x7F};
    private CJTimeContent fromTime = new CJTimeContent(-1, -1, -1, -1);
    private CJTimeContent toTime = new CJTimeContent(-1, -1, -1, -1);
    private BACnetRecipient recipient = new BACnetRecipient(BACnet.stringToInt("8:-1"));
    private int processIdentifier = 1;
    private boolean issueConfirmedNotifications = true;
    private byte[] transitions = {0, 0, 0};

    /*
    The ValidDays property indicates the days of a week for which the notification destination is valid .
    A value of one in the bit specified by ValidDays indicates the notification destination should be considered valid for that day; a
    value of zero indicates the notification destination should not be considered valid for that day.
    Bit 0 corresponds to Monday, bit 1 to Tuesday, etc.
    The FromTime and ToTime properties indicate the
    beginning and ending times of the day during which the notification destination is valid.
    The ProcessIdentifier , IssueConfirmedNotifications , and Transitions properties are parameters used
    in the notification request.
    */

    public ASNBuffer encode() throws CommException {
        // Field order here must match decode and the sequence above exactly, as no field is
        // tagged.
        ASNBuffer buffer = new ASNBuffer(50);
        buffer.encodeBitString(-1, daysofweek, 7);
        buffer.encodeTime(-1, fromTime.toASN(), 4);
        buffer.encodeTime(-1, toTime.toASN(), 4);
        recipient.encode(buffer);
        buffer.encodeUnsigned(-1, processIdentifier);
        buffer.encodeBoolean(-1, issueConfirmedNotifications);
        buffer.encodeBitString(-1, transitions, 3);
        return buffer;
    }

    public static BACnetDestination decode(ASNBuffer buffer) throws CommException {
        BACnetDestination d = new BACnetDestination();
        d.daysofweek = buffer.decodeBitString(-1);
        d.fromTime = CJTimeContent.bytesToTimeContent(buffer.decodeTime(-1));
        d.toTime = CJTimeContent.bytesToTimeContent(buffer.decodeTime(-1));
        d.recipient = BACnetRecipient.decode(buffer);
        d.processIdentifier = buffer.decodeUnsigned(-1);
        d.issueConfirmedNotifications = buffer.decodeBoolean(-1);
        d.transitions = buffer.decodeBitString(-1);
        return d;
    }

    public boolean isInEffect(Date now) {
        // Date.getDay is 0 for Sunday; shifting by one makes Monday 0 and Sunday 6 to match the
        // ValidDays bit order. Example: Sunday 0 becomes -1, then 6.
        int normalizeDay =  now.getDay() - 1;
        if (normalizeDay < 0)
            normalizeDay = 6;

        // daysofweek holds the bits as decodeBitString packs them, Monday in the low bit.
        if ((daysofweek[0] & (1 << normalizeDay)) == 0) {
            return false;
        }
        CJTimeContent tc = new CJTimeContent(now.getHours(), now.getMinutes(), now.getSeconds(), now.getSeconds());
        // The time window is checked only when neither bound has a wildcard (ANY) field;
        // otherwise the destination counts as in effect all day.
        if (!fromTime.hasANYField() && !toTime.hasANYField()) {
            if (!tc.isBefore(fromTime) && !toTime.isBefore(tc)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public boolean getIssueConfirmedNotifications() {
        return issueConfirmedNotifications;
    }

    public int getProcessIdentifier() {
        return processIdentifier;
    }

    public BACnetRecipient getRecipient() {
        return recipient;
    }
}
