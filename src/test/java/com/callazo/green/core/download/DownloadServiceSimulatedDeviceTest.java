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
import com.callazo.green.core.process.TelnetTerminal;
import com.callazo.green.core.process.TestOperators;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.tools.AutoDownloadTool;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.*;

/**
 * The `download` command over telnet on an MPX controller's page, with the download service
 * started as its runmode item (service.download) and the controller's connection started behind
 * the BACnet licence check: the request is queued, the service connects to the simulated device
 * through the ConnectionManager and hands the controller to the MPX download processor, which
 * writes the driver's parameter image into the controller's parameter file (FILE:1). The driver is
 * what a .driver import leaves in the database, cut down to one parameter. An Exec 6 controller's
 * memory download stops at the native FBLINK library (jfblink), which no registry serves, and says
 * so on the failure list. AutoDownloadTool's download of the marked devices (its work behind
 * Core.start) waits for the service, which goes on past a controller that has no driver.
 */
public class DownloadServiceSimulatedDeviceTest
{
    static int telnetPort;
    static String execPath;

    @BeforeClass
    public static void startSystemServiceAndShell() throws Exception
    {
        Properties props = new Properties();
        props.setProperty("Model_Name", "MpxSim");
        SimulatedBACnetSystem.open("dlsvc", 47973, props);
        // the controller's parameter file object, empty
        Files.createFile(new File(SimulatedBACnetSystem.deviceDir, "x_File_1.bin").toPath());
        SimulatedBACnetSystem.device.generateFileObjects(SimulatedBACnetSystem.deviceDir, props);
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // an MPX controller, as its driver's access type marks it, with its driver
            CoreNode mpx = session.getExpectedNode(SimulatedBACnetSystem.devicePath);
            mpx.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_MPX_1.toString());
            addDriver(session, mpx);
            // and an Exec 6 controller beside it, whose memory image the native FBLINK library links
            CoreNode exec = mpx.getParent().createChild(NodeType.toNodeType("BACNET-DEVICE"), "exec");
            exec.setAttribute(CoreNode.DEFINITION, "/defs/core");
            exec.setAttribute(CoreNode.INSTANCE_NUMBER, "2702");
            exec.setAttribute(CoreNode.ACCESS_TYPE, CommUtility.ACCESS_TYPE_EXEC_6.toString());
            execPath = exec.getFullPath();
            session.commit();
        }
        finally
        {
            session.close();
        }
        SimulatedBACnetSystem.startInConnectionManager();
        assertNotNull("the download service's item started", RunmodeItems.startService("service.download"));

        TestOperators.add("dora", "Dora", "Maple-31", PrivilegeSet.FUNC_MANUAL_COMMANDS, PrivilegeSet.FUNC_DOWNLOAD_DEVICE);
        try (ServerSocket probe = new ServerSocket(0))
        {
            telnetPort = probe.getLocalPort();
        }
        CJProduct.setProperty("telnet.port", String.valueOf(telnetPort));
        RunmodeItems.runStatic("static.telnetd", true);
    }

    @AfterClass
    public static void stopAll() throws Exception
    {
        RunmodeItems.stopService("service.download");
        SimulatedBACnetSystem.close();
    }

    @Test
    public void parameterDownloadWritesTheDriverParametersToTheController() throws Exception
    {
        try (TelnetTerminal t = new TelnetTerminal(telnetPort))
        {
            t.login("dora", "Maple-31");
            t.command("cd " + SimulatedBACnetSystem.devicePath);
            String queued = t.command("download p");
            assertTrue(queued, queued.contains("Request has been made to download") && queued.contains("using flags P"));
            String refused = t.command("download nonsense");
            assertTrue(refused, refused.contains("Can not execute download nonsense.  Command format does not exist."));
            t.exit();
        }

        // on the device: the parameter file holds the image, the parameter 0x1234 at its offset 4
        FileObject file = (FileObject) SimulatedBACnetSystem.device.getLocalObject(BACnet.makeObjid(BACnet.BACNET_OBJECT_TYPE_FILE, 1));
        for (int i = 0; i < 200 && file.getFileSize() < 6; i++)
            Thread.sleep(100);
        assertEquals(6, file.getFileSize());
        file.forceWriteToDisk();
        byte[] written = Files.readAllBytes(new File(SimulatedBACnetSystem.deviceDir, "x_File_1.bin").toPath());
        assertEquals(0x12, written[4]);
        assertEquals(0x34, written[5]);

        // the task is done and off the list, with no failure
        CoreDataSession session = null;
        for (int i = 0; i < 200; i++)
        {
            session = CoreDataSession.open();
            if (DownloadServiceUtility.getTasksBase(session).getChildren().isEmpty())
                break;
            session.close();
            session = null;
            Thread.sleep(100);
        }
        assertNotNull("the task stayed on the list", session);
        try
        {
            assertNull(DownloadServiceUtility.getFailureNode(session.getExpectedNode(SimulatedBACnetSystem.devicePath), false));
        }
        finally
        {
            session.close();
        }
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

    /**
     * A driver as a .driver import leaves it, cut down to one parameter: the control program's GCP
     * definition (/defs/gcps) with its execution order of one microblock, the driver definition
     * (/defs/equipment), and the device's driver instance, whose microblock holds the parameter
     * (two bytes at offset 4 of the parameter file), its parameter stamp and the server revision
     * field the download fills in.
     */
    private static void addDriver(CoreDataSession session, CoreNode device) throws Exception
    {
        CoreNode defs = session.getExpectedNode("/defs");
        CoreNode gcp = defs.createChild(NodeType.toNodeType("NODE"), "gcps").createChild(NodeType.toNodeType("BACNET"), "drv1");
        CoreNode block = gcp.createChild(NodeType.toNodeType("NODE"), "blocks").createChild(NodeType.toNodeType("NODE"), "mb1");
        gcp.createChild(NodeType.toNodeType("NODE"), "execution").createChild(NodeType.toNodeType("REFERENCE"), "r1").setCoreNodeAttribute(CoreNode.TARGET, block);
        gcp.createChild(NodeType.toNodeType("NODE"), "driver_info");
        CoreNode definition = defs.createChild(NodeType.toNodeType("NODE"), "equipment").createChild(NodeType.toNodeType("BDRV"), "drv1");
        definition.setAttribute(CoreNode.DEFINITION, gcp.getFullPath());
        session.commit();

        CoreNode driver = device.createChild(NodeType.toNodeType("BACNET-DRIVER"), "driver");
        driver.setAttribute(CoreNode.DEFINITION, definition.getFullPath());
        driver.setAttribute(CoreNode.PARFILESIZE, "16");
        CoreNode parameter = driver.createChild(NodeType.toNodeType("NODE"), "mb1").createChild(NodeType.toNodeType("INTEGER"), "val");
        parameter.setValueString("4660");
        parameter.setAttribute(CoreNode.ACCESS, "par,2,normal,0,0;bfile,0,0,0,4");
        parameter.setAttribute(CoreNode.IS_DOWNLOADED, "true");
        driver.createChild(NodeType.toNodeType("NODE"), "program").createChild(NodeType.toNodeType("INTEGER"), "par_stamp").setValueString("1");
        driver.createChild(NodeType.toNodeType("NODE"), "syspars").createChild(NodeType.toNodeType("NODE"), "mpx_pars")
                .createChild(NodeType.toNodeType("INTEGER"), "rSpare");
    }

    /** The text of the failure list's entry for the target, once the service has put it there. */
    private static String waitForFailure(String target) throws Exception
    {
        for (int i = 0; i < 200; i++)
        {
            CoreDataSession session = CoreDataSession.open();
            try
            {
                List failures = DownloadServiceUtility.getFailuresBase(session).getChildren();
                for (Object f : failures)
                {
                    CoreNode entry = (CoreNode) f;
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
        return null;
    }
}
