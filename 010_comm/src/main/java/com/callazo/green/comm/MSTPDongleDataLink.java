package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.MSTPDonglePacket;
import com.callazo.green.comm.bacnet.watchers.Wireshark_Serial_Watcher;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import gnu.io.SerialPort;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MS/TP data link layer implementation for Dongle.
 * This means that there is no token passing, token retries retry counts, etc.
 */
public class MSTPDongleDataLink extends DataLinkSerial {
    private final static CJTrace trace = new CJTrace(MSTPDongleDataLink.class);

    /**
     * Outgoing requests wait here until RxThread sends them one at a time.
     */
    private BlockingQueue<MSTPDonglePacket> sendPacketQ = new LinkedBlockingQueue<MSTPDonglePacket>();
    /**
     * Complete packets parsed from the serial bytes; sendAndWaitForReply takes each one as the
     * reply to the last request.
     */
    private BlockingQueue<MSTPDonglePacket> incomingPacketQ = new LinkedBlockingQueue<MSTPDonglePacket>();

    TuningParameter Retries;
    TuningParameter Timeout;
    /**
     * Holds serial bytes that may arrive split across reads until a whole packet can be parsed.
     */
    protected RingBuffer ringBuffer = new RingBuffer(2048);

    private String myName = "";
    private RxThread usbthread = null;

    private byte myAddress;

    private Wireshark_Serial_Watcher capture;

    public MSTPDongleDataLink(SerialPort serialPort, TuningParameter retries, TuningParameter timeout, byte station) {
        super(serialPort);
        Retries = retries;
        Timeout = timeout;
        myName = serialPort.getName();
        myAddress = station;
        if (CJProduct.getBooleanProperty("capture_mstp_enable", false)) {
            byte DLT_MSTPDONGLE = 0;
            capture = new Wireshark_Serial_Watcher();
            String fn_base = CJProduct.getProperty("capture_mstp_filename", "mstp_capture");
            capture.setFilename(fn_base + System.currentTimeMillis() + ".pcap");
            capture.setFilepath(CJProduct.getBaseDir().getPath());
            try {
                capture.start_watcher();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    protected boolean isMyPacketType(MSTPDonglePacket packet) {
        if (packet.isNack() || packet.isAck())
            return true;
        if (packet.isMSTP())
            return true;
        return false;
    }

    protected void badPacketNotification(MSTPDonglePacket packet) {
    }

    @Override
    protected void initializeDataLink() throws CommException {
        super.initializeDataLink();
    }

    /**
     * The dongle must ACK the start command before the receive thread starts; a missing reply or a
     * NACK throws error 106.
     */
    protected void startReceiving(int baudrate, int network, byte station) throws CommException {
        MSTPDonglePacket p = MSTPDonglePacket.createStart(baudrate, network, station);

        MSTPDonglePacket reply = sendAndWaitForReply(p);

        if (reply == null || !reply.isAck()) {
            String msg = "MSTP Dongle did not respond to startup command."
                    + (reply == null ? "No Response" : reply.getError());
            throw new CommException(msg, CommException.CANNOT_CONNECT);
        }

        usbthread = new RxThread(this);
        usbthread.start();
    }

    protected void stopReceiving() {
        // Clears the flag and waits at most 2 s, the loop's 500 ms poll plus one exchange, before
        // sending the shutdown command.
        usbthread.bAlive.set(false);
        try {
            usbthread.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        MSTPDonglePacket p = MSTPDonglePacket.createShutdown();

        MSTPDonglePacket reply = sendAndWaitForReply(p);

        if (reply != null && reply.isAck())
            System.out.println("Dongle shutdown correctly.");

    }

    @Override
    protected void closeDataLink() {
        super.closeDataLink();
        if (capture != null)
            capture.end_watcher();

    }

    /**
     * Process bytes from the port. This will read all the required bytes and send to
     * the created packets to the next layer of the stack.
     */
    private void processBytes() {

        // Eight bytes are the smallest amount that can hold a full header: four preamble bytes,
        // two length bytes, command and subcommand.
        while (ringBuffer.numberBytesAvailable() >= MSTPDonglePacket.MSTPDPacket_Header_Size) {
            try {
                if (!isMSTPDonglePacket()) {
                    // A failed preamble check has already moved past one byte, so looping again
                    // scans forward one byte at a time.
                    continue;
                }

                MSTPDonglePacket packet;
                packet = createPacket();
                if (packet == null)
                    continue;

                if (packet.complete) {
                    if (trace.detail)
                        trace.info("IN ( " + myName + "): " + debugDump(packet));
                    incomingPacketQ.offer(packet); /* This will be popped by sendAndWaitForReply() */
                } else {//packet not complete
                    if (trace.verbose)
                        trace.info("Packet was not complete therefore we will stop processing for a while. " + ringBuffer.numberBytesAvailable());
                    // Stops here and leaves the bytes buffered until the next assembleData call
                    // brings more.
                    break;
                }

            } catch (RingBufferException e) {
                CJProduct.logFault("Exception in ring buffer", e);
                break;
            }

        }

    }

    private MSTPDonglePacket createPacket() throws RingBufferException {
        MSTPDonglePacket packet;
        packet = MSTPDonglePacket.loadPacketHeader(ringBuffer);

        //check to see if enough data is here
        if (ringBuffer.numberBytesAvailable() >= packet.dataLength + 2) {
            packet.loadPacketData(ringBuffer);

            if (packet.isReceivedDataValid()) {
                //This is where the packet is ready for de-multiplex and is ready its way up the stack
                packet.complete = true;

            } else {
                if (trace.on)
                    trace.error(">>>>!!!!!>>>> Invalid data in packet. <<<<!!!!!<<<<");
                badPacketNotification(packet);

                //still might not be at the right spot to read the next header, therefore backup
                // the read offset and use the length as our counter
                int amountToBackup = MSTPDonglePacket.MSTPDPacket_Header_Size + packet.dataLength + 2 - 2;  // 2 bytes because did not complete add, 2 bytes because did not use crc that was read
                ringBuffer.resetReadLocation(amountToBackup);

                return null; //do not cleanup the buffer
            }
        } else {
            // there was a valid header but we did not have enough data to complete.
            // So we will go back to front of the header and try it again.
            if (trace.verbose) trace.info("Found valid header but not enough data ... read again.");
            // Rewinds the whole 8-byte header so it is parsed again once more bytes arrive.
            ringBuffer.resetReadLocation(MSTPDonglePacket.MSTPDPacket_Header_Size);

            packet.complete = false;
            badPacketNotification(packet);
            return packet;

        }
        return packet;
    }

    @Override
    public void send(Packet p) {
        if (trace.detail)
            trace.info("OUT (" + myName + "): " + debugDump(p));
        sendPacketQ.offer((MSTPDonglePacket) p);
        if (trace.verbose)
            trace.info("Send Has been Queued ");
    }

    @Override
    protected void assembleData(byte[] readBuffer, int numBytes) {

        if (trace.verbose)
            trace.info("assembleData");
        try {
            ringBuffer.add(readBuffer, numBytes);
        } catch (RingBufferException e) {
            CJProduct.logFault("Failed to add bytes to ring buffer. ", e);
        }
        processBytes();
    }

    @Override
    protected Packet createPacket(byte[] buffer, int len) {
        // this is an overridden function from the base class.
        // It is only needed for basic datalink classes.
        // If the datalink needs additional methods of processesing packets and creating them
        // separate methods need to be developed and this should throw an Error
        throw new UnsupportedOperationException("This form of createPacket is not supported by the MSTP Dongle DataLink.");
    }

    // Checks the ring buffer for the dongle packet preamble 0x55 0xAA 0x22 0xAB.
    private boolean isMSTPDonglePacket() throws RingBufferException {
        // The first byte is consumed even when it does not match; later mismatches back up one
        // byte, so the scan advances exactly one byte each time.
        if (ringBuffer.getByte() != MSTPDonglePacket.preamble1) {
            return false;
        }
        if (((ringBuffer.getByte()) & 0xFF) != 0XAA) {
            ringBuffer.resetReadLocation(1);
            return false;
        }
        if (((ringBuffer.getByte()) & 0xFF) != MSTPDonglePacket.preamble3) {
            ringBuffer.resetReadLocation(1);
            return false;
        }

        if (((ringBuffer.getByte()) & 0xFF) != 0XAB) {
            ringBuffer.resetReadLocation(1);
            return false;
        }

        return true;
    }

    // when sendAndWaitForReply() sends a message, packet is set here.
    static class MessageNotify implements IDLNotify {
        MSTPDonglePacket packet = null;

        @Override
        public void setResults(Object result) {
            packet = (MSTPDonglePacket) result;
        }
    }

    private IDLNotify myNotification = null;

    private void registerWaiting(IDLNotify notifyObject) {
        myNotification = notifyObject;
    }

    /**
     * Static, so every instance shares this lock; only one request and reply exchange runs at a
     * time across all dongle links.
     */
    private static final MessageNotify myAck = new MessageNotify(); // ACK received after sending request
    private static MSTPDonglePacket rxPacket = MSTPDonglePacket.createRXNPDU();


    private class RxThread extends Thread {
        private AtomicBoolean bAlive = new AtomicBoolean(true);
        private MSTPDongleDataLink dl;
        private int nretries = 0;

        public RxThread(MSTPDongleDataLink dl) {
            this.dl = dl;
        }

        @Override
        public void run() {
            while (bAlive.get()) {
            try {
                while (bAlive.get()) {
                    // Queued sends go first. After the queue drains, the dongle is polled for
                    // received frames until it returns no reply or a NACK.
                    MSTPDonglePacket request = sendPacketQ.poll(500, TimeUnit.MILLISECONDS);
                    while (request != null) {
                        nretries = 0;
                        MSTPDonglePacket response = dl.sendAndWaitForReply(request);
                        if (request.getDataExpectingReply()) {
                            // we expect a reply, so let's try resending a certain number of times until it is satisfied
                            // but not necessarily with a actual response from the gateway/router
                            while (((response == null || response.isNack())) && (nretries < Retries.getValue())) {
                                if (trace.verbose)
                                    trace.info("Dongle did not reply with an ACK, retry #" + nretries);
                                response = dl.sendAndWaitForReply(request);
                                nretries++;
                            }
                        }
                        request = sendPacketQ.poll(50, TimeUnit.MILLISECONDS);
                    }
                    // Nothing else to send, so instead of waiting for send packets, just send yourself Receive packets.
                    MSTPDonglePacket incoming = dl.sendAndWaitForReply(rxPacket);
                    while ((incoming != null) && !(incoming.isNack())) {
                        incoming.decodedRXNPDU();
                        if (!isMyPacketType(incoming)) {
                            System.out.println("Not my type packet - throwing it away...");
                            // Only this packet is dropped; polling for received frames goes on.
                            incoming = dl.sendAndWaitForReply(rxPacket);
                            continue;
                        }
                        dl.process(incoming);
                        incoming = dl.sendAndWaitForReply(rxPacket);
                    }


                }
            } catch (InterruptedException e) {
                return;
            } catch (Throwable e) {
                if (trace.general)
                    trace.error("Throwable exception occured.  " + e.toString());
                if (bAlive.get())
                    CommEnvironment.logError(ErrorNumber.PROTOCOL_STACK_ERROR, "Exception occured. Retrying. " + e.toString());
            }
            }
        }
    }

    private void captureSendPacket(MSTPDonglePacket p) {
        byte src, dest, frameType;
        byte data[];

        if (p.isNPDUPacket()) {
            data = p.getData();
            frameType = p.frameType;
            src = (data.length > 22) ? data[22] : (byte) 0;
            dest = (data.length > 12) ? data[12] : (byte) 0;
            // Strips the dongle framing: 39 leading bytes and 2 trailing ones. This throws if the
            // data is shorter than 41 bytes.
            byte[] adjdata = new byte[data.length - 41];
            System.arraycopy(data, 39, adjdata, 0, adjdata.length);
            capture.watch_packet(src, dest, frameType, adjdata);
        } else {
            data = p.getData();
            frameType = -47;//0xd1
            src = myAddress;//from this node
            dest = myAddress;//to this node
            capture.watch_packet(src, dest, frameType, data);
        }

    }

    private void captureReceivePacket(MSTPDonglePacket p) {
        byte src, dest, frameType;
        byte data[];

        // Checks the shared reply packet rather than p; they are the same object when called from
        // sendAndWaitForReply.
        if (myAck.packet.isNPDUPacket()) {
            data = myAck.packet.getBuffer().getData();
            frameType = 6;
            src = (data.length > 14) ? data[14] : (byte) 0;
            dest = (data.length > 4) ? data[4] : (byte) 0;
            byte[] adjdata = new byte[data.length - 31];
            System.arraycopy(data, 31, adjdata, 0, adjdata.length);
            capture.watch_packet(src, dest, frameType, adjdata);
        } else {
            data = p.getBuffer().getData();
            frameType = -46; //0xd2
            src = myAddress;//from this node
            dest = myAddress;//to this node
            // Rebuilds the frame as it came over the wire: the 8-byte header, then the data, then
            // the CRC bytes in reverse array order.
            byte[] fulldata = new byte[data.length + MSTPDonglePacket.MSTPDPacket_Header_Size + 2];
            fulldata[0] = MSTPDonglePacket.preamble1;
            fulldata[1] = MSTPDonglePacket.preamble2;
            fulldata[2] = MSTPDonglePacket.preamble3;
            fulldata[3] = MSTPDonglePacket.preamble4;
            fulldata[4] = (byte) ((p.msgLength >> 8) & 0xFF);
            fulldata[5] = (byte) (p.msgLength & 0xFF);
            fulldata[6] = p.getCommand();
            fulldata[7] = p.getSubcommand();
            System.arraycopy(data, 0, fulldata, MSTPDonglePacket.MSTPDPacket_Header_Size, data.length);
            fulldata[data.length + MSTPDonglePacket.MSTPDPacket_Header_Size] = p.dataCRC16[1];
            fulldata[data.length + MSTPDonglePacket.MSTPDPacket_Header_Size + 1] = p.dataCRC16[0];
            capture.watch_packet(src, dest, frameType, fulldata);
        }
    }

    MSTPDonglePacket sendAndWaitForReply(MSTPDonglePacket p) {
        synchronized (myAck) {

            // Sends a clone because process() may mark the sent packet complete, and the caller's
            // packet must stay reusable for retries.
            incomingPacketQ.clear();
            MSTPDonglePacket p2 = (MSTPDonglePacket) p.clone(); //because we now in process() notify the sender of its completion,
            super.send(p2);                                     // we don't want the sender to re-send the same p packet
            if (capture != null)
                captureSendPacket(p);


            try {
                // Returns null on timeout or interrupt. A reply arriving late is discarded before
                // the next request is sent.
                myAck.packet = incomingPacketQ.poll(Timeout.getValue(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {

            }
            if ((myAck.packet != null) && (capture != null)) {
                captureReceivePacket(myAck.packet);
            }

            return myAck.packet;
        }
    }

}
