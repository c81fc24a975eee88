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
 * receives.
 */
public class BACnetVirtualDataLinkPairTest {
    BACnetProtocol a, b;
    Thread pump;

    static BACnetAddress mac(int n) {
        return new BACnetAddress(0, new byte[]{(byte) n});
    }

    /** Carries each packet the one link transmits into the other link's receive queue. */
    Thread pump(final BACnetVirtualDataLink from, final BACnetVirtualDataLink to) {
        Thread t = new Thread("vdl pump") {
            public void run() {
                try {
                    while (!isInterrupted()) {
                        VDLPacket p = from.getTransmitQueue().receive(100, TimeUnit.MILLISECONDS);
                        if (p != null) to.getReceiveQueue().send(p);
                    }
                } catch (Exception e) {
                    // stopped
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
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
        linkB.registerCapture(new ITrafficWatcher() {
            public void start_watcher() {
            }

            public void watch_packet(Address s, Address d, Packet p) {
                seenByB.add(p.getData());
            }

            public void end_watcher() {
            }
        });
        a = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 1));
        b = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 1));
        a.start(new BACnetDeviceSpec(301, "A301", 24, new AddressBindingTable(5, null)), "a", linkA, "aServer", 301, 5, false);
        b.start(new BACnetDeviceSpec(302, "B302", 24, new AddressBindingTable(5, null)), "b", linkB, "bServer", 302, 5, false);
        pump = pump(linkA, linkB);
        Thread back = pump(linkB, linkA);
        try {
            int devB = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 302);
            a.getDevice().getAddressBindingTable().addAddressBinding(new BACnetAddressBinding(devB, mac(2)), false);
            BACnetClientHelper helper = new BACnetClientHelper(a);

            ASNBuffer name = (ASNBuffer) helper.readProperty(devB, devB, BACnet.OBJECT_NAME, -1);
            assertEquals("B302", name.decodeCharacterString(-1));

            seenByB.clear();
            helper.sendTimeSynchronization(devB, new CJTimeStamp(new Date()));
            long end = System.currentTimeMillis() + 3000;
            boolean timeSync = false;
            while (!timeSync && System.currentTimeMillis() < end) {
                for (byte[] data : seenByB)
                    for (int i = 0; i + 1 < data.length; i++)
                        // unconfirmed request PDU, service choice 6 (TimeSynchronization)
                        if (data[i] == 0x10 && data[i + 1] == 0x06) timeSync = true;
                Thread.sleep(20);
            }
            assertTrue("TimeSynchronization reached B: " + seenByB.size() + " packets", timeSync);
        } finally {
            back.interrupt();
        }
    }
}
