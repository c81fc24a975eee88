package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

/**
 * Fixed-size circular byte buffer. When the read and insert locations are equal, it is either
 * empty or full, and isEmpty tells which.
 */
public class RingBuffer {

    private static final CJTrace trace = new CJTrace( RingBuffer.class );

    private byte[] ringBuffer;

    private int currentInsertLocation = 0;
    private int currentReadLocation = 0;
    private boolean isEmpty = true;
    private int ringBufferSize;

    public RingBuffer( int size ) {
        // A size of zero or less falls back to 2048 bytes.
        if ( size <= 0 ) size = 2048;
        this.ringBufferSize = size;
        this.ringBuffer = new byte[this.ringBufferSize];
    }

    private void setEmpty() {
        this.isEmpty = true;
        // Empty means read equals insert while isEmpty is true. Any data still in the array is
        // simply dropped.
        this.currentReadLocation = this.currentInsertLocation;
    }

    public void clear() {
        setEmpty();
    }


    /**
     * Packs the low two bits of each of -1, 0 and 1 into a 6-bit index below 64. -1 becomes 3, so
     * hash(1,1,-1) = 3|4|16 = 23.
     */
    private static int hash( int d, int s, int n ) {
        return (n&0x3)|((s&0x3)<<2)|((d&0x3)<<4);
    }

    // indexed by (direction, space before move, space after move); true means the move emptied the buffer
    static boolean[] lookup = new boolean[64];

    static {
        lookup[ hash( -1, -1, -1 ) ] = false;
        lookup[ hash( -1, -1, 0 ) ] = false;
        lookup[ hash( -1, -1, 1 ) ] = false;
        lookup[ hash( -1, 1, -1 ) ] = false;
        lookup[ hash( -1, 1, 0 ) ] = false;
        lookup[ hash( -1, 1, 1 ) ] = false;
        lookup[ hash( -1, 0, -1 ) ] = false;
        lookup[ hash( -1, 0, 0 ) ] = true;
        lookup[ hash( -1, 0, 1 ) ] = false;

        lookup[ hash( 1, -1, -1 ) ] = false;
        lookup[ hash( 1, -1, 0 ) ] = true;
        lookup[ hash( 1, -1, 1 ) ] = false;
        lookup[ hash( 1, 1, -1 ) ] = true;
        lookup[ hash( 1, 1, 0 ) ] = true;
        lookup[ hash( 1, 1, 1 ) ] = false;
        lookup[ hash( 1, 0, -1 ) ] = false;
        lookup[ hash( 1, 0, 0 ) ] = true;
        lookup[ hash( 1, 0, 1 ) ] = false;
    }


    /**
     * Moves the read pointer the specified amount.
     * If the specified amount is positive then the pointer moves forward that many bytes.
     * If it is negative, then the read pointer moves backwards the specified amount.
     * @param amount - +/- amount to move the read location
     */
    private void moveReadLocation( int amount ) {

        int direction = amount > 0 ? 1 : -1;
        // Moving forward on an empty buffer does nothing. Moving backward un-reads bytes and so
        // makes the buffer non-empty.
        if ( this.isEmpty && direction == 1 ) return;

        this.isEmpty = false;

        // space is 1 when insert is ahead of read, -1 when behind, and 0 when they are equal.
        int space = currentInsertLocation - currentReadLocation > 0 ? 1 : -1;
        if(currentReadLocation - currentInsertLocation == 0) {
            space=0;
        }
        int oldRead = currentReadLocation;

        // In Java % keeps the dividend's sign. With size 2048, read=1 and amount=-3 give -2, which
        // is wrapped to 2046.
        int tmpadjust = ( currentReadLocation + amount ) % ringBufferSize;
        if ( tmpadjust < 0 ) {
        	currentReadLocation  = ringBufferSize + tmpadjust;
        }
        else {
        	currentReadLocation = tmpadjust;
        }

        int newspace = currentInsertLocation - currentReadLocation > 0 ? 1 : -1;
        if(currentReadLocation - currentInsertLocation == 0) {
            newspace=0;
        }
        int newRead = currentReadLocation;
        
        // A move that lands read on insert empties the buffer, except after a backward move.
        // Besides that, a move that wraps past the start of its own side also counts as empty.
        if( lookup[hash( direction, space, newspace ) ] ) setEmpty();
        else if ( ( space > 0 && newspace > 0 ) && (direction > 0) ) {
        	if(newRead < oldRead) setEmpty();
        }
        else if ( ( space < 0 && newspace < 0 ) && (direction > 0 ) ) {
        	if(newRead < oldRead) setEmpty();
        }
        else if ( ( space > 0 && newspace > 0 ) && (direction < 0 ) ) {
        	if(newRead > oldRead) setEmpty();
        }
        else if ( ( space < 0 && newspace < 0 ) && (direction < 0 ) ) {
        	if(newRead > oldRead) setEmpty();
        }
    }


    /**
     * Moves the read pointer back the specified amount.
     * @param amount - number of bytes to move backwards
     */
    public void resetReadLocation( int amount ) {
    	if(trace.verbose)
            trace.info("Move start: amount="+amount+" I="+this.currentInsertLocation+" R="+this.currentReadLocation );
        moveReadLocation( -1 * amount );
        if(trace.verbose)
            trace.info("Move result: I="+this.currentInsertLocation+" R="+this.currentReadLocation );
    }


    /**
     * Moves the read pointer forward the specified amount.
     * @param amount - number of bytes to advances forward
     */
    public void advanceReadLocation( int amount ) {
        moveReadLocation( amount );
    }


    /**
     * Add all the data from the given byte array to the buffer.
     * If the buffer is not large enough to hold all the data in the byte array then
     * all of the data will _not_ be added to the buffer.
     * @param byteData
     * @param numberToAdd count of bytes to add
     * @return false if the buffer is now full, true otherwise
     * @throws RingBufferException Thrown if buffer size is less than the byte array size or if the buffer is full.
     */
    public boolean add( byte[] byteData, int numberToAdd ) throws RingBufferException {

        // This check compares against the total capacity, and the next one against the free space.
        // Both throw without copying anything.
        if ( numberToAdd > this.ringBufferSize ) {
            throw new RingBufferException( "Ring buffer size " + this.ringBuffer.length + " is smaller than the desired bytes to add of " + numberToAdd );
        }

        int sizeAvailable = ringSizeAvailable();
        if ( numberToAdd > sizeAvailable ) {
            throw new RingBufferException( "Ring buffer is full. " + numberToAdd + " bytes not added. Size available is " + sizeAvailable );
        }

        if ( numberToAdd == 0 ) {
            return ringSizeAvailable() > 0;
        }
        this.isEmpty = false;
        int bytesToEndOfRingBuffer = this.ringBufferSize - this.currentInsertLocation;
        // Filling exactly to the end wraps insert back to 0.
        if ( numberToAdd == bytesToEndOfRingBuffer ) {
            System.arraycopy( byteData, 0, this.ringBuffer, this.currentInsertLocation, numberToAdd );
            this.currentInsertLocation = 0;
        }
        else if ( numberToAdd < bytesToEndOfRingBuffer ) {
            System.arraycopy( byteData, 0, this.ringBuffer, this.currentInsertLocation, numberToAdd );
            this.currentInsertLocation += numberToAdd;
        }
        else {
            System.arraycopy( byteData, 0, this.ringBuffer, this.currentInsertLocation, bytesToEndOfRingBuffer );
            int numberLeftInByteData = numberToAdd - bytesToEndOfRingBuffer;
            System.arraycopy( byteData, bytesToEndOfRingBuffer, this.ringBuffer, 0, numberLeftInByteData );
            this.currentInsertLocation = numberLeftInByteData;
        }
        // Returns false when insert has caught up with read, which means the buffer is now full.
        if ( this.currentInsertLocation == this.currentReadLocation ) {
            return false;
        }
        return true;
    }


    /**
     * Get a single byte from the buffer and advance the read pointer.
     * @throws RingBufferException if the desired amount of data is not in the buffer.
     * @return single byte from the ring buffer.
     */
    public byte getByte() throws RingBufferException {
        if ( numberBytesAvailable() > 0 ) {
            byte thebyte = this.ringBuffer[this.currentReadLocation];
            advanceReadLocation( 1 );
            return thebyte;
        }

        throw new RingBufferException( "Not enough data available." );
    }


    /**
     * Get a byte array of data from the buffer and advance the read pointer.
     * @param dataLength - number of bytes desired
     * @throws RingBufferException if the desired amount of data is not in the buffer.
     * @return byte array of data requested.
     */
    public byte[] getData( int dataLength ) throws RingBufferException {
        if ( dataLength > numberBytesAvailable() ) {
            throw new RingBufferException( "Not enough data available. Want " + dataLength + " only have " + numberBytesAvailable() );
        }

        byte[] data = new byte[dataLength];
        // The read wraps past the end. For example, with size 2048, read=2040 and 16 bytes, 8
        // bytes are taken from the tail and 8 from index 0.
        if ( this.currentReadLocation + dataLength > this.ringBufferSize ) {
            int rightChunkSize = this.ringBufferSize - this.currentReadLocation;
            System.arraycopy( this.ringBuffer, this.currentReadLocation, data, 0, rightChunkSize );
            int leftChunkSize = dataLength - rightChunkSize;
            System.arraycopy( this.ringBuffer, 0, data, rightChunkSize, leftChunkSize );
        }
        else {
            System.arraycopy( this.ringBuffer, this.currentReadLocation, data, 0, dataLength );
        }

        advanceReadLocation( dataLength );
        return data;
    }


    private int bufferSize() {
        int numBytes = currentInsertLocation - currentReadLocation;
        if ( numBytes < 0 ) {
            numBytes = ringBufferSize + numBytes;
        }
        return numBytes;
    }

    private int ringSizeAvailable() {
        return ringBufferSize - numberBytesAvailable();
    }

    public int numberBytesAvailable() {
        if ( this.isEmpty ) {
            return 0;
        }

        int size = bufferSize();
        // A zero distance while non-empty means the buffer is full, so the whole capacity is
        // readable.
        if ( size == 0 ) {
            return this.ringBufferSize;
        }
        return size;
    }

    public String toString() {
        return "Size=" + this.ringBuffer.length + " read=" + this.currentReadLocation + " insert=" + this.currentInsertLocation + " isEmpty=" + this.isEmpty;
    }

    protected byte[] getRawBytes() {
        byte[] bytes = new byte[this.ringBuffer.length];
        System.arraycopy( this.ringBuffer, 0, bytes, 0, this.ringBuffer.length );
        return bytes;
    }

    /**
     * Forces both locations and marks the buffer non-empty. If read equals insert, this makes the
     * buffer read as full.
     */
    protected void placePointers( int read, int insert ) {
        this.currentReadLocation = read;
        this.currentInsertLocation = insert;
        this.isEmpty = false;
    }
}
