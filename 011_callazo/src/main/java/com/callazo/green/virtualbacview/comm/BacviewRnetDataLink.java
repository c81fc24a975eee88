/*
 * RNET data link that accepts every packet and hands each good or bad one to the single listener
 * set with setPacketListener.
 */
package com.callazo.green.virtualbacview.comm;

import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RnetDataLink;
import com.callazo.green.comm.bacnet.protocol.RnetPacket;

import gnu.io.SerialPort;

public class BacviewRnetDataLink extends RnetDataLink
{
    public interface PacketListener
    {
        void newPacket(RnetPacket packet);
        void badPacket(RnetPacket packet);
    }

    private PacketListener packetListener;

    public BacviewRnetDataLink(SerialPort serialPort)
    {
        super(serialPort);
    }

    public void setPacketListener(PacketListener packetListener)
    {
        this.packetListener = packetListener;
    }

    /**
     * The listener is called without a null check, so one must be set whenever packets can arrive.
     */
    protected void processRnetPacket(RnetPacket packet)
    {
        packetListener.newPacket(packet);
    }


    protected void badPacketNotification(RnetPacket packet)
    {
        packetListener.badPacket(packet);
    }

    /**
     * Raw packet creation is not supported by this link.
     */
    protected Packet createPacket(byte[] b, int len)
    {
        throw new UnsupportedOperationException("");
    }

    protected boolean isMyPacketType(RnetPacket rnetPacket)
    {
        return true;
    }
}
