package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.NetLayer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * Network layer for BACnet. It builds and parses the NPCI header around each packet, decides
 * whether a packet is handled locally, broadcast, or sent to a router, and decodes network layer
 * messages. Every outgoing path ends in processOutgoingMessage, and every incoming frame reaches
 * processIncomingMessage through checkReceiveQueue.
 */
public class BACnetNetLayer extends NetLayer
{
    private static final CJTrace trace = new CJTrace(BACnetNetLayer.class);
    private BACnetDataLink myDataLink;
    private BACnetTSMLayer myTSMLayer;
    private BACnetDevice myDevice;
    private BACnetProtocol myProtocol;
    /**
     * Non-null when this node routes between networks. Several branches below forward, rewrite or
     * answer traffic only when it is set.
     */
    private IRouter myRouter = null;

    /**
     * Set once by setDownNetworkStatus and never cleared in this class.
     */
    private boolean downNetwork = false;
    private static final byte PORT_INFO_VERSION = 2;

    /**
     * The datalink, TSM layer and device are taken from the protocol before super.init() runs, so
     * they are available to anything the base class starts.
     */
    public void init(BACnetProtocol protocol) {
        myProtocol = protocol;
        myDataLink = protocol.getDataLink();
        myTSMLayer = protocol.getTSMLayer();
        myDevice = protocol.getDevice();
        super.init();
    }

    public String toString(){
        return "BACnetNetLayer (" + getMyNetwork() + ") (" + getAddress() + ") ";
    }
    //////////////
    // Stuff to support sending messages to NetLayer
    ////////////////

    public void setRouter(IRouter router) {
        myRouter = router;
    }

    public void start(String portName) {
        super.start(portName);
    }


    /**
     * The datalink port is closed before the base class shuts down. The field is then nulled, so
     * any later send or queue check on this layer throws a NullPointerException.
     */
    public void close() {
        // Before spinning down we need to close down the datalink port.
        myDataLink.close();
        super.close();
        myDataLink = null;
    }

    /////////////
    // The following methods are for initiating activities from this protocol
    // stack.  For example:  to initiate an network layer message
    ////////////////

    /**
     * used for establishing a connection with another device on the network.
     */
    public void sendEstablishConnectionToMe() {
        myDataLink.DL_CONNECT_request();
    }

    public void sendDisconnectConnectionToMe() {
        myDataLink.DL_DISCONNECT_request();
    }

    /**
     * Network layer function to enable a connection with another device
     * on the network
     *
     */
    public void sendEstablishConnectionToNetwork(BACnetAddress addr, int network)
    {

        // Create the EstablishConnectionToNetwork Network Layer Message
        BACnetPacket p = new BACnetPacket();
        // The network number goes out big-endian in two bytes. For example, network 1000 (0x03E8)
        // is written as 0x03 and then 0xE8.
        p.setDestinationAddress(addr);
        try {
            // Message type 8 is Establish-Connection-To-Network. It is followed by the two network
            // bytes and a termination time byte.
            p.writeByte((byte) 8);
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) network);  // The lower Byte of the network number
            p.writeByte((byte) 0xFF);  // Termination time value
            p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
            processOutgoingMessage(p);
        } catch (CommException e){
            String msg = "Internal error occurred sending a request for EstablishConnectionToNetwork.";
            if(trace.general)
                trace.error(msg,e);
            e.logError(msg);
        }
    }

    /**
     * Network layer function to disable a connection with another device
     * on the network
     *
     */
    public void sendDisconnectConnectionToNetwork(BACnetAddress addr, int network)
    {

        // Create the DisconnectConnectionToNetwork Network Layer Message
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);
        try {
            // Message type 9 is Disconnect-Connection-To-Network. It is followed only by the two
            // network bytes.
            p.writeByte((byte) 9);
            p.writeByte((byte) (network >> 8));
            p.writeByte((byte) network);  // The lower Byte of the network number

            p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
            processOutgoingMessage(p);
        } catch (CommException e){
            String msg = "Internal error occurred sending a request for DisconnectConnectionToNetwork.";
            if(trace.general)
                trace.error(msg,e);
            e.logError(msg);
        }
    }

    public static class BACnetPortInfo{
        int dnet;
        int pid;
        int plen;
        byte [] pinfo;

        BACnetPortInfo(int dnet, int pid, int plen, byte [] pinfo){
            this.dnet = dnet;
            this.pid = pid;
            this.plen = plen;
            this.pinfo = pinfo;
        }
        public String toString(){
            // plen is not printed, because it always equals pinfo.length when the object is built
            // from a received routing table.
            return dnet +" : "+pid+" : "+BACnetDebug.tsByteArray(pinfo,0);
        }
    }
    /**
     * Network layer function to identify the best path to reach a particular device
     * on the network
     *
     */
    public void sendWhoIsRouter(BACnetAddress dest, int network)  {
        // Create the WhoIsRouter Network Layer Message
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(dest);
        try
        {
            // Message type 0 is Who-Is-Router-To-Network. A negative network leaves out the
            // network bytes, so the request covers every network.
            p.writeByte((byte) 0);
            if (network > -1) {
                p.writeByte((byte) (network >> 8));
                p.writeByte((byte) network);
            }
            p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
            processOutgoingMessage(p);
        } catch (CommException e) {
            String msg = "Internal error occurred sending a request for WhoIsRouter.";
            if(trace.general)
                trace.error(msg,e);
            e.logError(msg);
        }
    }

    /**
     * Network layer function to identify the best path to reach a particular device
     * on the network
     *
     */
    public void sendWhoIsRouter(int network) {
       // Network 0 with no MAC gives a destination with no remote network. processOutgoingMessage
       // sends this on the local network without a DNET field.
       sendWhoIsRouter(new BACnetAddress(0,null),network);
    }

    /**
     * Network layer function to request the routing table of a device
     * on the network
     *
     * @return the port information from the reply, empty if none was received
     */
    public List<BACnetPortInfo> sendInitializeRoutingTable(BACnetAddress destination) {
        List<BACnetPortInfo> pinfo_list = new ArrayList<BACnetPortInfo>();
        // Create the InitializeRoutingTable Network Layer Message
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(destination);
        try {
            // Initialize-Routing-Table with a port count of 0 acts as a query. The reply (type 7)
            // is picked up in processNetworkLayerMessage and handed to the waiting call below.
            p.writeByte((byte) 6);
            p.writeByte((byte) 0);
            // The expecting-reply flag sets control bit 0x04 in processOutgoingMessage.
            p.setDataExpectingReply(true);
            p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
            // This blocks for up to retries × APDU timeout. When no answer arrives it throws, the
            // catch below logs the error, and the method returns an empty list.
            Buffer buffer = sendNetworkMessageAndWaitWithRetries(p);
            int ports = buffer.readByte();
            for (int i = 0; i < ports; i++)
            {
                // Each port entry is a DNET (two bytes, big-endian), a port id byte, a length byte
                // and that many info bytes. For example, 0x00 0x05 0x01 0x02 0xAA 0xBB gives dnet
                // 5, pid 1 and two info bytes.
                int dnet = ((buffer.readByte() & 0xFF) << 8) | (buffer.readByte() & 0xFF);
                int pid = buffer.readByte();
                // The length is masked, so it reads as 0..255 and never as a negative array size.
                int plen = buffer.readByte() & 0xFF;
                byte[] pinfo = new byte[plen];
                for (int j = 0; j < plen; j++)
                    pinfo[j] = buffer.readByte();
                pinfo_list.add(new BACnetPortInfo(dnet, pid, plen, pinfo));
            }

        }catch (CommException e) {
            String msg = "Internal error occurred sending a request for WhoIsRouter.";
            if(trace.general)
                trace.error(msg,e);
            e.logError(msg);
        }

        return pinfo_list;
    }

    /**
     * Network layer function to send a RequestRouterPortInfo message to a specific device
     * on the network
     *
     * @param net The BACnet network number to send the message to, -1 for a global broadcast
     */
    public void sendRequestRouterPortInfo(int net)
    {
        // A value of -1 becomes the global broadcast network 0xFFFF.
        BACnetAddress addr = getBACnetAddress(net);
        sendRequestRouterPortInfoTo(addr);
    }

    /**
     * Network layer function to send a RequestRouterPortInfo message to a specific device
     * on the network
     *
     * @param net The network number to send the message to
     * @param mac The MAC Address to send the message to
     */
    public void sendRequestRouterPortInfo(int net, byte[] mac)   {

        BACnetAddress addr = new BACnetAddress(net, mac);
        sendRequestRouterPortInfoTo(addr);
    }

    private void sendRequestRouterPortInfoTo(BACnetAddress addr)   {
        // Create the sendRequestRouterPortInfo Network Layer Message
        BACnetPacket p = new BACnetPacket();
        p.setDestinationAddress(addr);
        try{
            // RequestRouterInfo is a proprietary Message
            p.writeByte((byte) 0X82);

            // There are two bytes of Vendor ID which follow the proprietary Message Byte
            // The First is the Most Significant.
            int vendorID = myDevice.getVendorIdentifier();
            p.writeByte((byte) (0 >> 8));
            p.writeByte((byte) vendorID);


            // Protocol Version
            p.writeByte(PORT_INFO_VERSION);
            p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
            // Now Send it
            processOutgoingMessage(p);
        } catch (CommException e){
            String msg = "Internal error occurred sending a request for RouterPortInfo.";
            if(trace.general)
                trace.error(msg,e);
            e.logError(msg);
        }
    }

    private BACnetAddress getBACnetAddress(int net)   {

        // -1 maps to 0xFFFF, the BACnet global broadcast network.
        if (net == -1) {
            // BroadCast
            return new BACnetAddress(0xFFFF, null);
        }
        else {
            return new BACnetAddress(net, null);
        }
    }


    /**
     * Method which checks to see if there is an incoming packet waiting for
     * this network layer
     */
    protected void checkReceiveQueue()  {
        // The queue is polled with a 1000 ms limit, so this returns without a packet when nothing
        // arrives in that time.
        Packet p = myDataLink.checkQueue(1000);
        if (p != null) {
            // forward it to the relevant process to handle a message;
            // types 4 to 7 report connection state changes of the datalink
            switch (p.getPacketType()) {
                // Types 1 (application) and 2 (network layer) are outbound requests that were
                // queued on the datalink. Type 3 is a received frame.
                case Packet.PACKET_TYPE_APDU:
                case Packet.PACKET_TYPE_NPDU:
                    processOutgoingMessage(p);
                    break;
                case Packet.PACKET_TYPE_LPDU:
                    processIncomingMessage(p);
                    break;
                // On types 4 and 6 a half router also announces its network to the peer before
                // listeners are told. Both types notify listeners with event 4, with false and
                // true respectively. Types 5 and 7 notify with event 5 the same way.
                case Packet.PACKET_TYPE_CONNECT_INDICATION:
                    syncPtpRoutingTables(p.getSourceAddress());
                    notifyListeners(StackListener.SL_CONNECTED,new Boolean(false));
                    break;
                case Packet.PACKET_TYPE_DISCONNECT_INDICATION:
                    notifyListeners(StackListener.SL_DISCONNECTED,new Boolean(false));
                   break;
                case Packet.PACKET_TYPE_CONNECT_CONFIRM:
                    syncPtpRoutingTables(p.getSourceAddress());
                    notifyListeners(StackListener.SL_CONNECTED,new Boolean(true));
                    break;
                case Packet.PACKET_TYPE_DISCONNECT_CONFIRM:
                    notifyListeners(StackListener.SL_DISCONNECTED,new Boolean(true));
                    break;
                default:
                    break;
            }
        }


    }

    ////////////////
    // The following methods are required to send messages to other devices on the network
    ////////////////

    /**
     * Public method to send a Packet, thus caller does not need to check if the packet is a message
     * for the NetLayer or if it is something to send to the network.
     *
     * @param genericPacket The BACnetPacket to send  If this is addressed to this device then it will be processed
     * locally, otherwise it will be sent to the network.
     */
    public final void processOutgoingMessage(Packet genericPacket)
    {
        // This is a generic message for the Network Layer from the application layer.
        // It could be a message for this node, from this node (broadcast), or a message which needs to be sent to the network.

        // Whenever a message leaves this node, it needs to have the DataLink Address set.

        BACnetPacket p = (BACnetPacket) genericPacket;

        if (trace.detail)
            trace.info("Outgoing: " + p.getSourceAddress() + "->" + p.getDestinationAddress());


        // This stays -1 unless a router relays a packet that already carries a source address.
        int sourceNetwork = -1;
        int destinationNetwork;

        byte control = 0;

        // Are we a router? then the source address information must be set on the message
        if (myRouter != null) {
            // A router keeps an existing source address so that relayed traffic still names its
            // origin. Bit 0x08 (SNET present) is set only when that origin is on another nonzero
            // network.
            if (p.getSourceAddress() != null) {
                // determine the source network
                sourceNetwork = ((BACnetAddress) p.getSourceAddress()).getNetwork();
                // if the source network is not my network
                // then this message originated on another network.
                if (getMyNetwork() != sourceNetwork && sourceNetwork != 0) {
                    // set the source network bit in the control field
                    control |= (byte) BACnet.NPCI_CTRL_SINFO;
                }
            } else {
                // The source Address is not set, so set it so that the message
                // does not appear to come from 0/0.
                p.setSourceAddress(getAddress());
            }

        } else {
            // I am not a router, so the message comes from me.
            p.setSourceAddress(getAddress());
        }

        // if this message is a network layer message, then we need to set the network message bit
        if (p.getPacketType() == Packet.PACKET_TYPE_NPDU) {
            // Bit 0x80 marks the NPDU as a network layer message. Only these messages are counted
            // in the outgoing statistics.
            control |= (byte) BACnet.NPCI_CTRL_NETMSG;
            myProtocol.getStatGroup().addOut(p.getBuffer().getBufferSize());
        }

        // set the Data Expecting Reply Bit
        if (p.getDataExpectingReply()) {
            control |= (byte) BACnet.NPCI_CTRL_DER;
        }

        if (trace.verbose)
            trace.info("Outgoing message. My address is " + getAddress().toString(MediaType.UNKNOWN) +
                    " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));

        // if this message is directed to this device, then it must not be sent to the network, but rather it must
        // be processed locally
        if( p.getDestinationAddress().equals( getAddress() ) && !(myDataLink instanceof BACnetDataLinkRnet))
        {
            if (trace.detail)
                trace.info("Message is directed to me. My address is " + getAddress().toString(MediaType.UNKNOWN) +
                       " destination is " + p.getDestinationAddress().toString(MediaType.UNKNOWN));

            // application layer messages go to the transaction layer,
            // network layer messages are handled here

            if( p.getPacketType() == Packet.PACKET_TYPE_APDU)
                myTSMLayer.processReceived( p );
            else if( p.getPacketType() == Packet.PACKET_TYPE_NPDU)
                processNetworkLayerMessage( p );

            // Locally delivered packets get no header and never reach the datalink.
            return;
        }

        // Determine the message destination network
        destinationNetwork = ((BACnetAddress) p.getDestinationAddress()).getNetwork();

        // DNET 0xFFFF is a global broadcast. Our own network with a zero-length MAC is a local
        // broadcast. Both are sent as a datalink broadcast.
        if (destinationNetwork == 0xFFFF ||
                (destinationNetwork == getMyNetwork() &&
                        p.getDestinationAddress().getLen() == 0)) {
            // This is a Broadcast within the reach of our own network
            p.setDLDestinationAddress(new BACnetAddress(0xFFFF, null));
        } else {
            // The message might be destined for this network
            // or for a remote device that is reachable by a BACnet router on our network.
            // Figure out who we send the message to at the datalink level.
            if( p.getDLDestinationAddress() == null )
            {

                // Traffic for another nonzero network goes to the router bound for that network in
                // the address binding table.
                if( isNonLocalTraffic( destinationNetwork ) )
                {
                    // need to send the message to the router for that network
                    p.setDLDestinationAddress( myDevice.getAddressBindingTable().getNetBinding( destinationNetwork, 0 ) );

                    // We have no router for this network
                    if( p.getDLDestinationAddress() == null )
                    {
                        // use the destination address so that the message might at least make
                        // half way
                        p.setDLDestinationAddress(
                                new BACnetAddress( destinationNetwork,
                                        ( ( BACnetAddress ) p.getDestinationAddress() ).getMacAddress() ) );

                           // With no router bound, the frame is sent to the final MAC on the local
                           // link and logged as error 4015.
                           if( trace.general )
                               trace.error( "GetRouterAddress failed. We will not use the router but send it " +
                                    "directly." );
                            CommEnvironment.logError(ErrorNumber.ADDRESS_ERROR,
                                    "Could not get router address.  Sending message directly to "
                                    +p.getDLDestinationAddress().toString(MediaType.UNKNOWN));
                    }
                }
                else  //dnet=0, or our own network
                {
                    // the destination should be the dlEndPt address
                    p.setDLDestinationAddress(
                            new BACnetAddress( destinationNetwork,
                                    (    (BACnetAddress) p.getDestinationAddress()
                                                ).getMacAddress() ) );
                }
            }
        }


        if (myRouter != null) {
        }


        // A half router adds the source network (bit 0x08), so the far side learns where the
        // packet came from; a source on network 0 has no SNET to write (see writeNpciAddress).
        if (myDataLink.isHalfRouter() && ((BACnetAddress) p.getSourceAddress()).getNetwork() != 0) {
            control |= (byte) BACnet.NPCI_CTRL_SINFO;
        }

        // When the destination is on another nonzero network, the DNET fields and the hop count
        // are added.
        boolean destfromanothernetwork = isNonLocalTraffic(destinationNetwork);

        // the destination is on another network, so the destination network bit is needed
        if (destfromanothernetwork) {
            control |= (byte) BACnet.NPCI_CTRL_DINFO;
        }

        // The header is written back to front.
        if ((control & (byte) BACnet.NPCI_CTRL_DINFO) != 0) {
            // hop count
            p.writeHeaderByte((byte) 0xFF);
        }
        //if we have relayed a message
        if ((control & (byte) BACnet.NPCI_CTRL_SINFO) != 0) {
            // the original source of the message
            writeNpciAddress(p, (BACnetAddress) p.getSourceAddress());
        }
        // The destination is written after the source, so it ends up in front of the source on the
        // wire.
        if ((control & (byte) BACnet.NPCI_CTRL_DINFO) != 0) {
            writeNpciAddress(p, (BACnetAddress) p.getDestinationAddress());
        }

        // The control byte must be prepended after every optional field and before the version, so
        // that it ends up second on the wire.
        p.writeHeaderByte(control);

        // set the Protocol Version
        p.writeHeaderByte((byte) 1);

        // unicast or broadcast BVLC type

        if ((p.getDestinationAddress().getLen() != 0) && (p.getDestinationAddress().getMacAddress() != null))
            p.setBVLCType((byte) BACnet.BVLC_ORIGINAL_UNICAST_NPDU);
        else {
            p.setBVLCType((byte) BACnet.BVLC_ORIGINAL_BROADCAST_NPDU);
        }


        if (trace.verbose)
            trace.info("Outgoing DL Send: " + p.getSourceAddress() + "->" + p.getDestinationAddress() + " DL: " + myDataLink);

        // send it out on the communication network
        myDataLink.send(p);
    }

    private BACnetAddress getAddress()  {
        return (BACnetAddress) myDataLink.getAddress();
    }


    /**
     * Method for returning the network number of the device.
     * Uses the network number of the protocol if one is set,
     * otherwise the network of the datalink address.
     */
    public int getMyNetwork()
    {
        // A protocol network number of -1 means none was configured, so the datalink address
        // supplies the network.
        if (myProtocol.getNetworkNumber() == -1) {
            return getAddress().getNetwork();
        } else {
            return myProtocol.getNetworkNumber();
        }
    }


    // My connections are only up, if I have not had a major fault on the down network
    private boolean amIUpNetwork()
    {
        return !downNetwork;
    }


    public void setDownNetworkStatus()
    {
        downNetwork = true;
    }


    private void updateBroadcastStatistics(BACnetAddress destinationAddress) {
        int destinationNet = destinationAddress.getNetwork();
        // A packet counts as a broadcast when it goes to the global network 0xFFFF, or to our own
        // network with an empty or null MAC.
        if (destinationNet == 0xFFFF)
            myProtocol.getStatGroup().updateBroadcast();
        else {
            if (destinationNet == getMyNetwork()) {
                byte [] mac = destinationAddress.getMacAddress();
                if (mac == null || mac.length == 0)
                    myProtocol.getStatGroup().updateBroadcast();
            }
        }
    }

    /**
     * This method processes an incoming message, in other words a
     * message coming from the network.
     *
     * @param genericPacket The BACnetPacket which we need to process.
     */
    public void processIncomingMessage(Packet genericPacket) {
        // The bytes are read in wire order: version, control, destination, source, hop count.
        // Reading them in any other order would misparse the header.
        BACnetPacket p = (BACnetPacket) genericPacket;

        if (trace.detail)
            trace.info("Incoming: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

        // When we receive an incoming message, we must determine if
        // it is for this device or a Network Layer Message.

        try {
            // The First byte of the incoming packet must be a version number of the
            // BACnet Protocol
            // If this is not correct then the packet is ignored.
            if (p.readByte() != 1) {
                // Frames whose first byte is not protocol version 1 are dropped silently.
                return;
            }

            // Next comes the control byte.
            byte bControl = p.readByte();

            // See what the Control byte has to say
            BACnetAddress da = null;
            if ((bControl & (byte) BACnet.NPCI_CTRL_DINFO) != 0) {
                // we have a destination network address at the BACnet
                // Address NPCI level (which may be different than the DL address of this device..).
                da = readNpciAddress(p);
                p.setDestinationAddress(da);
            }

            // Replies go back to the datalink source of the packet
            p.setDLDestinationAddress(p.getSourceAddress());

            // if there is a source network address
            if ((bControl & BACnet.NPCI_CTRL_SINFO) != 0)  {
                // Read the source network address from the incoming packet
                Address effectiveSource = myDataLink.getEffectiveSourceAddress(readNpciAddress(p));
                p.setSourceAddress(effectiveSource);

                // A source on another network that arrived through a known neighbour teaches us
                // that neighbour is a router to that network. The binding is cached for later
                // outgoing traffic.
                if (((BACnetAddress) p.getSourceAddress()).getNetwork() != 0  &&
                        p.getDLDestinationAddress() != null)
                {
                   // we cannot do binding cache for a device when we do not know its DL address.

                    BACnetRouterAddress address = 
                        	new BACnetRouterAddress(
                        			( ( BACnetAddress ) p.getSourceAddress() ).getNetwork(),
                        			p.getDLDestinationAddress().getMacAddress(),
                        			0,
                        			0 );
                    // binding cache this entry.
                    myDevice.getAddressBindingTable().addNetBinding(address, true);
                }
            }

            int hopCount = 0;
            if ((bControl & BACnet.NPCI_CTRL_DINFO) != 0) // destination network address
            {
                // The hop count is read only to move past it. Skipping the read would shift every
                // later byte.
                hopCount = p.readByte(); //we gotta read even if we don't process

                updateBroadcastStatistics((BACnetAddress) p.getDestinationAddress()); //record statistics in
                //advance of possible routing decision

                //if not for me or global broadcast
                int destinationNet = ((BACnetAddress) p.getDestinationAddress()).getNetwork();

                // A packet for another specific network that is not addressed to us is forwarded
                // only when this node is a router. The source network is stamped as ours before
                // the TSM layer receives it. A node that is not a router drops it.
                if (destinationNet != 0 && destinationNet != getMyNetwork() &&
                        destinationNet != 0xFFFF &&
                        !p.getDestinationAddress().equals(myDataLink.getAddress())) {

                    if (myRouter != null) {
                        // We are stating that this came from our own network.
                        ((BACnetAddress) p.getSourceAddress()).setNetwork(getMyNetwork());
                        if (trace.detail)
                            trace.info("Sending to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
                        myTSMLayer.processReceived(p);
                    } else {
                        // this is not a router, so we have no idea where to
                        // even send this message
                    }

                    return;
                } else if (destinationNet == 0xFFFF &&  myRouter != null) {
                    if (trace.detail)
                        trace.info("Sending to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());
                    myTSMLayer.processReceived(p);
                    return;
                }
            }

            // network layer message bit
            if ((bControl & 0x80) != 0x00) {
                processNetworkLayerMessage(p);
            } else {
                // The application layer needs a source. When none is present the fault is logged,
                // and the frame is attributed to this node's own address.
                if (p.getSourceAddress() == null) {
                    CJProduct.logFault("Source address is NULL and passing it up to AppLayer!!! " + p.dump(trace));
                    p.setSourceAddress(myDataLink.getAddress());
                }
                if (trace.detail)
                    trace.info("Sending to TSM: " + p.getSourceAddress() + "->" + p.getDestinationAddress());

                // A router fills in a missing destination with its own address on its own network,
                // so later routing decisions have a network number to check.
                if (myRouter != null) {
                    if (p.getDestinationAddress() == null) {
                        if (trace.detail)
                            trace.info("Network to be put on dest = " + getMyNetwork());
                        p.setDestinationAddress(getAddress());
                        ((BACnetAddress) p.getDestinationAddress()).setNetwork(getMyNetwork());
                    }

                }
                myTSMLayer.processReceived(p);
            }
        } catch (CommException e) {
            String msg = "Error occured while processing incoming message from module " + p.getSourceAddress() +
                    ".  Message ignored.";
            if (trace.general)
                trace.error(msg, e);
            e.logError(msg);
            if ( trace.verbose )
                trace.info("NL.processIncomingMessage Error:"+e+" "+p.dump( trace ) );
        }
    }

    /**
     * Network 0 means local and so does our own network number. Anything else is remote, and that
     * includes 0xFFFF.
     */
    private boolean isNonLocalTraffic(int netNumber) {
        // if the destination network is not for the local network
        // or for the network layer, then the message is for someplace else

        if (netNumber != 0 && netNumber != getMyNetwork()) {
            return true;
        }
        return false;

    }

    // Method to decode Network Layer Messages
    private void processNetworkLayerMessage(BACnetPacket p) {
        try {
            int network = 0;
            int status = 0;
            int performance = 0;
            int reason = 0;
            BACnetRouterAddress address = null;
            BACnetRouterAddressBinding addressBinding = null;

            // Every network layer message that is decoded is counted as incoming, whatever its
            // type.
            myProtocol.getStatGroup().addIn(p.getBuffer().getBufferSize());
            // if we are a half way router, then the following
            // network layer messages need to be processed
            if (myDataLink.isHalfRouter()) {
                // Simulating a half way router
                byte type = p.readByte();
                switch (type) {
                    case BACnet.WHO_IS_ROUTER_TO_NETWORK:
                        // who_is must be responded i_am

                        if (p.getPacketSize() != 0) {
                            network = readNetwork(p);
                        }
                        if (network == 0 || network == getMyNetwork()) {
                            // send back an I-Am-Router-To-Network
                            p.setDestinationAddress(p.getSourceAddress());
                            // The received packet is reused for the reply. Resetting the write
                            // pointers drops the old payload before the reply bytes are written.
                            p.resetWritePointers();
                            p.writeByte((byte) 1);
                            p.writeByte((byte) (getMyNetwork() >> 8));
                            p.writeByte((byte) getMyNetwork());
                            p.setDataExpectingReply(false);
                            p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
                            processOutgoingMessage(p);
                        }
                        break;
                    case BACnet.I_AM_ROUTER_TO_NETWORK:
                        //this can be a broadcast or for us, just keep looking
                        while (p.getPacketSize() != 0) {
                            network = readNetwork(p);
                            status = 1;
                            // the sender is the router to this network
                            address = new BACnetRouterAddress(network, p.getSourceAddress().getMacAddress(),
                                    status, 0);
                            if (trace.verbose)
                                trace.info("I-AM-ROUTER-TO-NETWORK received: network = " + network);
                            myDevice.getAddressBindingTable().addNetBinding(address, true);
                            notifyListeners(StackListener.I_AM_ROUTER, address);
                        }
                        break;
                    case BACnet.I_COULD_BE_ROUTER_TO_NETWORK:
                        network = readNetwork(p);
                        performance = p.readByte();
                        status = 2;
                        // The binding records the sender's own network and MAC as the candidate
                        // router. The offered network is kept separately.
                        address = new BACnetRouterAddress(((BACnetAddress) p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(),
                                status, performance);
                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        notifyListeners(StackListener.I_COULD_BE_ROUTER, addressBinding);
                        break;
                    case BACnet.REJECT_MESSAGE_TO_NETWORK:
                        reason = p.readByte();
                        network = readNetwork(p);
                        status = 3; //unreachable
                        address = new BACnetRouterAddress(((BACnetAddress) p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(),
                                status, 0);
                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        BACnetRejectMessage rejectMessage = new BACnetRejectMessage(reason, addressBinding);
                        notifyListeners(StackListener.REJECT_MESSAGE, rejectMessage);
                        break;
                    case BACnet.INITIALIZE_ROUTING_TABLE:
                        p.setDestinationAddress(p.getSourceAddress());
                        p.resetWritePointers();
                        p.writeByte((byte) 7);
                        //no ports to send
                        p.writeByte((byte) 0);
                        p.setDataExpectingReply(false);
                        p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
                        processOutgoingMessage(p);
                        break;
                    case BACnet.INITIALIZE_ROUTING_TABLE_ACK: // Initialize-Routing-Table-Ack, a response for our own request
                        // This is the reply that sendNetworkMessageAndWaitWithRetries waits for.
                        // Taking the same lock means the waiting thread must be inside wait()
                        // (which releases the lock) before this runs, and notify() wakes it.
                        if (myNotification != null) {
                            synchronized (lock_notification) {
                                myNotification.setResults(p);
                                lock_notification.notify();
                            }
                        }
                        break;
                    case BACnet.ESTABLISH_CONNECTION_TO_NETWORK:
                        myDataLink.DL_CONNECT_request();
                        break;
                    case BACnet.DISCONNECT_CONNECTION_TO_NETWORK:
                        myDataLink.DL_DISCONNECT_request();
                        break;
                    default:
                        break;
                }
            } else {
                byte type = p.readByte();

                switch (type) {
                    // 0x82 and 0x83 are the proprietary request and response pair for router port
                    // info. Their format is vendor id, version, then a body.
                    case (byte) BACnet.REQUEST_ROUTER_PORT_INFO: // proprietary Request-Router-Port-Info
                        // We could be a router and receiving this from another
                        if (myRouter != null)
                            myRouter.processRequestRouterPortInfo(p);
                        break;

                    case (byte) BACnet.RESPONSE_ROUTER_PORT_INFO: // proprietary Response-Router-Port-Info
                    {
                        // A null result means the reply had a different vendor id and is ignored.
                        ALCRouterInfo routerInfo = processResponseRouterPortInfo(p);
                        if (routerInfo != null)
                            notifyListeners(StackListener.RESPONSE_ROUTER_PORT_INFO, routerInfo);
                        break;
                    }

                    case BACnet.WHO_IS_ROUTER_TO_NETWORK:
                        if (myRouter != null)
                            myRouter.processWhoIsRouter(p);
                        break;

                    case BACnet.INITIALIZE_ROUTING_TABLE_ACK:
                        if (myNotification != null) {
                            synchronized (lock_notification) {
                                myNotification.setResults(p);
                                lock_notification.notify();
                            }
                        }
                        break;

                    case BACnet.INITIALIZE_ROUTING_TABLE:
                        if (myRouter != null)
                            myRouter.processInitializeRoutingTable(p);
                        break;

                    case BACnet.I_AM_ROUTER_TO_NETWORK:
                        //this can be a broadcast or for us, just keep looking
                        while (p.getPacketSize() != 0) {
                            network = readNetwork(p);
                            status = 1;

                            // the sender is the router to this network
                            address = new BACnetRouterAddress(network, p.getSourceAddress().getMacAddress(),
                                    status, 0);

                            if (trace.verbose)
                                trace.info("I-AM-ROUTER-TO-NETWORK received: network = " + network);
                            myDevice.getAddressBindingTable().addNetBinding(address, true);
                            notifyListeners(StackListener.I_AM_ROUTER, address);
                        }
                        break;

                    case BACnet.I_COULD_BE_ROUTER_TO_NETWORK:
                        network = readNetwork(p);
                        performance = p.readByte();

                        status = 2;
                        address = new BACnetRouterAddress(((BACnetAddress) p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(),
                                status, performance);

                        addressBinding = new BACnetRouterAddressBinding(network, address);
                        notifyListeners(StackListener.I_COULD_BE_ROUTER, addressBinding);
                        break;

                    case BACnet.REJECT_MESSAGE_TO_NETWORK:
                        reason = p.readByte();
                        network = readNetwork(p);
                        status = 3; //unreachable
                        address = new BACnetRouterAddress(((BACnetAddress) p.getSourceAddress()).getNetwork(), p.getSourceAddress().getMacAddress(),
                                status, 0);
                        addressBinding = new BACnetRouterAddressBinding(network, address);

                        BACnetRejectMessage rejectMessage = new BACnetRejectMessage(reason, addressBinding);
                        notifyListeners(StackListener.REJECT_MESSAGE, rejectMessage);
                        // Unlike the half router branch, this branch also logs every reject with
                        // code 4015.
                        CommEnvironment.logError(ErrorNumber.ADDRESS_ERROR,
                                "Received Reject_Message_To_Network: " + rejectMessage);
                        break;

                    default:
                        break;
                }
            }
        } catch (CommException e) {
            if (trace.general)
                trace.error("Error occured while processing network layer message", e);
            e.logError("Unexpected data from module " + p.getSourceAddress() +
                    ".  Failure Reason: bad network layer message: " + e.getReason());
        }
    }

    /**
     * Parses a Response-Router-Port-Info body. Any parse error, or bytes left over at the end,
     * throws a CommException, which the caller logs and then drops the message.
     */
    private ALCRouterInfo processResponseRouterPortInfo(BACnetPacket p) throws CommException  {
        // The two vendor id bytes must be read first, because they decide whether the rest of the
        // body is parsed at all.
        p.getData();

        // We have two bytes for the vendor id of the proprietary message
        byte firstByteVendorId = p.readByte();
        byte secondByteVendorId = p.readByte();

        // Only vendor 24 messages are processed
        if (firstByteVendorId == 0x00 && secondByteVendorId == 0x18) {

            // Protocol Version
            byte version = p.readByte();

            //  Address of the router
            BACnetAddress addr = readNpciAddress(p);
            //  Device Object Instance Number: The Instance number of the Device Object Identifier within this device.
            int deviceId = BACnet.getObjidInstance(readDeviceId(p));
            //  Vendor ID: The vendor Identifier for the Device Object.
            byte firstByteDeviceVendorId = p.readByte();
            byte secondByteDeviceVendorId = p.readByte();
            // The vendor id is two big-endian unsigned bytes. For example, 0x01 0x02 gives 258.
            int deviceVendorId = (256 * ((int) firstByteDeviceVendorId & 0xFF)) + ((int) secondByteDeviceVendorId & 0xFF);
            //  Auto Identity flag: zero if the Device Object instance is programmed manually.
            byte autoIdentity = p.readByte();
            //  Rotary Address: This is the number in the Rotary Dial on the Router.
            byte rotaryAddress = p.readByte();
            // The rotary address is masked to 0..255.
            int rotAddr = rotaryAddress & 0xFF;
            //  Serial Number Length: The length of the serial number string which follows
            byte serialNumberLength = p.readByte();
            //  Serial Number
            byte[] serialNumberBytes = p.getBuffer().readBytes((int) serialNumberLength & 0xFF);
            String serialNumber = new String(serialNumberBytes);
            //  Model Name Length: The length of the model name string which follows
            byte modelNameLength = p.readByte();
            //  Model Name
            byte[] modelNameBytes = p.getBuffer().readBytes((int) modelNameLength & 0xFF);
            String modelName = new String(modelNameBytes);
            //  The number of ports of the BACnet Router
            int numberOfPorts = p.readByte();
            //
            // At this point we now have enough information to create ALC Router Info
            ALCRouterInfo routerInfo = new ALCRouterInfo(numberOfPorts, addr, deviceId);
            routerInfo.setSerialNumber(serialNumber);
            routerInfo.setModelName(modelName);
            routerInfo.setDeviceVendorId(deviceVendorId);
            routerInfo.setRotaryAddress(rotAddr);

            // Is the Auto Identity Bit Set
            if (autoIdentity == 0) {
                routerInfo.setIsAutoIdentity(false);
            } else {
                routerInfo.setIsAutoIdentity(true);
            }


            // For each Port on this BACnet Router
            while (numberOfPorts != 0) {
                // Create a Port Info Object to store the information
                ALCRouterInfo.PortInfo portInfo = new ALCRouterInfo.PortInfo();

                //  Datalink Type of this port
                portInfo.datalinkType = p.readByte();

                //  Network Address of this port
                portInfo.address = readNpciAddress(p);

                //  Port identifier, only sent by version 2
                if (version == 2) {
                    portInfo.portIdentifier = p.readByte();
                }

                // Datalink type 7 also carries IP settings
                if (portInfo.datalinkType == (byte) 7) {
                    // Subnet mask
                    String subnetMask = CJCommUtility.createIPAddressString(p.getBuffer().readBytes(4));
                    routerInfo.setSubnetMask(subnetMask);
                    //
                    //  Default Gateway IP Address
                    String defaultGatewayIPaddress = CJCommUtility.createIPAddressString(p.getBuffer().readBytes(4));
                    routerInfo.setDefaultGatewayIP(defaultGatewayIPaddress);
                }
                //  Maximum APDU Length on this port.
                portInfo.maxAPDU = p.readByte();

                //  Are there other routers on this port. 0 if no, 1 if yes
                int otherRoutersPresent = p.readByte();
                // Only the value 1 marks other routers as present.
                if (otherRoutersPresent == 1) {
                    portInfo.otherRoutersOnThisNet = true;
                }
                //  Source of any conflict
                portInfo.conflictSource = readNpciAddress(p);

                //  Seconds since a conflict between routers about network information.
                portInfo.secondsSinceConflict = p.getBuffer().readUnsBytesIntoLong(4, Buffer.Endian.Big);

                // Add the Port information to the object
                routerInfo.addPortInfo(portInfo);


                // Move on to the Next Port
                --numberOfPorts;
            }

            // Check to See if we have any more data, we shouldn't have any more data
            if (p.getBuffer().getBufferSize() != 0) {
                String msg = "Error occured while processing RESPONSE_ROUTER_PORT_INFO msg from module " + p.getSourceAddress();
                throw new CommException(101, msg);
            }

            return routerInfo;
        }
        return null;
    }

    /**
     * Method used to get the Device Object Identifier out of the incoming stream
     * of data for the router port info message
     *
     * @param p The incoming BACnetPacket
     * @return The object id of the router device, read as four big endian bytes
     */
    private int readDeviceId(BACnetPacket p) throws CommException  {
        int value = 0;

        // Big-endian. For example, bytes 0x02 0x00 0x00 0x05 give 0x02000005.
        for (int i = 3; i >= 0; i--) {
            // Most significant byte first
            value += (((int) p.readByte()) & 0xFF) << (i * 8);

        }
        return value;
    }

    /**
     * This method handles the steps needed to put
     * a BACnetAddress into the expected NPDU format.
     * The header is written back to front, so the fields are written in reverse order.
     *
     * @param p The packet being written.
     */
    private void writeNpciAddress(BACnetPacket p, BACnetAddress address) {
        int i;
        // Network 0 writes nothing. Callers set the matching control bit only for nonzero
        // networks, so header and flags stay in step.
        if (address.getNetwork() != 0) {
            //write the address
            for (i = address.getLen(); i != 0; i--) {
                p.writeHeaderByte(address.getMacAddress()[i - 1]);
            }

            //write the mac length
            p.writeHeaderByte((byte) address.getLen());
  			//write the network
            p.writeHeaderByte((byte) (address.getNetwork()));
            p.writeHeaderByte((byte) (address.getNetwork() >> 8));
        }
    }

    ////////////////
    // Methods which are used to decode the internal Network Layer of a BACnetPacket
    ////////////////

    /**
     * This method handles the steps needed to extract a BACnetAddress
     * from a packet.
     *
     * @param p The packet being read.
     */
    private BACnetAddress readNpciAddress(BACnetPacket p) throws CommException  {
        BACnetAddress address = new BACnetAddress();

        //read the network
        address.setNetwork(((int) p.readByte() & 0xFF) << 8);
        // The high byte comes first. For example, 0x01 0x2C gives network 300.
        address.setNetwork(address.getNetwork() + ((int) p.readByte() & 0xFF)); //big endian...

        //read the mac
        int length = (int) p.readByte() & 0xFF;

        // A length of 0 leaves the MAC unset, which stands for a broadcast on that network.
        if (length != 0) {
            byte[] newMac = new byte[length];

            for (int i = 0; i < length; i++) {
                newMac[i] = p.readByte();
            }
            //set the mac address if anything was read
            address.setMacAddress(newMac);
        }

        return address;
    }

    private void sendRejectToNetwork(BACnetPacket p, int network) throws CommException {
        // if we end up with a message which is not going to get through.
        p.resetWritePointers();
        p.setDestinationAddress(p.getSourceAddress());
        // Reason code 1 is sent in the byte that follows the message type 3.
        p.writeByte((byte) 3); // Reject-Message-To-Network
        p.writeByte((byte) 1); // reason
        p.writeByte((byte) (network >> 8));
        p.writeByte((byte) network);
        p.setDataExpectingReply(false);
        p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
        processOutgoingMessage(p);
    }

    private int readNetwork(BACnetPacket p) throws CommException
    {
        return (((int) p.readByte() & 0xFF) << 8) |
                ((int) p.readByte() & 0xFF);
    }


    protected void syncPtpRoutingTables(Address dest) {
        try {
            // As a half router, announce our network to the other side.
            if (myDataLink.isHalfRouter()) {
                // Sent as I-Am-Router-To-Network for our own network to the peer that just
                // connected, so the peer learns to route that network through us.
                BACnetPacket p = new BACnetPacket();
                p.setDestinationAddress(dest);
                p.writeByte((byte) 1); // I-Am-Router-To-Network
                p.writeByte((byte) (getMyNetwork() >> 8));
                p.writeByte((byte) getMyNetwork());
                p.setDataExpectingReply(false);
                p.setPacketType(Packet.PACKET_TYPE_NPDU); // network layer message
                processOutgoingMessage(p);
            }
        } catch (CommException e) {
            String msg = "Internal error occurred sending IAmRouter to network.";
            if (trace.general)
                trace.error(msg, e);
            e.logError(msg);
        }
    }

    /**
     * Only one waiter can be registered at a time. A new registration replaces the previous one.
     */
    private IDLNotify myNotification = null;
    private final Object lock_notification = new Object();

    private void registerWaiting(IDLNotify notifyObject)  {
        myNotification = notifyObject;
    }

    /**
     * Sends the packet and waits for the matching Initialize-Routing-Table-Ack. It tries up to
     * getNumberOfApduRetries times and waits getApduTimeout ms each time. With 0 retries nothing
     * is sent and it throws at once.
     */
    private Buffer sendNetworkMessageAndWaitWithRetries(BACnetPacket packet) throws
            CommNoResponseException,
            BACnetClientException {
        MessageNotify myAck = new MessageNotify();

        int timeout = myDevice.getApduTimeout();
        int retries = myDevice.getNumberOfApduRetries();

        // The waiter is registered and the packet is sent while the lock is held. This way an ack
        // that arrives quickly cannot be delivered before wait() starts.
        synchronized (lock_notification) {
            registerWaiting(myAck); //register for the ack
            for (int i = 0; i < retries; i++) {
                // A clone is sent each time because processOutgoingMessage prepends the header to
                // the packet. Resending the same object would stack one header on another.
                processOutgoingMessage((BACnetPacket) packet.clone());

                // If there is no data available then lets wait for some...
                try {
                    // wait releases the lock so the receive thread can store the ack. An interrupt
                    // or an early wake-up counts as one of the attempts.
                    lock_notification.wait(timeout);
                } catch (InterruptedException e) {
                }

                //we got the ack
                if (myAck.packet != null) {
                    break;
                }
            }

            if (myAck.packet == null) {
                throw new CommNoResponseException("Module failed to respond to network message after " +
                        retries + " attempts in " +
                        timeout + " millis. ");
            }

            //we did not timeout and got the ack
            return myAck.packet.getBuffer();
        }
    }

    /**
     * Holds the ack that the receive thread delivers. The packet field is written and read only
     * while lock_notification is held.
     */
    class MessageNotify implements IDLNotify  {
        BACnetPacket packet = null; //received packet

        public void setResults(Object result) {
            packet = ((BACnetPacket) result);
        }
    }
}
