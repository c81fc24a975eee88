package com.callazo.green.core.comm.tests;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Runs a BACnet client stack against the simulated device of comm.objects, each on its own
 * loopback address (stacktest.bacnet.device / stacktest.bacnet.client, port stacktest.bacnet.port).
 */
public class BACnetTestStack {
    private static final CJTrace trace = new CJTrace(BACnetTestStack.class);
    /**
     * One network number for both stacks' binding tables.
     */
    private static final int NETWORK = 1;
    /**
     * The simulated device's name becomes "Sim2001", which the name test checks.
     */
    private static final int INSTANCE = 2001;

    private BACnetProtocol device;
    private BACnetProtocol protocol;
    private BACnetClientHelper clientProtocol;
    private int port;

    private static BACnetAddress address(String property, String def) {
        // The property must have four dotted parts; fewer throw. A part above 127 wraps in the
        // byte cast (200 becomes -56) but keeps its bits.
        byte[] ip = new byte[4];
        String[] parts = System.getProperty(property, def).split("\\.");
        for (int i = 0; i < 4; i++)
            ip[i] = (byte) Integer.parseInt(parts[i]);
        return new BACnetAddress(0, ip, new byte[]{(byte) 255, 0, 0, 0});
    }

    private void startProtocols() throws CommException, IOException {
        // Both stacks use this one port, so they need different loopback addresses.
        port = Integer.getInteger("stacktest.bacnet.port", 47809);
        // The simulated device keeps its files in a fresh temporary folder, which is not removed
        // here.
        File dir = Files.createTempDirectory("stacktest").toFile();
        Properties props = new Properties();
        props.setProperty("Model_Name", "stacktest");
        // One AV instance only, so reading AV:99 must fail.
        props.setProperty("AV.instances", "1");

        device = new BACnetProtocol(new CJNamedIntValue("timeout", BACnetProtocol.DEFAULT_CONFIRMED_REQUEST_TIMEOUT), new CJNamedIntValue("retries", 3));
        BACnetTestDeviceSpec sim = new BACnetTestDeviceSpec(INSTANCE, "Sim" + INSTANCE, 24, new AddressBindingTable(NETWORK, null));
        device.start(sim, "stacktest device", new BACnetDataLinkIP(port, address("stacktest.bacnet.device", "127.0.0.31")),
                "stacktest device server", INSTANCE, NETWORK, false);
        // Runs after start, because it needs the running stack's server.
        sim.setupTestDevice(device.getServer(), dir, props);

        protocol = new BACnetProtocol(new CJNamedIntValue("timeout", BACnetProtocol.DEFAULT_CONFIRMED_REQUEST_TIMEOUT), new CJNamedIntValue("retries", 3));
        // The client's instance 1001 must differ from the simulated device's 2001.
        protocol.start(new BACnetDeviceSpec(1001, "Client1001", 24, new AddressBindingTable(NETWORK, null)), "stacktest client",
                new BACnetDataLinkIP(port, address("stacktest.bacnet.client", "127.0.0.32")), "stacktest client server",
                1001, NETWORK, false);
        clientProtocol = new BACnetClientHelper(protocol);
    }

    private void stopProtocols() {
        if (protocol != null) protocol.stop();
        if (device != null) device.stop();
    }

    /**
     * WhoIs must bind the device; its name must read back; an object it does not have must give an
     * error. Returns the number of these that failed.
     */
    public int runTests(boolean debug) {
        int failure = 0;
        // devid is both the low and high limit of the WhoIs, so only instance 2001 is asked.
        int devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, INSTANCE);
        try {
            startProtocols();
            byte[] ip = address("stacktest.bacnet.device", "127.0.0.31").getMacAddress();
            clientProtocol.sendWhoIs(new BACnetAddress(0, CJCommUtility.addPortToIPAddress(ip, port)), devid, devid);
            // A missing binding after the WhoIs counts as one failure.
            if (protocol.getDevice().getAddressBindingTable().getAddressBinding(devid, 5) == null) failure++;

            String name = ((ASNBuffer) clientProtocol.readProperty(devid, devid, BACnet.PROPID_OBJECT_NAME, -1)).decodeCharacterString(-1);
            if (debug) System.out.println("Object name of " + BACnet.intToString(devid) + ": " + name);
            if (!name.equals("Sim" + INSTANCE)) failure++;

            try {
                clientProtocol.readProperty(devid, BACnet.stringToInt("AV:99"), BACnet.PROPID_PRESENT_VALUE, -1);
                // Reaching this line means the read succeeded, which is itself a failure.
                failure++;
            } catch (CommException expected) {
                if (debug) System.out.println("AV:99: " + expected.getMessage());
            }
        } catch (CommException ce) {
            String msg = "Could not run the BACnet stack test.  Reason: ";
            if (trace.general) trace.error(msg, ce);
            throw new CJRuntimeException(msg + ce.getMessage());
        } catch (IOException e) {
            throw new CJRuntimeException("Could not make the simulated device's folder: " + e.getMessage());
        } finally {
            // Runs on every path, so both stacks are stopped even after an exception. The client
            // stops before the device.
            stopProtocols();
        }
        return failure;
    }

    public static void main(String[] args) {
        BACnetTestStack me = new BACnetTestStack();
        int failure = me.runTests(true);
        if (failure != 0) System.out.println("Tests had " + failure + " failures.");
        else System.out.println("All Tests Passed.");
        // The exit status is the failure count: 0 when all pass.
        System.exit(failure);
    }
}
