package com.callazo.green.core.tools;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreTestInstalls;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import org.junit.After;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A BACnet device made under a BACnet/IP network as the code makes one (the site, network and
 * device cloned from the shipped templates, the device instantiated from its device definition,
 * which the test brings as a driver would) is copied and pasted beside itself, and so is an
 * ARCnet network; they go with their site through an AutoBuilder library into a new system.
 */
public class BACnetDeviceLibraryTest
{
    @After
    public void closeSystem()
    {
        // Closes whatever the test left open, including after a failed assertion.
        if (CoreDatabaseServer.isDatabaseAvailable())
            CoreDatabaseServer.close();
    }

    @Test
    public void deviceIsCopiedPastedExportedAndImported() throws Exception
    {
        File dir = CoreTestInstalls.get();
        CoreDatabaseServer.createSystem("devsrc", new File(CJProduct.xmlfilesDir, "renewdb.xml"), CoreTestInstalls.hsqlSet());
        CJProduct.setProperty("system_directory", "devsrc");
        CoreDatabaseServer.openForServer();
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            // The definition is committed before instantiateDevice. instantiateDevice names it by
            // vendor and module (testvendor, mod1).
            addDeviceDefinition(session);
            session.commit();
            CoreSiteNode site = (CoreSiteNode) session.getExpectedNode("/defs/core/discoveryclones/site").clone(session.getExpectedNode("$net"), "site1");
            site.createSiteReferences();
            CoreNode net = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "ipnet");
            net.setAttribute(CoreNode.MEDIA_TYPE, "bacnet/ip");
            net.setAttribute(CoreNode.NETWORK_NUMBER, "1100");
            CoreHWDevice device = (CoreHWDevice) session.getExpectedNode("/defs/master/bacnet/new_device").clone(net, "dev1");
            device.instantiateDevice("testvendor", "mod1", true);
            // drv_mod1 is the driver definition addDeviceDefinition makes under /defs/equipment.
            // describe reads this name back.
            device.getDriver().setDefinition("drv_mod1");
            // The original keeps 1101 in the built system. Only the copy's number changes.
            device.setDeviceNumber(1101);
            device.setAttribute(CoreNode.MAC_ADDRESS, "127.0.0.71:47808");
            session.commit();

            // One helper serves both copies. Each prepareCopy sets up the next executeCopy.
            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(device);
            // The copy gets its own display name, reference name and MAC address. No device number
            // is given, so one is chosen for it.
            helper.executeCopy(net, "Device 2", "dev2", "127.0.0.72:47808");
            session.commit();
            // an ARCnet network's copy needs a number of its own (a top-level BACnet/IP network's does not)
            CoreNode arcnet = session.getExpectedNode("/defs/master/bacnet/new_network").clone(site, "arcnet");
            arcnet.setAttribute(CoreNode.MEDIA_TYPE, "arcnet");
            arcnet.setAttribute(CoreNode.NETWORK_NUMBER, "1200");
            session.commit();
            helper.prepareCopy(arcnet);
            // A network copy needs no address, so null is passed.
            helper.executeCopy(site, "ARCnet 2", "arcnet2", null);
            session.commit();
        }
        finally
        {
            session.close();
            // Closed even on failure, so the export runs against a closed devsrc.
            CoreDatabaseServer.close();
        }

        File library = new File(dir, "devsrc.autolib");
        assertTrue(AutoBuilder.doWork(new String[]{"-export", "-system:devsrc", "-autolib:" + library}));
        // the AutoBuilder's import of the library into a new system, with the device definition
        // installed there before the library is pasted, as a driver installed there would bring it
        AutoBuilderLibraries.importInto(library, "devdst", BACnetDeviceLibraryTest::addDeviceDefinition);

        CJProduct.setProperty("system_directory", "devdst");
        CoreDatabaseServer.openForServer();
        session = CoreDataSession.open();
        try
        {
            CoreNode net = session.getExpectedNode("$net/site1/ipnet");
            assertEquals("BACNET-DEVICE 1101 127.0.0.71:47808 BDRV drv_mod1", describe(net.getChild("dev1")));
            // the copy took the first free device number
            assertEquals("BACNET-DEVICE 1 127.0.0.72:47808 BDRV drv_mod1", describe(net.getChild("dev2")));
            // the ARCnet network's copy took the first free network number
            assertEquals(1, ((CoreNetwork) session.getExpectedNode("$net/site1/arcnet2")).getNetworkNumber());
        }
        finally
        {
            session.close();
        }
    }

    private static String describe(CoreNode device) throws Exception
    {
        CoreEquipmentNode driver = ((CoreHWDevice) device).getDriver();
        return NodeType.toString(device.getNodeType()) + " " + ((CoreHWDevice) device).getDeviceNumber() + " "
                + device.getAttribute(CoreNode.MAC_ADDRESS) + " " + NodeType.toString(driver.getNodeType()) + " " + driver.getDefinitionName();
    }

    /**
     * The device definition a driver brings (/defs/bacnet/VENDOR/devicetypes/device-module/NAME)
     * with the driver the device gets, and the driver's definition (/defs/equipment) with its control
     * program (/defs/gcps).
     */
    private static void addDeviceDefinition(CoreDataSession session) throws Exception
    {
        // Runs in both devsrc and devdst and needs a writable session. The three drv_mod1 names
        // must agree with setDefinition above and with the expected strings.
        CoreNode defs = session.getExpectedNode("/defs");
        CoreNode gcp = defs.getChild("gcps").createChild(NodeType.toNodeType("BACNET"), "drv_mod1");
        CoreNode driverDefinition = defs.getChild("equipment").createChild(NodeType.toNodeType("BACNET-DRIVER-DEFINITION"), "drv_mod1");
        // The driver definition names its control program by the program's full path.
        driverDefinition.setAttribute(CoreNode.DEFINITION, gcp.getFullPath());
        // in the blob of the device definitions new systems carry (its driver is no equipment instance)
        CoreNode definition = defs.getChild("bacnet").createChild(NodeType.toNodeType("VENDOR"), "testvendor")
                .createChild(NodeType.toNodeType("NODE"), "devicetypes")
                .createChild(NodeType.toNodeType("NODE"), "device-module")
                .createChild(NodeType.toNodeType("BACNET-DEVICE"), "mod1");
        // This BDRV child is the driver a device instantiated from mod1 gets, as describe's
        // expected BDRV shows.
        definition.createChild(NodeType.toNodeType("BDRV"), "driver");
    }
}
