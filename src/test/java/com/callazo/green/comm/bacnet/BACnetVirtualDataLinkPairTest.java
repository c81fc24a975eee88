package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTimeStamp;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Two BACnet stacks joined by a pair of BACnetVirtualDataLinks: what one link transmits the other
 * receives. The captured bytes show the NPDU and APDU headers.
 */
public class BACnetVirtualDataLinkPairTest {
    BACnetProtocol a, b;
    Thread pump;

    /**
     * One-byte MAC on network 0, the local network; the two links use 1 and 2.
     */
    static BACnetAddress mac(int n) {
        return new BACnetAddress(0, new byte[]{(byte) n});
    }

    /** Carries each packet the one link transmits into the other link's receive queue. */
    Thread pump(final BACnetVirtualDataLink from, final BACnetVirtualDataLink to) {
        Thread t = new Thread("vdl pump") {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // The 100 ms poll lets the loop see an interrupt at least every tenth of a
                        // second. An interrupt raised inside receive ends the loop through the
                        // catch.
                        VDLPacket p = from.getTransmitQueue().receive(100, TimeUnit.MILLISECONDS);
                        if (p != null) to.getReceiveQueue().send(p);
                    }
                } catch (Exception e) {
                    // stopped
                }
            }
        };
        // Daemon, so a pump that is never interrupted cannot keep the test JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** The first captured packet whose APDU starts with this byte. */
    static byte[] first(List<byte[]> packets, int apdu) {
        // Index 2 is the first APDU byte only while the NPDU is two bytes (version, control) with
        // no network addresses. The length check keeps reads up to index 5 in range.
        for (byte[] data : packets)
            if (data.length > 5 && data[2] == apdu) return data;
        fail("no packet with APDU type byte " + apdu);
        return null;
    }

    @After
    public void stop() {
        if (pump != null) pump.interrupt();
        if (a != null) a.stop();
        if (b != null) b.stop();
    }

    @Test(timeout = 20000)
    public void readPropertyAndTimeSynchronizationCrossThePair() throws Exception {
        BACnetVirtualDataLink linkA = new BACnetVirtualDataLink(mac(1));
        BACnetVirtualDataLink linkB = new BACnetVirtualDataLink(mac(2));
        final List<byte[]> seenByB = new CopyOnWriteArrayList<byte[]>();
        // The capture on B sees traffic both ways: A's request arriving and B's answer leaving.
        linkB.registerCapture(new ITrafficWatcher() {
            public void start_watcher() {
            }

            public void watch_packet(Address s, Address d, Packet p) {
                seenByB.add(p.getData());
            }

            public void end_watcher() {
            }
        });
        // 1000 ms timeout and one retry per stack.
        a = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 1));
        b = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 1));
        a.start(new BACnetDeviceSpec(301, "A301", 24, new AddressBindingTable(5, null)), "a", linkA, "aServer", 301, 5, false);
        b.start(new BACnetDeviceSpec(302, "B302", 24, new AddressBindingTable(5, null)), "b", linkB, "bServer", 302, 5, false);
        pump = pump(linkA, linkB);
        // Carries B's replies back to A. It is local, so it is interrupted in the finally block,
        // not in stop().
        Thread back = pump(linkB, linkA);
        try {
            int devB = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 302);
            // A static binding for device 302 at MAC 2, so the read needs no discovery first.
            a.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(devB, mac(2)), false);
            BACnetClientHelper helper = new BACnetClientHelper(a);

            // Cleared before each exchange so first() finds only this exchange's packets.
            seenByB.clear();
            ASNBuffer name = (ASNBuffer) helper.readProperty(devB, devB, BACnet.OBJECT_NAME, -1);
            assertEquals("B302", name.decodeCharacterString(-1));
            // NPDU: version 1, control 0x04 (reply expected); APDU: confirmed request with
            // segmented-response-accepted (0x02), max segs/APDU, invoke id, service 12 (ReadProperty)
            byte[] request = first(seenByB, 0x02);
            assertEquals(1, request[0]);
            assertEquals(0x04, request[1]);
            assertEquals(0x02, request[2]);
            assertEquals(0x0c, request[5]);
            // the answer: complex ACK (0x30) for the same invoke id and service
            byte[] answer = first(seenByB, 0x30);
            assertEquals(1, answer[0]);
            assertEquals(0x30, answer[2]);
            // A confirmed request carries the invoke id at APDU byte 2 (index 4), after the max
            // segments/APDU byte. A complex ACK has no such byte, so its invoke id sits at index 3
            // and the service at index 4.
            assertEquals(request[4], answer[3]);
            assertEquals(0x0c, answer[4]);

            seenByB.clear();
            helper.sendTimeSynchronization(devB, new CJTimeStamp(new Date()));
            // An unconfirmed service gets no reply to wait on, so the capture is polled for up to
            // 3 s.
            long end = System.currentTimeMillis() + 3000;
            boolean timeSync = false;
            while (!timeSync && System.currentTimeMillis() < end) {
                for (byte[] data : seenByB)
                    // NPDU 01 00, then an unconfirmed request (0x10), service choice 6 (TimeSynchronization)
                    if (data.length > 3 && data[0] == 1 && data[2] == 0x10 && data[3] == 0x06) timeSync = true;
                Thread.sleep(20);
            }
            assertTrue("TimeSynchronization reached B: " + seenByB.size() + " packets", timeSync);
        } finally {
            back.interrupt();
        }
    }
}
