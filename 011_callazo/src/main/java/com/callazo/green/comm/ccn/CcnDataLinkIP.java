/*
 * Carries CCN packets over IP. Incoming buffers become CcnPacket objects through createPacket;
 * process parses each into a command, traces it, counts its size and passes it to the superclass.
 * send clears pending received packets, traces and counts the packet, converts its CCN buffer to
 * the IP form and hands it on. sendAck builds a two-byte reply that goes back to the sender. The
 * local address is a BACnetAddress on network 0 built from the IP address and port.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommTrace;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;

import java.net.InetAddress;

/**
 * CcnDataLinkIP is a CcnDataLink that implements a subclass of DataLinkIP used to exchange CCN packets
 * over the IP network.
 *
 */

public class CcnDataLinkIP extends DataLinkIP implements CcnDataLink
{
    private static final CJTrace trace = new CJTrace(CcnDataLinkIP.class);
    /**
     * Element number of this node, held as a signed byte. getMyElementNumber masks it, so
     * (byte)0xD8 reads as 216. sendAck uses it as the reply's source address.
     */
    private byte myNode;


    public CcnDataLinkIP(byte[] addr, int port, byte element)
    {
        // computeAddress is static because it must run before the superclass constructor.
        super(port, computeAddress(addr, port));
        myNode = element;
    }


    private static Address computeAddress(byte[] addr, int port)
    {
		// The address is always on the default bus (network 0).
		byte[] myIpAddr = CJCommUtility.addPortToIPAddress(addr, port);

        Address myAddr = new BACnetAddress(0, myIpAddr);
        return myAddr;
    }


    protected void process(Packet p) 
    {
        // A packet that is not a CcnPacket is dropped here and never reaches super.process.
        if (p instanceof CcnPacket) 
        {
            try 
            {
                CcnPacket ccnp = (CcnPacket) p;
                ccnp.parseToCommand();

                if (trace.verbose ) 
                    trace.info("IN(@" + System.currentTimeMillis() + "ms, " + ccnp.getSource() + "->" +
                          ccnp.getDestination() + "): " +
                            " PID=" + ccnp.pid +
                            " Tag=" + (0x0FF & ccnp.getTagID()) +
                            " CMD=" + ccnp.getCommand(false));

               if (CommTrace.isDetail())
                    CommTrace.info("IN(" + ccnp.getSource() + "->" + ccnp.getDestination() + "): " +
                              "PID=" + ccnp.pid +
                              " Tag=" + (0x0FF & ccnp.getTagID()) +
                              " CMD=" + ccnp.getCommand(false), ccnp.getData());

                DLObservable.addIn(p.getBuffer().getBufferSize());
                super.process(p);
            } 
            catch (CommException e) 
            {
                // When parsing fails the packet is only logged. It is neither counted nor passed
                // to the superclass.
                CommEnvironment.writeCcnDebugError("Problem processing incoming message: ",e);
                return;
            }
        } 
    }

    public void start(String name)
    {
        super.start(name);
    }


    // CCN-specific low level parser
    protected Packet createPacket(byte[] buffer, int len)
    {
        return new CcnPacket(new CcnBuffer(buffer, len));
    }

  	  
   public int getMyElementNumber()
    {
        return myNode&0x0FF;
    }

    public Address convertInetAddressToAddress(InetAddress inetAddress, byte[] subnetMask, int port)
    {
        // Get mac from address and port and convert to address using subnets
        byte[] mac = new byte[6];
        // The first four bytes of the address are followed by the port, big-endian. Port 47808
        // (0xBAC0) gives mac[4]=0xBA and mac[5]=0xC0.
        System.arraycopy(inetAddress.getAddress(), 0, mac, 0, 4);
        mac[4] = (byte) ((port >> 8) & 0x0FF);
        mac[5] = (byte) (port & 0x0FF);

        return new Address(mac, subnetMask);
    }

    public void send(Packet p) 
    {
        // drop any pending received packets before sending
        receiveQueue.clear();

        // send expects a CcnPacket. Both trace blocks and the encoding step cast to it.
        if (trace.verbose) 
        {
             CcnPacket ccnp = (CcnPacket) p;
            	
            trace.info("OUT(@" + System.currentTimeMillis() + "ms, " + ccnp.getSource() + "->" +
                        ccnp.getDestination() + "):" +
                        " PID=" + ccnp.pid +
                        " Tag=" + (0x0FF & ccnp.getTagID()) +
                        " CMD=" + ccnp.getCommand(true) +
                        " <" + CJIO.byteArrayToString(ccnp.getData()) + "> ");
        };

        if (CommTrace.isDetail()) 
        {
            CcnPacket ccnp = (CcnPacket) p;
            CommTrace.info("OUT" +
                    "(" + ccnp.getSource() + "->" + ccnp.getDestination() + "):" +
                    " PID=" + ccnp.pid +
                    " Tag=" + (0x0FF & ccnp.getTagID()) +
                    " CMD=" + ccnp.getCommand(true), ccnp.getData());
        }

        // The outgoing size is counted before encoding, so a packet that then fails to encode is
        // still counted.
        DLObservable.addOut(p.getBuffer().getBufferSize());

        try
        {
            // have the packet convert its ccn buffer to a ccn ip buffer
            ((CcnPacket)p).createCcnIPBuffer((CcnBuffer)p.getBuffer());
            super.send(p);
        }
        catch (CommException e)
        {
            // If encoding fails the packet is not sent, and the error is only traced.
            if (trace.on)
                trace.error("Could not encode the CCN IP information on the outgoing packet.");
        }
    }


    // the packet has abstract addressing here, but needs direct addressing as set below
    // output buffer will hold all that, so only set its destinationAddress
    public void sendAck(CcnPacket ccnp, byte typeAck, int status ) throws CommException
    {
        CcnBuffer buf = new CcnBuffer();

        CcnPacket p = new CcnPacket(ccnp.pid, ccnp.getTagID());

        // The data-link destination is the IP source of the request, so the ack goes straight back
        // to the sender.
        p.setDLDestinationAddress(ccnp.getSourceAddress());

        int destAddr = ccnp.getDestAddr();
        int destBus = ccnp.getDestBus();
        // Suppose the request went to bus 3, address 241. The reply then has source (3,241). A
        // request to address 5 gets source (0, myNode) instead.
        if (destAddr > 240 )
        {
            // reply from the original destination bus and address
            p.setAddressing((byte)destBus, (byte)destAddr,
                             (byte)ccnp.getSourceBus(), (byte)ccnp.getSourceAddr());

        } else {
            // reply from this node on bus 0
            p.setAddressing((byte)0, myNode,
                             (byte)ccnp.getSourceBus(), (byte)ccnp.getSourceAddr());
        }

        // The payload is the ack type and then the low byte of status, so a status of 300 is sent
        // as 44.
        buf.encodeByte(typeAck);
        buf.encodeByte((byte)status);

        p.setBuffer(buf);

        // Like any send, this clears the received packets that are still waiting.
        send(p);
    }
}
