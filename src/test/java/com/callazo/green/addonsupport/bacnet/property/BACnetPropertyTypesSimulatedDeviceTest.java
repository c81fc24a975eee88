package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.data.BACnetArray;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectIdentifier;
import com.callazo.green.addonsupport.bacnet.data.BACnetObjectType;
import com.callazo.green.addonsupport.bacnet.data.BACnetReal;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The property types against 010's simulated BACnet/IP device on 127.0.0.1: values the device
 * sends are decoded, and a value encoded by the real type is written and read back.
 */
public class BACnetPropertyTypesSimulatedDeviceTest {
    private static final int NETWORK = 1;
    private static final int PORT = 47951;
    private static final int DEV = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 3001);
    private static final int AV1 = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE, 1);

    private static BACnetProtocol server;
    private static BACnetProtocol client;
    private static BACnetClientHelper helper;

    private static BACnetAddress loopback(int host) {
        return new BACnetAddress(0, new byte[]{127, 0, 0, (byte) host}, new byte[]{(byte) 255, 0, 0, 0});
    }

    @BeforeClass
    public static void startStacks() throws Exception {
        // The simulated device keeps its files in a fresh temporary directory, so runs share no
        // state.
        File dir = Files.createTempDirectory("bacnetprops").toFile();
        Properties props = new Properties();
        props.setProperty("Model_Name", "PropSim");
        props.setProperty("Vendor_Name", "Test");
        props.setProperty("AV.instances", "1");
        // The server stack is started before setupTestDevice, which takes server.getServer() from
        // it.
        server = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        BACnetTestDeviceSpec device = new BACnetTestDeviceSpec(3001, "Sim3001", 24, new AddressBindingTable(NETWORK, null));
        server.start(device, "propSimConn", new BACnetDataLinkIP(PORT, loopback(21)), "propSimServer", 3001, NETWORK, false);
        device.setupTestDevice(server.getServer(), dir, props);
        client = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        BACnetDeviceSpec clientDevice = new BACnetDeviceSpec(1002, "Client1002", 24, new AddressBindingTable(NETWORK, null));
        client.start(clientDevice, "propCliConn", new BACnetDataLinkIP(PORT, loopback(22)), "propCliServer", 1002, NETWORK, false);
        helper = new BACnetClientHelper(client);
        // Who-Is is aimed at .21 with both limits set to DEV, so only that device is asked. The
        // assertion makes sure its address is bound before any test reads.
        helper.sendWhoIs(new BACnetAddress(0, CJCommUtility.parseMacAddressString("127.0.0.21", MediaType.BACNET_IP, PORT)), DEV, DEV);
        assertNotNull(client.getDevice().getAddressBindingTable().getAddressBinding(DEV, 5));
    }

    @AfterClass
    public static void stopStacks() {
        // The client is stopped first. The null checks let this run even when startStacks failed
        // part way.
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    /**
     * Reads prop of oid from the device and decodes the returned buffer, application-tagged, as
     * type.
     */
    private static <P extends com.callazo.green.addonsupport.bacnet.data.BACnetAny> P read(int oid, int prop, PropertyType<P> type) throws Exception {
        ASNBuffer buf = (ASNBuffer) helper.readProperty(DEV, oid, prop, -1);
        return new ASNDecoder(buf, -1).decode(type);
    }

    @Test
    public void readTheDevicesValues() throws Exception {
        // The device name given to BACnetTestDeviceSpec must come back as its object name.
        assertEquals(new BACnetString("Sim3001"), read(DEV, BACnet.OBJECT_NAME, BACnetPropertyTypes.string));
        assertEquals(new BACnetObjectIdentifier(2, 1), read(AV1, BACnet.PropertyId.OBJECT_IDENTIFIER, BACnetPropertyTypes.objectIdentifier));
        assertEquals(new BACnetObjectType(2), read(AV1, BACnet.PropertyId.OBJECT_TYPE, BACnetPropertyTypes.objectType));
        assertNotNull(read(AV1, BACnet.PropertyId.STATUS_FLAGS, BACnetPropertyTypes.statusFlags));
    }

    @Test
    public void readTheDevicesObjectList() throws Exception {
        // the list ends where the reply's property value closes
        BACnetArray<BACnetObjectIdentifier> list = read(DEV, BACnet.PROPID_OBJECT_LIST, BACnetPropertyTypes.arrayOf(BACnetPropertyTypes.objectIdentifier));
        // The list must hold the device object itself (type 8, instance 3001) and the analog value
        // (2, 1).
        assertTrue(list.toString(), list.getElements().contains(new BACnetObjectIdentifier(8, 3001)));
        assertTrue(list.toString(), list.getElements().contains(new BACnetObjectIdentifier(2, 1)));
    }

    @Test
    public void writeARealAndReadItBack() throws Exception {
        // A real takes 5 octets (a tag octet plus 4), well within 10.
        ASNBuffer value = new ASNBuffer(10);
        new ASNEncoder(value, -1).encode(BACnetPropertyTypes.real, new BACnetReal(19.75f));
        helper.writeProperty(DEV, AV1, BACnet.PropertyId.PRESENT_VALUE, -1, 8, value);
        assertEquals(new BACnetReal(19.75f), read(AV1, BACnet.PropertyId.PRESENT_VALUE, BACnetPropertyTypes.real));
        // The write must not leave the object in fault.
        BACnetStatusFlags flags = read(AV1, BACnet.PropertyId.STATUS_FLAGS, BACnetPropertyTypes.statusFlags);
        assertFalse(flags.isFault());
    }
}
