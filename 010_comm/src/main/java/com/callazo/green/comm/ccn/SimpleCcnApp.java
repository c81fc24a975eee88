/*
 * Runs one CCN module-status query over IP: openConnection starts the protocol on a data link,
 * registers gateway and own-element bindings, starts the client service and blocks until a routing
 * table arrives. modstat then reads the device table through a discovery helper, and
 * closeConnection tears the client down. executeModstat chains these three in that order and
 * always closes, even after a failure. The client and protocol fields are shared across these
 * calls and are only set by openConnection, so it must run first.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SimpleCcnApp
{
    String serverAddress;
    String gatewayAddress;
    /**
     * Port for the server side; used both for the IP data link and in the binding registered for
     * this app's own element.
     */
    int serverCcnIPPort = 47812;
    int serverElement;

    CcnClientRequestProcessor client;
    CcnProtocol protocol;

    public SimpleCcnApp(String serverAddress, String gatewayAddress, int serverElement)
    {
        this.serverAddress = serverAddress;
        this.gatewayAddress = gatewayAddress;
        this.serverElement = serverElement;
    }

    public static void main(String[] args)
    {
        SimpleCcnApp app = new SimpleCcnApp("172.31.219.167","172.31.217.116", 238);
        System.out.println(app.executeModstat(0,211));
        // System.exit ends the process even if threads started by the service framework are still
        // running.
        System.exit(0);
    }

    public CcnClientRequestProcessor getProcessor()
    {
        return client;
    }

    /**
     * Returns an empty string when any step throws; the stack trace is printed and closeConnection
     * still runs from the finally block.
     */
    public String executeModstat(int bus, int element)
    {
        String rval = "";
        try
        {
            openConnection();
            rval = modstat(bus, element);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return rval;
        }
        finally
        {
            closeConnection();
        }

        return rval;

    }

    /**
     * Asks the client to stop the binding transfer and pauses two seconds before terminating. Any
     * exception is swallowed, including the NullPointerException thrown when openConnection failed
     * before the client existed.
     */
    public void closeConnection()
    {

        try
        {
            client.serviceTransferBindings(0);
            Thread.sleep(2000);
        }
        catch (Exception e)
        {
            //Ignore exceptions here
        }

        // client is still null if openConnection failed before creating it
        if (client != null)
        {
            client.terminate();
        }

    }

    /**
     * Needs an open connection, because the helper is built on the client that openConnection
     * creates.
     */
    private String modstat(int bus, int elem) throws
                                              CJException,
                                              UnsupportedEncodingException
    {
        CcnDiscoveryHelper helper = new CcnDiscoveryHelper(client);

        CcnDeviceTable device = helper.readDeviceTable(bus, elem);

        return device.modstat();
    }

    public void openConnection() throws UnknownHostException, CJException
    {
        InetAddress addr = InetAddress.getByName(serverAddress);

        int modulePort = 50005; //Module port

        // Only the low 8 bits survive the cast, so values above 127 become negative, e.g. 238
        // becomes -18.
        byte myElem = (byte)serverElement;

        CcnDataLinkIP dlink = new CcnDataLinkIP(addr.getAddress(),serverCcnIPPort, myElem);

        CJNamedIntValue timeout = new CJNamedIntValue("timeout",4000);
        CJNamedIntValue retries = new CJNamedIntValue("retries",3);

        protocol = new CcnProtocol(dlink, new StandardCcnAddressBindingMap("SimpleCcnApp",myElem),timeout, retries);
        protocol.start();

        InetAddress gwAddr = InetAddress.getByName(gatewayAddress);

        // Bus 0 is the gateway's key in the binding map, pointing at the gateway host and module
        // port.
        CcnAddressBinding binding= new CcnAddressBinding((byte) 0,buildCcnBinding(gwAddr,modulePort)); //Gateway entry

        protocol.getBindingTable().setGateway(binding);

        binding = new CcnAddressBinding(myElem,buildCcnBinding(addr,serverCcnIPPort)); //My element entry.

        protocol.getBindingTable().setServer(binding);

        client = new CcnClientRequestProcessor("Simple CCN");
        client.setProtocol(protocol);

        CcnClientServiceFactory factory = new CcnClientServiceFactory(client);
        ServiceManager.start(factory);

        // Sent only after the service has started and the client is attached to the protocol; the
        // wait below depends on this request.
        client.serviceTransferBindings(1);


        try
        {
            boolean rval = client.waitForRoutingTable();
            if (!rval)
            {
                throw new CJException("Did not receive routing table");
            }
        }
        catch (InterruptedException e)
        {
            throw new CJException ("wait for routing table failed");
        }

    }

    /**
     * Packs a 6-byte address: the first four bytes of the IP address, then the port high byte
     * first. For example, port 47812 (0xBAC4) gives 0xBA, 0xC4.
     */
    private Address buildCcnBinding(InetAddress addr, int port)
    {
        byte[] buffer = addr.getAddress();

        byte[] useAddr = new byte[6];
        System.arraycopy(buffer, 0, useAddr, 0,4);

        useAddr[4] = (byte)(port >> 8); //High byte of port

        useAddr[5] = (byte)(port & 0xff); //low byte of port

        return new Address(useAddr, null);
    }

}
