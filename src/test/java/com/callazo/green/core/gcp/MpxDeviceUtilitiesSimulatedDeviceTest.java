package com.callazo.green.core.gcp;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * An MPX main firmware download (the `download mpxmain` job) from a Motorola S-record file in the
 * system's drivers folder to 010's simulated device over BACnet/IP on loopback, through the
 * system's connection started behind the BACnet licence check: the module's firmware revision is
 * read, the module is cold started, its firmware file object FILE:98 emptied and written with the
 * image in atomic-write segments, and the module cold started again and its new revision checked.
 */
public class MpxDeviceUtilitiesSimulatedDeviceTest
{
    /** MAIN, crc 0xB804, id 2, version 1.00, build 'a' 003 */
    private static final byte[] VERSION = {'M', 'A', 'I', 'N', (byte) 0xB8, 0x04, 0x00, 0x02, 0x01, 0x00, 0x08, 0x03};
    private static final String BOOT = "BOOT(id=1,ver=1.00a:001,crc=0x1111)";

    @BeforeClass
    public static void startSystemAndDevice() throws Exception
    {
        // the module's settle times after a reinitialize, shortened for the simulated device
        CJProduct.setProperty("mpxutil.postdelay.coldstart", "50");
        CJProduct.setProperty("mpxutil.postdelay.warmstart", "50");
        Properties props = new Properties();
        props.setProperty("Model_Name", "MpxSim");
        props.setProperty("Firmware_Revision", BOOT + " MAIN(id=2,ver=0.90a:001,crc=0x2222)");
        // the simulated device takes this revision when it is cold started
        props.setProperty("Post_Cold_Start_Firmware_Revision", BOOT + " MAIN(id=2,ver=1.00a:003,crc=0xB804)");
        SimulatedBACnetSystem.open("gcpdl", 47972, props);
        // the module's main firmware file object, empty
        Files.createFile(new File(SimulatedBACnetSystem.deviceDir, "x_File_98.bin").toPath());
        SimulatedBACnetSystem.device.generateFileObjects(SimulatedBACnetSystem.deviceDir, props);
        SimulatedBACnetSystem.startInConnectionManager();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        SimulatedBACnetSystem.close();
    }

    @Test
    public void mainFirmwareReachesTheModule() throws Exception
    {
        byte[] code = {0x4E, 0x71, 0x4E, 0x75, 0x11, 0x22, 0x33, 0x44};
        writeDriversFile("main.s37", "S00F000068656C6C6F202020202000003C\n"
                + s3(0x00010000, VERSION)
                + s3(0x0001000C, new byte[]{0x00, 0x00, 0x00, 0x00})
                + s3(0x00010010, code)
                + "S70500010000F9\n");

        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // as the `download mpxmain` command connects: the session's user connects to the device
            CoreNode device = session.getExpectedNode(SimulatedBACnetSystem.devicePath);
            new MpxDeviceUtilities(ConnectionManager.connectTo(device).getConnection()).downloadMpxMain(device, "main.s37");
        }
        finally
        {
            session.close();
        }

        // on the device: the firmware file holds the image from the first record's address on
        FileObject file = (FileObject) SimulatedBACnetSystem.device.getLocalObject(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, 98));
        assertEquals(0x18, file.getFileSize());
        file.forceWriteToDisk();
        byte[] written = Files.readAllBytes(new File(SimulatedBACnetSystem.deviceDir, "x_File_98.bin").toPath());
        assertEquals('M', written[0]);
        for (int i = 0; i < code.length; i++)
            assertEquals(code[i], written[0x10 + i]);
        assertTrue(SimulatedBACnetSystem.device.tsProperty(BACnet.PROPID_FIRMWARE_REVISION, -1).contains("MAIN(id=2,ver=1.00a:003"));
    }

    @Test
    public void fileWithoutHeaderIsRefusedBeforeTheModuleIsTouched() throws Exception
    {
        writeDriversFile("bad.s37", s3(0x00010000, VERSION) + "S70500010000F9\n");
        String before = SimulatedBACnetSystem.device.tsProperty(BACnet.PROPID_FIRMWARE_REVISION, -1);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode device = session.getExpectedNode(SimulatedBACnetSystem.devicePath);
            new MpxDeviceUtilities(ConnectionManager.connectTo(device).getConnection()).downloadMpxMain(device, "bad.s37");
            fail("an S-record file without its S0 header was downloaded");
        }
        catch (CJException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("First record should be S0"));
        }
        finally
        {
            session.close();
        }
        assertEquals(before, SimulatedBACnetSystem.device.tsProperty(BACnet.PROPID_FIRMWARE_REVISION, -1));
    }

    private static void writeDriversFile(String name, String text) throws Exception
    {
        File drivers = new File(Core.getSystemDirectory(), "drivers");
        drivers.mkdirs();
        Files.write(new File(drivers, name).toPath(), text.getBytes("ISO-8859-1"));
    }

    /** One S3 line: count, 32-bit address, data, checksum (ones' complement of the byte sum). */
    private static String s3(int address, byte[] data)
    {
        int count = 4 + data.length + 1;
        StringBuilder line = new StringBuilder("S3").append(String.format("%02X%08X", count, address));
        int sum = count + (address >>> 24) + ((address >> 16) & 0xFF) + ((address >> 8) & 0xFF) + (address & 0xFF);
        for (byte b : data)
        {
            line.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return line.append(String.format("%02X", ~sum & 0xFF)).append('\n').toString();
    }
}
