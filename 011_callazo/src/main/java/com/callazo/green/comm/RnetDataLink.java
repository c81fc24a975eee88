/*
 * Frames R-net traffic on a serial link: each received chunk goes through assembleData into a ring
 * buffer, and processBytes then scans it for the 'U', 0xFF sync pair, loads an 8-byte header and
 * hands each complete, valid packet of a wanted type to the subclass. Sending waits until the line
 * has been quiet for a configured time, and every send and every received chunk restarts that
 * silence timer. When capture is enabled by property, both directions are also written to a pcap
 * capture.
 */
package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.RnetPacket;
import com.callazo.green.comm.bacnet.watchers.Wireshark_Serial_Watcher;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

import java.io.IOException;

/**
 * This class is for handling R-net communications over various media types, but
 * typically serial. It primarily defines the framing used by all R-net transmissions.
 *
 */
public abstract class RnetDataLink extends DataLinkSerial {

    private static final CJTrace trace = new CJTrace( RnetDataLink.class );

    /**
     * Shared receive buffer of 2048 bytes; if an add does not fit, the whole chunk is logged and
     * dropped.
     */
    protected RingBuffer ringBuffer = new RingBuffer( 2 * 1024 );
    private String myName = "";
    private Wireshark_Serial_Watcher capture;

    public RnetDataLink( SerialPort serialPort ) {
        super( serialPort );
        // the link's own test main frames bytes without a port
        if (serialPort != null) this.myName = serialPort.getName();

        if (CJProduct.getBooleanProperty("capture_rnet_enable", false))
        {
	        capture = new Wireshark_Serial_Watcher();
	        
	        String fn_base = CJProduct.getProperty("capture_rnet_filename", "rnet_capture");
	        capture.setFilename(fn_base + System.currentTimeMillis() + ".pcap");
	        capture.setFilepath(CJProduct.getBaseDir().getPath());
	        try {
	        	capture.start_watcher();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
        }
    }

	protected void closeDataLink()
	{
		super.closeDataLink();
		if (capture != null) capture.end_watcher();
	}


	/**
	 * Called only for packets that passed isMyPacketType and, when they carry data, the data
	 * check.
	 */
	protected abstract void processRnetPacket( RnetPacket packet );

    /** Notification of a bad packet
     * @param packet
     */
    protected void badPacketNotification(RnetPacket packet){};

    /**
     *
     * Subclasses must implement this method to tell us whether the
     * given packet is the type of packet they want (for example, descriptor) and valid (Name is not for someone else).
     * 
     * @param packet
     * @return true if the packet is one this data link should process
     */
    protected abstract boolean isMyPacketType( RnetPacket packet);

    private void processBytes() {

        // Eight bytes is a full header, sync pair included, so parsing stops until at least that
        // much is buffered.
        while ( this.ringBuffer.numberBytesAvailable() >= 8 ) {

            try {
                // A failed sync check leaves its bytes consumed, so the loop advances through the
                // stream byte by byte.
                if ( !isRnetPacket() ) continue;
                
                RnetPacket packet = createPacket();
                if ( packet == null ) continue;
                
                if ( packet.complete ) {
                    if ( trace.detail ) trace.info( "IN ( " + this.myName + "): " + this.debugDump( packet ) );
                    if ( this.capture != null  ) this.capture.watch_packet(packet.rnetSource, packet.rnetDestination, packet.frameType, packet);
                    processRnetPacket( packet );
                }
                else {
                    if ( trace.verbose ) trace.info( "Packet was not complete therefore we will stop procesing for a while. " + this.ringBuffer.numberBytesAvailable() );
                    // createPacket rewound to the sync bytes, so the next assembleData call parses
                    // this frame again from its start.
                    break;
                }
            }
            catch ( RingBufferException e ) {
                CJProduct.logFault( "Exception in ring buffer", e );
                break;
            }
        }
    }


    private RnetPacket createPacket() throws RingBufferException {
        RnetPacket packet = RnetPacket.loadPacketHeader( this.ringBuffer );
        if ( packet.isReceivedHeaderValid() ) {
            if ( !isMyPacketType( packet ) ) {
                if (packet.dataLength > 0) {
                    // Skips the data and its 2 CRC bytes; for example, dataLength 10 skips 12
                    // bytes.
                    this.ringBuffer.advanceReadLocation( packet.dataLength + 2 ); // (dataLength + CRC)
                }
                return null;
            }
    
            if ( packet.dataLength == 0 ) {
                packet.complete = true;
                return packet;
            }
    
            if ( this.ringBuffer.numberBytesAvailable() >= ( packet.dataLength + 2 ) ) {
                packet.loadPacketData( this.ringBuffer );
                if ( packet.isReceivedDataValid() ) {
                    packet.complete = true;
                    return packet;
                }
                else
                {
                	if( trace.on ) trace.error( ">>>>!!!!!>>>> Invalid data in packet. <<<<!!!!!<<<<" );
                	badPacketNotification(packet);

                    // back up to just past the two sync bytes and rescan from there for a good header.
                    int amountToBackup = 8 + packet.dataLength + 2 - 2;
                    this.ringBuffer.resetReadLocation( amountToBackup );

	                return null;
                }
            }
            else {
                if ( trace.verbose ) trace.info( "Found valid header but not enough data ... read again." );
                // Returns to the 'U' byte, since the sync pair plus header is 8 bytes.
                this.ringBuffer.resetReadLocation( 8 ); // move back and treat just like we have no packet
                packet.complete = false;
                badPacketNotification(packet);
                return packet;
            }
        }
        else {
            // The header bytes are not rewound, so scanning resumes after them.
            if( trace.on ) trace.error( ">>>!!!!!>>>>> Invalid header in packet. <<<<!!!!!<<<<" );
            badPacketNotification(packet);
        }
        return null;
    }


    /****************  Methods for sending packets  ****************/

    private final int REQUEST_TIME_TO_WAIT = CJProduct.getIntProperty("rnet.request.silencetimer", 50);
	/**
	 * Minimum line silence in ms before a send: requests use the value above (default 50), other
	 * packets this one (default 0).
	 */
	private final int RESPONSE_TIME_TO_WAIT = CJProduct.getIntProperty("rnet.response.silencetimer", 0);

    /**
     * Cleared after each send and each received chunk, so elapsed is the time since the last line
     * activity.
     */
    private CJTimer silenceTimer = new CJTimer();
    /**
     * Serializes senders, so each one's wait, send and timer reset complete before the next
     * begins.
     */
    private Object RnetMonitor = new Object();

    @Override
	public void send(Packet p)
    {
        int ourSilenceTime =  0;
    	synchronized (RnetMonitor)
    	{

    		if(p.getDataExpectingReply())
    		{
    			ourSilenceTime = REQUEST_TIME_TO_WAIT;
    		}
    		else
    		{
    			ourSilenceTime = RESPONSE_TIME_TO_WAIT;
    		}

    		// wait until the line has been silent long enough
    		while (silenceTimer.elapsed() < ourSilenceTime)
    		{

    			if (trace.verbose) trace.info("Waiting to send " + silenceTimer.elapsed());
    			try {
    				Thread.sleep(15);
    			} catch (InterruptedException e) {
    			}
    		}

    		if (trace.verbose) trace.info("Sending " + silenceTimer.elapsed());
            if (trace.detail) trace.info( "OUT (" + this.myName + "): " + this.debugDump( p ) );
            if ( this.capture != null )
            {
            	// read frame type, source and destination from the serial framing for the capture
            	byte frameType=0, src=0, dest=0;
				try {
					// Offsets into the framed bytes: frame type at 2, destination at 3, source at
					// 4.
					frameType = p.getBuffer().peekLocation(2);
					src = p.getBuffer().peekLocation(4);
					dest = p.getBuffer().peekLocation(3);
				} catch (CommException e) {
					e.printStackTrace();
				}
				// The clone gets its own copy of the buffer, so moving its read cursor past the
				// 8-byte header leaves the outgoing packet untouched.
				Packet test = (Packet) p.clone();
				test.getBuffer().setReadCursor(8);
            	this.capture.watch_packet(src, dest, frameType, test);
            }
    		super.send(p);

    		if (trace.verbose) trace.info("Send Complete - clear timer");
    		// Restarting here makes the next sender wait from the end of this transmission.
    		silenceTimer.clear();
    	}
    }

    @Override
    protected void assembleData( byte[] readBuffer, int numBytes ) {
    	if (trace.verbose) trace.info("assembleData - clear timer");
    	// Incoming bytes show the line is busy, which delays any pending send.
    	silenceTimer.clear();
        try {
            this.ringBuffer.add( readBuffer, numBytes );
            
        }
        catch ( RingBufferException e ) {
            CJProduct.logFault( "Failed to add bytes to ring buffer. ", e );
        }

        // Runs even when the add failed, so already buffered bytes are still parsed.
        processBytes();
    }

    private boolean isRnetPacket() throws RingBufferException {
        // A non-'U' byte is consumed and discarded.
        if ( this.ringBuffer.getByte() != (byte)'U' ) {
            return false;
        }

        if ( ( this.ringBuffer.getByte() & 0x00FF ) != 0x00FF ) {
            // Puts the second byte back so it can be tried as a new 'U'; with 'U','U',0xFF the
            // first pair fails and the next call matches the second 'U' and 0xFF.
            this.ringBuffer.resetReadLocation( 1 );
            return false;
        }

        return true;
    }

}
