/*
 * Static helpers for comm interface services: building a module status report for a device over
 * BACnet, CMnet or CCN, and sending global commodule settings to a CMnet gateway. getModuleStatus
 * resolves the target device from an explicit id argument or from the given node. It picks the
 * protocol from the device's access type or the id prefix, clears the connection's dead list, then
 * dispatches to one protocol-specific reader. The BACnet reader may temporarily set an Rnet host
 * before uploading the status file and clears it afterwards. setGCM gathers the highest module MAC
 * address, the dead module timeout and the system id from the database and sends them in one
 * container.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.ccn.CcnClientService;
import com.callazo.green.comm.ccn.CcnDeviceTable;
import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.CcnServiceHelper;
import com.callazo.green.comm.ccn.CcnTableType;
import com.callazo.green.comm.ccn.CcnTimeTable;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetGCMContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.comm.connection.CcnIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

/**Service utility for special functions needed in performing some 
 * of the services on a comminterface.
 *
 */
public class CommServiceUtility {

	private final static CJTrace trace = new CJTrace(CommServiceUtility.class);

	/**
	 * Service selectors returned by getServiceType and switched on in getModuleStatus.
	 */
	static final int SERVICE_UNKNOWN = -1;
	static final int BACNET_SERVICE = 0;
	static final int CMNET_SERVICE = 1;
	static final int CCN_SERVICE = 2;

	
	
	/*
	 * given a node, determine the communication service based on the
	 * node's network device.  
	 * @param node
	 * @return service type
	 */
	private static int getServiceType(CoreNode node) {
		if (node == null) {
			//if no node is given, default to the bacnet service
			return BACNET_SERVICE;
		}
		// The access type attribute of the node's device decides the protocol: MPX-1 and BACnet
		// map to the BACnet service, exec access types to CMnet, and CCN to CCN. An empty or
		// unrecognised type, or any exception while finding the device, yields SERVICE_UNKNOWN.
		try {
			CoreNode device = node.findMyDevice();
			String accessType = device.getAttribute(CoreNode.ACCESS_TYPE, "");
			if (accessType.equals(CommUtility.ACCESS_TYPE_MPX_1.toString())
					|| accessType.equals(CommUtility.ACCESS_TYPE_BACNET.toString())) {
				return BACNET_SERVICE;
			} else if (CommUtility.isExecAccess(accessType)) {
				return CMNET_SERVICE;
			} else if (accessType.equals(CommUtility.ACCESS_TYPE_CCN.toString())) {
				return CCN_SERVICE;
			} else {
				return SERVICE_UNKNOWN;
			}
		} catch (Exception e) {
			if (trace.general) trace.error("Can't determine which communications service to give you from this node. " + node);
			return SERVICE_UNKNOWN;
		}
	}

	
	/*
	 * Given the bus and element, get the module status. 
	 * This is via a connection to the CCN server
	 * @param connection
	 * @param bus
	 * @param element
	 * @return String with the module status.
	 * @throws CJException
	 */
	private static String getCcnModuleStatus(Connection connection, int bus, int element) throws CJException
	{
		// Reads the device table and time/date table 1 for the bus and element through the
		// connection's CCN client service. It returns the module time followed by the device
		// table's modstat text, separated by CRLF, with a warning banner before the time when
		// ts.hasANYFields() is true. Other connection types get a message string, not an
		// exception.
		if (connection instanceof CcnIPConnection)
		{
			StringBuffer strbuf = new StringBuffer();
			CcnClientService service = (CcnClientService)connection.getClientService();
			CcnDiscoveryHelper disc = new CcnDiscoveryHelper(service);
			CcnDeviceTable devTable = disc.readDeviceTable(bus, element);
			CcnServiceHelper shelper = new CcnServiceHelper(service);
			CcnTimeTable timetable = (CcnTimeTable) (Object) shelper.getTable(bus, element, CcnTableType.TIME_DATE, 1);
			CJTimeStamp ts = timetable.getTimeStamp();
			//if time is nulls, check the time broadcaster.
			strbuf.append("\r\n");
			if (ts.hasANYFields()) {
				strbuf.append("*************************************************");
				strbuf.append("\r\n");
				strbuf.append("** Module time has not been set.  Check that   **");
				strbuf.append("\r\n");
				strbuf.append("** there is a time broadcaster on the network. **");
				strbuf.append("\r\n");
				strbuf.append("*************************************************");
				strbuf.append("\r\n");
				strbuf.append("\r\n");
			}
			strbuf.append(ts.toString());
			strbuf.append("\r\n");
			strbuf.append(devTable.modstat());
			return strbuf.toString();
		} else {
			return "Connection is not of type CCNIP";
		}
	}

	/**
	 * Issues a synchronous module status request for the site, gateway and module and decodes the
	 * returned buffer as ISO-8859-1 text. A null connection throws CONNECTION_ERROR before any
	 * request is made.
	 */
	private static String getCMnetModuleStatus(Connection connection, int site, int gateway, int module) throws CJException {
		if (connection == null) {
			throw new CJException(ErrorNumber.CONNECTION_ERROR, 
					"Connection is not valid for (" + site + "," + gateway + ")" );
		}
		CJService service = connection.getClientService();
		try {
			CMnetFileContainer container = new CMnetFileContainer(site, gateway, module, 0, 0, 0);
			CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_MODULE_STATUS, 
					CJServiceRequest.PRIORITY_NORMAL, container, null);
			service.doSyncServiceRequest(request, connection.getTuningParameter(TuningParameter.DOSYNC));
			return new String(container.getBuffer().getData(), "8859_1");
		} catch (UnsupportedEncodingException e) {
			throw new CJException("Data could not be converted to String. " + e.getMessage());
		}
	}

	/**
	 * Acts only on BACnet Rnet connections whose Rnet host is unconfigured. It points the host at
	 * the target, using either a mac: id parsed into network and MAC or the device node found for
	 * the normalised id. It then returns true so the caller knows to clear that setting
	 * afterwards. For other connections, or a host that is already configured, it returns false.
	 */
	private static boolean prepareForModstat(Connection connection, String deviceId) throws CJException {
		/*check whether the rnet host is configured*/
		if (connection instanceof BACnetRnetConnection) {
			CoreDataSession session = null;
			try {
				session = CoreDataSession.open(CoreDataSession.OPEN_USEFIELD);
				RnetHost host = RnetUtility.rnetHost(connection);
				if (host.isUnconfigured()) {
					if (deviceId.startsWith("mac:")) {
						BACnetClientService clientService = (BACnetClientService)(connection.getClientService());
						// The text after the four-character mac: prefix is parsed into the network
						// number and MAC address used below.
						BACnetClientService.NetworkBindingParser parser = clientService.new NetworkBindingParser(deviceId.substring(4), 0xBAC0);
						RnetUtility.rnetHere(connection, parser.getNet(), parser.getMac(), false);
					} else {
						CoreNode device = DeviceAndObjectCache.findDeviceNode(session, 
								BACnet.intToString(BACnet.stringToInt(deviceId)));
						RnetUtility.rnetHere(device, false);
					}
					return true;
				}
			} finally {
				if (session != null)
					session.close();
			}
		}
		return false;
	}

	/**
	 * Undoes prepareForModstat only when it returned true, so a host that was already configured
	 * is left as it was.
	 */
	private static void finishModstat(Connection connection, boolean unconfigured) throws CJException {
		if (connection instanceof BACnetRnetConnection && unconfigured) {
			RnetUtility.rnetClear(connection);
		}
	}


	/*
	 * Get an expanded modstat for a single device.
	 * @param connection
	 * @param deviceId - the bacnet object identifier
	 * @return module status text
	 * @throws CJException 
	 */
	private static String getBACnetModuleStatus(Connection connection, String deviceId) throws CJException {
		// The module status is uploaded from this fixed file object on the device.
		String objectId = "FILE:3";
		BACnetFileContainer container = null;
		CJServiceRequest request = null;
		/*get the service from the connection*/
		if (connection == null) {
			throw new CJException(ErrorNumber.CONNECTION_ERROR, "Connection not valid for " + deviceId);
		}
		CJService service = connection.getClientService();
		try {
			
			
			// The file is first opened with a request for 1, then read in full with a request for
			// -1, both synchronously. Any temporary Rnet setting is cleared afterwards, even if
			// the open or read throws.
			boolean unconfigured = prepareForModstat(connection, deviceId);
			try {
				/*request the open to obtain the file id*/
				container = new BACnetFileContainer(deviceId, objectId, 0, 1);
				request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
				TuningParameter dosync = connection.getTuningParameter(TuningParameter.DOSYNC);
				service.doSyncServiceRequest(request, dosync);
				if (trace.general) trace.info("Attempting modstat for " + deviceId);
				//create a new request for the read
				container = new BACnetFileContainer(deviceId, objectId, 0, -1);
				request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null);
				service.doSyncServiceRequest(request, dosync);
			} finally {
				finishModstat(connection, unconfigured);
			}
			StringBuffer data = new StringBuffer();
			// Marks output gathered while Rnet was set up only for this call.
			if (unconfigured)
				data.append("********* RNET NEEDS THIS MODULE TO HAVE A MEMORY DOWNLOAD **************\r\n");
				
			data.append(new String(container.getBuffer().getData(), "8859_1"));
			return data.toString();
		} catch (UnsupportedEncodingException e) {
			throw new CJException("Data could not be converted to String. " + e.getMessage());
		}
	}

	
	/**
	 * Depth-first walk over the type 301 children of the device's type 300 child, searching each
	 * module's nested networks before comparing the module's own MAC attribute (0 when absent).
	 * The result never drops below maxNetStart; for example, start 1 with modules at MACs 4 and 9
	 * returns 9. A missing network child ends that level and returns the maximum found so far.
	 */
	private static int getMaxMacAddress(int maxNetStart, CoreNode device)
	{
		int maxnet = maxNetStart;
		try
		{
			CoreNode network = device.getChildByType((short) 300);
			List/*<CoreNode>*/ modules = network.getChildrenByType((short) 301);
			for (Iterator iter = modules.iterator(); iter.hasNext();)
			{
				CoreNode node = (CoreNode)iter.next();
				if (node.hasChildrenOfType((short) 300))
				{
					maxnet = getMaxMacAddress(maxnet, node);
				}
				maxnet = Math.max(maxnet, node.getIntAttribute(CoreNodeConstants.MAC_ADDRESS, 0));
			}

		} catch(CoreNotFoundException e)
		{
			return maxnet;
		}
		return maxnet;
	}
	
    /*
     * Obtain the dead module timeout from the database.
     * @return timeout
     */
	private static int getDeadModuleTimeout()
	{
		// Passes 20 as the default for the configured timeout, and also returns 20 when the
		// database read throws.
		try
		{
			return CoreDataSession.
				getIntAttribute("/trees/config/system/dead_module_timeout", CoreNode.VALUE, 20);
		} catch(CoreDatabaseException ex) 
		{
			if(trace.general) trace.error("Could not get dead module timeout because of exception. ", ex);
		}
		return 20;
	}

	/**
	 * Returns the configured system id, or "CHK" when the attribute is null or the read throws.
	 */
	private static String getSystemID() {
		String systemid = null;
		try
		{
			systemid = CoreDataSession.getAttribute("/trees/config/system/system_id", 
					CoreNode.VALUE);
			if (systemid == null) return "CHK";
			if (trace.detail) trace.info("System id found is " + systemid);
			return systemid;
		} catch (CoreDatabaseException ex)
		{
			if(trace.general) trace.error("Could not get system id because of exception. ", ex);
		}
		return "CHK";
	}
	

	
	/*
	 * Given a CMNet gateway, set the global commodule (GCM) parameters on it.
	 * 
	 * @param device network device
	 * @return String - information message to the user if needed.
	 * @throws CJException
	 */
	public static String setGCM(CoreNode device) throws CJException {
		// Only node type 305 is accepted; any other device is rejected before a connection is
		// made.
		if (device.getNodeType() != 305) {
			throw new CMnetException("Set GCM is only valid on a CMnet Gateway.", CMnetException.ERROR_CMNET);
		}
		
		Connection conn = ConnectionManager.connectTo(device).getConnection();
		CmnetAddressInfo addr = new CmnetAddressInfo();
		device.getSGMP(addr);
		// One more than the highest MAC found in the gateway's module tree, with the search
		// starting from 1, so the smallest value sent is 2; a highest module MAC of 12 gives 13.
		int maxnet = getMaxMacAddress(1, device) + 1;
		
		int deadTimeout = getDeadModuleTimeout();
		String sysName = getSystemID();
		// Summary text returned to the caller, repeating the values that are sent.
		String result = " Max net=" + maxnet + ", Dead Timeout=" + deadTimeout +
									", System Name=" + sysName;
		CMnetGCMContainer gc = new CMnetGCMContainer(addr.site, addr.gateway, 
				maxnet, deadTimeout, sysName);
		// Sends the settings synchronously, using the connection's DOSYNC tuning parameter.
		gc.execute(conn.getClientService(), 
				conn.getTuningParameter(TuningParameter.DOSYNC));
		return result;
	}

	/**
	 * Normalises the id by converting it to an int and back through CommUtility before looking it
	 * up in the device cache.
	 */
	private static CoreNode getDeviceFromId(CoreDataSession session,
			String deviceId) throws CoreNotFoundException {
		String myDevice = CommUtility.intToString(CommUtility.stringToInt(deviceId));
		CoreNode device = DeviceAndObjectCache.findDeviceNode(session, myDevice);
		return device;
	}

	/**
	 * An id with no colon is tried with the prefix 8: first and, if that lookup fails, with 65:.
	 * For example, "1234" tries "8:1234" and then "65:1234", and a failure of the second lookup
	 * propagates. An id containing a colon is looked up as given.
	 */
	public static CoreNode resolveDeviceIdToCoreNode(CoreDataSession session,
			String deviceId) throws CoreNotFoundException
	{
		CoreNode device = null;
		if (deviceId.indexOf(":")== -1) {
			/*try bacnet*/
			String test = "8:" + deviceId;
			try {device = getDeviceFromId(session, test);} catch (CoreNotFoundException e) {device = null;} 
			if (device == null)
			{
				test = "65:" + deviceId;
				device = getDeviceFromId(session, test);
			}
		} else {
			device = getDeviceFromId(session, deviceId);
		}
		if (device == null) throw new CoreNotFoundException("Could not resolve given id " + deviceId + ".");
		return device;
	}
	/**
	 * With no node, args must name the target; otherwise a non-empty args takes precedence over
	 * the node. Ids other than mac: and cmnet: ones are resolved to a device node, whose
	 * object_identifier then replaces deviceId. The session opened here is closed in finally.
	 */
	public static String getModuleStatus(Connection connection, CoreNode node, String args) throws CJException {
		if (node == null) {
			if (args == null) return "Not enough information given to generate a module status.  Need a device or address to complete.";
			if (args != null && args.length() == 0)
				return "Not enough information given to generate a module status.  Need a device or address to complete.";
		}

		String deviceId = "";
		CoreNode device;
		CoreDataSession session = null;
		try {
			session = CoreDataSession.open();
			if (args != null && args.length() > 0) deviceId = args;
			if (deviceId.length() > 0) {
				// Ids with these prefixes are not resolved to nodes; getServiceType is skipped and
				// the prefix picks the service below.
				if (deviceId.startsWith("mac:") || deviceId.equals("") || deviceId.startsWith("cmnet:")){
					device = null;
				} else {
					//try to get the device node by deviceId
					device = resolveDeviceIdToCoreNode(session, deviceId);
					deviceId = device.eval("~device/driver/device/object_identifier");
				}
			} else {
				//try to get the device node by using the node
				device = node.findMyDevice();
			}
			int serviceType = SERVICE_UNKNOWN;
			if (device != null) {
				serviceType = getServiceType(device);
			} else {
				//can't resolve the device node.  need to figure out the service by the 
				//id's prefix.
				if ( deviceId.startsWith("mac:")) {
					serviceType = BACNET_SERVICE;
				} else if (deviceId.startsWith("cmnet:")) {
					serviceType = CMNET_SERVICE;
				}
			}

            // The dead list on the connection's client service is cleared before every status
            // request, whatever the service type.
            CommUtility.clearDeadList(connection.getClientService());
            switch (serviceType) {
			case BACNET_SERVICE:
				if (connection.getClientService() instanceof BACnetClientService) {
					// When the device came from the node rather than args, the BACnet object
					// identifier is read from the node's device here.
					if (deviceId.length() == 0) {
						deviceId = node.eval("~device/driver/device/object_identifier");
					} 
					return getBACnetModuleStatus(connection, deviceId);
				} else {
					return "Connection type <" + connection.getName() + "> does not match parameters.";
				}
			case CMNET_SERVICE:
				if (connection.getClientService() instanceof CMnetClientService) {
					int site = 0;
					int gateway = 0;
					int module = 0;
					if (deviceId.startsWith("cmnet:")) {
						return "Sorry cmnet: parsing has not been implemented.  Use device id or set cmnet address.";
					} else {
						// Reached only with a resolved device: mac: ids select BACnet and cmnet:
						// ids return above, so the address comes from the device's SGMP values.
						CmnetAddressInfo addr = new CmnetAddressInfo();
						device.getSGMP(addr);
						site = addr.site;
						gateway = addr.gateway;
						module = addr.module;
					}
					return getCMnetModuleStatus(connection, site, gateway, module);
				} else {
					return "Connection type <" + connection.getName() + "> does not match parameters.";
				}
			case CCN_SERVICE:
				if (device != null)
				{
					// The CCN bus is the network number of the device's network, and the element
					// is the device's MAC address, or 0 if unset.
					int bus = ((CoreNetwork)device.findMyNetwork()).getNetworkNumber();
					int element = device.getIntAttribute(CoreNode.MAC_ADDRESS, 0);
					return getCcnModuleStatus(connection, bus, element);
				} else
				{
					throw new CJException("Must be located on a CCN HW device or below to get a modstat.");
				}
			// Unknown service types, including devices whose access type is not recognised, return
			// a message instead of throwing.
			default:
				return "Service type can not be determined to get modstat for " + node;
			}
		} finally {
			if (session != null) session.close();
		}
	}
}
