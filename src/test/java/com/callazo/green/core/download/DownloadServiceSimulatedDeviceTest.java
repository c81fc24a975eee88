package com.callazo.green.core.download;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.comm.connection.SimulatedBACnetSystem;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.tools.AutoDownloadTool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/**
 * The `download` command over telnet on an MPX controller's page, with the download service
 * started as its runmode item (service.download) and the controller's connection started behind
 * the BACnet licence check: the request is queued, and the service connects to the simulated device
 * through the ConnectionManager and hands the controller to the MPX download processor. A parameter
 * download writes the driver's parameter image into the controller's parameter file (FILE:1); a
 * memory download checks the driver against the module, replaces the module's main firmware from
 * the S-records in the .driver file (FILE:98, cold start, new revision), writes the parameters and
 * the keypad screen file (a file object it has the module create), warm starts the module and waits
 * for it to be ready. The driver is what a .driver import leaves in the database, cut down to one
 * parameter. A driver file whose main firmware lacks its S-record header ends the memory download
 * on the failure list with the code's error, the module untouched.
 * An Exec 6 controller's memory download stops at the native FBLINK library (jfblink), which no
 * registry serves, and says so on the failure list. AutoDownloadTool's download of the marked
 * devices (its work behind Core.start) waits for the service, which goes on past a controller that
 * has no driver.
 */
public class DownloadServiceSimulatedDeviceTest
{
    /** the module's boot version, the same in the .driver file: only the main firmware is replaced */
    private static final String BOOT = "BOOT(id=1,ver=1.00a:001,crc=0x1111)";

    /**
     * These are set once in the class setup and shared by every test.
     */
    static int telnetPort;
    static String execPath;
    static String brokenPath;

    @BeforeClass
    public static void startSystemServiceAndShell() throws Exception
    {
        // the module's settle times after a reinitialize, shortened for the simulated device
        CJProduct.setProperty("mpxutil.postdelay.coldstart", "50");
        CJProduct.setProperty("mpxutil.postdelay.warmstart", "50");
        Properties props = new Properties();
        props.setProperty("Model_Name", "MpxSim");
        props.setProperty("Firmware_Revision", BOOT + " MAIN(id=2,ver=0.90a:001,crc=0x2222)");
        // the simulated device takes this revision when it is cold started
        props.setProperty("Post_Cold_Start_Firmware_Revision", BOOT + " MAIN(id=2,ver=1.00a:003,crc=0xB804)");
        SimulatedBACnetSystem.open("dlsvc", 47973, props);
        // the controller's parameter file and main firmware file objects, empty
        Files.createFile(new File(SimulatedBACnetSystem.deviceDir, "x_File_1.bin").toPath());
        Files.createFile(new File(SimulatedBACnetSystem.deviceDir, "x_File_98.bin").toPath());
        // File objects are generated from the files in the device folder, so the two .bin files
        // must exist before this call.
        SimulatedBACnetSystem.device.generateFileObjects(SimulatedBACnetSystem.deviceDir, props);
        writeDriverFile("drv1", false);
        // the controller's keypad screen file, in the programs folder
        File programs = new File(Core.getSystemDirectory(), "programs");
        programs.mkdirs();
        // The two S3 records carry 4 + 2 = 6 data bytes, the size asserted for the screen file
        // object. The S7 checksum is ~(5+3) & 0xFF = 0xF7.
        Files.write(new File(programs, "screen.s37").toPath(), ("S00F000068656C6C6F202020202000003C\n" + s3(0x00030000, new byte[]{5, 6, 7, 8})
                + s3(0x00030004, new byte[]{9, 10}) + "S70500030000F7\n").getBytes("ISO-8859-1"));
        writeDriverFile("drv2", true);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // an MPX controller, as its driver's access type marks it, with its driver
            CoreNode mpx = session.getExpectedNode(SimulatedBACnetSystem.devicePath);
            // The MPX access type hands this controller to the MPX download processor.
            mpx.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
            mpx.setAttribute(CoreNode.SCREENFILE, "screen.s37");
            addDriver(session, mpx, "drv1");
            // a second controller node for the module, whose driver file's main firmware is broken
            CoreNode broken = mpx.getParent().createChild(NodeType.toNodeType("BACNET-DEVICE"), "broken");
            broken.setAttribute(CoreNode.DEFINITION, "/defs/core");
            broken.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(SimulatedBACnetSystem.SIM_INSTANCE));
            broken.setAttribute(CoreNode.MAC_ADDRESS, mpx.getAttribute(CoreNode.MAC_ADDRESS));
            broken.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
            addDriver(session, broken, "drv2");
            brokenPath = broken.getFullPath();
            // and an Exec 6 controller beside it, whose memory image the native FBLINK library links
            CoreNode exec = mpx.getParent().createChild(NodeType.toNodeType("BACNET-DEVICE"), "exec");
            exec.setAttribute(CoreNode.DEFINITION, "/defs/core");
            // This node has no MAC address and no driver; its download ends at the native library
            // check.
            exec.setAttribute(CoreNode.INSTANCE_NUMBER, "2702");
            exec.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_EXEC_6.toString());
            execPath = exec.getFullPath();
            // The nodes are committed before the connection manager and the download service
            // start.
            session.commit();
        }
        finally
        {
            session.close();
        }
        SimulatedBACnetSystem.startInConnectionManager();
        // A null item from startService fails the whole class setup.
        assertNotNull("the download service's item started", RunmodeItems.startService("service.download"));

        TestOperators.add("dora", "Dora", "Maple-31", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_DOWNLOAD_DEVICE);
        telnetPort = TelnetTerminal.startTelnetd();
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        // The service is stopped before the simulated system it connects to is closed.
        RunmodeItems.stopService("service.download");
        SimulatedBACnetSystem.close();
    }

    @Test
    public void parameterDownloadWritesTheDriverParametersToTheController() throws Exception
    {
        FileObject parameters = fileObject(1);
        // The size is cleared because the tests share one device in any order and the memory
        // download also writes FILE:1, so the size 6 checked afterwards comes from this download
        // alone.
        parameters.setFileSize(0);
        String queued = downloadFromShell(SimulatedBACnetSystem.devicePath, "p");
        // The shell echoes the flags in upper case.
        assertTrue(queued, queued.contains("using flags P"));
        waitUntilDone(SimulatedBACnetSystem.devicePath);

        // on the device: the parameter file holds the image, the parameter 0x1234 at its offset 4
        assertParameterImage(parameters);
    }

    @Test
    public void memoryDownloadReplacesTheFirmwareAndWritesTheParameters() throws Exception
    {
        String queued = downloadFromShell(SimulatedBACnetSystem.devicePath, "m");
        assertTrue(queued, queued.contains("using flags M"));
        waitUntilDone(SimulatedBACnetSystem.devicePath);

        // on the device: the main firmware image in FILE:98, the module restarted with it, and the
        // driver's parameters in FILE:1
        FileObject firmware = fileObject(98);
        // 0x18 is 24 bytes: the 12-byte version record, four zero bytes and eight code bytes of
        // main.s37. Offset 0 holds the 'M' of "MAIN", and offset 0x10 holds 0x4E, the first code
        // byte at 0x00010010 minus the base 0x00010000.
        assertEquals(0x18, firmware.getFileSize());
        // The object's content is flushed to its .bin file before that file is read.
        firmware.forceWriteToDisk();
        byte[] image = Files.readAllBytes(new File(SimulatedBACnetSystem.deviceDir, "x_File_98.bin").toPath());
        assertEquals('M', image[0]);
        assertEquals(0x4E, image[0x10]);
        // The device only takes this revision when cold started, so the match shows the module was
        // restarted with the new firmware.
        assertTrue(SimulatedBACnetSystem.device.tsProperty(BACnet.PROPID_FIRMWARE_REVISION, -1).contains("MAIN(id=2,ver=1.00a:003"));
        assertParameterImage(fileObject(1));
        // the screen file, in a file object the download had the module create (FILE:6)
        assertNotNull("no screen file object", fileObject(6));
        // 6 is the 4 + 2 data bytes of screen.s37.
        assertEquals(6, fileObject(6).getFileSize());
    }

    @Test
    public void brokenFirmwareFileEndsOnTheFailureListBeforeTheModuleIsTouched() throws Exception
    {
        // The revision is read before the download rather than assumed, since an earlier memory
        // download may already have cold started the device; equality afterwards shows the module
        // was not touched.
        String revision = SimulatedBACnetSystem.device.tsProperty(BACnet.PROPID_FIRMWARE_REVISION, -1);
        downloadFromShell(brokenPath, "m");
        String failure = waitForFailure(brokenPath);
        assertTrue(failure, failure.contains("First record should be S0") && failure.contains("Memory download failed"));
        assertEquals(revision, SimulatedBACnetSystem.device.tsProperty(BACnet.PROPID_FIRMWARE_REVISION, -1));
    }

    @Test
    public void execMemoryDownloadReportsTheMissingNativeLinker() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("dora", "Maple-31");
            t.command("cd " + execPath);
            assertTrue(t.command("download m").contains("Request has been made to download"));
            t.exit();
        }
        // no registry serves the jfblink library: the download says so, and the service goes on
        String failure = waitForFailure(execPath);
        assertTrue(failure, failure.contains("Required .dll library does not exists") && failure.contains("jfblink"));
    }

    @Test
    public void autoDownloadToolWaitsForTheMarkedDevicesAndOneFailureDoesNotStopTheRest() throws Exception
    {
        String plainPath, mpxPath;
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode net = session.getExpectedNode(SimulatedBACnetSystem.devicePath).getParent();
            // a second MPX controller without its driver, and a device of no access type
            CoreNode mpx = net.createChild(NodeType.toNodeType("BACNET-DEVICE"), "mpx2");
            mpx.setAttribute(CoreNode.DEFINITION, "/defs/core");
            mpx.setAttribute(CoreNode.INSTANCE_NUMBER, "2703");
            mpx.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.73:" + SimulatedBACnetSystem.port);
            mpx.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
            CoreNode plain = net.createChild(NodeType.toNodeType("BACNET-DEVICE"), "plain");
            plain.setAttribute(CoreNode.DEFINITION, "/defs/core");
            plain.setAttribute(CoreNode.INSTANCE_NUMBER, "2704");
            mpxPath = mpx.getFullPath();
            plainPath = plain.getFullPath();
            // The new devices are committed before they are marked; the marks go in a second
            // commit.
            session.commit();
            DownloadServiceUtility.markForDownload(mpx, true, true, "M");
            DownloadServiceUtility.markForDownload(plain, true, true, "M");
            session.commit();
        }
        finally
        {
            session.close();
        }

        // the tool's work behind Core.start: it returns once the service has done every marked task
        new AutoDownloadTool().downloadMarked();

        session = CoreDataSession.open();
        try
        {
            // The device of no access type is left with neither a task nor a failure entry.
            assertNull("the device of no access type is done", DownloadServiceUtility.getTaskNode(session.getExpectedNode(plainPath), false));
            assertNull(DownloadServiceUtility.getFailureNode(session.getExpectedNode(plainPath), false));
            CoreNode failed = DownloadServiceUtility.getFailureNode(session.getExpectedNode(mpxPath), false);
            assertNotNull("the controller without driver is on the failure list", failed);
            assertTrue(failed.getAttribute(CoreNode.TEXT), failed.getAttribute(CoreNode.TEXT).contains("Memory download failed"));
        }
        finally
        {
            session.close();
        }
    }

    /** The output of `download <flags>` typed on the page of the node. */
    private static String downloadFromShell(String path, String flags) throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("dora", "Maple-31");
            t.command("cd " + path);
            String queued = t.command("download " + flags);
            assertTrue(queued, queued.contains("Request has been made to download"));
            // Every shell session also checks that an unknown flag is refused, with the exact text
            // including its two spaces.
            String refused = t.command("download nonsense");
            assertTrue(refused, refused.contains("Can not execute download nonsense.  Command format does not exist."));
            t.exit();
            return queued;
        }
    }

    /** Waits until the service has taken the task off the list; it must not be on the failure list. */
    private static void waitUntilDone(String target) throws Exception
    {
        // The wait is 300 tries of 100 ms, about 30 seconds.
        for (int i = 0; i < 300; i++)
        {
            CoreDataSession session = CoreDataSession.open();
            try
            {
                // An empty task list alone is not taken as the end: the download in progress must
                // also have finished before the failure list is read.
                if (DownloadServiceUtility.getTasksBase(session).getChildren().isEmpty() && !DownloadService.downloadingInProgress())
                {
                    CoreNode failed = DownloadServiceUtility.getFailureNode(session.getExpectedNode(target), false);
                    // The failure's text is the assertion message, so an unexpected failure shows
                    // why.
                    assertNull(failed == null ? "" : failed.getAttribute(CoreNode.TEXT, ""), failed);
                    return;
                }
            }
            finally
            {
                session.close();
            }
            Thread.sleep(100);
        }
        fail("the download of " + target + " did not end");
    }

    private static FileObject fileObject(int instance)
    {
        // This returns null when the device has no file object of that instance, which the
        // screen-file check relies on.
        return (FileObject) SimulatedBACnetSystem.device.getLocalObject(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, instance));
    }

    private static void assertParameterImage(FileObject parameters) throws Exception
    {
        // 6 is the parameter's offset 4 plus its two bytes.
        assertEquals(6, parameters.getFileSize());
        parameters.forceWriteToDisk();
        byte[] written = Files.readAllBytes(new File(SimulatedBACnetSystem.deviceDir, "x_File_1.bin").toPath());
        assertEquals(0x12, written[4]);
        assertEquals(0x34, written[5]);
    }

    /**
     * A driver's file in the system's drivers folder: its boot and main firmware as Motorola
     * S-records (a header, a version record, then the image). A broken file lacks the main
     * firmware's header record.
     */
    private static void writeDriverFile(String name, boolean broken) throws Exception
    {
        byte[] bootVersion = {'B', 'O', 'O', 'T', 0x11, 0x11, 0x00, 0x01, 0x01, 0x00, 0x08, 0x01};
        byte[] mainVersion = {'M', 'A', 'I', 'N', (byte) 0xB8, 0x04, 0x00, 0x02, 0x01, 0x00, 0x08, 0x03};
        String header = "S00F000068656C6C6F202020202000003C\n";
        File drivers = new File(Core.getSystemDirectory(), "drivers");
        drivers.mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(drivers, name + ".driver"))))
        {
            zip.putNextEntry(new ZipEntry("boot.s37"));
            // The S7 checksum is ~(5+2) & 0xFF = 0xF8, and for main.s37 ~(5+1) & 0xFF = 0xF9.
            zip.write((header + s3(0x00020000, bootVersion) + s3(0x0002000C, new byte[]{1, 2, 3, 4}) + "S70500020000F8\n").getBytes("ISO-8859-1"));
            zip.putNextEntry(new ZipEntry("main.s37"));
            // A broken file differs only by the missing S0 header of main.s37, so the failure
            // comes from the header check alone.
            zip.write(((broken ? "" : header) + s3(0x00010000, mainVersion) + s3(0x0001000C, new byte[]{0, 0, 0, 0})
                    + s3(0x00010010, new byte[]{0x4E, 0x71, 0x4E, 0x75, 0x11, 0x22, 0x33, 0x44}) + "S70500010000F9\n").getBytes("ISO-8859-1"));
        }
    }

    /** One S3 line: count, 32-bit address, data, checksum (ones' complement of the byte sum). */
    private static String s3(int address, byte[] data)
    {
        // The count is 4 address bytes, the data and 1 checksum byte, e.g. 9 for four data bytes.
        int count = 4 + data.length + 1;
        StringBuilder line = new StringBuilder("S3").append(String.format("%02X%08X", count, address));
        // The checksum covers the count and the four address bytes; >>> keeps the top byte
        // unsigned. Example: s3(0x00030000, {5,6,7,8}) has count 9 and sum 9+3+5+6+7+8 = 38 =
        // 0x26, so its checksum is 0xD9.
        int sum = count + (address >>> 24) + ((address >> 16) & 0xFF) + ((address >> 8) & 0xFF) + (address & 0xFF);
        for (byte b : data)
        {
            // The & 0xFF stops negative bytes such as (byte) 0xB8 from printing sign-extended.
            line.append(String.format("%02X", b & 0xFF));
            sum += b & 0xFF;
        }
        return line.append(String.format("%02X", ~sum & 0xFF)).append('\n').toString();
    }

    /**
     * A driver as a .driver import leaves it, cut down to one parameter: the control program's GCP
     * definition (/defs/gcps) with its execution order of one microblock, the driver's limits
     * (compatible product types) and firmware file names, the driver definition (/defs/equipment),
     * and the device's driver instance, whose microblock holds the parameter (two bytes at offset 4
     * of the parameter file), with the module's product type, its parameter stamp and the server
     * revision field the download fills in.
     */
    private static void addDriver(CoreDataSession session, CoreNode device, String name) throws Exception
    {
        CoreNode defs = session.getExpectedNode("/defs");
        // The first addDriver creates gcps and equipment; later calls reuse them.
        if (!defs.hasChild("gcps"))
        {
            defs.createChild(NodeType.toNodeType("NODE"), "gcps");
            defs.createChild(NodeType.toNodeType("NODE"), "equipment");
        }
        CoreNode gcp = defs.getChild("gcps").createChild(NodeType.toNodeType("BACNET"), name);
        CoreNode block = gcp.createChild(NodeType.toNodeType("NODE"), "blocks").createChild(NodeType.toNodeType("NODE"), "mb1");
        gcp.createChild(NodeType.toNodeType("NODE"), "execution").createChild(NodeType.toNodeType("REFERENCE"), "r1").setCoreNodeAttribute(CoreNode.TARGET, block);
        CoreNode driverInfo = gcp.createChild(NodeType.toNodeType("NODE"), "driver_info");
        // 22 matches the product_type set in core_eeprom below.
        driverInfo.createChild(NodeType.toNodeType("NODE"), "limits").createChild(NodeType.toNodeType("STRING"), "compatible_product_types").setValueString(" 22 ");
        CoreNode firmware = driverInfo.createChild(NodeType.toNodeType("NODE"), "firmware");
        firmware.createChild(NodeType.toNodeType("NODE"), "boot_image").createChild(NodeType.toNodeType("STRING"), "filename").setValueString("boot.s37");
        firmware.createChild(NodeType.toNodeType("NODE"), "main_image").createChild(NodeType.toNodeType("STRING"), "filename").setValueString("main.s37");
        CoreNode definition = defs.getChild("equipment").createChild(NodeType.toNodeType("BACNET-DRIVER-DEFINITION"), name);
        definition.setAttribute(CoreNode.DEFINITION, gcp.getFullPath());
        // The definitions are committed before the device's driver instance refers to them.
        session.commit();

        CoreNode driver = device.createChild(NodeType.toNodeType("BDRV"), "driver");
        driver.setAttribute(CoreNode.DEFINITION, definition.getFullPath());
        driver.setAttribute(CoreNode.PARFILESIZE, "16");
        CoreNode parameter = driver.createChild(NodeType.toNodeType("NODE"), "mb1").createChild(NodeType.toNodeType("INTEGER"), "val");
        // 4660 is 0x1234; the image holds it high byte first, 0x12 at offset 4 and 0x34 at offset
        // 5.
        parameter.setValueString("4660");
        parameter.setAttribute(CoreNode.ACCESS, "par,2,normal,0,0;bfile,0,0,0,4");
        parameter.setAttribute(CoreNode.IS_DOWNLOADED, "true");
        CoreNode coreEeprom = driver.createChild(NodeType.toNodeType("NODE"), "core_eeprom");
        coreEeprom.createChild(NodeType.toNodeType("NODE"), "hardware_present").createChild(NodeType.toNodeType("BOOLEAN"), "no_base_eeprom").setValueString("true");
        coreEeprom.createChild(NodeType.toNodeType("INTEGER"), "product_type").setValueString("22");
        driver.createChild(NodeType.toNodeType("NODE"), "base_eeprom").createChild(NodeType.toNodeType("INTEGER"), "product_type");
        driver.createChild(NodeType.toNodeType("NODE"), "program").createChild(NodeType.toNodeType("INTEGER"), "par_stamp").setValueString("1");
        driver.createChild(NodeType.toNodeType("NODE"), "syspars").createChild(NodeType.toNodeType("NODE"), "mpx_pars")
                .createChild(NodeType.toNodeType("INTEGER"), "rSpare");
    }

    /** The text of the failure list's entry for the target, once the service has put it there. */
    private static String waitForFailure(String target) throws Exception
    {
        // The wait is 200 tries of 100 ms, about 20 seconds.
        for (int i = 0; i < 200; i++)
        {
            CoreDataSession session = CoreDataSession.open();
            try
            {
                List failures = DownloadServiceUtility.getFailuresBase(session).getChildren();
                for (Object f : failures)
                {
                    CoreNode entry = (CoreNode) f;
                    // An entry counts only once its TARGET matches the path and its text is
                    // non-empty.
                    if (target.equals(entry.getAttribute(CoreNode.TARGET)) && entry.getAttribute(CoreNode.TEXT, "").length() > 0)
                        return entry.getAttribute(CoreNode.TEXT);
                }
            }
            finally
            {
                session.close();
            }
            Thread.sleep(100);
        }
        fail("no failure entry for " + target);
        // fail always throws; the return is there because Java requires one.
        return null;
    }
}
