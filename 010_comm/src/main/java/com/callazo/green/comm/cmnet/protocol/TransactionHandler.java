package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds per-destination state for one CMnet address: the request awaiting a reply, reassembly of
 * replies that arrive in pieces, and the queue that sendConfirmed reads.
 */
public class TransactionHandler
{
    /**
     *  The CJTrace facility, used for logging debug information for this class.
     *
     */
    private static final CJTrace trace = new CJTrace(TransactionHandler.class);

    public static class TransactionKey implements Comparable
    {

        CMnetAddress address;

        public TransactionKey(CMnetAddress addr)
        {
            address = addr;
        }

        public int compareTo(Object o)
        {
            return 0;
        }
    }

    private CMnetPacket pendingPacket;

    protected BlockingQueue<Packet> responseQueue;

    private CMnetPacket partialPacket = null;
    private CMnetPacket waitPacket = null;

    static final int PARTIAL_BUFFER_SIZE = 1000;
    static final int GROW_SIZE = 1000;

    private byte [] partialBuffer = new byte[PARTIAL_BUFFER_SIZE];

    private int startPointer = 0;
    /**
     * The type given to incoming non-event packets. It is set by send and restored to 101 by
     * resetPending.
     */
    private short pendingType = 101;
    private CMnetAppLayer myAppLayer;
    private CMnetAddress taddress;
    
    
	public TransactionHandler(CMnetAppLayer appLayer, CMnetAddress address)
    {
        myAppLayer = appLayer;
        taddress = address;
        responseQueue = new LinkedBlockingQueue<Packet>();
        // A single-byte wait packet that is reused. Its source address is overwritten each time it
        // is passed upstream.
        byte [] data = new byte[1];
        data[0] = (byte)0x2E;
        waitPacket = new CMnetPacket(data);

    }

    /**
     * Send the given packet using the given netlayer.
     *
     * @param nl the network layer to send through
     * @param p the packet to send
     * @param dataExpectingReply  a flag that will cause confirmed-reply packet to be sent confirmed so a response will be received
     */
    protected void send(CMnetNetLayer nl, CMnetPacket p, boolean dataExpectingReply)
    {
        // Records the request type so replies get that type and the matching terminator. Resetting
        // startPointer drops any partial left from an earlier request.
        pendingType = p.getCMnetPacketType();
        startPointer = 0;
        
        nl.send(p, dataExpectingReply);
    }

    public CMnetAddress getKey()
    {
        return taddress;
    }

    void resetPending()
    {
        startPointer = 0;
        pendingType = 101;
        pendingPacket = null;
    }

    /**
     * Set the pending packet.
     *
     * @param p the packet that was sent and awaits a response
     */
    synchronized public void setPendingPacket(CMnetPacket p)
    {
        pendingPacket = p;
    }

    /**
     * Determine whether we are waiting for an ACK as a result of sending the pending packet.
     *
     * @return true if the pending packet is expecting a single ack in response.
     */
    synchronized public boolean isPendingSimpleAck()
    {
        //if the packet we're waiting for is an ACK
        return (pendingPacket != null) && (pendingPacket.getCMnetPacketType() == 100);
    }

    /**
     * Complete event packets go up as type 101. With no partial in progress, a packet takes
     * pendingType and goes up if complete; otherwise it is buffered and a wait packet goes up.
     * While a partial is in progress, bytes from the same source are appended, and packets from
     * other sources are ignored.
     */
    public void assemblePackets(Packet genericPacket)
    {
        CMnetPacket p = (CMnetPacket)genericPacket;
        
        if (trace.detail)
        {
            trace.info( "Data received to processIncomingMessage " +
                        p.toString());
        }
        try
        {
            //if it's a complete event packet, give it upstream
            if (p.isCompleteEventPacket())
            {
                p.setCMnetPacketType((short)101);
                giveToAppLayer(p);
                return;
            }
            else
            {
                //the packet is not a complete event packet, now decide what to do with it
                //if there's no partial packet already existing,
                //and this is a complete packet after assigning type
                if (!partialPacketExists())
                {
                    p.setCMnetPacketType(pendingType);
                    
                    if (p.packetComplete())
                    {
                        giveToAppLayer(p);
                        startPointer = 0;
                        return;
                    }
                    else
                    {
                        saveAsPartialPacket(p);
                        //generate wait packet to send upstream
                        waitPacket.setSourceAddress(partialPacket.getSourceAddress());
                        giveToAppLayer(waitPacket);
                        return;
                    }			
                }
                //if the packet belongs to the same source we currently have a partial from
                else if (p.getSourceAddress().equals(partialPacket.getSourceAddress()))
                {
                    // Each pass consumes bytes only up to the next terminator, so one incoming
                    // packet can finish one reply and start the next. After a completion, the next
                    // partial is a one-byte placeholder with the same source and type, and
                    // startPointer is 0.
                    while (p.hasMore())
                    {
                        CMnetBuffer newBuffer = createCompleteBuffer(p);
                        
                        partialPacket.setBuffer(newBuffer);
                        
                        if (partialPacket.packetComplete())
                        {
                            giveToAppLayer(partialPacket);
                            startPointer = 0;
                            CMnetPacket nextPacket = new CMnetPacket(new byte[1]);
                            nextPacket.setSourceAddress(partialPacket.getSourceAddress());
                            nextPacket.setCMnetPacketType(partialPacket.getCMnetPacketType());
                            partialPacket = nextPacket;
                            partialBuffer = new byte[PARTIAL_BUFFER_SIZE];
                            continue;
                        }
                        else
                        {
                            //generate wait packet to send upstream
                            waitPacket.setSourceAddress(partialPacket.getSourceAddress());
                            giveToAppLayer(waitPacket);
                        }
                    }
                    //if we've made it this far and we still dont have a complete packet,
                    //there must be more packets on the way, so wait for them
                    return;
                }
                else 
                {
                    // A packet from a different source while a partial is pending is dropped
                    // without notice.
                    return;
                }
            } 
        }
        catch (CommException e)
        {
            // The partial is abandoned by resetting startPointer. The packet is lost, and no wait
            // or reply goes upstream.
            if (trace.general)
            {
                trace.error( "Packet can't be combined with partial: " + e);
            }
            startPointer = 0;
            return;     
        }	       
    }

    /**
     * Partial state is tracked only through startPointer. partialPacket may still hold an old
     * object when this returns false.
     */
    private boolean partialPacketExists()
    {
        return (startPointer != 0);
    }

    /**
     * Its only caller runs it with startPointer 0, so p always becomes the new partial.
     */
    private void saveAsPartialPacket(CMnetPacket p) throws CommException
    {
        //if no partial exists
        if (startPointer == 0)
        {
            //make a new partial
            partialPacket = p;
            partialPacket.setCMnetPacketType(pendingType);
        }
        createCompleteBuffer(p);
    }

    /**
     * Appends p's bytes to partialBuffer until the terminator for the partial's type, or until p's
     * buffer size has been read. Returns bytes 0..startPointer. For example, with startPointer 3
     * and a terminator as the 2nd of 5 bytes, 2 bytes are read, startPointer becomes 5, and 3
     * bytes stay in p.
     */
    private CMnetBuffer createCompleteBuffer(CMnetPacket p) throws CommException
    {
        synchronized ( partialBuffer )
        {		
            int type = partialPacket.getCMnetPacketType();
            
            //set up stopchar
            char endChar = 46;
            // Types 101, 102 and 103 each have a terminator. The default 0x2E equals 46, the
            // no-terminator marker, so any other type reads the whole buffer.
            switch (type)
            {
                 case 101:
                     endChar = (char)0x7D;
                     break;
                 case 102:
                     endChar = (char)0x3E;
                     break;
                 case 103:
                     endChar = (char)0x0A;
                     break;
                 default:
                     endChar = (char)0x2E;
                     break;
            }
            int size = p.getBuffer().getBufferSize();
            
            if (trace.general)
            {
                trace.info("Buffer size is " + size);
            }
            for (int i = 0; i < size; i++)
            {
                partialBuffer[startPointer++] = p.readByte();
                
                // Grows the buffer before the next write, for example from 1000 to 2000 bytes, so
                // the index never passes the end.
                if (startPointer == partialBuffer.length)
                    resizePartialBuffer();
                
                //if endChar = 46, then there's no end char to stop at
                if ((endChar != 46) && ((char)partialBuffer[startPointer-1] == endChar))
                {
                    break;
                }
            }
            
            //startPointer now equals index of last char in partial packet + 1.
            //So, 0 to startPointer is our proper range for copying
            CMnetBuffer newBuffer = new CMnetBuffer(partialBuffer, 0, startPointer);
            
            return newBuffer;
        }
    }	

    private void resizePartialBuffer()
    {
        if (trace.detail)
        {
            trace.info( "Partial buffer is being resized to: " +
                                (partialBuffer.length + GROW_SIZE));
        }
        
        byte[] newPartialBuffer = new byte[partialBuffer.length + GROW_SIZE];
        System.arraycopy(partialBuffer, 0, newPartialBuffer, 0, partialBuffer.length);
        partialBuffer = newPartialBuffer;
    }    
    
    /**
     * This method checks to ensure packet is valid (checksum, proper ack, etc).
     * It then queues the packet if a thread is waiting for the data.  Event data
     * will cause a separate thread to handle flow.
     *
     * @param p the packet to process
     */
    private void giveToAppLayer(Packet p)
    {
        processReceived((CMnetPacket)p);
    }


    /**
     * This method checks whether the packet is a wait packet or an ACK response
     * that was expected.  Once that is through, the checksum is verified.
     * If all is well the packet is queued so that the caller of
     * sendConfirmed can accept it and return the data.
     *
     * @param p the packet that was received that is hopefully an ACK/Packet
     */
    void processReceived(CMnetPacket p)
    {
        if (trace.detail)
        {
            trace.info("In ProcessReceived: " + p.toString());
        }
            
        //If the packet is a wait packet, then offer it to the queue and dont try to process it
        if (p.isWaitPacket())
        {
            if (trace.detail)
            {
                trace.info("packet is a wait packet");
            }
            responseQueue.offer(p);
        }
        //If we were waiting for a simple ack
        else if (isPendingSimpleAck())
        {
            if (trace.verbose)
            {
                trace.info("pending packet is excpecting an ACK");
            }
            //and if the packet was not an ack or a nak, log it and drop it on the floor.
            if (!p.wasCommandAcknowledged() && !p.wasCommandNotAcknowledged())
            {
                CommEnvironment.writeCMnetDebugError( "Packet that was received was not a Simple ACK like expected. " +
                                                      p.toString(), null);
                if (trace.general)
                {
                    trace.error( "packet received was not an ACK " + p.toString());
                }
                return;

            }
            if (trace.detail)
            {
                trace.info( "ACK/NAK recognized -- Adding received packet to our response queue.");
            }
            // Pending state is cleared before queuing, so it is already reset when sendConfirmed
            // takes the reply.
            resetPending();
            responseQueue.offer(p);
        }
        //if the packet was not an expected simple ack like we were waiting for then process it differently
        else if (p.isEventPacket())
        {
            if (trace.verbose)
            {
                trace.info("Received EVENT packet.");
            }
            myAppLayer.processEventNotification(p);
        }
        //if neither a simple ack nor an event packet, then it should be a packet of data
        else
        {
            try
            {
                if (p.packetComplete())
                {
                    if (trace.verbose)
                    {
                        trace.info( "Packet is complete. ");
                    }
                    // A NAK is still queued so sendConfirmed returns it instead of timing out.
                    // pendingType and startPointer are kept.
                    if (p.wasCommandNotAcknowledged())
                    {
                        if (trace.general)
                        {
                            trace.error("Module responded with a 'n'. "+p.getSourceAddress());
                        }
                        CommEnvironment.writeCMnetDebugError("Module responded with a 'n' when expecting real data." +
                                                             p.getSourceAddress(), null);
                        responseQueue.offer(p);
                        pendingPacket = null;
                        return;
                    }
                    // Replies of type 103 skip checksum verification. A failed checksum drops the
                    // packet, and the sender waits until its timeout.
                    if (p.getCMnetPacketType() != 103)
                    {
                        //check the checksum
                        if (!p.verifyChecksum())
                        {
                            if (trace.general)
                            {
                                trace.error("CheckSum did not pass");
                            }
                            CommEnvironment.writeCMnetDebugError( "Checksum did not pass. " + p, null);
                            return;
                        }
                    }
                    if (trace.detail)
                    {
                        trace.info( "Adding received packet to our response queue");
                    }
                    responseQueue.offer(p);
                    pendingPacket = null;
                }
                else
                {
                    // An incomplete packet is dropped here, and the sender waits until its
                    // timeout.
                    CommEnvironment.writeCMnetDebugError( "Packet was not complete.  Throwing this packet away. " + p, null);
                    if (trace.general)
                    {
                        trace.error( "Packet was not complete.  Throwing this packet away. " + p);
                    }
                }
            }
            catch (CMnetException e)
            {
                CommEnvironment.writeCMnetDebugError( "Invalid data on the line. Throwing this packet away. " + p, null);
                if (trace.general)
                {
                    trace.error( "Invalid data on the line.  Throwing this packet away. " + p);
                }
            }
        }
    }
}
