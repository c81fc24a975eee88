/*
 * Frames BACnet packets for an Rnet serial link and unpacks the frames that come back. Outgoing
 * packets go through send, which wraps the payload in an RnetPacket whose frame type is picked
 * from the reply flag and suppressBroadcasts. Received frames arrive in processRnetPacket and are
 * routed by frame type to the unconfigured-host notifier, a waiting request, or the protocol
 * through process. askHostId and processRnetPacket share the myNotification slot: the request
 * registers a waiter under its own lock, and the receive side fills it and wakes it. The network
 * and destination setters rebuild rnetHereAddress, which getEffectiveSourceAddress and askHostId
 * compare addresses against.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.CommRnetLocalAccessDeniedException;
import com.callazo.green.comm.CommRnetUnconfiguredException;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RnetDataLink;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import gnu.io.SerialPort;

/**
 * This data link takes actual bytes from the serial bus and processes them
 * into packets that can be passed to the bacnet protocol.
 */

public class BACnetDataLinkRnet extends RnetDataLink implements BACnetDataLink
{
    
    private final static CJTrace trace = new CJTrace(BACnetDataLinkRnet.class);
    /**
     * When true, any address on a configured network is treated as the Rnet host address and the
     * MAC comparison is skipped.
     */
    boolean ignoreRealAddress = false;
    /**
     * -1 means no network is set, so address substitution and the wrong-device check in askHostId
     * stay off until setNetwork is called.
     */
    int myNetwork = -1;
    /**
     * Own Rnet MAC, used as the source of every outgoing frame built here.
     */
    byte myMac = (byte) 0x50;
    byte[] myDestination = new byte[]{0x00};
    /**
     * Built here from the initial values and rebuilt by setNetwork and setDestination, so it
     * always reflects the current pair.
     */
    Address rnetHereAddress = new BACnetAddress(myNetwork, myDestination);
    boolean suppressBroadcasts = false;
    IDLNotify unconfNotify;
    /**
     * Read on each askHostId call: retries bounds how many times the request is sent, and timeout
     * is the wait per attempt in milliseconds.
     */
    TuningParameter RnetRetries,RnetTimeout;
    static final int TIME_BETWEEN_NOTIFY = 60000;
    CJTimer notifyTime = new CJTimer(); // note that the observer and timer could be static to reuse for all DL instances.
    /**
     * Starts false so the first unconfigured frame is reported without waiting on the timer.
     */
    boolean unconfNotified = false;
    
    /**
     * Single waiter slot for an ack; the receive side clears it after delivering one packet, so
     * only one pending request is served at a time.
     */
    private IDLNotify myNotification = null;
    
    private void registerWaiting(IDLNotify notifyObject)
    {
        myNotification = notifyObject;
    }
     
    
    /**
     * Carries the reply frame from the receive path to askHostId; packet stays null until an ack
     * arrives, which is how a timeout is detected.
     */
    class RnetMessageNotify implements IDLNotify
    {
        RnetPacket packet = null;


        public void setResults(Object result)
        {
            packet = (RnetPacket) result;
        }
    }
    
        
    public BACnetDataLinkRnet(SerialPort port, boolean multiDrop, TuningParameter RnetRetries, TuningParameter RnetTimeout)
    {
        super(port);
        unconfNotify = null;
        this.RnetRetries = RnetRetries;
        this.RnetTimeout = RnetTimeout;
    }

    /**
     * unconfiguredNotification receives setResults(null) when the host reports itself
     * unconfigured; when it is null, a console message is printed instead.
     */
    public BACnetDataLinkRnet(SerialPort port, boolean multiDrop, IDLNotify unconfiguredNotification, TuningParameter RnetRetries, TuningParameter RnetTimeout)
    {
        super(port);
        unconfNotify = unconfiguredNotification;
        this.RnetRetries = RnetRetries;
        this.RnetTimeout = RnetTimeout;

    }
    
    public void setSuppressBroadcasts(boolean supress)
    {
        suppressBroadcasts = supress;
    }


    /**
     * Create a packet from the provided buffer (and length) starting with length bytes
     *
     * Remember, you need to keep the created packet beyond this call and not recycle
     * the buffer.
     */
    @Override
    protected Packet createPacket(byte[] buffer, int length)
    {
        throw new UnsupportedOperationException("");
    }

    protected void closeDataLink()
    {
        super.closeDataLink();
    }

    public Address getAddress()
    {
        byte[] address = new byte[]{ myMac };
        return new BACnetAddress( myNetwork, address, null );
    }
    
    private Address getSourceAddress()
    {
        //TODO This may need some work for networks where the router does not have address 0x00
        
        return new BACnetAddress( myNetwork, myDestination, null );
    }

    /**
     * Example: with network 5 and destination {0x00}, an addr whose MAC is {0x00} maps to
     * rnetHereAddress; with network -1, addr is always returned unchanged.
     */
    public Address getEffectiveSourceAddress( Address addr )
    {
        if( myNetwork != -1 && ( ignoreRealAddress || rnetHereAddress.isMacComponentEqual(addr) ) )
            return rnetHereAddress;
        else
            return addr;
    }
    
    
    public void setNetwork( int net )
    {
        myNetwork = net;
        rnetHereAddress = new BACnetAddress( myNetwork, myDestination );
    }
    
    public void setDestination( byte[] dest )
    {
        myDestination = dest;
        rnetHereAddress = new BACnetAddress( myNetwork, myDestination );
    }
    
    public void setIgnoreRealAddress( boolean ignoreRealAddress )
    {
        this.ignoreRealAddress = ignoreRealAddress;
    }
    
    public void start(String portIdentifier, BACnetProtocol notUsed)
    {
        super.start(portIdentifier);
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    /**
     * Main method for sending a packet.  Since doing this requires intimate
     * knowledge of the transport data link properties, this must be
     * in the data link.  It cannot be in the network or application layer.
     */
    public void send(BACnetPacket p)
    {

        // The length is taken from the unframed BACnet buffer and becomes the dataLength of the
        // Rnet frame.
        int length = p.getBuffer().getBufferSize();

        RnetPacket packet = new RnetPacket(p.getBuffer().getData(), length);

        // Two flags give four frame types: suppressBroadcasts picks the pair, and
        // getDataExpectingReply picks one value within it.
        if( suppressBroadcasts )
            packet.frameType = p.getDataExpectingReply() ? (byte) 0xB4 : (byte) 0xB5;
        else
            packet.frameType = p.getDataExpectingReply() ? (byte) 0xB6 : (byte) 0xB7;


        packet.rnetDestination = 0;
        packet.rnetSource = myMac;
        packet.dataLength = length;

        byte[] stream = packet.getBytes();

        // The framed bytes replace the packet's buffer, so after this call the caller's
        // BACnetPacket holds the Rnet frame.
        p.setBuffer(new ASNBuffer(stream));

        // Outgoing traffic is counted in framed bytes, before the parent sends them.
        DLObservable.addOut(stream.length);
        super.send(p);

    }


    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();

        if( p instanceof RnetPacket )
        {
            sb.append( BACnetDebug.tsByteArray( ((RnetPacket)p).getBytes(), -1 ) );
            return( sb.toString() );
        }
        else
        {
            return( super.debugDump(p) );
        }
    }

    /**
     * Frame types are compared as signed bytes: -72 is 0xB8, -70 and -69 are 0xBA and 0xBB, and
     * -76 and -75 are 0xB4 and 0xB5. The checks are separate ifs, so each frame is tested against
     * all three groups.
     */
    protected void processRnetPacket(RnetPacket packet)
    {
        if( packet == null )
            return;
        
        if( trace.detail )
        {
            trace.info( "IN ( Rnet:" + packet.rnetSource + "): " + debugDump(packet) );
        }

        // Incoming bytes are counted for every non-null frame, whatever its type.
        DLObservable.addIn(packet.getBuffer().getBufferSize());

        //Check for RnetHost Unconfigured
        if( packet.frameType == -72 )
        {
            if( trace.verbose )
            {
                trace.info("Host Unconfigured error.  Host needs to be downloaded.");
            }

            // The timer is reset only when a notification is raised, so the first unconfigured
            // frame is reported and later ones at most once a minute.
            if (!unconfNotified || notifyTime.elapsed() > TIME_BETWEEN_NOTIFY) //only send notification once per minute
            {
              if (unconfNotify != null) {
                  unconfNotify.setResults(null);
              } else {
                  System.out.println("Host Unconfigured.  Host needs to be downloaded before communications will work.");
              }
              unconfNotified = true;
              notifyTime.clear();
            }
            
        }        
        
        //Check for rnet ack
        if( packet.frameType == -70 || packet.frameType == -69 )
        {
            if( trace.verbose )
                trace.info("Frame type for packet is " + packet.frameType );

            // The waiter is cleared under its lock after one delivery, so an ack that arrives with
            // no registered waiter is dropped.
            if(myNotification != null)
            synchronized(myNotification)
            {
                myNotification.setResults(packet);
                myNotification.notify();
                myNotification = null;
            }
        }
        
        //check for data
        if( packet.frameType == -76 || packet.frameType == -75 )
        {
            // Data frames also restart the notify timer, so once notified, the next unconfigured
            // frame is reported only after 60000 ms have passed since the last data frame or
            // notification.
            notifyTime.clear();
            
            // Every data frame is stamped with the router-side address (myNetwork plus
            // myDestination), not with the frame's own Rnet source.
            packet.setSourceAddress( getSourceAddress() );
            
            if( trace.verbose )
            {
                trace.info("IN data: " + BACnetDebug.tsByteArray(packet.getBuffer().getData(), -1));
            }
            process( packet );
            
        }
        
    }
    
    /**
     * Sends a host ID request and blocks until an ack arrives or the retries run out, then parses
     * the reply into an RnetHost. It throws when no reply comes, when the reply is type 0xbb, when
     * the host is unconfigured, or when a configured network sees a different MAC than expected.
     */
    public RnetHost askHostId() throws CommException
    {
        RnetPacket rnetpacket = new RnetPacket();
        rnetpacket.frameType = (byte) 0xB9; //Host ID request packet type
        rnetpacket.rnetDestination = (byte) 0x0;
        rnetpacket.rnetSource = myMac;
        rnetpacket.dataLength = 0;

        byte[] stream = rnetpacket.getBytes();
        BACnetPacket p = new BACnetPacket(stream, stream.length);
        
        RnetMessageNotify myAck = new RnetMessageNotify();
        
        // Taking myAck's lock before registering means the receive side cannot notify before wait
        // starts; wait releases the lock, which lets the receive side enter.
        synchronized(myAck) //really don't want to ack a different message
        {
            registerWaiting(myAck);            

            for (int i = 0; i < RnetRetries.getValue(); i++)
            {
                // A fresh clone goes out on every attempt; with a retry value of 0, nothing is
                // sent and the no-response exception follows.
                super.send( (BACnetPacket) p.clone() );

                try
                {
                    // An interrupt or a spurious wakeup ends this attempt early; the null check
                    // below decides whether to retry.
                    myAck.wait(RnetTimeout.getValue());
                }
                catch (InterruptedException ignored)
                {
                }

                if (myAck.packet != null)  // a reply is a reply: in or out of specification
                    break;

            }
            
            // no reply after our retries
            if (myAck.packet == null)
            {
                throw new CommNoResponseException("Module failed to respond to Rnet message after " + RnetRetries.getValue()
                        + " attempts in " + RnetTimeout.getValue()
                        + " millis. --- Adjust <" + RnetTimeout + "> tuning parameter to wait longer. ---");
            }

            if( myAck.packet.frameType == (byte) 0xbb )   // local access disabled
                throw new CommRnetLocalAccessDeniedException("Module blocks Rnet local access connection");

            // Reply payload layout: a two-byte big-endian network, a length byte, that many MAC
            // bytes, then a four-byte big-endian device id. Example: bytes 0x00 0x05 give network
            // 5.
            int network = ((myAck.packet.readByte() & 0xFF) << 8) + (myAck.packet.readByte() & 0xFF);
            int length = myAck.packet.readByte() & 0xFF;

            byte[] mac = new byte[length];
            for( int i=0;i<length;i++ )
            {
                mac[i] = myAck.packet.readByte();
            }

            BACnetAddress addr = new BACnetAddress( network, mac );
            int devid = 0;

            // j runs from 3 down to 0, so the first byte is shifted 24 bits; bytes 00 00 01 2C
            // give 300.
            for( int j=3;j>=0;j-- )
            {
                devid += (myAck.packet.readByte() & 0xFF) << (8 * j);
            }

            if( trace.verbose )
            {
                trace.info( "Network=" + network + " Length=" + length + " mac=" + CJIO.byteArrayToString(mac) + " devid=" + BACnet.intToDisplayString(devid) );
            }

            RnetHost myHost =  new RnetHost(addr,devid);
            if (myHost.isUnconfigured())
            {
                throw new CommRnetUnconfiguredException("Device is unconfigured and needs to be downloaded.");
            }

            // This check runs only when a network is set and real addresses are not being ignored.
            if( myNetwork != -1 && !ignoreRealAddress && !addr.isMacComponentEqual(rnetHereAddress) )
            {
                throw new CommException( ErrorNumber.UNKNOWN_DEVICE,
                        "Wrong Rnet device: expecting device at address " + CJIO.byteArrayToString(myDestination)
                        + " but response was from " + CJIO.byteArrayToString(mac));
            }

            return myHost;
        }

    }

    public void DL_CONNECT_request()
    {
    }

    public void DL_DISCONNECT_request()
    {
    }

    /**
     * Feeds raw bytes into the frame assembler.
     */
    public void push(byte[] data, int length)
    {
        assembleData(data,length);
    }

    /**
     * Used for testing
     */
    public static void main( String[] args )
    {
        String input = "55ffb5500000107001086123010430c006100e310061300f7e8b";
        byte[] buffer = CJIO.stringToByteArray(input);
        BACnetDataLinkRnet rnet = new BACnetDataLinkRnet( null, true, null,null,null );
        rnet.assembleData(buffer,buffer.length);
    }

    protected boolean isMyPacketType(RnetPacket packet)
    {
       // 80 is 0x50, the value myMac holds, so only frames addressed to this node pass.
       return packet.rnetDestination == 80;
    }

}
