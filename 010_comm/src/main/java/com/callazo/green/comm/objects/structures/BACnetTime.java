/*
 * Wraps a CJTimeContent and moves it to and from the ASN form used by ASNBuffer time encoding.
 */
package com.callazo.green.comm.objects.structures;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.common.CJTimeContent;

public class BACnetTime
{
    CJTimeContent time = new CJTimeContent();

    public BACnetTime()
    {
    }
    
    public BACnetTime( byte[] asn )
    {
    	time = new CJTimeContent();
    	time.fromASN(asn);
    }


    public CJTimeContent getTime()
    {
        return time;
    }


    public void encodeProperty(ASNBuffer buf)
            throws CommException
    {
        buf.encodeTime(-1, time.toASN(), 4);
    }


    public void decodeProperty(ASNBuffer buf)
            throws CommException
    {
        // Decoding replaces the held CJTimeContent with a new one rather than filling the old one,
        // so a reference taken earlier from getTime keeps the old time.
        byte[] asn = buf.decodeTime(-1);
        time = new CJTimeContent();
        time.fromASN(asn);
    }
}
