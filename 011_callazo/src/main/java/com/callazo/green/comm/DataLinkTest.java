package com.callazo.green.comm;

import com.callazo.green.comm.ccn.CcnPacket;
import com.callazo.green.common.CJTrace;

import java.util.HashMap;
import java.util.Map;

/**
 * DataLinKTest is a testing dummy data link.  It is a big hack job.
 * You need to use initializeMappings in order for make mappings,
 * for packet to be sent and returned from the network.
 * Since there is some IO problems with this since we aren't really doing any IO
 * This, the Data Link, was design to handle it.  You can turn on the debugMode
 * of it.  This should not be used as part of any drivers as it is too specific for what we are testing
 */
public abstract class DataLinkTest extends BaseDataLink {
    /**
     * One canned exchange. The constructor copies both addresses and both byte arrays, so later
     * changes by the caller do not change the mapping.
     */
    protected class DataInformation {
        public Address destAddress;
        public Address sourceAddress;
        public byte[] dataBufferRequest;
        public byte[] dataBufferResponse;
        public int pid;

        public DataInformation(Address source, Address dest, byte[] req, byte[] response) {
            destAddress = (Address) dest.clone();
            sourceAddress = (Address) source.clone();
            dataBufferRequest = new byte[req.length];
            System.arraycopy(req, 0, dataBufferRequest, 0, req.length);
            dataBufferResponse = new byte[response.length];
            System.arraycopy(response, 0, dataBufferResponse, 0, response.length);
        }
    }

    private static final CJTrace trace = new CJTrace(DataLinkTest.class);

    // used for IO
    private DataInformation newIncoming = null;

    //used for IO
    private Object notifyMe = new Integer(1);
    // used as a mapping of packets
    protected Map mapping = null;

    // Address of this test data link, created with 99.  This is a HACK JOB.
    private Address myAddress;

    protected boolean debug = false;

    /**
     * The statistics, the fixed address from createAddress(99) and an empty mapping all exist
     * before base init runs.
     */
    public void init() throws CommException {
        DLObservable = new DLStatGroup("DataLink Test", 38400);
        myAddress = createAddress(99);
        mapping = new HashMap();
        super.init();
    }

    public void close() {
        // Clearing newIncoming before the notify makes a waiting read wake with nothing to return,
        // so it waits again unless its thread is interrupted.
        synchronized (notifyMe) {
            newIncoming = null;
            // used as a cancel read
            notifyMe.notify();
        }
        super.close();
    }

    /**
     * Returns the address in which we will use when communicating with network
     * @return the address of this data link
     */
    public Address getAddress() {
        return myAddress;
    }

    /**
     * Request a service for data transfer from one Transport Layer to other.
     * If a response is mapped for the packet it is handed to the waiting read.
     *
     * @param p The network protocol packet
     */
    public void send(Packet p) {
        // Serializes sends, so one lookup and its hand-off finish before the next send starts.
        synchronized (this) {
            DLObservable.updateRawOut(p.getData().length);
            if (trace.verbose) trace.info("OUT: " + debugDump(p));
            if (debug) System.out.println("OUT: " + debugDump(p));
            findAndRespondIfPossible(p);
        }
    }

    /**
     * Toggle the debug of Input Output.
     * @param debug set to true to enable the Input Output debugging information.
     */
    public void enableDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Use to create a unique key
     *
     * @param data
     * @return hex string of the data bytes
     */
    public static String createKey(byte[] data) {
        // Two hex digits and a space per byte. For example, {0x0A, 0xFF} gives "0a ff ". Equal
        // byte contents always produce equal keys.
        StringBuffer buf = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // need to conver to integer from byte be positive
            int val = (int) data[i] & 0xFF;
            if (val < 16) buf.append('0');
            buf.append(Integer.toHexString(val));
            buf.append(" ");
        }
        return (buf.toString());
    }

    /**
     * Read sleeps until data is available.  The close method wakes it up without data.
     *
     * @return the data that has come in the data link
     */
    protected Packet read() throws InterruptedException {
        // A response set before read reaches wait() is picked up without waiting.
        do {
            synchronized (notifyMe) {
                //read sleeps until something comes and it is placed in new incoming
                // or it gets a Interrupted exception
                if (newIncoming == null)
                    notifyMe.wait();
                if (newIncoming != null) {
                    Packet p = createIncomingPacket(newIncoming);
                    newIncoming = null;
                    return p;
                }
            }
        } while (!Thread.interrupted());
        // Reached only after a wake-up with no data while the interrupt flag is set;
        // Thread.interrupted() also clears that flag.
        throw new InterruptedException();
    }

    /**
     * This should be overridden to create incoming packet for the testing DataLink
     * @param newIncoming
     * @return the incoming packet
     */
    protected Packet createIncomingPacket(DataInformation newIncoming){
        Packet p = createPacket(newIncoming.dataBufferResponse, newIncoming.dataBufferResponse.length);
        // Source and destination are swapped so the canned response looks like a reply to the
        // request.
        p.setSourceAddress(newIncoming.destAddress);
        p.setDestinationAddress(newIncoming.sourceAddress);
        return p;
    }

    /**
     * Process incoming data.
     *
     * @param p
     */
    protected void process(Packet p) {
        DLObservable.updateRawIn(p.getData().length);
        if (trace.verbose) trace.info("IN: " + debugDump(p));
        if (debug) System.out.println("IN: " + debugDump(p));

        super.process(p);
    }

    /**
     * Close the open to the network
     */
    protected void closeDataLink() {
        // mapping is null after close, and findThisPacketResponse would then throw on the next
        // send.
        if (mapping != null) {
            mapping.clear();
            mapping = null;
        }
    }

    /**
     * Nothing to initialize.
     *
     * @throws com.callazo.green.comm.CommException
     *
     */
    protected void initializeDataLink() throws CommException {
    }

    /**
     * Looks up the mapped response for a packet
     * @param p
     */
    protected DataInformation findThisPacketResponse(Packet p){
        String key = createKey(p.getData());
        DataInformation searchPacket = null;
        if (mapping.containsKey(key)){
            searchPacket = (DataInformation) mapping.get(key);
        }
        return searchPacket;
    }

    /**
     * This is a hack to providing IO without IO into the stack
     *
     * @param p
     */
    private void findAndRespondIfPossible(Packet p) {
        DataInformation searchPacket = null;
        searchPacket = findThisPacketResponse(p);
        if (searchPacket != null) {
            synchronized (notifyMe) {
                // The stored mapping object itself is handed over, so setting pid changes the
                // shared entry that later matches will reuse.
                newIncoming = searchPacket;
                if (p instanceof CcnPacket) {
                    newIncoming.pid = ((CcnPacket) p).getPid();
                }
                notifyMe.notify();
            }
        }
    }

    /**
     * Use this to create junk datalink packets to whatever type of packets you need.
     * @param data
     * @param length
     * @return the packet
     */
    protected abstract Packet createPacket(byte[] data, int length);

    /**
     * Use to create an address for the network of type that is needed.
     * @param chan
     * @return the address
     */
    protected abstract Address createAddress(int chan);

    /**
     * Use this to init request and response mappings.
     * @param request object that when printed shows the packet debugDump.
     * @param response object that when printed shows the packet debugDump.
     */
    public abstract void initializeMappings(Object[] request, Object[] response);
}
