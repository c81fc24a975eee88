/*
 * Reads a module status from a BACnet device over BACnet/IP or MS/TP and returns it as text. Each
 * execute method calls init, which opens an IP connection and creates the binding table and
 * service client. It then binds a fixed device id to the target address, sends two synchronous
 * upload-file requests for FILE:3, and decodes the second reply's bytes as ISO-8859-1. The
 * connection is closed afterwards. init must come first because modstat and mstpModstat use the
 * addrBinding and client fields it sets. The event callbacks do nothing.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.io.UnsupportedEncodingException;

public class SimpleBacnetApp implements IEventConsumer {
	Service client;
	IPConnection ipc = null;
	BACnetDevice device;
	AddressBindingTable addrBinding;
	int network; 
	int deviceId;
	String serverAddress;
	int serverBacnetIPPort = 47808;
	String subnetMask =  "255.255.255.0";
	
	public SimpleBacnetApp (String serverAddress, int network, int devId) {
		this.serverAddress = serverAddress;
		this.network = network;
		this.deviceId = devId;		
	}
	
	public static void main(String[] args) {		
		SimpleBacnetApp app = new SimpleBacnetApp(System.getProperty("bacnet.server", "127.0.0.1"), 888, 169999);

		System.out.println(app.executeModstat(System.getProperty("bacnet.device", "127.0.0.1")));
		
		int rotaryAddress = 3;
		int mstpNetworkNumber = 48163;
		System.out.println(app.executeMSTPModstat(mstpNetworkNumber, rotaryAddress));
		
		// Ends the process with status 0 once both reads have printed.
		System.exit(0);
	}
	
	
	/**
	 * Initialize the IP objects, execute the Modstat command, close the connection, and return the modstat data
	 */
	public String executeModstat(String gatewayAddress) {
		
		// Stays empty if one of the caught exceptions is thrown, so the caller sees "" on failure.
		String rval = "";
		
		try {
			this.init();
			rval = this.modstat(gatewayAddress);
		
		} catch (CommException e) {
			e.printStackTrace();
		} catch (CJException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Runs after the three listed exception types are handled.
		close();

		return rval;
	}
	
	public String executeMSTPModstat(int mstpNetworkNumber, int rotaryAddress) {
		
		String rval = "";
		
		try {
			this.init();
			rval = this.mstpModstat(mstpNetworkNumber, rotaryAddress);
		
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
		return rval;
	}
	
	/**
	 * Disconnect from the comm protocol.
	 */
	private void close() {
		ipc.disconnect();		
	}

	/**
	 * Executes the modstat and returns it as a String.
	 * 
	 * @param ipAddr
	 * 
	 * @throws CJException
	 */
	private String modstat(String ipAddr) throws CJException, UnsupportedEncodingException{
		// BACnet.stringToInt turns this string into the bound device id; the same string goes into
		// the file container, so the request is addressed through this binding.
		String dummyDevId = "8:1";
		// Builds the BACnet/IP MAC bytes from the given address and port 47808.
		byte[] mac = CJCommUtility.parseMacAddressString(ipAddr, MediaType.BACNET_IP,47808);
		
		int ndevid = BACnet.stringToInt(dummyDevId);
		BACnetAddressBinding binding = new BACnetAddressBinding(ndevid, new BACnetAddress(network,mac));
		// Adds to the table that init created for this connection.
		addrBinding.addAddressBinding(binding,false);

		BACnetFileContainer container = new BACnetFileContainer(dummyDevId,"FILE:3",0,1);
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
																CJServiceRequest.PRIORITY_NORMAL,
																container,
																null);
		CJNamedIntValue dosync = new CJNamedIntValue("timeout", 60000);
		// The first upload uses arguments 0 and 1 and its container is not read; both requests
		// share the 60000 "timeout" value.
		client.doSyncRequest(request, dosync);

		container = new BACnetFileContainer(dummyDevId,"FILE:3",0,-1);
		request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
													CJServiceRequest.PRIORITY_NORMAL,
													container,
													null);

		// Only this second request's container buffer is decoded below.
		client.doSyncRequest(request, dosync);

		StringBuffer data = new StringBuffer();
		// data of this module started with version and then filenames with extensions in ASCII code.
		// This means that any byte ( 0 - 255 ) should be simply converted to char 
		data.append(new String(container.getBuffer().getData(),"8859_1"));
		
		return data.toString();
	}
	
	private String mstpModstat(int mstpNetworkNumber, int rotaryAddr) throws CJException, UnsupportedEncodingException{
		String dummyDevId = "8:481633";
		// The MS/TP MAC comes from the rotary address as a decimal string, with -1 in place of a
		// UDP port.
		byte[] mac = CJCommUtility.parseMacAddressString(String.valueOf(rotaryAddr), MediaType.MS_TP, -1);
		
		int ndevid = BACnet.stringToInt(dummyDevId);
		// Unlike modstat, the binding uses the MS/TP network number passed in, not this.network.
		BACnetAddressBinding binding = new BACnetAddressBinding(ndevid, new BACnetAddress(mstpNetworkNumber,mac));
		addrBinding.addAddressBinding(binding,false);

		BACnetFileContainer container = new BACnetFileContainer(dummyDevId,"FILE:3",0,1);
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
																CJServiceRequest.PRIORITY_NORMAL,
																container,
																null);
		CJNamedIntValue dosync = new CJNamedIntValue("timeout", 60000);
		client.doSyncRequest(request, dosync);

		container = new BACnetFileContainer(dummyDevId,"FILE:3",0,-1);
		request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
													CJServiceRequest.PRIORITY_NORMAL,
													container,
													null);

		client.doSyncRequest(request, dosync);

		StringBuffer data = new StringBuffer();
		// data of this module started with version and then filenames with extensions in ASCII code.
		// This means that any byte ( 0 - 255 ) should be simply converted to char 
		data.append(new String(container.getBuffer().getData(),"8859_1"));
		
		return data.toString();
	}
	
	/**
	 * Initialize the bacnet client and objects.
	 * 
	 * @throws ConnectionException
	 */
	private void init() throws ConnectionException{
		IPConnection.IPConnectionParameters ipcp = new IPConnection.IPConnectionParameters(serverAddress,subnetMask,serverBacnetIPPort);
		ipc = new IPConnection(ipcp);
		String devname = "SimpleApp";
		// Each init makes a fresh table, so bindings from an earlier run are not carried over.
		addrBinding = new AddressBindingTable(this.network, null);
		device = new BACnetDeviceSpec(this.deviceId, devname, 24, addrBinding);
		ipc.setDevice(device);
		ipc.connect();
		// The client is taken only after connect, and the modstat methods send their requests
		// through it.
		client = ipc.getClient();
	}

	@Override
	public void processCMnetEvent(Packet packet) throws CommException {
		
	}

	@Override
	public void processBACnetEvent(Buffer buffer) {
		
		
	}

}
