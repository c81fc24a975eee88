/*
 * Implements the BACnet/IP data link on top of DataLinkIP. Outgoing packets get four header bytes:
 * a 16-bit size, the type byte and 0x81. Incoming packets are kept only if they start with 0x81
 * and are then dispatched by their type byte. Reply types wake the one thread blocked in
 * sendBVLCMessageAndWaitWithRetries through the shared myNotification slot, some request types are
 * answered through sendBVLCNak, and data types go up through super.process. The router-management
 * methods build request packets and run them through that wait-and-retry path, while a timed event
 * repeats foreign-device registration as long as fdRegistration is set.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.DataLinkIP;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.comm.MediaType;

import java.net.InetAddress;

public class BACnetDataLinkIP extends DataLinkIP implements BACnetDataLink
{
    private static final CJTrace trace = new CJTrace(BACnetDataLinkIP.class);

    /**
     * Device this link is registered with as a foreign device, or null when it is not registered.
     * While it is set, send redirects type-0x0B packets here and the timed event keeps
     * re-registering.
     */
    private Address fdRegistration = null;
    /**
     * Attempt count and per-attempt wait in milliseconds for every BVLC request, both copied from
     * the protocol in start. Until then they are zero, and zero retries makes every request fail
     * at once with no response.
     */
    private int BVLCretries;
    private int BVLCtimeout;
    /**
     * Lifetime last passed to registerForeignDevice, which the timed event reuses as both lifetime
     * and reschedule interval.
     */
    private int savedFDTimeout;

    public BACnetDataLinkIP(int port, Address address)
    {
        super(port, address);
    }

    /**
     * Raw received bytes are wrapped as BACnetPacket so that process can read and set BVLC fields
     * on them.
     */
    protected Packet createPacket(byte[] buffer, int len)
    {
        return new BACnetPacket(buffer, len);
    }

    /**
     * Consumes the packet's first byte, so process goes on reading at the type byte. A read
     * failure counts as a packet of another kind.
     */
    private boolean isMyTypePacket(Packet genericPacket)
    {
        BACnetPacket p = (BACnetPacket)genericPacket;
        try
        {
            if (p.readByte() == (byte)0x81)
                return true;
            if (trace.detail)
                trace.info("First byte does not equal 0x81");
            return false;
        } catch (CommException e)
        {
            return false;
        }
    }

    /**
     * Holds only one waiter at a time. BVLC exchanges are serialized on bvlcLock, so a second
     * registerWaiting call cannot replace a waiter that is still active.
     */
    private IDLNotify myNotification = null;

    /**
     * Serializes whole BVLC request/reply exchanges, so only one waiter is registered at a time.
     */
    private final Object bvlcLock = new Object();

    private void registerWaiting(IDLNotify ack)
    {
        myNotification = ack;
    }

    /**
     * Runs for each received packet. Packets that do not start with 0x81 are dropped without any
     * trace.
     */
    protected void process(Packet p)
    {
        // Look for 0x81
        if (isMyTypePacket(p))
        {
            try
            {
                byte type = p.readByte();
                ((BACnetPacket) p).setBVLCType(type);
                byte size1 = p.readByte();
                byte size2 = p.readByte();
                int size = size1 + (size2 >> 8);
                // Incoming traffic is counted only for accepted 0x81 packets, and only before the
                // type is dispatched.
                DLObservable.addIn(p.getBuffer().getBufferSize());
                switch (type)
                {
                    // Reply types hand the packet to the thread blocked in
                    // sendBVLCMessageAndWaitWithRetries. The slot is cleared after one delivery,
                    // so a second reply to the same request, or a reply nobody waits for, is
                    // ignored.
                    case (byte)0x00:
                    case (byte)0x03:
                    case (byte)0x07:
                    {
                        if (trace.verbose)
                            trace.info("BVLC ACK or RESULT");
                        // wake up the thread waiting for this reply
                        if (myNotification != null)
                        {
                            // notify needs the waiter's monitor. The waiter's wait has released
                            // that monitor, so this block can enter while the sender is still
                            // blocked.
                            synchronized (myNotification)
                            {
                                myNotification.setResults(p);
                                myNotification.notify();
                                myNotification = null;
                            }
                        }
                        break;
                    }
                    // These request types are not passed upward. Each one gets a type-0x00 result
                    // reply from sendBVLCNak.
                    case (byte)0x01:
                    case (byte)0x02:
                    case (byte)0x05:
                    case (byte)0x06:
                    case (byte)0x08:
                    case (byte)0x09:
                    {
                        sendBVLCNak(p);
                        break;
                    }
                    // This type carries six address bytes after the header. They become the
                    // packet's source with network 0, so upper layers see that address rather than
                    // the datagram's sender.
                    case (byte)0x04:
                    {
                        byte[] address = p.getBuffer().readBytes(6);
                        BACnetAddress newAddress = new BACnetAddress(0, address);
                        p.setSourceAddress(newAddress);
                        super.process(p);
                        break;
                    }
                    // Passed up unchanged, keeping the source address set by the base link.
                    case (byte)0x0A:
                    case (byte)0x0B:
                    {
                        super.process(p);
                        break;
                    }
                    // Any other type is dropped without a reply.
                    default:
                    {
                        break;
                    }
                }
            } catch (CommException e)
            {
                System.out.println("TEMP: Error occurred while processing DL message. " + e);
            }
        }
    }

    /**
     * Changes the packet it is given, so one packet must not go through this twice. A 20-byte
     * payload gives size 24, written as 0x18, 0x00, then the type, then 0x81; process reads these
     * back starting at 0x81.
     */
    private void addDataLinkInfoToPacket(BACnetPacket p)
    {
        // add data link layer information
        int size = p.getPacketSize();
        size += 4;
        p.writeHeaderByte((byte)size);
        p.writeHeaderByte((byte)(size >> 8));
        p.writeHeaderByte(p.getBVLCType());
        p.writeHeaderByte((byte)0x81);
    }

    @Override
    public void start(String name, BACnetProtocol protocol)
    {
        // Loaded before the base link starts, so every later BVLC exchange uses the protocol's
        // retry count and timeout.
        BVLCretries = protocol.getClientRetries();
        BVLCtimeout = protocol.getConfirmedRequestTimeout();
        super.start(name);
    }

    public boolean isHalfRouter()
    {
        return false;
    }

    /**
     * While registered as a foreign device, a type-0x0B packet is retyped to 0x09, and a clone
     * addressed to the registration device is sent instead; the caller's packet keeps the new type
     * but gets no header. Any other packet gets its header in place and goes to its own
     * destination.
     */
    public void send(BACnetPacket p)
    {
        DLObservable.addOut(p.getBuffer().getBufferSize());
        if ((fdRegistration != null) && (p.getBVLCType() == 0x0B))
        {
            p.setBVLCType((byte)0x09);
            BACnetPacket newPacket = (BACnetPacket)p.clone();
            newPacket.setDLDestinationAddress(fdRegistration);
            addDataLinkInfoToPacket(newPacket);
            super.send(newPacket);
        } else
        {
            addDataLinkInfoToPacket(p);
            super.send(p);
        }
    }

    /**
     * Builds the six-byte MAC from the first four bytes of the IP address, followed by the port
     * with its high byte first. For port 47808 (0xBAC0), mac[4] is 0xBA and mac[5] is 0xC0.
     */
    public Address convertInetAddressToAddress(InetAddress ia, byte[] subnetMask, int port)
    {
        byte[] mac = new byte[6];
        System.arraycopy(ia.getAddress(), 0, mac, 0, 4);
        mac[4] = (byte) ((port >> 8) & 0xFF);
        mac[5] = (byte) (port & 0xFF);
        return new BACnetAddress(0, mac, subnetMask);
    }

    ///////////////////////////////////////////////////////////////////////
    //  ROUTER MANAGEMENT METHODS
    ///////////////////////////////////////////////////////////////////////

    Buffer readBBMDTable(Address toAddress) throws CommException
    {
        // Sends a type-0x02 request with no payload and returns the reply buffer from the
        // wait-and-retry exchange.
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setDLDestinationAddress(toAddress);
        packet.setBVLCType((byte)0x02);
        return sendBVLCMessageAndWaitWithRetries(packet);
    }

    void writeBBMDTable(Address toAddress, Buffer buffer) throws CommException
    {
        // Capacity is the table size plus ten spare bytes. The reply buffer is discarded, so only
        // a thrown exception reports a failure.
        BACnetPacket packet = BACnetPacket.createDLPacket(buffer.getBufferSize() + 10);
        packet.setDLDestinationAddress(toAddress);
        packet.setBVLCType((byte)0x01);
        packet.putBuffer(buffer);
        sendBVLCMessageAndWaitWithRetries(packet);
    }

    /**
     * Re-registration loop. It first runs after the delay set in registerForeignDevice, then
     * reschedules itself with savedFDTimeout. A no-response failure keeps it going; any other
     * CommException, such as a NAK, is logged and not rescheduled, so the loop stops while
     * fdRegistration stays set.
     */
    private TimedEvent registerFDRunnable = new TimedEvent()
    {
        public void run()
        {
            // Does nothing once deleteForeignDeviceTableEntry has cleared the registration.
            if (fdRegistration != null)
            {
                int interval = savedFDTimeout;
                try
                {
                    reregisterForeignDevice(fdRegistration, interval);
                    reschedule(interval);
                } catch (CommNoResponseException ex)
                {
                    reschedule(interval);
                } catch (CommException e)
                {
                    String msg =
                            "Could not register as FD to address " + fdRegistration.toString(MediaType.BACNET_IP);
                    if (trace.general)
                        trace.error(msg, e);
                    CommEnvironment.writeBACnetDebugError(msg + " Error: " + e.getMessage(), e);
                    e.logError("Foreign Device registration failed for " +
                                       fdRegistration.toString(MediaType.BACNET_IP) + ".  Timed event will be stopped");
                }
            }
        }

        public String getName()
        {
            return "Register with Foreign Device " + fdRegistration.toString(MediaType.BACNET_IP);
        }
    };

    /**
     * Sends the registration once. A NAK, seen as reason 26370 (the code
     * sendBVLCMessageAndWaitWithRetries uses for it), is rethrown with a note; other failures such
     * as no response are swallowed so the timed event can retry. Only a call made while
     * unregistered records the address and schedules the event, with timeout divided by 1000.
     * Later calls only send again.
     */
    void registerForeignDevice(Address addr, int timeout) throws CommException
    {
        try
        {
            // Saved before sending, so the timed event uses this lifetime even when the first
            // attempt fails.
            savedFDTimeout = timeout;
            reregisterForeignDevice(addr, timeout);
        } catch (CommException e)
        {
            if (e.getReason() == 26370)
            {
                e.addInfo("Foreign Device registration failed for " + addr.toString(MediaType.BACNET_IP) +
                                  ".  Registration timed event will not continue to run.");
                throw e;
            }
        }
        if (fdRegistration == null)
        {
            fdRegistration = (Address)addr.clone();
            registerFDRunnable.schedule(timeout/1000);
        }
    }

    /**
     * The payload is the lifetime as two bytes, high byte first: 600 gives 0x02 0x58. Values above
     * 65535 lose their upper bits.
     */
    private void reregisterForeignDevice(Address addr, int timeout) throws CommException
    {
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setBVLCType((byte)0x05);
        packet.setDLDestinationAddress(addr);
        packet.writeByte((byte)(timeout >> 8));
        packet.writeByte((byte)timeout);
        sendBVLCMessageAndWaitWithRetries(packet);
    }

    Buffer readForeignDeviceTable(Address addr) throws CommException
    {
        // Type-0x06 request with no payload; returns the reply buffer.
        BACnetPacket packet = BACnetPacket.createDLPacket();
        packet.setBVLCType((byte)0x06);
        packet.setDLDestinationAddress(addr);
        return sendBVLCMessageAndWaitWithRetries(packet);
    }

    void deleteForeignDeviceTableEntry(Address addr) throws CommException
    {
        // Only acts while registered; otherwise no request is sent.
        if (fdRegistration != null)
        {
            // Stops the timed event first, so it cannot re-register while the delete is in
            // progress.
            registerFDRunnable.unschedule();
            Buffer buffer = new Buffer(6);
            // The payload is this link's own six-byte address, which names the entry to delete.
            byte[] mac = getAddress().getMacAddress();
            buffer.writeBytes(mac, 0, 6);
            BACnetPacket packet = BACnetPacket.createDLPacket();
            packet.setBVLCType((byte)0x08);
            packet.setDLDestinationAddress(addr);
            packet.putBuffer(buffer);
            try
            {
                sendBVLCMessageAndWaitWithRetries(packet);
            } catch (CommException e)
            {
                if (trace.general)
                {
                    trace.error("Could not remove as FD device " + addr.toString(MediaType.BACNET_IP));
                }
            }
            // Cleared even when the delete request failed, so send stops redirecting and the timed
            // event stays idle.
            fdRegistration = null;
        }
    }

    /**
     * An IP link has no connection to set up, so both requests do nothing.
     */
    public void DL_CONNECT_request()
    {
    }

    public void DL_DISCONNECT_request()
    {
    }

    /**
     * Replies to the packet's source with a type-0x00 result whose two payload bytes are 0 and the
     * received type. A type-0x05 request, for example, gets 0x00 0x05, which isNak on the other
     * side reads as code 5.
     */
    private void sendBVLCNak(Packet packet) throws CommException
    {
        BACnetPacket newpacket = BACnetPacket.createDLPacket();
        newpacket.setDLDestinationAddress(packet.getSourceAddress());
        newpacket.setBVLCType((byte)0x00);
        newpacket.writeByte((byte)0);
        newpacket.writeByte(((BACnetPacket)packet).getBVLCType());
        send(newpacket);
    }

    /**
     * Blocks the caller until a reply arrives or every attempt times out. Each attempt sends a
     * clone, because send adds header bytes to the packet it is given. wait releases myAck's
     * monitor so process can deliver the reply and notify. With 4 retries and a 2000 ms timeout,
     * the call can last about eight seconds before throwing CommNoResponseException.
     */
    private Buffer sendBVLCMessageAndWaitWithRetries(BACnetPacket packet) throws CommException
    {
        BVLCMessageNotify myAck = new BVLCMessageNotify();
        synchronized (bvlcLock)
        {
        synchronized (myAck)
        {
            // Registered before the first send, so a fast reply cannot arrive while no waiter is
            // set.
            registerWaiting(myAck);
            for (int i = 0; i < BVLCretries; i++)
            {
                send((BACnetPacket)packet.clone());
                try
                {
                    myAck.wait(BVLCtimeout);
                } catch (InterruptedException ex)
                {
                }
                if (myAck.packet != null)
                    break;
            }
            if (myAck.packet == null)
            {
                throw new CommNoResponseException("Module failed to respond to BVLC message after " + BVLCretries +
                                                          " attempts in " + BVLCtimeout + " millis. ");
            }
            // A result reply with a nonzero code becomes a BACnetException with reason 26370,
            // which is the reason registerForeignDevice checks for.
            if (myAck.isNak())
            {
                String msg = "Response from module was NAK with code=0x" + Integer.toHexString(myAck.getErrorCode()) + ".";
                if (trace.detail)
                    trace.info(msg);
                throw new BACnetException((short)26370, msg);
            }
            return myAck.packet.getBuffer();
        }
        }
    }

    /**
     * Waiter handed to process through myNotification. Its packet stays null until a reply is
     * delivered.
     */
    class BVLCMessageNotify implements IDLNotify
    {
        BACnetPacket packet = null;

        int errorCode = 0;

        public void setResults(Object result)
        {
            packet = (BACnetPacket)result;
        }

        public int getErrorCode()
        {
            return errorCode;
        }

        /**
         * Only a type-0x00 reply can be a NAK. Two bytes are read as a 16-bit code: zero means
         * success, and anything else is stored in errorCode. A reply too short to read counts as a
         * NAK with code 99.
         */
        public boolean isNak()
        {
            try
            {
                if (packet.getBVLCType() != 0x00)
                    return false;
                byte result1 = packet.getBuffer().readByte();
                byte result2 = packet.getBuffer().readByte();
                int result = (result1 << 8) + result2;
                if (result == 0)
                    return false;
                errorCode = result;
                if (trace.detail)
                    trace.info("BVLC request failed.  Result=" + result);
                return true;
            } catch (CommException e)
            {
                errorCode = 99;
                if (trace.general)
                    trace.error("BAD BVLC Message reply " + e);
                return true;
            }
        }
    }


}
