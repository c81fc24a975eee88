package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

/**
 * Represents a comm packet within the comm stack. A comm packet can be one of several defined types;
 * APDUs, NPDUs or LPDUs. In some cases additional headers may be included depending on the specific
 * protocol stack.
 *
 */
public class Packet implements Cloneable {

    private static final CJTrace trace = new CJTrace(Packet.class);

    // This class should be subclassed to support storing extra information within objects of this
    // class.  Data that belongs to a particular subclass should *not* be stored in this class.

    public static final byte PACKET_TYPE_APDU = 1;
    public static final byte PACKET_TYPE_NPDU = 2;
    public static final byte PACKET_TYPE_LPDU = 3;
    public static final byte PACKET_TYPE_CONNECT_INDICATION = 4;
    public static final byte PACKET_TYPE_DISCONNECT_INDICATION = 5;
    public static final byte PACKET_TYPE_CONNECT_CONFIRM = 6;
    public static final byte PACKET_TYPE_DISCONNECT_CONFIRM = 7;
    public static final byte PACKET_TYPE_NETWORK_CONTROL = 8;

    /** Packet's type; PACKET_TYPE_xxxx */
    private int packetType;

    /** Packet's source interface; SOURCE_INTERFACE_xxxx */
    int sourceInterface;

    /** True if packet is expected to generate a reply */
    boolean dataExpectingReply;

    /** Packet's source Address */
    private Address sourceAddress;

    /** Packet's destination Address */
    private Address destinationAddress;
    
    /** Packet's data link destination Address */
    private Address DLdestinationAddress;

    private Buffer buffer;

    /**
     * Constructs and initializes a Packet
     */
    protected Packet() {
        // -1 marks the type as unset; it matches none of the PACKET_TYPE constants, which all
        // start at 1.
        packetType = -1;
    }

    protected Packet( Buffer buffer ) {
        this.buffer = buffer;
        // As in the no-arg constructor, the type stays -1 until setPacketType is called.
        packetType = -1;
    }


    /**
     * This method is overridden to create a complete "clone" of this object.
     * The addresses and the buffer are cloned as well.
     * This method should be used when a "snap shot" (copy) is needed.
     *
     * @return a copy of this object, or null if cloning is not supported
     */
    public synchronized Object clone() {
        Packet p = null;
        try {
            // super.clone copies the fields by value, so the addresses and buffer are still shared
            // until the clones below replace them.
            p = (Packet)super.clone();
            if ( this.sourceAddress != null ) {
                p.sourceAddress = (Address)this.sourceAddress.clone();
            }
            if ( this.destinationAddress != null ) {
                p.destinationAddress = (Address)this.destinationAddress.clone();
            }
            if ( this.DLdestinationAddress != null ) {
                p.DLdestinationAddress = (Address)this.DLdestinationAddress.clone();
            }
            if ( this.buffer != null ) {
                // The buffer is cloned as well, so cursor moves on the copy do not move this
                // packet's cursors. The capture path in RnetDataLink relies on this.
                p.buffer = (Buffer)this.buffer.clone();
            }
        }
        catch ( CloneNotSupportedException e ) {
            // if we get a CloneNotSupportedException, this class is coded improperly
            return null;
        }
        // Null fields stay null in the copy, and null is returned only if
        // CloneNotSupportedException is thrown.
        return p;
    }


    /**
     * Returns the source address of this packet
     *
     * @return Address - Packet's source Address
     */
    public Address getSourceAddress() {
        return this.sourceAddress;
    }

    /**
     * Returns the destination address of this packet
     *
     * @return Packet's destination Address
     */
    public Address getDestinationAddress() {
        return this.destinationAddress;
    }

    public Address getDLDestinationAddress() {
        return this.DLdestinationAddress;
    }

    /**
     * Sets the source address of this packet
     *
     * @param a - Packet's source Address
     */
    public void setSourceAddress( Address a ) {
        this.sourceAddress = a;
    }

    /**
     * Sets the destination address of this packet
     *
     * @param a - Packet's destination Address
     */
    public void setDestinationAddress( Address a ) {
        this.destinationAddress = a;
    }

    public void setDLDestinationAddress( Address a ) {
        this.DLdestinationAddress = a;
    }


    /**
     * Returns the type of this packet; PACKET_TYPE_xxxx
     *
     * @return packet's type
     */
    public int getPacketType() {
        return this.packetType;
    }

    /**
     * Returns the source interface for this packet; SOURCE_INTERFACE_xxxx
     *
     * @return packet's source interface
     */
    public int getSourceInterface() {
        return this.sourceInterface;
    }

    /**
     * Returns the dataExpectingReply status for this packet
     *
     * @return packet's dataExpectingReply status
     */
    public boolean getDataExpectingReply() {
        return this.dataExpectingReply;
    }

    /**
     * Sets the type of this packet; PACKET_TYPE_xxxx
     *
     * @param type packet's type
     */
    public void setPacketType( int type ) {
        this.packetType = type;
    }

    /**
     * Sets the source interface for this packet; SOURCE_INTERFACE_xxxx
     *
     * @param interfaceNumber packet's source interface
     */
    public void setSourceInterface( int interfaceNumber ) {
        this.sourceInterface = interfaceNumber;
    }

    /**
     * Sets the dataExpectingReply status for this packet
     *
     * @param reply packet's dataExpectingReply status
     */
    public void setDataExpectingReply( boolean reply ) {
        this.dataExpectingReply = reply;
    }


    public Buffer getBuffer() {
        return buffer;
    }

    public void setBuffer( Buffer buffer ) {
        this.buffer = buffer;
        // Write pointers are reset over the new buffer's full size. This throws
        // NullPointerException if buffer is null.
        getBuffer().resetWritePointers( 0, getBuffer().getBufferSize() );
    }


    /**
     * Copies getBufferSize() bytes from existingBuffer's read cursor onward, so that cursor is
     * consumed. This packet must have a buffer.
     */
    public void putBuffer( Buffer existingBuffer ) throws CommException {
        // copy every byte of the existing buffer into this packet's buffer
        for ( int i = existingBuffer.getBufferSize(); i > 0; i-- ) {
            buffer.writeByte( existingBuffer.readByte() );
        }
    }

    public int getPacketSize() {
        return buffer.getBufferSize();
    }


    /**
     * Returns true if there are more bytes available for reading
     *
     * @return true if more bytes are available
     */
    public boolean hasMore() {
        return buffer.hasMore();
    }


    public byte[] getData() {
        return buffer.getData();
    }


    public void resetWritePointers() {
        // Both write pointers go back to 0, so earlier content will be overwritten.
        buffer.resetWritePointers( 0, 0 );
    }


    public int getReadCursor() {
        return buffer.getReadCursor();
    }

    public void setReadCursor( int cursor ) {
        buffer.setReadCursor( cursor );
    }

    public int getWriteCursor() {
        return buffer.getWriteCursor();
    }

    public void setWriteCursor( int cursor ) {
        // Every cursor and read/write method delegates to buffer, so each one needs setBuffer or
        // the Buffer constructor to have run first.
        buffer.setWriteCursor( cursor );
    }


    public void writeByte( byte b ) throws CommException {
        buffer.writeByte( b );
    }

    /**
     * Unwind the write pointer by the specified amount
     * @param n number of bytes to unwind
     */
    public void unwrite( int n ) {
        buffer.unwrite( n );
    }

    /**
     * Header and trailer access goes through separate Buffer calls, kept apart from the normal
     * read and write cursors.
     */
    public void writeHeaderByte( byte b ) {
        buffer.writeHeaderByte( b );
    }

    public byte readTrailerByte() {
        return buffer.readTrailerByte();
    }

    public byte peekByte() throws CommException {
        return buffer.peekByte();
    }

    public byte readByte() throws CommException {
        return buffer.readByte();
    }


    public String dump( CJTrace level ) {
        StringBuffer sb = new StringBuffer();
        // The general level adds nothing, so the output can be empty.
        if ( level.general ) {
        }
        if ( level.detail ) {
            sb.append( "#" + this );
        }
        if ( level.verbose ) {
            sb.append( " DA=" + this.destinationAddress );
            sb.append( " SA=" + this.sourceAddress );
        }
        return sb.toString();
    }

}
