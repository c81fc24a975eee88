/*
 * Connects the BACnet stack to an MS/TP serial dongle. Outgoing BACnetPackets are converted into
 * dongle packets, incoming source addresses on this link's network are rewritten to network 0, and
 * NPDUs not aimed at this station or at broadcast are filtered out. Opening the link starts
 * reception with the configured baud rate, network and station after the superclass initialises.
 * Closing stops reception before the superclass closes. Raw bytes reach assembleData through push.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.MSTPDongleDataLink;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

public class BACnetDataLinkMstpDongle extends MSTPDongleDataLink implements BACnetDataLink
{
    private static final CJTrace trace = new CJTrace(BACnetDataLinkMstpDongle.class);

    /**
     * Both defaults are overwritten by the constructor.
     */
    int myNetwork = 0xE333;
    byte station = (byte)80;

    int baudrate = 76800;

    public BACnetDataLinkMstpDongle(SerialPort port, TuningParameter retries, TuningParameter timeout, int baudrate, int networkNumber, byte stationid)
    {
        super(port, retries, timeout, stationid);

        myNetwork = networkNumber;
        station = stationid;
        this.baudrate = baudrate;
    }

    @Override
    protected Packet createPacket(byte[] existingBuffer, int length) {
        throw new UnsupportedOperationException("");
    }

    /**
     * Network number plus a one-byte MAC holding the station id.
     */
    public Address getAddress()
    {
        byte []address = new byte[1];
        address[0] = station;

        return new BACnetAddress(myNetwork, address, null);
    }

    public void start(String name, BACnetProtocol notUsed)
    {
        super.start(name);
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    /**
     * Service choice 48 is sent as an ACK packet built from p, and anything else as an NPDU built
     * from the buffer. The frame type follows whether a reply is expected. The data-link
     * destination and the source are copied over, and the outgoing count adds a fixed 31 to the
     * payload length.
     */
    public void send(BACnetPacket p)
    {
        MSTPDonglePacket packet = null;

        if (p.getServiceChoice() == 48)
        {
            packet = MSTPDonglePacket.createACK(p);
            packet.frameType = 6;
        }
        else
        {
            packet = MSTPDonglePacket.createTxNPDU(p.getBuffer().getData(), (BACnetAddress)p.getDestinationAddress());
            // Frame type depends on whether a reply is expected
            packet.frameType = p.getDataExpectingReply() ? (byte) 5 : (byte) 6;
        }

        packet.setDLDestinationAddress(p.getDLDestinationAddress());
        packet.setSourceAddress(p.getSourceAddress());

        int length = p.getBuffer().getData().length + 31;

        DLObservable.addOut(length);

        super.send(packet);
    }

    /**
     * Rewriting the network to 0 matches how AddressBindingTable stores addresses on the local
     * network.
     */
    protected void process(Packet p)
    {
        BACnetAddress sa = (BACnetAddress)p.getSourceAddress();
        if (sa.getNetwork() == myNetwork)
        {
            sa.setNetwork(0);
        }

        super.process(p);
    }

    /**
     * Accepts only what the superclass accepts. Non-NPDU packets pass, while an NPDU needs a
     * destination MAC whose first byte equals the station or reads 255 unsigned. With station 80,
     * mac[0] of 80 or 0xFF passes and 81 is rejected.
     */
    protected boolean isMyPacketType(MSTPDonglePacket packet)
    {
        if (super.isMyPacketType(packet))
        {
            if (packet.isNPDUPacket())
            {
                // Accept NPDUs addressed to this station or to the broadcast MAC
                Address destReceived = packet.getDestinationAddress();
                if (destReceived != null)
                {
                    byte[] mac = destReceived.getMacAddress();
                    if (mac != null && (mac[0] == station || (mac[0]&0xff) == 255))  {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
        return false;
    }

    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();
        if (p instanceof MSTPDonglePacket)
        {
            // The dongle packet's data bytes are dumped as a hex string, and other packets fall
            // back to the superclass format.
            sb.append(BACnetDebug.tsByteArray(((MSTPDonglePacket)p).getData(), -1));
            return sb.toString();
        }
        return super.debugDump(p);
    }

    protected void initializeDataLink()
            throws CommException
    {
        super.initializeDataLink();

        startReceiving(baudrate, myNetwork, station);
    }

    protected void closeDataLink()
    {
        stopReceiving();
        super.closeDataLink();
    }

    /**
     * Connect and disconnect requests do nothing on this link.
     */
    public void DL_CONNECT_request() {}
    public void DL_DISCONNECT_request() {}

    public void push(byte [] data, int length)
    {
        assembleData(data, length);
    }

}
