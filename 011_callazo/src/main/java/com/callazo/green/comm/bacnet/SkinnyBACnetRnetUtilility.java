package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.connection.RnetConnection;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.io.UnsupportedEncodingException;

/**
 * A short-lived Rnet connection over a serial port. The static entry points create an instance,
 * use it once, and clean it up in finally.
 */
public class SkinnyBACnetRnetUtilility {
	private RnetConnection rnconn;
	private Service client;
	private final String dummyDevId = "8:0";
	private final byte[] mac = new byte[]{5};
	private final int network = 12345;
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour for each synchronous request.
	 */
	private final CJNamedIntValue doSync = new CJNamedIntValue("BACnet Local Access Do Sync (in millis)", 60*60*1000 );
	
	
	/**
	 * Initialize the serial port connection, execute the Modstat command, close the connection, and return the modstat data.
	 * 
	 * @param comPort
	 * @return the modstat
	 */
	public static String getModstat(String comPort) throws Exception {
		SkinnyBACnetRnetUtilility instance = null;
		try {
			instance = new SkinnyBACnetRnetUtilility();
			instance.initialize(comPort);
			return instance.getModuleStatus();
		} catch (Exception e) {
			CJProduct.logFault("Unable to get modstat.", e);
			// The fault is logged, and then the original exception is rethrown to the caller.
			throw e;
		} finally {
			if (instance != null) { instance.cleanUp(); }
		}		
	}
	
	
	/**
	 * Connect over Rnet and run a check communications request.
	 * 
	 * @param comPort
	 * @return the result, or null on failure
	 */
	public static String checkCommunications(String comPort) {
		SkinnyBACnetRnetUtilility instance = null;
		try {
			instance = new SkinnyBACnetRnetUtilility();
			instance.initialize(comPort);
			return instance.checkCommunications();
		} catch (Exception e) {
			CJProduct.logFault("Communications over Rnet failed.", e);
			// Any failure gives null. main relies on a null result to skip the modstat.
			return null;
		} finally {
			if (instance != null) { instance.cleanUp(); }
		}		
	}
	
	
	/**
	 * Setup and initialize the RnetConnection.
	 * 
	 * @param comPort
	 * @throws Exception
	 */
	private void initialize(String comPort) throws Exception {
		// The serial link runs at 115200 baud.
		RnetConnection.RnetConnectionParameters rnetpars = new RnetConnection.RnetConnectionParameters(comPort,115200);		
		rnconn = new RnetConnection(rnetpars);
		
		rnconn.connectNoVerify();
		// Sets the local network 12345 and MAC 5 on the connection before the client is fetched
		// and the binding is added.
		rnconn.setRnetHere(network,mac, true,true);
		
		client = rnconn.getClient();
		
		int deviceId = BACnet.stringToInt(dummyDevId);
		BACnetAddressBinding binding = new BACnetAddressBinding(deviceId, new BACnetAddress(network,mac));
		// The binding goes into the connection's own device table, so dummyDevId resolves to
		// network 12345, MAC 5.
		rnconn.getHelper().getDevice().getAddressBindingTable().addAddressBinding(binding,false);
	}
	
	/**
	 * Execute a check communications service request.
	 * 
	 * @throws CJException
	 */
	private String checkCommunications() throws CJException{
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_RNET_HOST_ID,
				CJServiceRequest.PRIORITY_NORMAL,
				null,
				null);
		
		client.doSyncRequest(request, doSync);
		// The results are read only after the synchronous request has returned.
		return request.getResults().toString();
	}
	
	
	/**
	 * Executes the modstat and returns it as a String. 
	 * 
	 * @throws CJException
	 * @throws UnsupportedEncodingException
	 */
	private String getModuleStatus() throws CJException, UnsupportedEncodingException{
		String devid = dummyDevId;
		BACnetFileContainer container = new BACnetFileContainer(devid,"FILE:3",0,1);
		BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
																CJServiceRequest.PRIORITY_NORMAL,
																container,
																null);
		client.doSyncRequest(request, doSync);

		// The first request uses count 1 and the second -1. The data is taken from the second
		// container only.
		container = new BACnetFileContainer(devid,"FILE:3",0,-1);
		request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
											CJServiceRequest.PRIORITY_NORMAL,
											container,
											null);

		client.doSyncRequest(request, doSync);

		StringBuffer data = new StringBuffer();

		// data of this module started with version and then filenames with extensions in ASCII code.
		// This means that any byte ( 0 - 255 ) should be simply converted to char 
		data.append(new String(container.getBuffer().getData(),"8859_1"));

		return data.toString();
	}
	
	/**
	 * Close the RnetConnection and clean up all objects.
	 */
	private void cleanUp() {
		rnconn.disconnect();
		// The fields are cleared after disconnecting, so this instance can't be used to send
		// again.
		rnconn = null;
		client = null;
	}
	
	/**
	 * This is for a quick command line test. Prints out modstat to System.out.
	 * @param args
	 */
	public static void main(String[] args) {
		// Connection Test
		String ret = checkCommunications(System.getProperty("comm.port", "COM6"));
		System.out.println("Connected to:" + ret);
		
		if (ret != null) {
			try {
				String modstat = getModstat(System.getProperty("comm.port", "COM6"));
				System.out.println(modstat);
			} catch (Exception e) {
				System.out.println("Exception: " + e.getMessage());
			}
		}
		
		System.exit(0);
	}
}
