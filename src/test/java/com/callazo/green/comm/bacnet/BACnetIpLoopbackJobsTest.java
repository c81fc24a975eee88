package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetAbortException;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.IChangeListenerProvider;
import com.callazo.green.comm.objects.IObjectChangeListener;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Two BACnet/IP stacks on 127.0.0.1 (two ports): 010's simulated device on one, a client helper
 * on the other, as the developer tools join them.
 */
public class BACnetIpLoopbackJobsTest {
    static final int NETWORK = 1;
    static final int PORT = 47931;
    static final int SERVER_DEV = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 2001);

    static BACnetProtocol server;
    static BACnetProtocol client;
    static BACnetTestDeviceSpec device;
    static BACnetClientHelper helper;
    static File deviceDir;
    static final BlockingQueue<ASNBuffer> events = new LinkedBlockingQueue<ASNBuffer>();

    static BACnetAddress loopback(int host) {
        return new BACnetAddress(0, new byte[]{127, 0, 0, (byte) host}, new byte[]{(byte) 255, 0, 0, 0});
    }

    @BeforeClass
    public static void startStacks() throws Exception {
        deviceDir = Files.createTempDirectory("bacnetdev").toFile();
        Files.write(new File(deviceDir, "x_File_3.bin").toPath(), "modstat 1.0\nfile contents".getBytes("8859_1"));
        Properties props = new Properties();
        props.setProperty("Model_Name", "LoopbackSim");
        props.setProperty("Vendor_Name", "Test");
        // enough objects that the device's object list needs a segmented answer
        StringBuilder avs = new StringBuilder("1,2");
        for (int i = 3; i <= 400; i++) avs.append(',').append(i);
        props.setProperty("AV.instances", avs.toString());
        props.setProperty("BV.instances", "1");
        props.setProperty("TRN.instances", "1");
        props.setProperty("NC.instances", "1");
        props.setProperty("MSV.instances", "1");
        props.setProperty("MSV.1.supports_alarms", "true");
        props.setProperty("TABLE.instances", "1");
        props.setProperty("AO.instances", "1");
        props.setProperty("BO.instances", "1");
        props.setProperty("MSO.instances", "1");
        props.setProperty("TABLE.1.type", "2");
        props.setProperty("Post_Cold_Start_Firmware_Revision", "2.5");

        server = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        device = new BACnetTestDeviceSpec(2001, "Sim2001", 24, new AddressBindingTable(NETWORK, null));
        server.start(device, "simConn", new BACnetDataLinkIP(PORT, loopback(11)), "simServer", 2001, NETWORK, false);
        device.setupTestDevice(server.getServer(), deviceDir, props);

        client = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        BACnetDeviceSpec clientDevice = new BACnetDeviceSpec(1001, "Client1001", 24, new AddressBindingTable(NETWORK, null));
        client.start(clientDevice, "cliConn", new BACnetDataLinkIP(PORT, loopback(12)), "cliServer", 1001, NETWORK, false);
        helper = new BACnetClientHelper(client);
        // The client side's event service, as the program's BACnet server service joins it.
        ServiceManager.addService(new ServiceFactory("cliServer", 1) {
            public RequestProcessor createRequestProcessor() {
                return new BACnetServerRequestProcessor(new IEventConsumer() {
                    public void processCMnetEvent(Packet p) {
                    }

                    public void processBACnetEvent(Buffer buffer) {
                        events.add((ASNBuffer) buffer);
                    }
                }, false);
            }
        });
    }

    @AfterClass
    public static void stopStacks() {
        ServiceManager.stop("cliServer");
        if (client != null) client.stop();
        if (server != null) server.stop();
    }

    static BACnetAddress serverAddress() throws Exception {
        return new BACnetAddress(0, CJCommUtility.parseMacAddressString("127.0.0.11", MediaType.BACNET_IP, PORT));
    }

    @Test
    public void whoIsGetsIAmAndBindsTheDevice() throws Exception {
        helper.sendWhoIs(serverAddress(), SERVER_DEV, SERVER_DEV);
        BACnetAddressBinding b = client.getDevice().getAddressBindingTable().getAddressBinding(SERVER_DEV, 5);
        assertNotNull("I-Am binds the simulated device", b);
        ASNBuffer buf = (ASNBuffer) helper.readProperty(SERVER_DEV, SERVER_DEV, BACnet.OBJECT_NAME, -1);
        assertEquals("Sim2001", buf.decodeCharacterString(-1));
    }

    static void bind() throws Exception {
        if (client.getDevice().getAddressBindingTable().getAddressBinding(SERVER_DEV, 0) == null) {
            helper.sendWhoIs(serverAddress(), SERVER_DEV, SERVER_DEV);
            assertNotNull(client.getDevice().getAddressBindingTable().getAddressBinding(SERVER_DEV, 5));
        }
    }

    static int av(int instance) {
        return BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE, instance);
    }

    @Test
    public void writePropertyThenReadItBack() throws Exception {
        bind();
        ASNBuffer value = new ASNBuffer(10);
        value.encodeReal(-1, 42.5f);
        helper.writeProperty(SERVER_DEV, av(2), BACnet.PropertyId.PRESENT_VALUE, -1, 8, value);
        ASNBuffer back = (ASNBuffer) helper.readProperty(SERVER_DEV, av(2), BACnet.PropertyId.PRESENT_VALUE, -1);
        assertEquals(42.5f, back.decodeReal(-1), 0.0f);
    }

    @Test
    public void writingAnAnalogOutputTellsItsListeners() throws Exception {
        bind();
        int ao = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_ANALOG_OUTPUT, 1);
        final List<Object> heard = new CopyOnWriteArrayList<Object>();
        ((IChangeListenerProvider) device.getLocalObject(ao)).registerListener(new IObjectChangeListener() {
            public void onChange(int propid, Object value, boolean[] sf) {
                heard.add(value);
            }
        });
        ASNBuffer value = new ASNBuffer(10);
        value.encodeReal(-1, 42.5f);
        helper.writeProperty(SERVER_DEV, ao, BACnet.PropertyId.PRESENT_VALUE, -1, 8, value);
        assertEquals(Arrays.<Object>asList(99.0, 42.5), heard);
    }

    @Test
    public void writingABinaryOutputTellsItsListeners() throws Exception {
        bind();
        int bo = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_BINARY_OUTPUT, 1);
        final List<Object> heard = new CopyOnWriteArrayList<Object>();
        ((IChangeListenerProvider) device.getLocalObject(bo)).registerListener(new IObjectChangeListener() {
            public void onChange(int propid, Object value, boolean[] sf) {
                heard.add(value);
            }
        });
        ASNBuffer value = new ASNBuffer(10);
        value.encodeEnumerated(-1, 1);
        helper.writeProperty(SERVER_DEV, bo, BACnet.PropertyId.PRESENT_VALUE, -1, 8, value);
        assertEquals(Arrays.<Object>asList(0, 1), heard);
    }

    @Test
    public void writingAMultiStateOutputTellsItsListeners() throws Exception {
        bind();
        int mso = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_MULTISTATE_OUTPUT, 1);
        final List<Object> heard = new CopyOnWriteArrayList<Object>();
        ((IChangeListenerProvider) device.getLocalObject(mso)).registerListener(new IObjectChangeListener() {
            public void onChange(int propid, Object value, boolean[] sf) {
                heard.add(value);
            }
        });
        ASNBuffer value = new ASNBuffer(10);
        value.encodeUnsigned(-1, 2);
        helper.writeProperty(SERVER_DEV, mso, BACnet.PropertyId.PRESENT_VALUE, -1, 8, value);
        assertEquals(Arrays.<Object>asList(0, 2), heard);
    }

    @Test
    public void readPropertyMultipleAnswersEachProperty() throws Exception {
        bind();
        List<BACnetMultiplePropertyContainer.PropertyData> props = new ArrayList<BACnetMultiplePropertyContainer.PropertyData>();
        props.add(new BACnetMultiplePropertyContainer.PropertyData(BACnet.OBJECT_NAME, -1, -1));
        props.add(new BACnetMultiplePropertyContainer.PropertyData(BACnet.OBJECT_IDENTIFIER, -1, -1));
        ASNBuffer result = (ASNBuffer) helper.readPropertyMultiple(SERVER_DEV, av(1), props);
        assertEquals(av(1), result.decodeObjectId(0));
        result.decodeOpen(1);
        assertEquals(BACnet.OBJECT_NAME, result.decodeEnumerated(2));
        result.decodeOpen(4);
        result.decodeCharacterString(-1);
        result.decodeClose(4);
        assertEquals(BACnet.OBJECT_IDENTIFIER, result.decodeEnumerated(2));
        result.decodeOpen(4);
        assertEquals(av(1), result.decodeObjectId(-1));
    }

    @Test
    public void readRangeOfTheTrendLog() throws Exception {
        bind();
        int trend = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_TREND_LOG, 1);
        ASNBuffer ack = (ASNBuffer) helper.readRangeByPosition(SERVER_DEV, trend, 131, -1, 1, 5);
        // The answer is read on from the result flags: first item, then the item count and the items.
        assertTrue(ack.decodeBitStringAsBoolArray(3)[0]);
        assertEquals(5, ack.decodeUnsigned(4));
        ack.decodeOpen(5);
    }

    @Test
    public void readRangeFromPositionOneStartsWithTheFirstRecord() throws Exception {
        bind();
        int trend = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_TREND_LOG, 1);
        ASNBuffer ack = (ASNBuffer) helper.readRangeByPosition(SERVER_DEV, trend, 131, -1, 1, 1);
        ack.decodeBitStringAsBoolArray(3);
        assertEquals(1, ack.decodeUnsigned(4));
        ack.decodeOpen(5);
        ack.decodeDateTime(0);
        ack.decodeOpen(1);
        // the log's first record holds the first seed value, 0
        assertEquals(0, ack.decodeUnsigned(4));
    }

    @Test
    public void atomicReadOfTheDeviceFile() throws Exception {
        bind();
        int file = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, 3);
        Buffer data = helper.readAtomicStreamFile(SERVER_DEV, file, 0, 11);
        assertTrue(new String(data.getData(), "8859_1"), new String(data.getData(), "8859_1").contains("modstat 1.0"));
    }

    @Test
    public void privateTransfer13ReadsTheFile() throws Exception {
        bind();
        ASNBuffer req = new ASNBuffer(40);
        req.encodeUnsigned(0, 3);
        req.encodeOpen(1);
        req.encodeOpen(5);
        req.encodeUnsigned(-1, 7);
        req.encodeUnsigned(-1, 0);
        req.encodeClose(5);
        req.encodeClose(1);
        Buffer answer = helper.confirmedPrivateTransfer(SERVER_DEV, 13, req, true);
        assertTrue(new String(answer.getData(), "8859_1").contains("modstat"));
    }

    @Test
    public void createObjectMakesANewFile() throws Exception {
        bind();
        ASNBuffer answer = (ASNBuffer) helper.createObjectHelper(SERVER_DEV, BACnet.BACNET_OBJECT_TYPE_FILE, -1, "created");
        int objid = answer.decodeObjectId(-1);
        assertEquals(BACnet.BACNET_OBJECT_TYPE_FILE, BACnet.getObjidType(objid));
        assertNotNull(device.getLocalObject(objid));
    }

    @Test
    public void coldStartReinitializeTakesThePostColdStartFirmware() throws Exception {
        bind();
        assertTrue(helper.reinitializeDevice(SERVER_DEV, 0, ""));
        ASNBuffer rev = (ASNBuffer) helper.readProperty(SERVER_DEV, SERVER_DEV, BACnet.PropertyId.FIRMWARE_REVISION, -1);
        assertEquals("2.5", rev.decodeCharacterString(-1));
    }

    @Test
    public void unknownObjectAnswersWithAnError() throws Exception {
        bind();
        try {
            helper.readProperty(SERVER_DEV, av(999), BACnet.PropertyId.PRESENT_VALUE, -1);
            fail("AV:999 does not exist");
        } catch (BACnetErrorException e) {
            assertTrue(e.toString(), e.toString().toLowerCase().contains("object"));
        }
    }

    @Test
    public void aTableIndexPastItsEndAnswersInvalidArrayIndex() throws Exception {
        bind();
        try {
            helper.readProperty(SERVER_DEV, BACnet.makeObjid(773, 1), 3806, 99);
            fail("the input values table has 17 labels");
        } catch (BACnetErrorException e) {
            assertEquals(e.toString(), BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, BACnetErrorException.getErrorCodeEnum(e.getReason()));
        }
    }

    @Test
    public void aPriorityIndexPastSixteenAnswersInvalidArrayIndex() throws Exception {
        bind();
        try {
            helper.readProperty(SERVER_DEV, BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_MULTISTATE_OUTPUT, 1), BACnet.PropertyId.PRIORITY_ARRAY, 17);
            fail("the priority array has 16 slots");
        } catch (BACnetErrorException e) {
            assertEquals(e.toString(), BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, BACnetErrorException.getErrorCodeEnum(e.getReason()));
        }
    }

    @Test
    public void alarmOnAMultiStateValueNotifiesTheClient() throws Exception {
        bind();
        int nc = BACnet.makeObjid(BACnet.ObjectType.NOTIFICATION_CLASS, 1);
        int msv = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_MULTISTATE_VALUE, 1);
        ASNBuffer dest = new ASNBuffer(60);
        dest.encodeBitString(-1, new boolean[]{true, true, true, true, true, true, true});
        dest.encodeTime(-1, new byte[]{0, 0, 0, 0}, 4);
        dest.encodeTime(-1, new byte[]{23, 59, 59, 99}, 4);
        dest.encodeObjectId(0, client.getDevice().getObjid());
        dest.encodeUnsigned(-1, 7);
        dest.encodeBoolean(-1, false);
        dest.encodeBitString(-1, new boolean[]{true, true, true});
        helper.writeProperty(SERVER_DEV, nc, BACnet.PropertyId.RECIPIENT_LIST, -1, -1, dest);
        ASNBuffer alarmValues = new ASNBuffer(10);
        alarmValues.encodeUnsigned(-1, 2);
        helper.writeProperty(SERVER_DEV, msv, 7, -1, -1, alarmValues);
        ASNBuffer enable = new ASNBuffer(10);
        enable.encodeBitString(-1, new boolean[]{true, true, true});
        helper.writeProperty(SERVER_DEV, msv, 35, -1, -1, enable);
        ASNBuffer value = new ASNBuffer(10);
        value.encodeUnsigned(-1, 2);
        helper.writeProperty(SERVER_DEV, msv, BACnet.PropertyId.PRESENT_VALUE, -1, 8, value);

        ASNBuffer event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("event notification reached the client's event consumer", event);
        assertEquals(7, event.decodeUnsigned(0));
        assertEquals(SERVER_DEV, event.decodeObjectId(1));
        assertEquals(msv, event.decodeObjectId(2));
    }

    @Test
    public void anAbortFromTheServerServiceReachesTheClient() throws Exception {
        bind();
        // the device's service aborts the request, as one whose answer does not fit does
        server.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.DEVICE_COMMUNICATION_CONTROL, new IBACnetServiceExecutor() {
            public void execute(BACnetServer s, BACnetPacket p) throws CommException {
                throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED, "answer does not fit");
            }
        });
        try {
            helper.deviceCommandControl(SERVER_DEV, SERVER_DEV, 0, 0, "");
            fail("the server aborted the request");
        } catch (BACnetAbortException expected) {
        }
    }

    @Test
    public void aSilentDeviceTimesOutAfterTheRetries() throws Exception {
        int silent = BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_DEVICE, 4444);
        byte[] nobody = CJCommUtility.parseMacAddressString("127.0.0.13", MediaType.BACNET_IP, PORT);
        client.getDevice().getAddressBindingTable().addAddressBinding(
                new BACnetAddressBinding(silent, new BACnetAddress(0, nobody), 1476, 3, 24), false);
        long start = System.currentTimeMillis();
        try {
            helper.readProperty(silent, silent, BACnet.OBJECT_NAME, -1);
            fail("nobody answers on 127.0.0.13");
        } catch (com.callazo.green.comm.CommException e) {
            long took = System.currentTimeMillis() - start;
            // timeout 1000 ms, 2 retries: three tries before the TSM gives up
            assertTrue("gave up after " + took + " ms: " + e, took >= 2500 && took < 15000);
        }
    }

    @Test
    public void aSendOnAClosedLinkIsDroppedWithoutAnError() throws Exception {
        BACnetDataLinkIP link = new BACnetDataLinkIP(PORT, loopback(14));
        link.init();
        link.start("closedLink", client);
        link.close();
        BACnetPacket p = new BACnetPacket();
        p.setDLDestinationAddress(serverAddress());
        link.send(p);
    }

    @Test
    public void aLongObjectListComesBackInSegments() throws Exception {
        bind();
        ASNBuffer list = (ASNBuffer) helper.readProperty(SERVER_DEV, SERVER_DEV, 76, -1);
        assertTrue("longer than one APDU: " + list.getBufferSize(), list.getBufferSize() > 1476);
        int avs = 0;
        while (list.hasMore() && !list.isClose(3))
            if (BACnet.getObjidType(list.decodeObjectId(-1)) == BACnet.BACNET_OBJECT_TYPE_ANALOG_VALUE) avs++;
        assertEquals(400, avs);
    }
}
