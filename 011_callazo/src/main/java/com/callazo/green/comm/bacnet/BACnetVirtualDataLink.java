/*
 * Simulates a BACnet data link with two in-memory queues instead of a network. send wraps each
 * outgoing packet with its data-link destination and this link's address as source, reports it to
 * the optional capture and the statistics, and puts it on the transmit queue. read blocks on the
 * receive queue, copies the wrapper's source address into the packet, and reports it in the same
 * way. This class never moves packets between its own queues; the queues are reachable from
 * outside only through the two getters.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.BaseDataLink;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DLStatGroup;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.common.CJTrace;

import java.util.concurrent.TimeUnit;

/**
 * This implementation of DataLink simulates packet sending and receiving
 * through in-memory queues instead of a real data link.
 */
public class BACnetVirtualDataLink extends BaseDataLink implements BACnetDataLink, VirtualDataLink {
    private BACnetAddress myAddress;

    private VDLQueue rxQueue;
    private VDLQueue txQueue;
    private ITrafficWatcher capture;
    
    private static final CJTrace trace = new CJTrace(BACnetVirtualDataLink.class);
    private static final boolean debug = false;

    public BACnetVirtualDataLink(BACnetAddress address) {
        myAddress = address;
        rxQueue = new VDLQueue();
        txQueue = new VDLQueue();
        DLObservable = new DLStatGroup("VirtualDataLink", 1000000);
    }

    public String toString() {
        return myAddress.toString();
    }

    public VDLQueue getReceiveQueue() {
        return rxQueue;
    }

    public VDLQueue getTransmitQueue() {
        return txQueue;
    }

    public void registerCapture(ITrafficWatcher capture) {
        this.capture = capture;
    }

    /**
     * The cast selects the Packet overload, so this delegates rather than calling itself.
     */
    public void send(BACnetPacket p) {
        send((Packet)p);
    }

    public Address getAddress() {
        return myAddress;
    }

    public void send(Packet inp) {
        BACnetPacket p = (BACnetPacket)inp;
        // Holding the lock keeps the statistics update, capture call and enqueue of one packet
        // together, so the capture sees packets in the same order as the transmit queue.
        synchronized (this) {
            DLObservable.updateRawOut(p.getData().length);
            
            VDLPacket vdlp = new VDLPacket(p.getDLDestinationAddress(), myAddress, p);
            if (trace.verbose) trace.info("OUT("+myAddress+"->"+vdlp.getDestination()+"): "+debugDump(p));
            if (capture != null) capture.watch_packet(vdlp.getSource(), vdlp.getDestination(), vdlp.getBACnetPacket());
            txQueue.send(vdlp);
        }
    }

    protected void initializeDataLink() throws CommException {
        if (toString().equals("48801:66"))
            System.out.println("here");
        System.out.println("VirtualDataLink " + toString() + " initialized. rq=" + rxQueue + " tq="+txQueue);
    }

    protected void closeDataLink() {
        // nothing to close
    }

    protected void process(Packet p) {
        super.process(p);
    }

    protected Packet read() throws InterruptedException {
        VDLPacket packet;
        try {
            packet = rxQueue.receive(3, TimeUnit.SECONDS);
            // A null result means the 3-second wait timed out; the interrupt flag is checked
            // between waits, so an interrupted reader leaves within about 3 seconds.
            while (packet == null) {
                if (Thread.interrupted()) throw new InterruptedException();
                packet = rxQueue.receive(3, TimeUnit.SECONDS);
            }
        }
        catch (Exception e) {
            // Any receive failure is reported to the caller as an interruption.
            throw new InterruptedException();
        }

        BACnetPacket p = packet.getBACnetPacket();
        // The receiver learns the sender only from the wrapper that the sending link filled in
        // within its send().
        p.setSourceAddress(packet.getSource());
        if (trace.verbose) trace.info("IN("+myAddress+"): "+debugDump(p));
        if (capture != null) capture.watch_packet(packet.getSource(), packet.getDestination(), packet.getBACnetPacket());
        DLObservable.updateRawIn(p.getPacketSize());
        return p;
    }

    public void start(String name, BACnetProtocol protocol) {
        super.start(name);
    }

    public boolean isHalfRouter() {
        return false;
    }

    public void DL_CONNECT_request() {
        // not implemented
    }

    public void DL_DISCONNECT_request() {
        // not implemented
    }
    
}
