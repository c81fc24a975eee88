package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import org.junit.Test;
import standin.ccn.CcnGatewayStandIn;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static org.junit.Assert.*;

/**
 * The server core's CcnClientService over CCN/IP, registered with the gateway as the core's CCN/IP
 * connection registers it (its element and the gateway bound, the service started, its binding
 * written into the gateway's routing table, the pushed routing table awaited), against the
 * stand-in gateway (stubs/standin/ccn); shutting the service down takes the binding out again.
 */
public class CcnClientServiceGatewayRegistrationTest {
    @Test(timeout = 60000)
    public void theServiceRegistersReadsAndUnregisters() throws Exception {
        CcnClientService service = newService();
        try {
            service.startupService();
            service.serviceTransferBindings(1);
            assertTrue("the gateway answers the registration with its routing table", service.waitForRoutingTable());
            assertTrue(gateway.getLog().contains("ROUTETAB add 239"));

            CcnHeader header = (CcnHeader) new CcnServiceHelper(service).readTableBlockByName(0, 2, "STATUS01", 0, 1);
            header.decodeBlock();
            assertEquals(17, header.getTableType());
            assertEquals("STATUS01", header.getTableName().trim());
        } finally {
            service.shutdownService();
            protocol.stop();
            gateway.close();
        }
        assertTrue(gateway.getLog().toString(), gateway.getLog().contains("ROUTETAB remove 239"));
    }

    /** The gateway's routing table can come back before the caller starts waiting for it. */
    @Test(timeout = 30000)
    public void aRoutingTableThatCameBeforeTheWaitIsTakenAtOnce() throws Exception {
        CcnClientService service = newService();
        try {
            service.startupService();
            service.serviceTransferBindings(1);
            for (int i = 0; i < 100 && !gateway.getLog().toString().contains("PUSH ROUTETAB"); i++)
                Thread.sleep(50);
            Thread.sleep(1000);
            long start = System.currentTimeMillis();
            assertTrue("the routing table already received is reported", service.waitForRoutingTable());
            assertTrue("waited " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 5000);
        } finally {
            service.shutdownService();
            protocol.stop();
            gateway.close();
        }
    }

    /**
     * A routing table pushed to the service drops the bindings it held but keeps the gateway's and
     * the service's own, so its shutdown, as a connection's stop runs it, still takes it out.
     */
    @Test(timeout = 30000)
    public void aRoutingTableLeavesTheServicesOwnBindingForItsShutdown() throws Exception {
        CcnClientService service = newService();
        try {
            service.startupService();
            protocol.cleanAddressBindings();
        } finally {
            service.shutdownService();
            protocol.stop();
            gateway.close();
        }
        assertTrue(gateway.getLog().toString(), gateway.getLog().contains("ROUTETAB remove 239"));
    }

    private CcnGatewayStandIn gateway;
    private CcnProtocol protocol;

    /** A CcnClientService over a new CCN/IP protocol, as element 239, with a new stand-in gateway. */
    private CcnClientService newService() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        gateway = CcnGatewayStandIn.standard(loopback, 0);
        gateway.start();
        DatagramSocket probe = new DatagramSocket(new InetSocketAddress(loopback, 0));
        int myPort = probe.getLocalPort();
        probe.close();
        byte element = (byte) 239;

        protocol = new CcnProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 2));
        protocol.start(new CcnDataLinkIP(loopback.getAddress(), myPort, element), element);
        protocol.addAddressBinding(new CcnAddressBinding(element, protocol.getDataLink().getAddress().getMacAddress()));
        protocol.addAddressBinding(new CcnAddressBinding((byte) 0, CJCommUtility.addPortToIPAddress(loopback.getAddress(), gateway.getPort())));
        CcnClientService service = new CcnClientService();
        service.setProtocol(protocol);
        service.init("CoreCcn Client", null, null);
        return service;
    }
}
