package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.serviceframework.ServiceManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import standin.ccn.CcnGatewayStandIn;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The CCN stack over UDP on loopback, as SimpleCcnApp joins it: CcnProtocol(timeout, retries) on a
 * CcnDataLinkIP, the client request processor learning the gateway and registering in its routing
 * table, then tables, points and variables read and written through the helpers, against the
 * stand-in gateway in stubs/ (standin.ccn).
 */
public class CcnGatewayUdpLoopbackTest {
    /**
     * The element this end registers under. The tests look for it as "ROUTETAB add 238" in the
     * gateway's log.
     */
    static final byte MY_ELEMENT = (byte) 238;
    CcnGatewayStandIn gateway;
    CcnProtocol protocol;
    CcnClientRequestProcessor client;

    /**
     * Binds an ephemeral port only to learn a free number, then releases it. Another socket could
     * take it before the data link binds it.
     */
    static int freeUdpPort(InetAddress loopback) throws Exception {
        DatagramSocket s = new DatagramSocket(new InetSocketAddress(loopback, 0));
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    @Before
    public void start() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        gateway = CcnGatewayStandIn.standard(loopback, 0);
        gateway.start();

        int myPort = freeUdpPort(loopback);
        protocol = new CcnProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        protocol.start(new CcnDataLinkIP(loopback.getAddress(), myPort, MY_ELEMENT), MY_ELEMENT);
        // Element 0 is bound to the gateway's UDP address and this element to its own port, so
        // outgoing packets reach the gateway and replies come back here.
        protocol.addAddressBinding(new CcnAddressBinding((byte) 0, CJCommUtility.addPortToIPAddress(loopback.getAddress(), gateway.getPort())));
        protocol.addAddressBinding(new CcnAddressBinding(MY_ELEMENT, CJCommUtility.addPortToIPAddress(loopback.getAddress(), myPort)));

        client = new CcnClientRequestProcessor("Loopback CCN");
        client.setProtocol(protocol);
        // Starting the service is when the client learns the gateway, so its address is set before
        // any test runs.
        ServiceManager.start(new CcnClientServiceFactory(client));
    }

    @After
    public void stop() {
        // Stops in reverse of start: the service, then the protocol, then the gateway.
        ServiceManager.stop(client.getServiceName());
        protocol.stop();
        gateway.close();
    }

    @Test
    public void tablesPointsAndVariablesAreReadAndWrittenThroughTheGateway() throws Exception {
        assertEquals("the gateway's own device table names its element", 1, client.getGatewayAddress());
        client.serviceTransferBindings(1);
        assertTrue("the gateway pushes its routing table back", client.waitForRoutingTable());
        assertTrue(gateway.getLog().contains("ROUTETAB add 238"));
        // The pushed routing table is written into the protocol's bindings. Element 2 is the
        // controller that every read below addresses.
        assertNotNull("the routing table binds the controller's element", protocol.getAddressBinding((byte) 2, 0));

        CcnServiceHelper shelper = new CcnServiceHelper(client);
        assertTrue(shelper.isENTypeGateway(0, 1));
        CcnTable table = shelper.getTable(0, 2, "STATUS01");
        assertEquals(17, table.getType());
        List points = table.getPointList(null, null, false);
        assertEquals(3, points.size());
        CcnPoint spt = (CcnPoint) points.get(0);
        assertEquals("SPT", spt.getName().trim());
        assertEquals("Space Temperature", spt.getDescription().trim());
        assertEquals("72.5", spt.getValue());
        assertEquals("55.0", spt.getLowLimit());
        assertEquals("90.0", spt.getHighLimit());
        assertTrue("a float with limits and a variable number is forcible", spt.isForcible());
        assertEquals("1234", ((CcnPoint) points.get(2)).getValue());

        // Force through the stack's client helper, read the variable back, and see the table's status
        CcnClientHelper helper = new CcnClientHelper(protocol);
        // Forces SPT to 75.25 at level 8. The variable read and the table refresh below must both
        // show that value, and the refresh must show that level.
        helper.writeVariableByName(0, 2, "SPT", 75.25f, 8);
        CcnBuffer value = helper.readVariableByName(0, 2, "SPT");
        assertEquals(75.25f, value.decodeFloat(), 0f);
        // Re-reading the point list updates the point objects already held, so spt shows the
        // forced value without being fetched again.
        table.getPointList(true, null, null, false);
        assertEquals("75.25", spt.getValue());
        assertEquals(8, spt.getForceLevel());

        // A configuration table's data block is written back as a block
        CcnTable config = shelper.getTable(0, 2, "CONFIG01");
        CcnPoint heat = (CcnPoint) config.getPointList(null, null, false).get(0);
        heat.setValue("70.0");
        // The new value reaches the controller only when the table is saved. Reading HEATSPT
        // afterwards checks that the block was written.
        config.saveTableChanges();
        assertEquals(70.0f, helper.readVariableByName(0, 2, "HEATSPT").decodeFloat(), 0f);
    }

    @Test
    public void anUnknownTableIsRefusedWithANack() throws Exception {
        CcnClientHelper helper = new CcnClientHelper(protocol);
        try {
            // A table name the controller does not have must raise NackException rather than
            // return an empty block.
            helper.readTableBlock(0, 2, 0, 1, 0, "NOSUCHTB");
            fail("the controller has no such table");
        } catch (NackException e) {
            assertTrue(gateway.getLog().toString(), gateway.getLog().contains("NACK no table NOSUCHTB"));
        }
    }
}
