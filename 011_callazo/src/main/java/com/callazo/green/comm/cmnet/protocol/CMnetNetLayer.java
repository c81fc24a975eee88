package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.NetLayer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.CMnetDataLink;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.common.CJTrace;

/**
 * CMnet protocol dependent network layer code for sending and receiving messages.
 *
 */
public class CMnetNetLayer
        extends NetLayer
{
    private static final CJTrace trace = new CJTrace(CMnetNetLayer.class);

    private CMnetDataLink myDataLink;
    private CMnetDevice myDevice;


    /**
     * NetLayer must be initialized, with a reference to the protocol instance
     * that contains it.
     *
     * @param protocol The protocol instance to which this NetLayer instance
     * belongs.
     */
    public void init (CMnetProtocol protocol)
    {
        myDataLink = protocol.getDataLink();
        myDevice = protocol.getDevice();
        super.init();
    }

    /**
     * Start the Protocol Layer
     *
     * @param threadName The name of the communication thread to this device
     */
    public void start (String threadName)
    {
        super.start(threadName);
    }

    /**
     * Cleans up the DataLink Object when the Device is closed.
     */
    public void close ()
    {
        myDataLink.close();
        super.close();
        myDataLink = null;
    }

    /**
     * Checks for data.
     */
    protected void checkReceiveQueue ()
    {
        // Waits up to 1000 for a packet, then returns so the caller can poll again; null means
        // nothing arrived.
        Packet p = myDataLink.checkQueue(1000);

        if (p != null) {
            processIncomingMessage(p);
        }
    }

    /**
     * Actually send a message to a device.
     *
     * @param genericPacket the message to send
     */
    protected void processOutgoingMessage (Packet genericPacket)
    {

        CMnetPacket p  = (CMnetPacket)genericPacket;

        // The destination name is built from the gateway and net id, so setGateway and the
        // destination address must be set before the packet is sent.
        p.setDestName();

        p.setDLDestinationAddress(p.getDestinationAddress());

        if (trace.detail) {
            trace.info("Source Name = " + p.getSourceName() + " Destination Name = " + p.getDestName());
        }

        myDataLink.send(p);
    }

    /**
     * Process an incoming message.
     *
     * @param genericPacket the received message
     */
    protected void processIncomingMessage (Packet genericPacket)
    {

        CMnetPacket p  = (CMnetPacket)genericPacket;

        // Replies are matched to a pending transaction by source address only; a packet with no
        // matching handler is reported and dropped.
        TransactionHandler th = myDevice.findMyTransaction((CMnetAddress)p.getSourceAddress());

        if (th != null) {

            th.assemblePackets(p);
        }
        else {
            // Report the error.

            System.out.println("Error could not find a transaction handler for incoming packet from " + p.getSourceAddress());
        }
    }

 }
