package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;

/**
 * BACnetDataLink
 * Provides an interface to different types of data links (MSTP, IP, etc.) used by BACnet communications
 */
public interface BACnetDataLink
{
    /**
     * sends a BACnet packet over the network used by this data link.
     * @param pkt the BACnet packet sent over this data link.
     */
     public void send(BACnetPacket pkt);

    /**
     * closes the datalink
     */
    public void close();

    /**
     * Gets the address of this BACnet device
     * datalink may be a virtual datalink combining the address of its components
     * @return source address of this BACnet device
     */
    public Address getAddress();

    /**
     * Waits for a received packet for the given number of milliseconds
     * @param timeout how long to wait in milliseconds
     * @return a received packet if any should be received within the given time or null if one isn't received in that time
     */
    public Packet checkQueue(int timeout);

    /**
     * Starts the data link
     * @param name name of this data link
     * @param p protocol stack using this data link
     */
    public void start(String name,BACnetProtocol p);

    /**
     * Initializes the data link before it is started
     */
    void init() throws CommException;

    /**
     * @return true if the data link is up along with its components
     */
    public boolean isAlive();

    /**
     * true if this interface is a half router (i.e.a BACnet IP interface)
     * @return true if this interface is a half router (i.e.a BACnet IP interface)
     */
    public boolean isHalfRouter();

    /**
     * Some data links connect to more than one physical network.  They are essentially
     * combinations of more than one data link.  Each of these will come with their own address.
     * This method will return the address of the physical network this destinationAddr will be
     * routed to, if it has been previously discovered.  If there is no route to destinationAddr
     * null is returned.  For non-combined data links, this method simply returns getAddress()
     * @param destinationAddr Destination address considered
     * @return the BACnet MAC address representing a possible physical network
     */
    public Address getEffectiveSourceAddress(Address destinationAddr);

    /**
     * Connect can be used to indicate that any connection deadlines should be suspended
     * and acted on by the data link.
     */
    public void DL_CONNECT_request();

    /**
     * Disconnect can be used to indicate that any connection coming up should have a deadline applied
     * and acted on by the data link.
     */
    public void DL_DISCONNECT_request();
}
