package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.NetLayer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;

/**
 * Network layer between the BACnet data link and the application layer: it builds and parses the
 * NPCI header, picks data link destinations from router bindings, and answers network layer
 * messages when the data link acts as a half router.
 */
public class BACnetNetLayer extends NetLayer {

    private static final CJTrace trace = new CJTrace(BACnetNetLayer.class);

    private BACnetDataLink myDataLink;

    private BACnetAppLayer myAppLayer;
    private BACnetDevice myDevice;
    private BACnetProtocol myProtocol;
    private int myRealNetworkNumber;

    /**
     * Create a new network layer. Use the <code>init</code> method to configure.
     */
    public BACnetNetLayer() {
    }

    /**
     * Must run before start or any send, since every path dereferences the data link, device and
     * protocol cached here; a network number of -1 means the data link address supplies the
     * network.
     */
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
        myDataLink = protocol.getDataLink();
        myAppLayer = protocol.getAppLayer();
        myDevice = protocol.getDevice();
        myRealNetworkNumber = protocol.getNetworkNumber();
        super.init();
    }

    public void start(String name) {
        super.start(name);
    }

    /**
     * Close Netlayer.
     */
    public void close() {
        // The data link is closed before the base class and then dropped, so any send after close
        // fails with a null data link.
        myDataLink.close();
        super.close();
        myDataLink = null;
    }

    public void sendEstablishConnectionToMe() {
        myDataLink.DL_CONNECT_request();
    }

    public void sendDisconnectConnectionToMe() {
        myDataLink.DL_DISCONNECT_request();
    }

    /**
     * The network number is sent big-endian in two bytes; for example 0x1234 goes out as 0x12
     * 0x34.
     */
    public void sendEstablishConnectionToNetwork(BACnetAddress addr, int network) {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);

        try {
            p.writeByte((byte) 0x08);                 // message type: Establish Connection To Network
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) network);
            // The Establish message carries a one byte performance index after the network number;
            // Disconnect below has none.
            p.writeByte((byte) 0xFF);                 // Performance Index: don't know
            p.setPacketType(2);                       // network layer packet
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for EstablishConnectionToNetwork.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    public void sendDisconnectConnectionToNetwork(BACnetAddress addr, int network) {
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);

        try {
            p.writeByte((byte) 0x09);                 // message type: Disconnect Connection To Network
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) network);
            p.setPacketType(2);                       // network layer packet
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for DisconnectConnectionToNetwork.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    public void sendWhoIsRouter(int network) {
        BACnetPacket p = new BACnetPacket();
        // Network 0 with no MAC makes the destination a local broadcast.
        p.setDestinationAddress(new BACnetAddress(0, null));

        try {
            p.writeByte((byte) 0x00);                 // message type: Who Is Router To Network
            // A negative network leaves out the network field, which asks every router rather than
            // one network.
            if (network > -1) {
                p.writeByte((byte) (network >> 8));
                p.writeByte((byte) network);
            }
            p.setPacketType(2);                       // network layer packet
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for WhoIsRouter.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Try to receive a packet from below.  Process it and pass it on if
     * necessary.
     */
    protected void checkReceiveQueue() {

        Packet p;

        // Check queue for incoming data
        p = myDataLink.checkQueue(1000);

        if (p != null) {
            switch (p.getPacketType()) {
                case 1: // application layer packet
                case 2: // network layer packet
                    // Types 1 and 2 reach this queue from upper layers and still need an NPCI
                    // before they go out.
                    processOutgoingMessage(p);
                    break;

                case 3: // incoming network layer packet
                    processIncomingMessage(p);
                    break;

                case 4: // communication error
                    // After a communication change the peer's routing table is refreshed, then
                    // listeners are told on channel 4: false for an error, true once it is ok
                    // again.
                    syncPtpRoutingTables(p.getSourceAddress());
                    notifyListeners(4, new Boolean(false));
                    break;

                case 5: // high retry count
                    notifyListeners(5, new Boolean(false));
                    break;

                case 6: // communication ok again
                    syncPtpRoutingTables(p.getSourceAddress());
                    notifyListeners(4, new Boolean(true));
                    break;

                case 7: // retry count back to normal
                    notifyListeners(5, new Boolean(true));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Adds the NPCI to a packet and sends it out over the network, or handles it
     * locally if it is addressed to this device.
     *
     * @param genericPacket the packet to send
     */
    protected final void processOutgoingMessage(Packet genericPacket) {
        // Only BACnetPacket is handled; any other Packet type throws ClassCastException here.
        BACnetPacket p = (BACnetPacket) genericPacket;

        byte control = 0;

        p.setSourceAddress(getAddress());

        if (p.getPacketType() == 2) {
            control |= 0x80;   // This is a network layer message
            myProtocol.getStatGroup().addOut(p.getBuffer().getBufferSize());
        }

        if (p.getDataExpectingReply())
            control |= 0x04;

        if (trace.verbose)
            trace.info("Outgoing message. My address is " + getAddress().toString(MediaType.UNKNOWN)
                    + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));

        // Loopback: a packet for our own address goes straight back up without touching the wire,
        // except over an Rnet data link, which must carry it.
        if (p.getDestinationAddress().equals(getAddress()) &&
                !(myDataLink instanceof BACnetDataLinkRnet)) {

            // Messages addressed to this device are handled locally unless the data link is an Rnet connection.

            if (trace.detail)
                trace.info("Message is directed to me. My address is " + getAddress().toString(MediaType.UNKNOWN)
                        + " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));

            if (p.getPacketType() == 1) {
                myAppLayer.processReceived(p);

            } else if (p.getPacketType() == 2) {
                processNetworkLayerMessage(p);
            }

            return;
        }

        // Our destination address node address does not permit us to determine whether this packet was intended for me or not
        // so we check the network address here to see whether it is a packet directed to this module
        int destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();

        // Global broadcast (0xFFFF), or our own network with an empty MAC, goes out as a local
        // data link broadcast.
        if ((destinationNetwork == 0xFFFF) || ((destinationNetwork == getMyNetwork() && (p.getDestinationAddress().getLen() == 0)))) {
            //The packet is only to be broadcast on our local network
            p.setDLDestinationAddress(new BACnetAddress(0xFFFF, null));

        } else if (p.getDLDestinationAddress() == null) {
            //Find the router address to send the packet to
            if (isNonLocalTraffic(destinationNetwork)) {

                // A remote network is reached through a router found in the device's bindings.
                p.setDLDestinationAddress(myDevice.getNetBinding(destinationNetwork, 0));

                // With no router known, the packet is still sent straight to the module's MAC, and
                // the failure is logged.
                if (p.getDLDestinationAddress() == null) {
                    //We could not find router address.  We have to send packet directly to module
                    p.setDLDestinationAddress(new BACnetAddress(
                            destinationNetwork,
                            p.getDestinationAddress().getMacAddress()));

                    if (trace.general)
                        trace.error("GetRouterAddress failed. We will not use the router but send it directly.");

                    CommEnvironment.logError(4015,
                            "Could not get router address.  Sending message directly to " +
                                    p.getDLDestinationAddress().toString(MediaType.UNKNOWN));

                }
            } else { //must only use local network addresses
                p.setDLDestinationAddress(new BACnetAddress(
                        destinationNetwork,
                        p.getDestinationAddress().getMacAddress()));
            }
        }


        //Add Npci settings
        if (myDataLink.isHalfRouter()) {
            control |= 0x08;//source specifier
        }
        if (isNonLocalTraffic(destinationNetwork)) {
            control |= 0x20;//destination specifier
        }


        // Now that we know the DLC address, we can add in any destination and source info to the NPCI
        if ((control & 0x20) != 0) {
            // The hop count goes in first so that it lands after the source field.
            p.writeHeaderByte((byte) 0xFF); //Set max router hops
        }
        if ((control & 0x08) != 0) {
            writeNpciAddress(p, getAddress());
        }
        if ((control & 0x20) != 0) {
            writeNpciAddress(p, (BACnetAddress) p.getDestinationAddress());
        }

        //Complete NPCI data writing
        p.writeHeaderByte(control);
        p.writeHeaderByte((byte) 0x01);  //Set protocol version number

        // Set the code for the DLC packet: unicast if a MAC address is given, otherwise broadcast.
        if (p.getDestinationAddress().getLen() != 0 && p.getDestinationAddress().getMacAddress() != null)
            p.setBVLCType((byte) 10);
        else
            p.setBVLCType((byte) 11);

        // Send packet to the Data Link Layer ...
        myDataLink.send(p);

    }

    private BACnetAddress getAddress() {
        return (BACnetAddress) myDataLink.getAddress();
    }

    private int getMyNetwork() {
        // -1 means no configured network, so the data link address's network is used instead.
        if (myRealNetworkNumber == -1) {
            return getAddress().getNetwork();
        } else {
            return myRealNetworkNumber;
        }
    }

    //Currently we are just supporting one instance of the app layer
    private void giveToAppLayer(Packet p) {
        myAppLayer.processReceived(p);
    }

    /**
     * Handles a packet received from the data link layer: reads the NPCI and passes the
     * message on to the network layer handling or up to the application layer.
     */
    protected void processIncomingMessage(Packet genericPacket) {
        byte bControl;


        BACnetPacket p = (BACnetPacket) genericPacket;

        try {

            // Check to see whether the version number is correct for bacnet.
            if (p.readByte() != 0x01)
                return;

            // Reads the control octet
            bControl = p.readByte();

            if ((bControl & 0x20) != 0) { // Bit 0x20 Destination specifier present
                p.setDestinationAddress(readNpciAddress(p));
            }
            // The destination data link address can always be found in the source address of the packet
            p.setDLDestinationAddress(p.getSourceAddress());

            if ((bControl & 0x08) != 0) { // Bit 0x08 Source specifier present
                Address effectiveSource = myDataLink.getEffectiveSourceAddress(readNpciAddress(p));
                p.setSourceAddress(effectiveSource);

                // Use the source network to update our routing table
                // We can probably assume this to be an ip router, port, or gateway
                if (((BACnetAddress) p.getSourceAddress()).getNetwork() != 0 &&
                        p.getDLDestinationAddress() != null) {
                    BACnetRouterAddress address = new BACnetRouterAddress(
                            ((BACnetAddress) p.getSourceAddress()).getNetwork(),
                            p.getDLDestinationAddress().getMacAddress(),
                            0, 0);
                    myDevice.addNetBinding(address, true);
                }
            }

            if ((bControl & 0x20) != 0) { // Bit 0x20 Destination specifier present

                // The hop count is read and ignored
                p.readByte();

                int destinationNet = ((BACnetAddress) p.getDestinationAddress()).getNetwork();

                // Packets for another specific network are dropped, since this layer does not
                // forward.
                if (destinationNet != 0 &&
                        destinationNet != this.getMyNetwork() &&
                        destinationNet != 0xFFFF) {
                    return;
                }

                // Count broadcasts
                if (destinationNet == 0xFFFF) {
                    //This is a defined broadcast network number
                    myProtocol.getStatGroup().updateBroadcast();

                } else if (destinationNet == this.getMyNetwork()) {

                    byte[] mac = ((BACnetAddress) p.getDestinationAddress()).getMacAddress();
                    if (mac == null || mac.length == 0) {
                        myProtocol.getStatGroup().updateBroadcast();
                    }
                }
            }


            if ((bControl & 0x80) != 0) {
                processNetworkLayerMessage(p);
            } else {
                // Upper layers need a source, so a missing one is logged and our own data link
                // address is used in its place.
                if (p.getSourceAddress() == null) {
                    CJProduct.logFault("Source address is NULL and passing it up to AppLayer!!! " + p.dump(trace));
                    p.setSourceAddress(myDataLink.getAddress());  //Should be the third party modules address
                }
                // The packet is an application layer packet so it is ready to send up
                giveToAppLayer(p);
            }
        } catch (CommException e) {
            String msg = "Error occured while processing incoming message from module " + p.getSourceAddress() + ".  Message ignored.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);

            if (trace.verbose)
                trace.info("NL.processIncomingMessage Error:" + e + " " + p.dump(trace));
        }
    }

    /**
     * Network 0 is the local network, so it never counts as non-local.
     */
    private boolean isNonLocalTraffic(int netNumber) {
        return netNumber != 0 && netNumber != this.getMyNetwork();
    }

    private void processNetworkLayerMessage(BACnetPacket p) {
        int bType;
        BACnetRouterAddressBinding addressBinding = null;
        BACnetRouterAddress address = null;
        BACnetRejectMessage rejectMessage;
        int network = 0;
        int status = 0;
        int performance = 0;
        int reason = 0;

        try {
            myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());

            // When acting as a half router, this layer also answers Who-Is-Router,
            // Initialize-Routing-Table and connection requests; otherwise only router
            // announcements and rejects are handled.
            if (myDataLink.isHalfRouter()) {

                bType = p.readByte();

                switch (bType) {
                    case 0x00: // Who Is Router To Network
                        // An empty payload means the query is for any network, and network stays
                        // 0.
                        if (p.getPacketSize() != 0) {
                            //We have a destination network specified
                            network = readNetwork(p);
                        }

                        // The request packet is reused for the reply, so the write pointers are
                        // reset before the I-Am-Router body is written.
                        if (network == 0 || network == this.getMyNetwork()) {
                            //It is a broadcast or in our network so lets send back that we are the router
                            p.setDestinationAddress(p.getSourceAddress());
                            p.resetWritePointers();

                            p.writeByte((byte) 0x01);                  // message type: IAmRouterToNetwork
                            p.writeByte((byte) (this.getMyNetwork() >> 8));
                            p.writeByte((byte) this.getMyNetwork());
                            p.setDataExpectingReply(false);
                            p.setPacketType(2);

                            processOutgoingMessage(p);
                        }
                        break;
                    case 0x01: // I Am Router To Network
                        // One I-Am-Router message may list several networks, 2 bytes each; each is
                        // bound to the sender's MAC and reported.
                        while (p.getPacketSize() != 0) {
                            network = readNetwork(p);
                            status = 1;

                            address = new BACnetRouterAddress(
                                    network,
                                    p.getSourceAddress().getMacAddress(),
                                    status,
                                    0);

                            if (trace.verbose)
                                trace.info("I-AM-ROUTER-TO-NETWORK received: network = "
                                        + network);

                            myDevice.addNetBinding(address, true);
                            notifyListeners(2, address);
                        }

                        break;
                    case 0x02: // I Could Be Router To Network
                        network = readNetwork(p);
                        // The performance byte follows the network; it is stored as status 2 and
                        // reported on listener channel 1.
                        performance = p.readByte();
                        status = 2;

                        address = new BACnetRouterAddress(
                                ((BACnetAddress) p.getSourceAddress()).getNetwork(), //Should always be network zero here
                                p.getSourceAddress().getMacAddress(),
                                status,
                                performance);

                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        notifyListeners(1, addressBinding);

                        break;

                    case 0x03: // Reject Message To Network
                        // The reason byte comes before the network; the reject is reported on
                        // listener channel 3.
                        reason = p.readByte();
                        network = readNetwork(p);
                        status = 3;

                        address = new BACnetRouterAddress(
                                ((BACnetAddress) p.getSourceAddress()).getNetwork(), //Should always be network zero here
                                p.getSourceAddress().getMacAddress(),
                                status,
                                0);

                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        rejectMessage = new BACnetRejectMessage(reason, addressBinding);
                        notifyListeners(3, rejectMessage);
                        break;

                    case 0x06: // Initialize Routing Table
                        p.setDestinationAddress(p.getSourceAddress());
                        p.resetWritePointers();

                        p.writeByte((byte) 0x07);                  // message type: Initialize Routing Table Ack
                        // The ack carries a zero port count, meaning an empty routing table.
                        p.writeByte((byte) 0x00);
                        p.setDataExpectingReply(false);
                        p.setPacketType(2);

                        processOutgoingMessage(p);

                        break;

                    case 0x08: // Establish Connection To Network
                        myDataLink.DL_CONNECT_request();
                        break;

                    case 0x09: // Disconnect Connection To Network

                        myDataLink.DL_DISCONNECT_request();
                        break;

                    default:
                        break;

                }

            } else {
                // Not acting as a half router

                bType = p.readByte();

                switch (bType) {
                    case 0x01: // I Am Router To Network
                        while (p.getPacketSize() != 0) {
                            network = readNetwork(p);
                            status = 1;

                            address = new BACnetRouterAddress(
                                    network,
                                    p.getSourceAddress().getMacAddress(),
                                    status,
                                    0);

                            if (trace.verbose)
                                trace.info("I-AM-ROUTER-TO-NETWORK received: network = "
                                        + network);

                            myDevice.addNetBinding(address, true);
                            notifyListeners(2, address);
                        }

                        break;
                    case 0x02: // I Could Be Router To Network
                        network = readNetwork(p);
                        performance = p.readByte();
                        status = 2;

                        address = new BACnetRouterAddress(
                                ((BACnetAddress) p.getSourceAddress()).getNetwork(), //Should always be network zero here
                                p.getSourceAddress().getMacAddress(),
                                status,
                                performance);

                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        notifyListeners(1, addressBinding);

                        break;

                    case 0x03: // Reject Message To Network
                        reason = p.readByte();
                        network = readNetwork(p);
                        status = 3;

                        address = new BACnetRouterAddress(
                                ((BACnetAddress) p.getSourceAddress()).getNetwork(), //Should always be network zero here
                                p.getSourceAddress().getMacAddress(),
                                status,
                                0);

                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        rejectMessage = new BACnetRejectMessage(reason, addressBinding);
                        notifyListeners(3, rejectMessage);
                        break;

                    default:
                        break;

                }

            }

        } catch (CommException e) {
            if (trace.general) trace.error("Error occured while processing network layer message", e);
            e.logError("Unexpected data from module " + p.getSourceAddress() + ".  Failure Reason: bad network layer message: " + e.getReason());
        }
    }

    /**
     * Writes backwards because header bytes are prepended: MAC bytes last to first, then length,
     * network low byte, then high. This gives network high, network low, length, MAC on the wire.
     * Network 0 writes nothing.
     */
    private void writeNpciAddress(BACnetPacket p, BACnetAddress address) {

        if (address.getNetwork() != 0) {
            for (int i = address.getLen(); i != 0; i--)
                p.writeHeaderByte(address.getMacAddress()[i - 1]);

            p.writeHeaderByte((byte) address.getLen());     // MAC length
            p.writeHeaderByte((byte) address.getNetwork());
            p.writeHeaderByte((byte) (address.getNetwork() >> 8));
        }
    }

    /**
     * Reads network (big-endian), MAC length, then MAC. A zero length leaves the MAC unset, which
     * marks a broadcast on that network.
     */
    private BACnetAddress readNpciAddress(BACnetPacket p)
            throws CommException {

        BACnetAddress address = new BACnetAddress();

        address.setNetwork((int) (p.readByte() & 0x00FF) << 8);
        address.setNetwork(address.getNetwork() + (int) (p.readByte() & 0x00FF));

        int length = p.readByte() & 0x00FF;
        if (length != 0) {

            byte[] newMac = new byte[length];
            for (int i = 0; i < length; i++)
                newMac[i] = p.readByte();

            address.setMacAddress(newMac);
        }

        return address;
    }

    private void sendRejectToNetwork(BACnetPacket p, int network) throws CommException {
        // Assume packet buffer is at APDU, send it back...
        p.resetWritePointers();
        p.setDestinationAddress(p.getSourceAddress());
        p.writeByte((byte) 0x03);  // Message Reject to Network
        p.writeByte((byte) 0x01);
        p.writeByte((byte) (network >> 8));
        p.writeByte((byte) network);
        p.setDataExpectingReply(false);
        p.setPacketType(2);
        processOutgoingMessage(p);
    }


    /**
     * The & 0xFF masks stop sign extension; for example bytes 0xFF 0x01 give 65281, not a negative
     * value.
     */
    private int readNetwork(BACnetPacket p) throws CommException {
        return ((p.readByte() & 0xFF) << 8) | (p.readByte() & 0xFF);
    }

    /**
     * When acting as a half router, announces our network to the given point-to-point peer
     * with an I-Am-Router-To-Network message.
     *
     * @param source the bacnet address of the peer device
     */
    protected void syncPtpRoutingTables(Address source) {
        // Only a half router announces its network; on other data links this does nothing.
        try {
            if (myDataLink.isHalfRouter()) {
                BACnetPacket p = new BACnetPacket();
                p.setDestinationAddress(source);

                p.writeByte((byte) 0x01);                  // message type: IAmRouterToNetwork
                p.writeByte((byte) (this.getMyNetwork() >> 8));
                p.writeByte((byte) this.getMyNetwork());
                p.setDataExpectingReply(false);
                p.setPacketType(2);
                processOutgoingMessage(p);
            }
        } catch (CommException e) {
            String msg = "Internal error occurred sending IAmRouter to network.";
            if (trace.general) trace.error(msg, e);
            e.logError(msg);
        }
    }

}
