package com.callazo.green.core.services;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.NodeType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The device cache the field services look devices up in: a BACnet device of the network tree is
 * found by its device id (type 8, its instance number), an unknown id is refused, and a device added
 * later is found once the cache has been reset.
 */
public class DeviceAndObjectCacheServiceTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        ServiceTestSystems.open("devcachesys");
        // a cache built for another system in this JVM goes, as at a server start
        DeviceAndObjectCache.stopCache();
        // The first device exists before the test starts the cache, so the initial build includes
        // it.
        addDevice("ahu_controller", 2001);
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        // The cache is stopped before the system closes, so no cache is left pointing at this
        // system.
        DeviceAndObjectCache.stopCache();
        ServiceTestSystems.close();
    }

    private static void addDevice(String name, int instance) throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode device = session.getExpectedNode("/trees/network").createChild(NodeType.toNodeType("BACNET-DEVICE"), name);
            device.setAttribute(CoreNode.DEFINITION, "/defs/core");
            // The instance number makes the device id "8:2001".
            device.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(instance));
            session.commit();
        }
        finally
        {
            session.close();
        }
    }

    @Test
    public void devicesAreFoundByTheirDeviceId() throws Exception
    {
        // The cache is started after the first device exists and before the second is added.
        DeviceAndObjectCache.startCache();
        CoreDataSession session = CoreDataSession.open();
        try
        {
            assertEquals("ahu_controller", DeviceAndObjectCache.findDeviceNode(session, "8:2001").getReferenceName());
            try
            {
                // Instance 2002 is not in the tree yet, so the lookup must throw
                // CoreNotFoundException.
                DeviceAndObjectCache.findDeviceNode(session, "8:2002");
                fail("an unknown device id was found");
            }
            catch (CoreNotFoundException expected)
            {
            }
        }
        finally
        {
            session.close();
        }

        addDevice("boiler_controller", 2002);
        // The second device, added after the cache was built, is looked up only after this reset.
        DeviceAndObjectCache.resetCache();
        session = CoreDataSession.open();
        try
        {
            assertEquals("boiler_controller", DeviceAndObjectCache.findDeviceNode(session, "8:2002").getReferenceName());
        }
        finally
        {
            session.close();
        }
    }
}
