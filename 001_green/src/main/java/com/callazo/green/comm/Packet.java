package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

/**
 * Packet is the base class for all packets in the system. It embodies
 * a Buffer and the fields within one packet. A packet will be reference
 * in some context but it really is a local object on the stack. Variables
 * of these packets in these contexts will be references to these packets but
 * for the sake of the discussion these will be referred to as packets.
 *
 */

public class Packet implements Cloneable {
	private final static CJTrace trace = new CJTrace(Packet.class);

	public final static byte PACKET_TYPE_APDU                       = 1;
	public final static byte PACKET_TYPE_NPDU                       = 2;
	public final static byte PACKET_TYPE_LPDU                       = 3;
	public final static byte PACKET_TYPE_CONNECT_INDICATION         = 4;
	public final static byte PACKET_TYPE_DISCONNECT_INDICATION      = 5;
	public final static byte PACKET_TYPE_CONNECT_CONFIRM            = 6;
	public final static byte PACKET_TYPE_DISCONNECT_CONFIRM         = 7;
	public final static byte PACKET_TYPE_NETWORK_CONTROL            = 8;



    private int packetType;                 // type of packet we are processing
    int sourceInterface;            // interface we got packet from
    boolean dataExpectingReply;     // true if data expecting reply

    private Address sourceAddress;          // source address of packet
    private Address destinationAddress;     // destination address of packet

    
    private Address DLdestinationAddress;     // data link destination address of packet

    private Buffer buffer;                  // buffer taken from free list

    private int packetNumber;               // unique number for this packet
    private static int globalPacketCounter; // packet counter for all time.

    /**
     * The type starts at -1 so a packet nobody has classified is distinguishable from the
     * PACKET_TYPE_ values, which begin at 1.
     */
    protected Packet() {
        packetType = -1;
        // The counter is static and incremented without locking, so numbers are unique only while
        // packets are built on one thread at a time.
        packetNumber = globalPacketCounter++;

    }

    /**
     * Construct a packet based on a standard Buffer
     * @param aBuffer the Buffer construct the packet from
     */
    protected Packet(Buffer aBuffer){
        buffer = aBuffer;
        packetType = -1;
        packetNumber = globalPacketCounter++;
    }

    /**
     * Clone this packet including its buffer contents.
     */
    public synchronized Object clone() {
        // Addresses and buffer are cloned one by one because super.clone() copies only references;
        // without this the copy and the original would share and alter the same buffer.
        Packet p = null;
        try {
            p = (Packet) super.clone();
            if (sourceAddress != null)
                p.sourceAddress = (Address) sourceAddress.clone();
            if (destinationAddress != null)
                p.destinationAddress = (Address) destinationAddress.clone();
            if (DLdestinationAddress != null)
            	p.DLdestinationAddress = (Address) DLdestinationAddress.clone();
            if (buffer != null)
                p.buffer = (Buffer) buffer.clone();
        }
        catch (CloneNotSupportedException e) {
            // Callers get null rather than an exception if cloning is refused.
            return (null);
        }
        // The copy gets a fresh number rather than the original's, so the two can be told apart in
        // traces.
        p.packetNumber = globalPacketCounter++; // a unique packet number
        return (p);
    }

    public int getNumber() {
        return (packetNumber);
    }

    public Address getSourceAddress() {
        return sourceAddress;
    }

    public Address getDestinationAddress() {
        return destinationAddress;
    }
    
    public Address getDLDestinationAddress() {
        return DLdestinationAddress;
    }
    
    /**
     * Set the source address of the packet to this object.
     */
    public void setSourceAddress(Address a) {
        sourceAddress = a;
    }
    /**
     * Set the destination address of the packet to this object.
     */
    public void setDestinationAddress(Address a) {
        destinationAddress = a;
    }
    /**
     * Set the data link destination address of the packet to this object.
     */
    public void setDLDestinationAddress(Address a) {
        DLdestinationAddress = a;
    }

    public int getPacketType() {
        return (packetType);
    }

    public int getSourceInterface() {
        return (sourceInterface);
    }

    public boolean getDataExpectingReply() {
        return (dataExpectingReply);
    }

    public void setPacketType(int type) {
        packetType = type;
    }

    public void setSourceInterface(int interfaceNumber) {
        sourceInterface = interfaceNumber;
    }

    public void setDataExpectingReply(boolean reply) {
        dataExpectingReply = reply;
    }

    /**
     * get the buffer within this packet.
     * @return buffer embodied within this packet
     */
    public Buffer getBuffer() {
        return (buffer);
    }

    /**
     * set the buffer within this packet to supplied buffer.
     * @param buffer the Buffer to be set to
     */
    public void setBuffer(Buffer buffer) {
        this.buffer = buffer;
        // Replacing the buffer also resets its write pointers to span its current size, so a null
        // argument throws here.
        getBuffer().resetWritePointers(0, getBuffer().getBufferSize());
    }

    /**
     * put the buffer into the current packet. The data on the input
     * buffer will be used and the read cursor will also be used.
     * @param existingBuffer the buffer to read from.
     * @throws CommException if an error occurs reading the supplied buffer.
     */
    public void putBuffer(Buffer existingBuffer) throws CommException {
        // Copies exactly getBufferSize() bytes starting from the source's read cursor, which
        // advances the source's read cursor as it goes.
        for (int i = existingBuffer.getBufferSize(); i > 0; i--)
            buffer.writeByte(existingBuffer.readByte());
    }

    /**
     * The size of the packet. The number of bytes on the buffer
     * @return the size of the packet. number of bytes
     */
    public int getPacketSize() {
        return buffer.getBufferSize();
    }

    public boolean hasMore(){
        return buffer.hasMore();
    }

    /**
     * Get a byte array of this packets buffer.
     * @return the data in an array of bytes.
     */
    public byte[] getData() {
        return buffer.getData();
    }

    /**
     * clear the data pointers.
     */
    public void resetWritePointers() {
        // Sets both write pointers to zero, emptying the packet for reuse.
        buffer.resetWritePointers(0, 0);
    }

    public int getReadCursor() {
        return buffer.getReadCursor();
    }
    public void setReadCursor(int cursor) {
         buffer.setReadCursor(cursor);
    }
    public int getWriteCursor() {
        return buffer.getWriteCursor();
    }
    public void setWriteCursor(int cursor) {
        buffer.setWriteCursor(cursor);
    }

    public void writeByte(byte b) throws CommException {
        buffer.writeByte(b);
    }
    public void unwrite(int n) {
        buffer.unwrite(n);
    }

    public void writeHeaderByte(byte b) {
        buffer.writeHeaderByte(b);
    }

    public byte readTrailerByte() {
        return buffer.readTrailerByte();
    }
    public byte peekByte() throws CommException {
        return buffer.peekByte();
    }

    public byte readByte()throws CommException {
        return buffer.readByte();
    }

    public void debugDump(String prefix){
        // Nothing is built or logged unless verbose tracing is on.
        if (!trace.verbose) return;

        trace.info(prefix);
        trace.info(" #" + packetNumber);
        trace.info(" DA=" + destinationAddress);
        trace.info(" SA=" + sourceAddress);
    }

    /**
     * The detail level adds the packet number and verbose adds the addresses; general adds
     * nothing.
     */
    public String dump(CJTrace level) {
        StringBuffer sb = new StringBuffer();
        if (level.general)
            ;
        if (level.detail)
            sb.append("#" + packetNumber);
        if (level.verbose) {
            sb.append(" DA=" + destinationAddress);
            sb.append(" SA=" + sourceAddress);
        }
        return sb.toString();
    }
}
