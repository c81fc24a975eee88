package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.PacketQueue;
import com.callazo.green.common.CJTrace;

/**
 * Any one who wants to be notified for a response, needs to hold a TransactionHandler
 */
public class TransactionHandler {
    private final static CJTrace trace = new CJTrace(TransactionHandler.class);

    private CMnetPacket pendingPacket;
    protected PacketQueue responseQueue ;
        //  save information about the partial packet before it is complete
        private CMnetPacket partialPacket = null;  // contains all information about a packet except the buffer
        private CMnetPacket waitPacket = null;
        final static int PARTIAL_BUFFER_SIZE = 1000;
        final static int GROW_SIZE = 1000;
        private byte[] partialBuffer = new byte[PARTIAL_BUFFER_SIZE];
        private int startPointer = 0;
        private short pendingType = CMnetPacket.PACKET_TYPE_EVENT;
        private CMnetAppLayer myAppLayer; // used to deliver event notifications;
    private CMnetAddress taddress; // used as a key for the hashtable inside the application layer

    public static class TransactionKey implements Comparable {
        CMnetAddress address;
        public TransactionKey(CMnetAddress addr) {
            address = addr;
        }
        public int compareTo(Object o) {
            return 0;
        }
    } ;
    
    public TransactionHandler(CMnetAppLayer appLayer, CMnetAddress address) {
        myAppLayer = appLayer;
        taddress = address;
        responseQueue  = new PacketQueue();
        byte []data = new byte[1];
        data[0] = '.';
        waitPacket = new CMnetPacket(data);

    }
    
    /**
     * Will be used in the application layer to make a transaction handler for each
     * pending command executed.
     * This method adds type to get the right termination characthers
     */
    protected void send(CMnetNetLayer nl, CMnetPacket p, boolean dataExpectingReply) {
        pendingType = p.getCMnetPacketType();
        startPointer = 0;
        nl.send(p, dataExpectingReply);
    }

    public CMnetAddress getKey() {
        return taddress;
    }

    void resetPending() {
        startPointer = 0;
        pendingType = 101;
        pendingPacket = null;
    }

    public synchronized void setPendingPacket(CMnetPacket p) {
        pendingPacket = p;
    }

    public synchronized boolean isPendingSimpleAck() {
        return  (pendingPacket != null) &&
		(pendingPacket.getCMnetPacketType() == CMnetPacket.PACKET_TYPE_SIMPLE_ACK);
    }


    /**
     * Called from the transaction handler to assemble a packet from ether an
     * existing partial packet or it becomes the partial packet for a next incoming
     * packet.
     * 
     * @param genericPacket This is only looked at if the TH already has a partial packet
     * not looked at if the TH has no partial packet or it is now complete
     */
    public void assemblePackets(Packet genericPacket) {
        // The cast assumes the network layer only ever passes CMnetPacket instances here; any
        // other Packet type fails with ClassCastException.
        CMnetPacket p = (CMnetPacket)genericPacket;
        if (trace.detail) trace.info("Data received to processIncomingMessage " + p.toString());

        try {
            // if this IS the complete buffer then send it to the application layer
            if (p.isCompleteEventPacket()) {
                p.setCMnetPacketType(CMnetPacket.PACKET_TYPE_EVENT);
                giveToAppLayer(p);
                return;
            }

            // Partial state lives only in startPointer: nonzero means bytes are buffered from an
            // earlier fragment.
            if (!partialPacketExists()) {

                // The packet takes the type of the command last sent, which decides the terminator
                // used when assembling it.
                p.setCMnetPacketType(pendingType);
                if (p.packetComplete()) {
                    // p has handed to presentation layer to figure out
                    // what kind of packet it really is.
                    giveToAppLayer(p);
                    // Clearing startPointer keeps the next fragment from being appended to this
                    // finished packet.
                    startPointer = 0;
                    return;
                }
                else {
                    //  we either have a COMPLETE or PARTIAL packet here
                    //  we need to save this packet and attach to the next
                    //  one that comes in.
                    saveAsPartialPacket(p);
                    //  send the "wait" packet to the presentation layer so
                    //  that it sets the timer until another packet
                    //  comes in.
                    waitPacket.setSourceAddress(partialPacket.getSourceAddress());   // set the wait packet to be the same address as the partial packet
                    // The wait packet carries the partial packet's source so the response queue
                    // can tell which exchange is still in progress.
                    giveToAppLayer(waitPacket);
                    return;
                }
            }
            else {  // ALREADY A PACKET WAITING FOR THIS IP ADDRESS
                // Fragments from another source are silently dropped while a partial packet is
                // open for this handler.
                if (p.getSourceAddress().equals(partialPacket.getSourceAddress() ) ) {
                    // get an open buffer to put the next byte read into
                    while (p.hasMore()) {
                        // Each pass copies bytes into the shared partial buffer until the
                        // terminator or the end of p, so one incoming packet can finish one
                        // response and start another.
                        CMnetBuffer newBuffer = createCompleteBuffer(p);
                        partialPacket.setBuffer(newBuffer);
                        if (partialPacket.packetComplete()) {
                            // Buffer is set in partial packet.  Send this partial packet to the
                            // Transaction Handler processReceive where it will be recognized as a complete packet.
                            giveToAppLayer(partialPacket);
                            // Resetting here makes the next loop pass (if p has more bytes) start
                            // a fresh packet and buffer at offset 0, leaving the delivered one as is.
                            startPointer = 0;  // get ready for the next packet
                            CMnetPacket nextPacket = new CMnetPacket(new byte[1]);
                            nextPacket.setSourceAddress(partialPacket.getSourceAddress());
                            nextPacket.setCMnetPacketType(partialPacket.getCMnetPacketType());
                            partialPacket = nextPacket;
                            partialBuffer = new byte[PARTIAL_BUFFER_SIZE];
                        }
                        else {
                            //  send the "wait" packet to the presentation layer so
                            //  that it sets the timer until another packet
                            //  comes in.
                            waitPacket.setSourceAddress(partialPacket.getSourceAddress());   // set the wait packet to be the same address as the partial packet
                            giveToAppLayer(waitPacket);
                        }
                    }       // while there is more to put into the new buffers
                } else {
                    // Not from the correct IP Address

                }
            }
        }
        catch (CommException ce) {
            if (trace.general) trace.error("Packet can't be combined with partial: " + ce);
            // On a failed combine the buffered bytes are discarded so later fragments start a new
            // packet.
            startPointer = 0;
        }

    }

    private boolean partialPacketExists() {
        // An empty partial buffer counts as no partial packet, so a fragment that added zero bytes
        // leaves nothing pending.
        return startPointer != 0;
    }

    private void saveAsPartialPacket(CMnetPacket p) throws CommException {
        // Only the first fragment becomes partialPacket; later ones just contribute bytes.
        if (startPointer == 0) {
            partialPacket = p;
            partialPacket.setCMnetPacketType(pendingType);
        }
        createCompleteBuffer(p);
    }

    /**
     * Appends bytes from p to partialBuffer up to and including the terminator for the partial
     * packet's type, and returns a view of everything buffered so far. Because the returned
     * CMnetBuffer refers to partialBuffer from offset 0, its bytes change when assembly continues.
     */
    private CMnetBuffer createCompleteBuffer(CMnetPacket p) throws CommException {
        synchronized (partialBuffer) {
            char endChar;
            // Types 101, 102 and 103 end with '}', '>' and newline; any other type uses '.' as a
            // marker meaning no terminator check, so all of p is consumed.
            int type = partialPacket.getCMnetPacketType();
            if (type == 101) {
               endChar = '}';
            }
            else
            if (type == 102) {
               endChar = '>';
            }
            else
            if (type == 103) {
               endChar = '\n';
            }
            else {
                //  make it never occur
                endChar = '.';
            }

            int size = p.getBuffer().getBufferSize();
            if (trace.general) trace.info("Buffer size is " + size);
            for (int i=0; i<size; i++) {
                partialBuffer[startPointer++] = p.readByte();
                // check if we need to grow the buffer
                if (startPointer == partialBuffer.length) {
                     //  resize the array if we have gone above the allotted space
                    resizePartialBuffer();
                }
                //  check to see if we are now done
                if ((endChar != '.') && ((char)partialBuffer[startPointer-1] == endChar)) {
                    break;
                }

            }

            CMnetBuffer newBuffer = new CMnetBuffer(partialBuffer, 0,
                             startPointer);
            return newBuffer;
        }
    }
    /**
     * Grows by a fixed GROW_SIZE and copies the existing content, so buffered bytes and
     * startPointer stay valid.
     */
    private void resizePartialBuffer() {
    if (trace.detail) trace.info("Partial buffer is being resized to: " + (partialBuffer.length+GROW_SIZE));
    byte [] newPartialBuffer = new byte[partialBuffer.length + GROW_SIZE];
    System.arraycopy(partialBuffer, 0, newPartialBuffer, 0, partialBuffer.length);
    partialBuffer = newPartialBuffer;
    }

    private void giveToAppLayer(com.callazo.green.comm.Packet p ) {
         processReceived((CMnetPacket)p);
    }

    /**
     * A packet has been received by the network layer and is sent up.
     * Figure out what type of packet this really is and then either
     * put it on the response queue, hand an event to the application layer,
     * or drop it.
     * @param p the received packet
     */
    void processReceived(CMnetPacket p) {
        if (trace.detail) trace.info("In ProcessReceived: " + p.toString());
        // Wait packets go straight to the queue so the waiting caller can extend its timeout.
        if (p.isWaitPacket()) {
            if (trace.detail) trace.info("packet is a wait packet");
            responseQueue.put(p);
            return;
        }

        // When the outstanding command expects only an ACK/NAK, anything else is logged and
        // dropped rather than queued.
        if (isPendingSimpleAck()) {
            if (trace.verbose) trace.info("pending packet is excpecting an ACK");
            if (p.wasCommandAcknowledged() ||
                p.wasCommandNotAcknowledged()) {
                if (trace.detail) trace.info("ACK/NAK recognized -- Adding received packet to our response queue.");
                resetPending();
                responseQueue.put(p);
            } else {
                // ERROR condition
                CommEnvironment.writeCMnetDebugError("Packet that was received was not a Simple ACK like expected. " + p.toString(), null);
            if (trace.general) trace.error("packet received was not an ACK " + p.toString());
                return;
            }

        } else {
            // Event packets are routed to the application layer instead of the response queue.
            if (p.isEventPacket()) {
              if (trace.verbose) trace.info("Received EVENT packet.");
                myAppLayer.processEventNotification(p);
                return;
            }

            //  we are expecting some data back.
            try {
                if (p.packetComplete()) {

                   if (trace.verbose) trace.info("Packet is complete. ");

                    // handle if this is a command not acknowledged packet
                    // and we are expecting data back.  If this is raw pass
                  // through we can expect the 'n' for an ack.
                  if (p.wasCommandNotAcknowledged()) {
                      if (trace.general) trace.error("Module responded with a 'n'. " + p.getSourceAddress());
                      CommEnvironment.writeCMnetDebugError("Module responded with a 'n' when expecting real data." + p.getSourceAddress(), null);

                       responseQueue.put(p);
                       pendingPacket = null;
                       return;
                   }
                    // verify checksum here.
                    if ((p.getCMnetPacketType() != CMnetPacket.PACKET_TYPE_SPECIAL)) {
                        if (!p.verifyChecksum()) {
                            if (trace.general) trace.error("CheckSum did not pass");
                            CommEnvironment.writeCMnetDebugError("Checksum did not pass. " + p, null);
                            return;
                        }
                    }
                    if (trace.detail) trace.info("Adding received packet to our response queue");
                    responseQueue.put(p);
                    pendingPacket = null;
                }
                else {
                    // error
                    CommEnvironment.writeCMnetDebugError("Packet was not complete.  Throwing this packet away. " + p, null);
                    if (trace.general) trace.error("Packet was not complete.  Throwing this packet away. "  + p);
                    return;
                }
            } catch (CMnetException ec) {
                CommEnvironment.writeCMnetDebugError("Invalid data on the line. Throwing this packet away. " + p, null);
                if (trace.general) trace.error("Invalid data on the line.  Throwing this packet away. "  + p);
                return;
            }
         }

    }

}
