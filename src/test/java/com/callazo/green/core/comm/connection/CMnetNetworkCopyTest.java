package com.callazo.green.core.comm.connection;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.utility.DuplicateNodeHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A CMnet network made from the shipped template under a site (SimulatedCMnetSystem) gets the
 * default CMnet/IP connection, which the FIELDCOMM startup makes a CMnet/IP connection of; the
 * network is copied and pasted beside itself with its gateway and module.
 */
public class CMnetNetworkCopyTest
{
    @BeforeClass
    public static void openSystem() throws Exception
    {
        // Port 47961 keeps this system apart from the other simulated systems' ports.
        SimulatedCMnetSystem.open("cmnetcopysys", 47961);
    }

    @AfterClass
    public static void closeSystem() throws Exception
    {
        SimulatedCMnetSystem.close();
    }

    @Test
    public void theNetworkGetsItsConnectionAndIsCopiedAndPasted() throws Exception
    {
        CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);
        try
        {
            CoreNode network = session.getExpectedNode(SimulatedCMnetSystem.networkPath);
            // The network's connection is the default CMnet/IP connection it got from the
            // template.
            CoreNode connection = ConnectionManager.getConnectionNode(network);
            assertEquals(ConnectionType.CMNET_IP, Connection.getConnectionType(connection));
            assertEquals("the connection's station polls alarms", "1", connection.getChild("station").getValueString());

            DuplicateNodeHelper helper = new DuplicateNodeHelper();
            helper.prepareCopy(network);
            // The copy is pasted beside the original with display name "CMnet 2" and reference
            // name "cmnet2".
            helper.executeCopy(network.getParent(), "CMnet 2", "cmnet2", null);
            session.commit();

            CoreNode copy = network.getParent().getChild("cmnet2");
            // The copy shares the original's connection node; no second connection is made for it.
            assertEquals(connection.getFullPath(), ConnectionManager.getConnectionNode(copy).getFullPath());
            CoreHWDevice gateway = (CoreHWDevice) copy.getChild("gw5");
            // Type and MAC address are checked in one string, e.g. "CMNET-GATEWAY 5", so the
            // message shows both.
            assertEquals("CMNET-GATEWAY 5", NodeType.toString(gateway.getNodeType()) + " " + gateway.getAttribute(CoreNode.MAC_ADDRESS));
            CoreNode module = gateway.getChild("modules").getChild("mod8");
            assertEquals("CMNET-DEVICE 8", NodeType.toString(module.getNodeType()) + " " + module.getAttribute(CoreNode.MAC_ADDRESS));
        }
        finally
        {
            session.close();
        }

        // FIELDCOMM's static.connections item makes the CMnet/IP connection, which stays stopped
        // without the CMnet protocol licence
        RunmodeItems.runStatic("static.connections", true);
        Connection conn = ConnectionManager.getConnection(SimulatedCMnetSystem.connName);
        assertTrue(conn instanceof CMnetIPConnection);
        assertEquals(Connection.STOPPED, conn.getState());
    }
}
