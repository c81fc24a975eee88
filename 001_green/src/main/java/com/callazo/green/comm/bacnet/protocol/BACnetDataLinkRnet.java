package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.RnetDataLink;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import javax.comm.SerialPort;

/**
 * BACnetDataLink implementation for the Rnet.
 * Continues on with the implementation started in RnetDataLink.
 */
public class BACnetDataLinkRnet extends RnetDataLink implements BACnetDataLink {
    private final static CJTrace trace = new CJTrace(BACnetDataLinkRnet.class);

    boolean ignoreRealAddress = false;
    int myNetwork = -1;
    byte myMac = (byte) 0x50;
    byte[] myDestination = {0};
    /**
     * Rebuilt by setNetwork and setDestination, so it always pairs the current network with the
     * current destination MAC. Any new setter for either value must rebuild it too.
     */
    Address rnetHereAddress = new BACnetAddress(myNetwork, myDestination);
    boolean useStaticBindings = false;
    IDLNotify unconfNotify;
    TuningParameter RnetRetries;
    TuningParameter RnetTimeout;
    /**
     * In milliseconds: 60 * 1000 = 60000, one minute.
     */
    static final int TIME_BETWEEN_NOTIFY = 60 * 1000; // Only notify once a minute at the most.
    CJTimer notifyTime = new CJTimer();

    /**
     * Holds at most one waiter. A new registration replaces the previous one, and
     * processRnetPacket clears it after delivering the first 0xBA reply.
     */
    private IDLNotify myNotification = null;

    private void registerWaiting(IDLNotify notifyObject) {
        myNotification = notifyObject;
    }

    /**
     * Receives the reply packet for askHostId. The caller waits on this object's monitor and
     * treats a non-null packet as the answer.
     */
    class RnetMessageNotify implements IDLNotify {
        RnetPacket packet = null;

        public void setResults(Object result) {
            packet = (RnetPacket) result;
        }
    }

    /**
     * Creates the Rnet data link
     *
     * @param ser           SerialPort instance to use to talk to the serial port.
     * @param useStaticBinding true if static binding should take precedence over other bindings, false otherwise.
     * @param retries              number of times to retry send
     * @param timeout              RNet time out value
     * @param unconfNotify         Notification that something is wrong with the controller
     */
    public BACnetDataLinkRnet(SerialPort ser, boolean useStaticBinding, IDLNotify unconfNotify, TuningParameter retries, TuningParameter timeout) {
        super(ser);
        useStaticBindings = useStaticBinding;
        this.unconfNotify = unconfNotify;
        RnetRetries = retries;
        RnetTimeout = timeout;
    }

    /**
     * Creates the Rnet data link - with null unconfiguredNotification.
     *
     * @param ser           SerialPort instance to use to talk to the serial port.
     * @param useStaticBinding true if static binding should take precedence over other bindings, false otherwise.
     * @param retries              number of times to retry send
     * @param timeout              RNet time out value
     */
    public BACnetDataLinkRnet(SerialPort ser, boolean useStaticBinding, TuningParameter retries, TuningParameter timeout) {
        super(ser);
        useStaticBindings = useStaticBinding;
        unconfNotify = null;
        RnetRetries = retries;
        RnetTimeout = timeout;
    }

    /** Not supported by this data link. */
    protected Packet createPacket(byte[] buf, int len) {
        throw new UnsupportedOperationException("");
    }
    
    protected void closeDataLink() {
        super.closeDataLink();
    }

    /** Returns the address of this host.  Only the MAC address portion is filled in. */
    public Address getAddress() {
        byte[] address = new byte[1];
        address[0] = myMac;
        // Only the one-byte MAC is set. The network stays -1 until setNetwork is called.
        return new BACnetAddress(myNetwork,address,null);
    }

    /** Produces a full RnetAddress with both Macs filled in.
     */
    private Address getSourceAddress() {
        return new BACnetAddress(myNetwork, myDestination, null);  // send-to address
    }

    /** Returns the tracked Rnet address in place of the given address when the network is set
     *  and either real addresses are ignored or the MAC components match. */
    public Address getEffectiveSourceAddress(Address addr) {
        // -1 means no network has been set; in that case the given address is always returned
        // unchanged.
        if (myNetwork != -1 && (ignoreRealAddress || rnetHereAddress.isMacComponentEqual(addr))) {
            return rnetHereAddress;
        }
        return addr;
    }

    /** Sets the network number.
     * @param net
     */
    public void setNetwork(int net) {
        this.myNetwork = net;
        rnetHereAddress = new BACnetAddress(myNetwork, myDestination);
    }

    /** Sets the destination MAC address.
     *  @param dest
     */
    public void setDestination(byte[] dest) {
        this.myDestination = dest;
        rnetHereAddress = new BACnetAddress(myNetwork, myDestination);
    }

    /** Sets whether the real address is ignored.
     * @param ignoreRealAddress
     */
    public void setIgnoreRealAddress(boolean ignoreRealAddress) {
        this.ignoreRealAddress = ignoreRealAddress;
    }

    /** hack around the fact that the BACnetDataLink interface specifies BACnetProtocol
     * Starts the Rnet data link.
     *
     * @param comport     String COM port name to use for the RS-232 port
     * @param unusedProtocol the protocol class running over this link
     */
    public void start(String comport, BACnetProtocol unusedProtocol) {
        super.start(comport);
    }

    /**
     * This data link is never a half router.
     *
     * @return  false
     */
    public boolean isHalfRouter() {
        return false;
    }

    /**
     * Send a packet. The data link wraps the packet's data in an Rnet
     * frame before handing it on for transmission.
     *
     * @param outgoing Packet to send
     */
    public void send(BACnetPacket outgoing) {
        // The frame type is one of four codes, chosen by whether static bindings are in use and
        // whether a reply is expected.
        int length = outgoing.getBuffer().getBufferSize();
        byte header1;
        RnetPacket rnetpacket = new RnetPacket(outgoing.getBuffer().getData(), length);
        if (useStaticBindings) {
            header1 = outgoing.getDataExpectingReply() ? (byte) 0xB4 : (byte) 0xB5;
        } else {
            header1 = outgoing.getDataExpectingReply() ? (byte) 0xB6 : (byte) 0xB7;
        }
        rnetpacket.frameType = header1;
        // Frames always go to Rnet destination 0 with myMac as the source.
        rnetpacket.rnetDestination = 0;
        rnetpacket.rnetSource = myMac;
        rnetpacket.dataLength = length;
        byte[] data = rnetpacket.getBytes();
        // The packet's buffer is replaced in place by the framed bytes, so the base link sends the
        // whole Rnet frame, not the bare BACnet data.
        outgoing.setBuffer(new ASNBuffer(data));

        // Counts the framed length, header included.
        DLObservable.addOut(data.length);
        super.send(outgoing);
    }

    protected String debugDump(Packet packet) {
        StringBuffer sb = new StringBuffer();
        if (packet instanceof RnetPacket) {
            sb.append(BACnetDebug.tsByteArray(((RnetPacket) packet).getBytes(), -1));
            return sb.toString();
        } else {
            return super.debugDump(packet);
        }
    }

    protected boolean isMyPacketType(RnetPacket packet) {
        // Compares against the literal 0x50, not myMac, so changing myMac does not change which
        // packets are accepted.
        return packet.rnetDestination == 0x50;
    }

    protected void processRnetPacket(RnetPacket packet) {
        if (packet == null) {
            return;
        }
        if (trace.detail) {
            trace.info("IN " + "( Rnet:" + packet.rnetSource + "): " + debugDump(packet));
        }
        DLObservable.addIn(packet.getBuffer().getBufferSize());

        // The unconfigured notification fires only if more than a minute has passed since the
        // timer was last cleared. The timer is cleared on every such frame and on every data
        // frame, so a steady stream of them, each less than a minute apart, triggers no further
        // notifications.
        if (packet.frameType == (byte) 0xB8) {
            if (trace.verbose) {
                trace.info("Host Unconfigured error.  Host needs to be downloaded.");
            }
            if (notifyTime.elapsed() > TIME_BETWEEN_NOTIFY) {
                if (unconfNotify != null) {
                    unconfNotify.setResults(null);
                } else {
                    System.out.println("Host Unconfigured.  Host needs to be downloaded before communications will work.");
                }
            }
            notifyTime.clear();
        }
        // Hands the 0xBA reply to the thread waiting in askHostId. The monitor must be held to
        // call notify. Clearing the field means only the first reply is delivered.
        if (packet.frameType == (byte) 0xBA && myNotification != null) {
            synchronized (myNotification) {
                myNotification.setResults(packet);
                myNotification.notify();
                myNotification = null;
            }
        }
        // Only 0xB4 and 0xB5 frames go up the stack. Each gets the fixed network/destination
        // address as its source.
        if (packet.frameType == (byte) 0xB4 || packet.frameType == (byte) 0xB5) {
            notifyTime.clear();
            packet.setSourceAddress(getSourceAddress());
            if (trace.verbose) {trace.info("IN data: " + BACnetDebug.tsByteArray(packet.getBuffer().getData(), -1));}
            process(packet);
        }
    }

    /**
     * Pushes data read from the wire into the Rnet data link
     * for assembly into packets.
     *
     * @param in     buffer with data in it
     * @param bufLen int length of the data
     */
    public void push(byte[] in, int bufLen) {
        assembleData(in, bufLen);
    }

    public void DL_CONNECT_request() {
    }

    public void DL_DISCONNECT_request() {
    }

    /**
     * Sends a 0xB9 frame with no data and waits for a 0xBA reply, sending up to RnetRetries times.
     */
    public RnetHost askHostId() throws CommException {
        // The reply is read as: a 2-byte big-endian network, a length byte, that many MAC bytes,
        // then a 4-byte big-endian device id. For example, 00 05 gives network 5, and 00 00 01 02
        // gives device id 258.
        RnetPacket rnetpacket = new RnetPacket();
        rnetpacket.frameType = (byte) 0xB9;
        rnetpacket.rnetDestination = 0;
        rnetpacket.rnetSource = myMac;
        rnetpacket.dataLength = 0;
        byte[] Rnet_buf = rnetpacket.getBytes();

        BACnetPacket packet = new BACnetPacket(Rnet_buf, Rnet_buf.length);
        RnetMessageNotify myAck = new RnetMessageNotify();
        // The lock is taken before registering and sending, so the reply's notify cannot run
        // before wait starts. processRnetPacket needs this same monitor to deliver the reply.
        synchronized (myAck) {
            registerWaiting(myAck);
            for (int i = 0; i < RnetRetries.getValue(); i++) {
                // Each attempt sends a fresh copy of the same frame.
                super.send((BACnetPacket) packet.clone());
                try {
                    // wait releases the lock. A timeout and an interrupt both fall through to the
                    // packet check below.
                    myAck.wait(RnetTimeout.getValue());
                } catch (InterruptedException ex) {
                }
                if (myAck.packet != null) {
                    break;
                }
            }

            if (myAck.packet == null) {
                throw new CommNoResponseException("Module failed to respond to Rnet message after " +
                        RnetRetries.getValue() + " attempts in " + RnetTimeout.getValue() + " millis." +
                        " --- Adjust <" + RnetTimeout + "> tuning parameter to wait longer. ---");
            }

            RnetPacket pak = myAck.packet;

            int nnn = (pak.readByte() & 0xff) << 8;
            nnn += (pak.readByte() & 0xff);
            int l = pak.readByte() & 0xff;
            byte[] mac = new byte[l];
            for (int m = 0; m < l; m++) {
                mac[m] = pak.readByte();
            }
            BACnetAddress a = new BACnetAddress(nnn, mac);
            // The device is checked only when a network is set and real addresses are not ignored;
            // otherwise any responder is accepted.
            if (myNetwork != -1 && !ignoreRealAddress && !a.isMacComponentEqual(rnetHereAddress)) {
                throw new CommException(4002,
                        "Wrong Rnet device: expecting device at address " +
                        CJIO.byteArrayToString(myDestination) +
                        " but response was from " +
                        CJIO.byteArrayToString(mac));
            }
            int devid = 0;
            for (int i1 = 3; i1 >= 0; i1--) {
                devid += (pak.readByte() & 0xff) << i1 * 8;
            }

            if (trace.verbose) {
                trace.info("Network=" + nnn +
                        " Length=" + l +
                        " mac=" + CJIO.byteArrayToString(mac) +
                        " devid=" + BACnet.intToDisplayString(devid));
            }

            return new RnetHost(a, devid);
        }
	}

	public static void main(String[] args) {
		String input ="55ffb5500000107001086123010430c006100e310061300f7e8b";
		byte buffer[] = CJIO.stringToByteArray(input);
		BACnetDataLinkRnet rnet = new BACnetDataLinkRnet(null, true, null, null, null);
		rnet.assembleData(buffer,buffer.length);
	}

}
