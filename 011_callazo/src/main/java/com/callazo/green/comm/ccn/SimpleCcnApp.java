/*
 * Runs a one-shot CCN query from the command line. main reads the two host addresses from system
 * properties and calls executeModstat. That method runs init, which starts the protocol over an IP
 * data link, registers address bindings for the gateway and this node, starts the client service
 * and waits for a routing table. It then reads one device table and returns its modstat text.
 * close always runs afterward, so a failed setup still returns an empty string.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.serviceframework.ServiceManager;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SimpleCcnApp
{
	String serverAddress;
	/**
	 * Used both as the data link's own port and as the port in this node's address binding.
	 */
	int serverCcnIPPort = 47812;
	int serverElement;
	String gatewayAddress;
	CcnProtocol protocol;
	CcnClientRequestProcessor client;

	public SimpleCcnApp(String serverAddress, String gatewayAddress, int serverElement){
		this.serverAddress = serverAddress;
		this.gatewayAddress = gatewayAddress;
		this.serverElement = serverElement;
	}

	public static void main(String[] args) {
		// This machine's address and the CCN gateway's (-Dccn.server, -Dccn.gateway; loopback by default).
		String serverAddress = System.getProperty("ccn.server", "127.0.0.1");
		String gatewayAddress = System.getProperty("ccn.gateway", "127.0.0.1");
		// This value becomes serverElement, the element number the data link and this node's
		// binding use.
		int gatewayElement = 238;
		SimpleCcnApp app = new SimpleCcnApp(serverAddress, gatewayAddress, gatewayElement);
		System.out.println(app.executeModstat(0,1));
		System.exit(0);
	}

	/**
	 * Each checked exception is printed and swallowed, so callers see an empty string on any
	 * failure rather than an exception.
	 */
	public String executeModstat(int bus, int element){
		String s = "";
		try
		{
			init();
			s = modstat(bus, element);
		}
		catch (UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (CommException e)
		{
			e.printStackTrace();
		}
		catch (CJException e)
		{
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		close();
		return s;

	}

	/**
	 * client is still null if init failed before creating it; in that case there is nothing to
	 * stop.
	 */
	private void close()
	{
		if (client == null)
			return;
		try
		{
			// Sends 0 to undo the serviceTransferBindings(1) issued in init, then pauses two
			// seconds before terminate.
			client.serviceTransferBindings(0);
			Thread.sleep(2000);
		}
		catch (CJException e) { // Ignore and just exit
		}
		catch (InterruptedException e) { //Ignore
		}
		client.terminate();
	}


	private String modstat(int bus, int elem) throws CJException, UnsupportedEncodingException {
		CcnDiscoveryHelper helper = new CcnDiscoveryHelper(client);
		CcnDeviceTable device = helper.readDeviceTable(bus, elem);
		return device.modstat();
	}


	/**
	 * The protocol is started before bindings are added, and the routing table must arrive before
	 * any request is sent. Both a timeout and an interruption of the wait surface as CJException.
	 */
	private void init() throws UnknownHostException, CJException
	{
		InetAddress addr = InetAddress.getByName(serverAddress);
		int modulePort = 50005;
		byte myElem = (byte)serverElement;
		CcnDataLinkIP dlink = new CcnDataLinkIP(addr.getAddress(), serverCcnIPPort, myElem);
		CJNamedIntValue timeout = new CJNamedIntValue("timeout",4000);
		CJNamedIntValue retries = new CJNamedIntValue("retries",3);
		protocol = new CcnProtocol(timeout, retries);
		protocol.start(dlink, myElem);

		//set up gateway address
		InetAddress gwAddr = InetAddress.getByName(gatewayAddress);
		// Element 0 is bound to the gateway host on modulePort, while this node's own element is
		// bound to its own address and port.
		CcnAddressBinding binding = new CcnAddressBinding((byte)0, buildCcnBinding(gwAddr, modulePort));
		protocol.addAddressBinding(binding);
		//set up server address
		binding = new CcnAddressBinding(myElem, buildCcnBinding(addr, serverCcnIPPort));
		protocol.addAddressBinding(binding);

		client = new CcnClientRequestProcessor("Simple CCN");
		client.setProtocol(protocol);
		CcnClientServiceFactory factory = new CcnClientServiceFactory(client);
		ServiceManager.start(factory);

		client.serviceTransferBindings(1);

//wait for routing table
		try{
			boolean received = client.waitForRoutingTable();
			if(!received)throw new CJException("Did not receive routing table");
		}
		catch (InterruptedException e){
			throw new CJException("wait for routing table failed");
		}
	}


	/**
	 * Packs four IPv4 address bytes and then the port big-endian into six bytes. For 47812
	 * (0xBAC4), bytes 4 and 5 are 0xBA and 0xC4.
	 */
	private byte[] buildCcnBinding(InetAddress addr, int port) {
		byte[] useAddr = new byte[6];
		System.arraycopy(addr.getAddress(), 0, useAddr, 0, 4);
		useAddr[4] = (byte)(port >> 8);
		useAddr[5] = (byte)(port & 0x00FF);
		return useAddr;
	}





}
