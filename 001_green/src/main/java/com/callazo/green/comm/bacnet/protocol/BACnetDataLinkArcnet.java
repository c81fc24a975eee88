/*
 * Adapts the ARCNET data link to BACnet packets. Each outgoing packet gets the four-byte prefix
 * 0xcd, 0x82, 0x82, 0x03, and an incoming packet is passed up only if it starts with exactly those
 * bytes. Packets over 253 bytes get three zero trailer bytes on send and have three trailer bytes
 * read off on receive. ARCNET node numbers become single-byte addresses on network 0.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkArcnet;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;

/**
 <p>This class extends DataLinkArcnet.</p>
*/

public class BACnetDataLinkArcnet extends DataLinkArcnet implements BACnetDataLink
{
    private static final CJTrace trace=new CJTrace(BACnetDataLinkArcnet.class);

    public BACnetDataLinkArcnet(int nodeNumber)
    {
        super(nodeNumber);
    }
    public void send(BACnetPacket p)
    {
        addDataLinkInfoToPacket(p);
        super.send(p);
    }

    public void start(String name,BACnetProtocol unused)
    {
        super.start(name);
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    protected Packet createPacket(byte[]buffer,int len)
    {
        return new BACnetPacket(buffer,len);
    }

    protected void process(Packet p)
    {
        if(isMyTypePacket((BACnetPacket) p))
            super.process(p);
    }

    protected Address convertNodeAddressToAddress(int node)
    {
        byte[] address=new byte[1];

        // Only the low byte of node survives the cast: node 5 gives {5}, and node 300 gives {44}.
        address[0]=(byte)node;

        return new BACnetAddress(0,address);
    }


    private boolean isMyTypePacket(BACnetPacket p)
    {
        try
        {
        // Bytes are checked in wire order. Any mismatch or read failure returns false, and process
        // then drops the packet.
        if(p.readByte()!=(byte)0xcd)
        {
            if(trace.general)
                 trace.error("System code byte (first byte) does not equal 0xcd.");
            return false;
        }
        if(p.readByte()!=(byte)0x82)
        {
            if(trace.general)
                trace.error("DSAP byte (second byte) does not equal 0x82.");
            return false;
        }
        if(p.readByte()!=(byte)0x82)
        {
            if(trace.general)
                trace.error("sSAP byte (third byte) does not equal 0x82.");
            return false;
        }
        if(p.readByte()!=(byte)0x03)
        {
            if(trace.general)
                trace.error("LLC Control byte (fourth byte) does not equal 0x03.");
            return false;
        }

        int size=p.getPacketSize();
        // For example, a 254-byte packet has three trailer bytes read off, mirroring the padding
        // added by addDataLinkInfoToPacket.
        if(size>253)
        {
            for(int i=0;i<3;i++)
                p.readTrailerByte();
        }

        return true;

        }
        catch(CommException e)
        {
            return false;
        }
    }

    private void addDataLinkInfoToPacket(BACnetPacket p)
    {
        //add header information before adding trailer info
        p.writeHeaderByte((byte)0x03);
        p.writeHeaderByte((byte)0x82);
        p.writeHeaderByte((byte)0x82);
        p.writeHeaderByte((byte)0xcd);

        int size=p.getPacketSize();

        if(size>253)
        {
            for(int i=0;i<3;i++)
            {
                try
                {
                    p.writeByte((byte)0);
                }
                catch(CommException e)
                {
                    // A failed write is only traced, and send still passes the packet on.
                    if(trace.general)
                        trace.error("Unable to write last three trailer bytes.");

                }
            }
        }
    }

    public void DL_DISCONNECT_request()
    {
        //not used
    }

    public void DL_CONNECT_request()
    {
        //not used
    }
}
