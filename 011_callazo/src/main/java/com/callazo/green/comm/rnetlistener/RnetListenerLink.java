/*
 * Wraps a serial port as an RnetDataLink whose hooks do nothing: received packets are ignored, no
 * packet is claimed as this link's type, and packet creation returns null.
 */
package com.callazo.green.comm.rnetlistener;

import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RnetDataLink;
import com.callazo.green.comm.bacnet.protocol.RnetPacket;

import gnu.io.SerialPort;

public class RnetListenerLink extends RnetDataLink
{
    public static final String TEST_ENV = "unittest";

    public RnetListenerLink(SerialPort cp)
    {
        super(cp);
    }

    @Override
    protected
    void processRnetPacket(RnetPacket rpack)
    {}

    @Override
    protected
    boolean isMyPacketType(RnetPacket packet)
    {return false;}

    @Override
    protected
    Packet createPacket(byte[] buf, int length)
    {return null;}

}
