package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * Provides an interface for methods a device server needs to implement to enable multithreaded
 * execution of BACnet services.
 *
 */
public interface IDeviceServer
{
    /**
     * Returns the BACnet Device, which this Device server is implementing
     * @return the BACnet Device, which this Device server is implementing
     */
    public BACnetDevice getDevice();

    /**
     * Supplies the invoke id to use for the next confirmed request.
     */
    public byte getNextInvokeID();

    /**
     * Adds the given BACnetPacket to a processing queue.
     * @param p the packet to be queued for processing later.
     */
    public void addPacketToProcess(BACnetPacket p);

    /**
     * Handles the given packet
     * @param p the packet to be handled.
     */
    public void handle_dispatched(BACnetPacket p);

    /**
     * Sends a BACnet confirmed packet.
     * @param p the packet to be sent.
     * @throws CommException if the tp connection is unavailable, or if a communication error occurred.
     */
    public void sendConfirmed(BACnetPacket p) throws CommException;

    /**
     * Sends a BACnet unconfirmed packet.
     * @param p the packet to be sent.
     * @throws CommException if the tp connection is unavailable, or if a communication error occurred.
     */
    public void sendUnconfirmed(BACnetPacket p) throws CommException;

    /**
     * Sends the given confirmed response packet to the packet's corresponding request's source
     * @param p the packet to be sent.
     * @param pduType the PDU type of the response.
     */
    public void confirmed_response(BACnetPacket p, byte pduType);


}
