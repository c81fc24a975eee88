/*
 * Holds the data of an alarm acknowledgement: process identifier, event state, source, character
 * encoding and two time stamps. The device and object identifier strings are passed to
 * BACnetContainer. Each Date given to the full constructor is wrapped in a CJTimeStamp.
 */
package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.CJTimeStamp;

import java.util.Date;

/**
 * This class holds BACnet acknowledge alarm data.
 */
public class BACnetAckAlarmContainer extends BACnetContainer
{
    /**
     * A value of -1 in the process identifier or event state means not set, as left by the
     * no-argument constructor.
     */
    private int processIdentifier = -1;
    private int eventState = -1;
    private CJTimeStamp timeStamp;
    private String source = "";
    private CJTimeStamp timeOfAck;
    private byte charEncoding = 0;

    /**
     * This constructor leaves both time stamps null.
     */
    public BACnetAckAlarmContainer()
    {
    }

    public BACnetAckAlarmContainer(String sdevid, String sobjid, int processId, int state, Date timeStamp,
                                  String source, Date timeOfAck, byte charEncoding)
    {
        super(sdevid, sobjid);
        this.processIdentifier = processId;
        this.eventState = state;
        // Both dates are wrapped so that equals compares them through CJTimeStamp.equals.
        this.timeStamp = new CJTimeStamp(timeStamp);
        this.source = source;
        this.timeOfAck = new CJTimeStamp(timeOfAck);
        this.charEncoding = charEncoding;
    }

    public int getProcessIdentifier()
    {
        return processIdentifier;
    }

    public int getEventState()
    {
        return eventState;
    }

    public CJTimeStamp getTimeStamp()
    {
        return timeStamp;
    }

    public String getSource()
    {
        return source;
    }

    public CJTimeStamp getTimeOfAck()
    {
        return timeOfAck;
    }

    public byte getCharEncoding()
    {
        return charEncoding;
    }

    /**
     * Any other type is not equal, so the cast is safe. The source and charEncoding fields are not
     * compared.
     */
    public boolean equals(Object thatObject)
    {
        if(!(thatObject instanceof BACnetAckAlarmContainer))
            return false;
        // Base-class equality must hold before the fields of this class are compared.
        if(!super.equals(thatObject))
            return false;
        BACnetAckAlarmContainer that = (BACnetAckAlarmContainer) thatObject;
        // Two acknowledgements match when the process identifier, the event state and both time
        // stamps agree.
        return (this.processIdentifier == that.processIdentifier &&
                this.eventState == that.eventState &&
                this.timeStamp.equals(that.timeStamp) &&
                this.timeOfAck.equals(that.timeOfAck));
    }

}
