package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import javax.comm.SerialPort;

/**
 * Collects serial bytes in a ring buffer and cuts them into Rnet packets, handing on only those
 * whose type the subclass accepts.
 */
public abstract class RnetDataLink extends DataLinkSerial
{
    private static final CJTrace trace = new CJTrace( RnetDataLink.class );
    /**
     * 2048 bytes is all that can be held between reads; add failures are logged and the bytes are
     * dropped.
     */
    protected RingBuffer ringBuffer = new RingBuffer( 2048 );

    public RnetDataLink( SerialPort serialPort )
    {
        super( serialPort );
    }

    protected abstract void processRnetPacket( RnetPacket packet );

    protected void badPacketNotification( RnetPacket packet )
    {
    }

    protected abstract boolean isMyPacketType( RnetPacket packet );

    private void processBytes()
    {
        // Eight bytes is the smallest unit examined, the header size that resetReadLocation(8)
        // rewinds over.
        while( ringBuffer.numberBytesAvailable() >= 8 )
        {
            try
            {
                // A byte that does not start the 0x55 0xFF flag has already been consumed, so the
                // loop slides forward one byte at a time until it resyncs.
                if( !isRnetPacket() )
                    continue;
                
                RnetPacket packet = createPacket();
                if( packet == null )
                    continue;

                if( packet.complete )
                    processRnetPacket( packet );
                else
                {
                    // An incomplete packet has been rewound to its header, so returning here lets
                    // the next assembleData retry it once more bytes arrive.
                    if( trace.verbose )
                        trace.info( "Packet was not complete therefore we will stop procesing for a while. " + ringBuffer.numberBytesAvailable() );
                    // stop processing until more data has been received
                    return;
                }
            }
            catch( RingBufferException e )
            {
                CJProduct.logFault( "Exception in ring buffer", e );
                break;
            }
        }
    }

    private RnetPacket createPacket()
            throws RingBufferException
    {
        RnetPacket packet = RnetPacket.loadPacketHeader( ringBuffer );

        if( packet.isReceivedHeaderValid() )
        {
            // The data length plus 2 is skipped, the 2 presumably being the data check bytes also
            // covered by the length test below.
            if( !isMyPacketType( packet ) )
            {
                // not a packet type handled here, skip its data and get the next one.
                if( packet.dataLength > 0 )
                    ringBuffer.advanceReadLocation( packet.dataLength + 2 );
                return null;
            }
            // if there is no data then we are done!
            if( packet.dataLength == 0 )
            {
                packet.complete = true;
                return packet;
            }

            // check to see if there is enough data for this packet
            if( ringBuffer.numberBytesAvailable() >= packet.dataLength + 2 )
            {
                packet.loadPacketData( ringBuffer );
                // check crcs
                if( packet.isReceivedDataValid() )
                {
                    // we are valid process the packet
                    packet.complete = true;
                    return packet;
                }
                else
                {
                    if( trace.verbose )
                        trace.info( ">>>>!!!!!>>>> Invalid data in packet. <<<<!!!!!<<<<" );
                    badPacketNotification( packet );
                }
            }
            else
            {
                if( trace.verbose )
                    trace.info( "Found valid header but not enough data ... read again." );
                // reset read location to before the header and reload again.
                ringBuffer.resetReadLocation( 8 );
                packet.complete = false;
                badPacketNotification( packet );
                return packet;
            }
        }
        else
        {
            if( trace.verbose )
                trace.info( ">>>!!!!!>>>>> Invalid header in packet. <<<<!!!!!<<<<" );
            badPacketNotification( packet );
        }
        return null;
    }

    protected void assembleData( byte[] readBuffer, int numBytes )
    {
        try
        {
            ringBuffer.add( readBuffer, numBytes );
        }
        catch( RingBufferException e )
        {
            // probably lost a packet here.
            CJProduct.logFault( "Failed to add bytes to ring buffer. ", e );
        }

        processBytes();
    }

    /**
     * Scan the data for the packet start flag 0x55 0xFF.
     *
     * @return true if the start flag was found.
     * @throws RingBufferException
     */
    private boolean isRnetPacket() throws RingBufferException
    {
        if( ringBuffer.getByte() != 0x55 )
            return false;
        if( ( ringBuffer.getByte() & 0xff ) != 0xFF )
        {
            // Puts back only the second byte, so a 0x55 in that position can still start a flag.
            ringBuffer.resetReadLocation( 1 );
            return false;
        }
        return true;
    }
}
