package com.callazo.green.comm.objects;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetNetLayer;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.IRouter;

import java.util.Iterator;
import java.util.List;

public class TestRouter implements IRouter
{

    private BACnetProtocol protocol;
    private BACnetNetLayer netlayer;
    private int network = 0;
    private boolean supports_network_port_info = false;
    private ALCRouterInfo port_def;
    
    public TestRouter(int network, BACnetProtocol protocol)
    {
	this.protocol = protocol;
	this.netlayer = protocol.getNetLayer();
	this.network  = network;
    }

    public TestRouter(BACnetProtocol protocol, ALCRouterInfo port_def) {
	this.protocol = protocol;
	this.netlayer = protocol.getNetLayer();
	this.port_def = port_def;
    }
    
    public void setSupportsNetworkPortInfo(boolean value)
    {
	this.supports_network_port_info = value;
    }
    
    public BACnetProtocol getProtocol() 
    { 
	return protocol;
    }
    
    private int readNetwork(BACnetPacket p) throws CommException
    {
	// Network numbers are two bytes with the high byte first, so bytes 0x01 and 0x2C give 300.
	return (((int) p.readByte() & 0xff) << 8) | (((int) p.readByte() & 0xff));
    }

    /**
     * Get the network number for the subnetwork. If this router has a ALCRouterInfo object associated with it,
     * then get the network number from the PortInfo objects. Otherwise return the value of network. 
     */   
    public int getNetwork()
    {
	// With a port definition, the first port's network is used; if that list is empty, it falls
	// back to the field.
	if (port_def != null) {
	    List<ALCRouterInfo.PortInfo>  ports = port_def.getPortInfoList();
	    Iterator<ALCRouterInfo.PortInfo> iterator = ports.iterator();
	    if (iterator.hasNext()) {
		ALCRouterInfo.PortInfo port = iterator.next();
		return port.getBACnetAddress().getNetwork();
	    }	    
	}
	return network;
    }
    
    /**
     * if an ALCRouterInfo object is associated with this test router, then loop through the port descriptors
     * and determine if we are currently responsible for the network number being detected in the protocol head end.
     * 
     * @param netNum the network number identified by the protocol head end.
     * @return true if we are responsible for the network.
     */
    private boolean oneOfMyNetworks(int netNum) {
	
	if (port_def != null) {
	    List<ALCRouterInfo.PortInfo>  ports = port_def.getPortInfoList();
	    for (ALCRouterInfo.PortInfo port : ports) {
		if (port.getBACnetAddress().getNetwork() == netNum) 
		{
		    return true;
		}
	    }
	}
	return false;
    }
    
    public BACnetAddress getAddress()
    {
	return null;
    }

    /**
     * Message Format:  who is router to network message
     *
     * @param p BACnetPacket
     */
    public void processWhoIsRouter(BACnetPacket p)
    {
	try
	{
	    int netNum = 0;
	    // the test router will only respond if it is for the correct network or it is the global request.
	    if (p.getPacketSize() != 0)
	    {
		netNum = readNetwork(p);
	    }
	    // The router answers a global query, a query for one of its port networks, or a query for
	    // the network returned by getNetwork, which covers a router built with a network number.
	    if ((netNum == 0) || (netNum == getNetwork()) || (oneOfMyNetworks(netNum))) // if network==0 or same as this one, reply with IAmRouterToNetwork
	    {
		p.setDestinationAddress(p.getSourceAddress());
		// The incoming packet is reused for the reply, so the write pointers are reset before the
		// message type and networks are written over it.
		p.resetWritePointers();
		p.writeByte((byte) 1);
		if (port_def != null) {
		    List<ALCRouterInfo.PortInfo>  ports = port_def.getPortInfoList();
		    for (ALCRouterInfo.PortInfo port : ports) {
			Integer net = port.getBACnetAddress().getNetwork();
			p.writeByte((byte) (net >> 8));
			p.writeByte((byte) (net & 0xFF));
		    }
		} else {
		    Integer net = getNetwork();
		    p.writeByte((byte) (net >> 8));
		    p.writeByte((byte) (net & 0xFF));
		}
		p.setDataExpectingReply(false);
		p.setPacketType(Packet.PACKET_TYPE_NPDU);
		netlayer.processOutgoingMessage(p);
	    }
	}
	catch (CommException e)
	{
	    e.logError("Unexpected data from module " + p.getSourceAddress() + ".  Failure Reason: bad network layer message: " + e.getReason());
	}
    }

    public void processInitializeRoutingTable(BACnetPacket p)
    {
	// we will not implement this message for now
    }

    public void processRequestRouterPortInfo(BACnetPacket p) {
	
	if (! supports_network_port_info) {
	    return;
	}
	
	try
	{
	    byte high = p.readByte();
	    byte  low =  p.readByte();
	    // The low byte is masked but the high byte is not, so a high byte of 0x80 or above gives a
	    // negative id. Either way it fails the 0x18 check below and the request is ignored.
	    int vendorid = (high<<8) | (int)low &0xFF;
	    byte version = p.readByte();
	    
	    if (vendorid != 0x18) {
		return;
	    }
	    
	    generatePortInfoResponse(vendorid, version, p.getSourceAddress());
	}
	catch (CommException e)
	{
	    e.logError("Unexpected data from module " + p.getSourceAddress() + ".  Failure Reason: bad network layer message: " + e.getReason());
	}
    }
    
    /**
     * The address goes out as the network in two bytes, high byte first, then the MAC length as a
     * single byte, then the MAC bytes.
     */
    private void writeNPCIAddress(BACnetPacket p, int network, Address mac) throws CommException {
	
	p.writeByte((byte) (network>>8));
	p.writeByte((byte) (network & 0xff));
	byte [] addr = mac.getMacAddress();
	p.writeByte ((byte) addr.length);
	p.getBuffer().writeBytes(addr, 0, addr.length);
    }
    
    private void generatePortInfoResponse(int vendorid, byte version, Address sourceAddr ) throws CommException {
        
	BACnetPacket p = new BACnetPacket();
	p.setDestinationAddress(sourceAddr);
	
	p.writeByte((byte) -125);
        p.writeByte( (byte) (vendorid>>8));
        p.writeByte((byte) (vendorid & 0xff));
        p.writeByte(version);
	
        Address mac = protocol.getDataLink().getAddress();      // obtain the HFE mac address
	int  ipnetwork = protocol.getNetworkNumber();           // obtain the routers network number
	writeNPCIAddress(p, ipnetwork, mac);
	
	int objid = protocol.getDevice().getObjid();            // obtain the device object identifier
	
	// The object identifier goes out as four bytes, most significant first.
	for (int i = 3; i >= 0; i--)
	{
	    p.writeByte((byte) (objid >> (i * 8)));
	}
	// echo the requested vendor identifier
	p.writeByte ((byte)(vendorid>>8));
	p.writeByte ((byte)(vendorid& 0xff));  
	p.writeByte((byte) 0);                                  // 0= max segments accepted for now.
        p.writeByte((byte) 1);
        
        String serialNumber = protocol.getDevice().getSerialNumber();
        // The length byte counts characters, but the loop writes getBytes() in the default
        // charset. These match only when each character encodes to one byte, and a length over 255
        // wraps.
        p.writeByte((byte)serialNumber.length());
        for (byte b: serialNumber.getBytes()) {
            p.writeByte(b);
        }
        
        String modelName = protocol.getDevice().getModelName();
        p.writeByte((byte)modelName.length());
        for (byte b: modelName.getBytes()) {
            p.writeByte(b);
        }
        
        if (port_def == null) {                                  // if we haven't been given a definition to work with
            generateHardCodedOnePort(p,version, ipnetwork, mac); 
        } else {
            generateBasedOnPortDef(p, version);
        }
       
        p.setDataExpectingReply(false);
        p.setPacketType(Packet.PACKET_TYPE_NPDU);
        netlayer.processOutgoingMessage(p);
    }
    
    /**
     * If an ALCRouterInfo object is associated with this test router, this routine will generate the list of
     * ports described in the associated ALCRouterInfo object.
     * @param p the buffer to be written.
     * @param version the version we should use in the generated portinfo.
     * @return the same packet
     */
    private BACnetPacket generateBasedOnPortDef(BACnetPacket p, int version) throws CommException {
        // The port count is written as one byte, so more than 255 ports wraps.
        p.writeByte((byte) port_def.getPortInfoList().size());   // number of ports
        
        for (ALCRouterInfo.PortInfo port: port_def.getPortInfoList()) {
            p.writeByte((byte)port.getDatalinkType());   // note: if we end up supporting MsTP then we will need to know the local address
            writeNPCIAddress(p, port.getBACnetAddress().getNetwork(), port.getBACnetAddress());
            // The port identifier byte is written only when the requested version is 2, so the
            // reply layout depends on the version the requester sent.
            if (version == 2) {
                p.writeByte((byte) port.getPortIdentifier());
            }
            
            if (port.getDatalinkType() == 7) {                // type 7 = IP, so genearate unicast and broadcast addresses
                for (int i = 0; i < 4; i++) 
                {                                    	  // 32 bits of broadcast address.
                    p.writeByte((byte) 0xff);
                }
                for (int i = 0; i < 4; i++) 
                {                                    	  // 32 bits of port address
                    p.writeByte((byte) 0x00);
                }
            }
            p.writeByte((byte) protocol.getDevice().getMaxApduLengthAccepted() );
            for (int i = 0; i < 8; i++) {            // MAX_ARP_CACHE_LIFETIME 64 bits
        	p.writeByte((byte) 0x00);
            }
            
        }	
	
	return p;
    }
    
    private BACnetPacket generateHardCodedOnePort(BACnetPacket p, int version, int ipnetwork, Address mac) throws CommException {

        // This count must match the two port blocks written below, an IP port and an Ethernet
        // port.
        p.writeByte((byte) 2);                   //2 ports
        p.writeByte((byte) 7);                   // port type number XXIP
	                                             // 7 = (BACnet/IP) 
	writeNPCIAddress(p, ipnetwork, mac);
        if (version == 2)
            p.writeByte((byte) 1);               // 1st port identifer
        
        for (int i = 0; i < 4; i++) {            // 32 bits of broadcast address.
            p.writeByte((byte) 0xff);
        }
        for (int i = 0; i < 4; i++) {            // 32 bits of port address
            p.writeByte((byte) 0x00);
        }
        
        p.writeByte((byte) protocol.getDevice().getMaxApduLengthAccepted() );// max APDU length accepted 
        for (int i = 0; i < 8; i++) {            // MAX_ARP_CACHE_LIFETIME 64 bits
            p.writeByte((byte) 0x00);
        }
        
        p.writeByte((byte) 3);                   // port type number XXBacNet/Ethernet
	                                         // 3 = (BACnet/Ethernet) 
        byte[] bytes = {1};
	Address mac2 =  new Address(bytes, null);
	// The second port uses the network field, which is 0 when the port-definition constructor was
	// used. This method runs only when port_def is null, so here the value comes from the network
	// constructor.
	writeNPCIAddress(p, network, mac2);
        if (version == 2)
            p.writeByte((byte) 1);                   // 2nd port identifer
            
        p.writeByte((byte) 3);                   // max APDU length accepted 
        for (int i = 0; i < 8; i++) {            // MAX_ARP_CACHE_LIFETIME 64 bits
            p.writeByte((byte) 0x00);
        }
        return p;
    }

    @Override
    public String toString()
    {
	return "Test Router (" + getNetwork() + ")";
    }
}
