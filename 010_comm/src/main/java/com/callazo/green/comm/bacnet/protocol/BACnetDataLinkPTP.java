package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommTrace;
import com.callazo.green.comm.DataLinkSerial;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.RingBufferException;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import gnu.io.SerialPort;

/**
 * Data Link layer for PTP physical layer.
 */
public class BACnetDataLinkPTP extends DataLinkSerial implements BACnetDataLink {

    private static final CJTrace trace = new CJTrace(BACnetDataLinkPTP.class);

    RingBuffer ringBuffer = new RingBuffer(2048);

    private boolean escapePending = false;

    public static String TRIGGER = "BACnet\r";

    BACnetAddress myAddress = null;
    BACnetAddress dummyAddress = new BACnetAddress(0, new byte[1]);

    private String connectPassword;
    private String name;
    private PTPHelper ptpHelper = null;


    public BACnetDataLinkPTP(BACnetAddress addr) {
        super(null);
        myAddress = addr;
    }

    public BACnetDataLinkPTP(SerialPort port, BACnetAddress addr, String password) {
        super(port);
        myAddress = addr;
        connectPassword = password;
    }


    public boolean isAlive() {
        return true;
    }

    public Address getAddress() {
        return myAddress;
    }

    /**
     * The helper exists only after start(), so close() before start() fails on the null helper.
     */
    public void close() {
        super.close();
        ptpHelper.stop();
    }


    @Override
    public void start(String name, BACnetProtocol protocol) {
        super.start(name);
        this.name = name;
        ptpHelper = new PTPHelper(this, connectPassword);
        ptpHelper.start();
    }

    public String getName() {
        return name;
    }

    protected Packet createPacket(byte[] buffer, int len) {
        throw new UnsupportedOperationException("");
    }

    private PTPPacket createPacket() throws RingBufferException {
        // This consumes the 6 header bytes after the preamble has already been read by
        // isMyTypePacket.
        PTPPacket packet = PTPPacket.loadPacketHeader(ringBuffer);
        if (packet.isReceivedHeaderValid()) {
            // Check for data
            if (packet.dataLength == 0) {
                packet.complete = true;
                return packet;
            }

            // There is data
            if (ringBuffer.numberBytesAvailable() >= packet.dataLength + 2) {
                packet.loadPacketData(ringBuffer);

                if (packet.isReceivedDataValid()) {
                    packet.complete = true;
                    return packet;
                } else {
                    if (trace.verbose) trace.info(">>>> Invalid data in packet. <<<<");
                }
            } else {
                if (trace.verbose) trace.info("Found valid header but not enough data ... read again.");
                // rewind over the 6-byte header so it is read again later
                ringBuffer.resetReadLocation(6);
            }
        } else {
            if (trace.verbose) trace.info(">>> Invalid header in packet. <<<<");
        }

        return null;

    }

    public boolean isHalfRouter() {
        return true;
    }

    private void processBytes() {
        // Parse packet
        // Check how much data we have (at least a 6-byte header)
        while (ringBuffer.numberBytesAvailable() >= 6) {
            // check for trigger
            if (!ptpHelper.csm.isConnected()) {
                if (trace.detail) trace.info("Not Connected - check for TRIGGER");

                boolean opener_found;
                try {
                    opener_found = isOpenerFound();
                    if (opener_found) {
                        ptpHelper.csm.incomingConnect();
                        return;
                    }
                } catch (RingBufferException e) {
                    CJProduct.logFault("Exception in ring buffer", e);
                    return;
                }
            }

            PTPPacket packet;
            if (trace.verbose) trace.info("Check packet for 55FF");
            try {
                // A byte that does not start the 55 FF preamble is consumed and skipped. Garbage
                // is dropped one byte at a time until a frame boundary lines up.
                if (!isMyTypePacket())
                    continue; // keep on moving
                packet = createPacket();
            } catch (RingBufferException e) {
                CJProduct.logFault("Exception in ring buffer", e);
                return;
            }

            // Should check if already connected and if new packet type to replace queued packet??
            if (packet != null) {
                if (CommTrace.isDetail())
                    CommTrace.info("IN(PTP): ", packet);
                ptpHelper.csm.doConnectionStateMachine(packet);
            } else {
                return;
            }

            // keep trying

        }
    }

    /**
     * Assemble data from stream, break out muxed/sliced data and add to RingBuffer.
     *
     * @param readBuffer       buffer with received data
     * @param numBytesReceived number of bytes received
     */
    protected void assembleData(byte[] readBuffer, int numBytesReceived) {
        // reassemble bacnet packet
        byte[] newbuffer = new byte[numBytesReceived];
        // Each DLE (16) escapes the next byte, which is stored with its high bit cleared, so a
        // received DLE then 0x91 becomes 0x11. A DLE as the last byte of the read is remembered,
        // and the byte it escapes is masked at the start of the next read. The output never grows,
        // since escapes and dropped bytes only shrink it.
        int newCount = 0;
        byte ch;
        for (int i = 0; i < numBytesReceived; i++) {
            ch = readBuffer[i]; // new byte
            if (escapePending) { // escaped byte of a DLE ending the previous read
                escapePending = false;
                newbuffer[newCount++] = (byte) (ch & 0x7F); // masked byte
                continue;
            }
            if (ch == 16) { // check for XON/OFF escape (DLE)
                if (i + 1 == numBytesReceived) {
                    escapePending = true;
                    break;
                }
                ch = readBuffer[++i]; // this is the escaped next byte
                newbuffer[newCount++] = (byte) (ch & 0x7F); // masked byte
            } else { // check of XON/XOFF character
                // Bare XON (17) and XOFF (19) are dropped, so a payload byte with either value has
                // to reach here escaped through DLE.
                if ((ch == 17) || (ch == 19))
                    ; // ignore this quasi-flow control data bytes
                else
                    newbuffer[newCount++] = ch; // otherwise just put byte into array
            }
        }

        if (CommTrace.isVerbose())
            CommTrace.info("IN(RAW): ", newbuffer);

        try {
            // Only the first newCount bytes are real data; the rest of newbuffer is unused
            // padding. If the ring buffer is full the bytes are lost and logged, and parsing still
            // runs on what was already buffered.
            ringBuffer.add(newbuffer, newCount);
        } catch (RingBufferException e) {
            CJProduct.logFault("Failed to add bytes to ring buffer. ", e);
        }

        // Process what we have
        processBytes();
    }

    @Override
    protected void process(Packet p) {
        DLObservable.addIn(p.getData().length);
        super.process(p);
    }

    /**
     * Consumes one byte on a first-byte miss. On a second-byte miss it rewinds one, so that byte
     * can be tried as a new 0x55 start.
     */
    private boolean isMyTypePacket() throws RingBufferException {
        int memByte = (int) ringBuffer.getByte();
        if (memByte != 0x55)
            return false; // search for packet 1st byte

        byte b = ringBuffer.getByte(); // 2nd byte
        if ((b & 0xFF) != 0xFF) {
            ringBuffer.resetReadLocation(1);
            return false; // search for 2nd
        }
        return true; // both preamble bytes found
    }

    /**
     * Needs all 7 trigger bytes buffered before it reads any. On a mismatch at position i it
     * rewinds i bytes, so only the leading 'B' is consumed and resynchronisation can start at the
     * next byte.
     */
    private boolean isOpenerFound() throws RingBufferException {
        if (ringBuffer.numberBytesAvailable() >= TRIGGER.length()) {
            if (trace.verbose) trace.info("Looking for TRIGGER");
            if (ringBuffer.getByte() != 'B') {
                ringBuffer.resetReadLocation(1);
                return false; // not ours
            }

            if (trace.verbose) trace.info("Found 'B', looking for more...");

            // note 1st char has already been read and tested
            for (int i = 1; i < TRIGGER.length(); i++) {
                if (ringBuffer.getByte() != TRIGGER.charAt(i)) {
                    ringBuffer.resetReadLocation(i);
                    if (trace.verbose)
                        trace.info("Trigger not found because \"" + TRIGGER.charAt(i) + "\" not found.");
                    return false;
                }
            }

            if (trace.verbose) trace.info("TRIGGER Found.");

            return true; // found entire trigger
        }
        return false; // didn't have enough bytes to be worth looking
    }

    public void send(BACnetPacket p) {
        DLObservable.addOut(p.getBuffer().getBufferSize());
        ptpHelper.transmit(new PTPPacket(p.getData(), p.getBuffer().getBufferSize()));
    }


    // PTP specific requests and indications as well as BACnetDataLink required methods

    public void DL_CONNECT_request() {
        if (!ptpHelper.csm.isConnected()) {
            ptpHelper.csm.requestConnect(connectPassword);
        }
    }

    public void DL_DISCONNECT_request() {
        if (ptpHelper.csm.isConnected()) {
            ptpHelper.csm.requestDisconnect();
        }
    }

    private BACnetPacket createDummyPacket() {
        byte[] bs = new byte[10];
        return new BACnetPacket(bs, 10);
    }

    /**
     * The connection events below are queued as 10-byte zero-filled packets from a shared dummy
     * address. Only the packet type tells them apart: 4 connect indication, 6 connect confirm, 5
     * disconnect indication, 7 disconnect confirm.
     */
    public void DL_CONNECT_indication() {
        Packet p = createDummyPacket();
        p.setPacketType(4);
        if (trace.verbose) trace.info("DL_CONNECT_INDICATION");
        p.setSourceAddress(dummyAddress);
        receiveQueue.offer(p);
    }

    public void DL_CONNECT_confirm() {
        Packet p = createDummyPacket();
        p.setPacketType(6);
        if (trace.verbose) trace.info("DL_CONNECT_CONFIRM");
        p.setSourceAddress(dummyAddress);
        receiveQueue.offer(p);
    }

    public void DL_DISCONNECT_indication() {
        Packet p = createDummyPacket();
        p.setPacketType(5);
        if (trace.verbose) trace.info("DL_DISCONNECT_INDICATION");
        p.setSourceAddress(dummyAddress);
        receiveQueue.offer(p);
    }

    public void DL_DISCONNECT_confirm() {
        Packet p = createDummyPacket();
        p.setPacketType(7);
        if (trace.verbose) trace.info("DL_DISCONNECT_CONFIRM");
        p.setSourceAddress(dummyAddress);
        receiveQueue.offer(p);
    }

}
