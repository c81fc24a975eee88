package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.proxy.HttpProxyServiceConsumer;

import java.util.Map;
import java.util.TreeMap;

/**
 * What the BACnet connections share: the private transfer consumers of the server's stacks, the
 * connect and disconnect of a point-to-point link, and the client service's device and helper.
 */
public class BACnetConnection
{
    private static final CJTrace trace = new CJTrace(BACnetConnection.class);

    /**
     * The private transfers the server's stacks take in: the BACnet HTTP proxy's messages.
     *
     * @return service number to consumer
     */
    public static Map createPTConsumers()
    {
        // TreeMap keeps the consumers in service-number order; only the HTTP proxy consumer is
        // registered here.
        Map<Integer, IPTServiceConsumer> consumers = new TreeMap<Integer, IPTServiceConsumer>();
        consumers.put(IPTServiceConsumer.SERVICE_NUM_HTTPPROXY_SERVICE, new HttpProxyServiceConsumer());
        return consumers;
    }

    /**
     * Asks the data link to connect to its peer and waits up to timeout seconds for the
     * connection (a stack listener of the protocol) to reach CONNECTED on the link's connect event.
     */
    public static void BACnetProtocolConnect(Connection conn, BACnetProtocol protocol, int timeout) throws ConnectionException
    {
        // With no stack running, the connect fails at once instead of waiting out the timeout.
        if (protocol == null)
            throw new ConnectionNotEstablishedException("Protocol stack of " + conn.getName() + " is not running.");
        // The request goes out before the wait begins, so the connect event it triggers is what
        // the wait sees.
        protocol.getNetLayer().sendEstablishConnectionToMe();
        // timeout is in seconds and waitForState takes milliseconds: 5 becomes 5000.
        if (conn.waitForState(Connection.CONNECTED, timeout * 1000) != Connection.CONNECTED)
        {
            if (trace.general)
                trace.error("Connection " + conn.getName() + " was not established within " + timeout + " seconds.");
            throw new ConnectionNotEstablishedException("Connection could not be established within " + timeout + " seconds.");
        }
    }

    /**
     * Asks the data link to drop the link and waits up to timeout seconds for the connection to
     * reach NOT_CONNECTED; a link that does not answer is left to the data link.
     */
    public static void BACnetProtocolDisconnect(Connection conn, BACnetProtocol protocol, int timeout)
    {
        // Without a stack there is nothing to drop, so the disconnect returns quietly, unlike the
        // connect.
        if (protocol == null)
            return;
        protocol.getNetLayer().sendDisconnectConnectionToMe();
        // A missed disconnect is only traced, never thrown, so this method always returns.
        if (conn.waitForState(Connection.NOT_CONNECTED, timeout * 1000) != Connection.NOT_CONNECTED)
        {
            if (trace.general)
                trace.info("Connection " + conn.getName() + " did not report the disconnect within " + timeout + " seconds.");
        }
    }

    public static BACnetDevice getDevice(Connection conn)
    {
        // The connection's client service must be a BACnetClientService; any other kind fails this
        // cast.
        return ((BACnetClientService) conn.getClientService()).getDevice();
    }

    public static BACnetClientHelper getClient(Connection conn)
    {
        return ((BACnetClientService) conn.getClientService()).getClientHelper();
    }

    /**
     * Forgets the networks and devices learned over a link that dropped; the stack's own binding
     * stays.
     */
    public static void removeBindings(Connection conn)
    {
        BACnetDevice device = getDevice(conn);
        // Network bindings are reset first, then address bindings.
        device.resetNetworkBindings();
        device.resetAddressBindings();
    }
}
