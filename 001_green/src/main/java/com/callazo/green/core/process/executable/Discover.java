package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.DeviceAndObjectCache;
import com.callazo.green.core.data.EquipmentDefinitionBuilder;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CoreCommandBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessInterruptException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Autodiscovery for BACnet networks.
 *
 */
public class Discover extends CoreCommandBase
{
	/**
	 * Connection to discover.
	 */
	private Connection connection;
	/**
	 * Structure for audit log.
	 */
	private AuditLog auditLog;
	/**
	 *  The BACnet view of our own device.
	 */
	private BACnetDevice device;

	/**
	 * The data session that doesn't have FDS.
	 */
	private CoreDataSession noFDSSession;

	public static final CoreProcInfo info = new CoreProcInfo();
	static
	{
		info.userType = CoreProcInfo.USERTYPE_NORMAL;
		info.helpType = CoreProcInfo.HELPTYPE_COMMON;
		info.userPriv = PrivilegeSet.FUNC_MANUAL_CMD_ADV_FIELD;
		info.description = "Autodiscovery for BACnet networks.";
		info.usage =
			"Available options:\r\n" +
			"discover sites ...............discover all reachable sites (only one for now)\r\n" +
			"discover networks ............discover all networks at all sites (only one now)\r\n" +
			"discover devices .............discover devices under all networks\r\n" +
			"discover devices <network> ...discover devices under the given network number\r\n" +
			"discover devices here ........discover devices under the current node\r\n" +
			"discover objects .............discover objects under all devices\r\n" +
			"discover objects <device> ....discover objects under the given device number\r\n" +
			"discover objects here ........discover objects under the current node\r\n" +
			"discover create objects ..... uses object-list under driver and creates object nodes\r\n" +
			"discover manual <type> <instance> ... creates object node under current device\r\n";
	}

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	public int commandMain()
	{
		int retCode;
		try
		{
			// Both the connection and our own device are resolved before the arguments are
			// checked, so a missing connection fails even a usage request.
			connection = findAConnection();
			device = getDevice();
		}
		catch (CJException e)
		{
			stderr.println("BACnet IP Connection is not available. " + e.getMessage());
			return 1;
		}

		if (args.length < 2)
		{
			return usageError();
		}

		openDataSession();
		// Audit is turned off on the command's session; changes made through the no-FDS session
		// are recorded through auditLog.
		getCurrentNode().getSession().setAuditEnabled(false);
		try {
			// A second session is opened with its field data session closed; nodes are built there
			// and then mirrored into the command's session.
			noFDSSession = CoreDataSession.open(getCurrentNode().getSession());
			noFDSSession.closeFieldDataSession();
			
			if (args[1].equals("sites"))
			{
				auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Sites");
				retCode = doSites();
			}
			else if (args[1].equals("networks"))
			{
				auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Networks");
				retCode = doNetworks();
			}
			else if (args[1].equals("devices"))
			{
				auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Devices");
				retCode = doDevices();
			}
			else if (args[1].equals("objects"))
			{
				auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Discovering Objects");
				retCode = doObjects();
			}
			else if (args[1].equals("create"))
			{
				auditLog = AuditLog.beginTransaction(getUser().getOperator(), null, "Creating objects");
				retCode = doCreateObjects(getCurrentNode());
			}
			else if (args[1].equals("manual"))
			{
				// Consumes "manual" so the next two integer arguments are the object type and
				// instance.
				nextStringArg(""); // "manual"
				if (!getCurrentNode().isInCategory(4352))
				{
					stderr.println("You must be on the device node before executing this command.");
					// Returns 0 even though nothing was created.
					return CoreProcess.EXEC_OK;
				}

				int type = nextIntArg(0);
				int instance = nextIntArg(0);
				auditLog = AuditLog.beginTransaction(getUser().getOperator(), null,
						"Creating discovered object manually.");
				try
				{
					findOrMakeObjectNode(getCurrentNode(), type, instance);
				}
				catch (CJException e)
				{
					stderr.println("Could not create object node. ");
				}
				retCode = 0;
			}
			else
			{
				retCode = usageError();
			}
			// auditLog stays null when the subcommand is unknown, because no transaction is begun
			// in that case.
			if (auditLog != null)
				auditLog.close();
			return retCode;

		} catch (CoreDatabaseException ex) {
			stdout.println("Can't obtain a database session to create nodes in. " + ex.getMessage());
			return -1;
		} finally {
			// Closed on every path, including the early returns above.
			if (noFDSSession != null)
				noFDSSession.close();
		}
	}

	private int doSites()
	{
		return discoverSites();		
	}

	private int doNetworks()
	{
		return discoverNetworks();		
	}

	private int doDevices()
	{
		if (args.length > 2 && args[2].equals("here"))
		{
			try
			{
				CoreNode currentNode = getParent().getCurrentNode();

				// Make sure the current node is a network node
				if (!currentNode.isInCategory(32768))
					throw new CJException("");

				// A network node without LAST_SCAN was not created by discovery and is rejected.
				if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null)
					throw new CJException("");

				// Uses the network number stored on the node, not its name.
				return discoverDevices(currentNode.getIntAttribute(CoreNode.NETWORK_NUMBER));
			}
			catch (CJException e)
			{
				stderr.println("discover: \"here\" is not a discovered network");
				return 2;
			}
		}
		else if (args.length > 2)
		{
			try
			{
				return discoverDevices(Integer.parseInt(args[2]));
			}
			catch (NumberFormatException e)
			{
				stderr.println("discover error: " + e.getMessage());
				return 2;
			}
		}
		return discoverDevices();
	}

	private int doObjects()
	{
		if (args.length > 2 && args[2].equals("here"))
		{
			try
			{
				CoreNode currentNode = getParent().getCurrentNode();

				// Make sure the current node is a hardware device node
				if (!currentNode.isInCategory(4096))
				{
					throw new CJException("\"here\" node " + currentNode.getFullPath() +
							"is not a hardware device");
				}

				// Only devices created by discovery carry LAST_SCAN.
				if (currentNode.getAttribute(CoreNode.LAST_SCAN) == null)
				{
					throw new CJException("\"here\" node " + currentNode.getFullPath() +
							"is not a discovered device");
				}

				return discoverObjects(currentNode.getIntAttribute(CoreNode.INSTANCE_NUMBER));
			}
			catch (CoreDatabaseException e)
			{
				stderr.println("discover: use of \"here\" implies that this process is running directly" +
						" under a process that has a current database session - this is apparently not " +
						"the case: " + e);
			}
			catch (CJException e)
			{
				stderr.println("discover: " + e.getMessage());
			}
			return 2;
		}
		else if (args.length > 2)
		{
			try
			{
				return discoverObjects(Integer.parseInt(args[2]));
			}
			catch (NumberFormatException e)
			{
				stderr.println("discover: the number \"" + args[2] + "\" given for the device number is not a valid number format");
				return 2;
			}
		}
		return discoverObjects();
	}

	/**
	 * Command line wrapper to find or create at least one site in the system tree.
	 * @return Error code.
	 */
	private int discoverSites()
	{
		try {
			if (isStaticBindingEnabled())
				return 0;

			findOrMakeSiteNode();
			stdout.println("Committing changes to database...");
			noFDSSession.commit();
			stdout.println("Done.");
			return 0;
		}
		catch (CJException e)
		{
			stderr.println("discover: error creating site node: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Find a connection that we can use to discover from.
	 * @return connection to use
	 * @throws CJException if there is no connection or the connection is broken.
	 */
	private Connection findAConnection() throws CJException
	{
		Connection connection = null;
		// Only a monitored BACnetIPConnection counts. The first one found is used, and if it is
		// not connected the command fails without trying any others.
		Iterator iter = ConnectionManager.getConnectionsIterator();
		while (iter.hasNext())
		{
			connection = (Connection) iter.next();
			// Exact class match, so subclasses of BACnetIPConnection are never chosen.
			if (connection.getClass() == BACnetIPConnection.class &&	((BACnetIPConnection)connection).isMonitored())
			{
				if (connection.getState() != Connection.CONNECTED)
				{
					throw new CJException(connection.getName() + " is not connected");
				}

				return connection;
			}
		}
		throw new CJException("No BACnetIP Connections in the system.  AutoDiscovery is not available.");
	}

	private BACnetDevice getDevice()
	{
		return ((BACnetClientService) connection.getClientService()).getProtocol().getDevice();
	}

	private boolean isStaticBindingEnabled()
	{
		if (device.getStaticBindingSetting())
		{
			stdout.println("Unable to discover when static binding enabled");
			return true;
		}
		return false;
	}

	/**
	 * Command line wrapper for discoverNetworks(). Catches the CJException and prints
	 * a message. 
	 * @return Error code.
	 */
	private int discoverNetworks()
	{
		try {
			if (isStaticBindingEnabled())
				return 0;

			CoreNode site = findOrMakeSiteNode();
			List startingList = site.getChildrenByCategory(32768);
			stdout.println("Started with " + startingList.size() + " known networks.");
			auditLog.addDetail("Started with " + startingList.size() + " known networks.");

			((BACnetClientService) connection.getClientService()).getClientHelper().sendWhoIsRouter(-1);
			stdout.println("Searching...");
			pause(2000);

			List networkBindings = device.getNetworkBindings();
			// Networks are created in ascending network number order.
			Collections.sort(networkBindings, new NetworkBindingsComparator());
			for (Iterator iter = networkBindings.iterator(); iter.hasNext();)
			{
				BACnetAddress binding = (BACnetAddress) iter.next();
				findOrMakeNetworkNode(binding.getNetwork());
			}

			List endingList = site.getChildrenByCategory(32768);
			stdout.println("Ended with " + endingList.size() + " known networks.");
			auditLog.addDetail("Ended with " + endingList.size() + " known networks.");
			
			return 0;
		}
		catch (CJException e)
		{
			stderr.println("discover: error creating network node(s): " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Command line wrapper for discoverDevices(). Catches the CJException and prints
	 * a message.
	 * @return Error code.
	 */
	private int discoverDevices()
	{
		if (isStaticBindingEnabled())
			return 0;
		
		// Networks are refreshed first; its return code is ignored, so device discovery continues
		// even if network discovery failed.
		discoverNetworks();
		try
		{
			CoreNode site = findOrMakeSiteNode();
			for (Iterator iter = site.getChildrenByCategory(32768).iterator(); iter.hasNext();)
			{
				checkAbort();
				CoreNode network = (CoreNode) iter.next();
				discoverDevices(network.getIntAttribute(CoreNode.NETWORK_NUMBER));
			}
			return 0;
		}
		catch (CoreProcessInterruptException e)
		{
			stderr.println("discovery interrupted by user.");
			return 2;
		}
		catch (CJException e)
		{
			stderr.println("discover error: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Command line wrapper for discoverDevices(). Catches the CJException and prints
	 * a message.
	 * @return Error code.
	 */
	private int discoverDevices(int network)
	{
		try {
			if (isStaticBindingEnabled())
				return 0;

			CoreNode networkNode = findOrMakeNetworkNode(network);
			List startingList = networkNode.getChildrenByCategory(4352);
			stdout.println("Started with " + startingList.size() + " known devices on network " + network + ".");
			auditLog.addDetail("Started with " + startingList.size() + " known devices on network " + network + ".");

			// Who-Is to every instance (-1, -1) on this network; the cache is read only after the
			// pause lets I-Am replies arrive.
			sendWhoIs(network, -1, -1);
			stdout.println("Searching...");
			pause(3000);

			List bindings = device.getAddressBindings();
			// Sorted by device id, so devices are created and reported in ascending instance
			// order.
			Collections.sort(bindings, new AddressBindingComparator());
			for (Iterator iter = bindings.iterator(); iter.hasNext();)
			{
				BACnetAddressBinding binding = (BACnetAddressBinding) iter.next();

				BACnetAddress address = binding.getAddress();
				// The address-binding cache holds devices from every network, so only those on the
				// requested network are kept.
				if (address.getNetwork() != network)
					continue;
				int instance = BACnet.getObjidInstance(binding.getDevid());

				// Skips bindings whose instance is -1 or 0x3FFFFF, the BACnet wildcard instance,
				// so no node is made for an unconfigured device.
				if (instance != -1 && instance != 0x3fffff)
				{
					CoreNode deviceNode = findOrMakeDeviceNode(network, instance, address.getMacAddress());
					stdout.println("Found " + deviceNode.getAttribute(CoreNode.DISPLAY_NAME));
					auditLog.addDetail("Found " + deviceNode.getAttribute(CoreNode.DISPLAY_NAME));
				}
			}

			List endingList = networkNode.getChildrenByCategory(4352);
			stdout.println("Ended with " + endingList.size() + " known devices on network " + network + ".");
			auditLog.addDetail("Ended with " + endingList.size() + " known devices on network " + network + ".");
			return 0;
		}
		catch (CJException e)
		{
			stderr.println("discover: error creating device node(s): " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Command line wrapper for discoverObjects().  Catches the CJException and
	 * prints a message.
	 * @return Error code.
	 */
	private int discoverObjects()
	{
		try
		{
			if (isStaticBindingEnabled())
				return 0;

			// Runs the full network and device pass before walking every device for objects.
			discoverDevices();

			CoreNode site = findOrMakeSiteNode();
			for (Iterator networks = site.getChildrenByCategory(32768).iterator(); networks.hasNext();)
			{
				checkAbort();
				CoreNode network = (CoreNode) networks.next();
				for (Iterator devices = network.getChildrenByCategory(4352).iterator(); devices.hasNext();)
				{
					checkAbort();
					CoreNode deviceNode = (CoreNode) devices.next();
					int device = deviceNode.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
					stdout.println("trying device " + device);
					discoverObjects(device);
				}
			}
			return 0;
		}
		catch (CoreProcessInterruptException e)
		{
			stderr.println("discovery interrupted by user.");
			return 2;
		}
		catch (CJException e)
		{
			stderr.println("discover: error discovering objects: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Command line wrapper for discoverObjects(). Catches the CJException and prints
	 * a message. 
	 * @return Error code.
	 */
	private int discoverObjects(int device)
	{
		try
		{
			if (isStaticBindingEnabled())
				return 0;

			stdout.println("Binding to device " + device + "...");

			// object type 8 is the BACnet device object
			BACnetAddressBinding binding = this.device.getAddressBinding(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, device), 0);
			if (binding == null)
			{
				sendWhoIs(0xffff, device, device);
				binding = this.device.getAddressBinding(BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, device), 3);
				if (binding == null)
				{
					stderr.println("Error - unable to bind to the device " + device);
					auditLog.addDetail("Error - unable to bind to the device " + device);
					return 2;
				}
			}

			// The device node path is built from the bound network number, so the device must
			// already have been discovered under that network.
			int network = binding.getAddress().getNetwork();

			CoreNode deviceNode =
			getNode(getCurrentNode(), "/trees/network/discovered/network" + network + "/device" + device);
			return doCreateObjects(deviceNode);

		}
		catch (CJException e)
		{
			stderr.println("discover error: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Do the actual work of creating objects using the object-list.
	 * @param deviceNode The device node.
	 * @return Completion code.
	 */
	private int doCreateObjects(CoreNode deviceNode)
	{
		try {
			// The object list is uploaded into the driver's object_list node, and each child of
			// that node holds one object identifier.
			CoreNode objectListNode = getNode(deviceNode, "driver/device/object_list");
			stdout.println("Reading Object List (this may take a while)...");
			auditLog.addDetail("Read Object List for device " + device);
			upload(objectListNode);
			Iterator iter = objectListNode.getChildren().iterator();
			if (!iter.hasNext())
			{
				stdout.println("No objects found.");
				auditLog.addDetail("No objects found.");
			}
			else
			{
				stdout.println("Processing Object List...");
				while (iter.hasNext())
				{
					checkAbort();
					CoreNode object = (CoreNode) iter.next();
					int oid = BACnet.stringToInt(object.getValueString());
					int type = BACnet.getObjidType(oid);
					int instance = BACnet.getObjidInstance(oid);

					// skip the device object itself
					if (type != 8)
					{
						CoreNode node = findOrMakeObjectNode(deviceNode, type, instance);
						stdout.println("Found " + node.getAttribute(CoreNode.DISPLAY_NAME));
						auditLog.addDetail("Found " + node.getAttribute(CoreNode.DISPLAY_NAME));
					}
				}
				// Resets the cache only when at least one list entry was processed.
				DeviceAndObjectCache.resetCache();
			}
			stdout.println("Done.");
			return 0;
		} catch (CJException e) {
			stderr.println("discover error: " + e.getMessage());
			return 2;
		}
	}

	/**
	 * Find or create a site node in the system tree.
	 * @return The site node.
	 * @throws CJException if something goes wrong.
	 */
	private CoreNode findOrMakeSiteNode() throws CJException
	{
		CoreNode root = noFDSSession.getRoot();
		// The discovered site lives at a fixed path; a missing path is treated as "not yet
		// created".
		CoreNode site = tryToGetNode(root, "/trees/network/discovered");
		if (site == null)
		{
			//create node under network tree 
			site = makeNode(getNode(root, "/trees/network"), "/defs/core/discoveryclones/site", "discovered", null);
			site.setIntAttribute(CoreNode.LAST_SCAN, 0);
			((CoreSiteNode)site).setTimeZone(CJTimeZone.getTZId(TimeZone.getDefault().getDisplayName()), false);
			auditLog.addDetail(site.getFullPath() + " added");
			// Ensures every new site has network 0, the local network.
			findOrMakeNetworkNode(0);		// make sure at least a local network exists for the site
		}
		return site;
	}


	/**
	 * Find or create a network node in the site node under the network tree.
	 * @param networkNumber The number of the network to find or create.
	 * @return The network node.
	 * @throws CJException if something goes wrong.
	 */
	private CoreNode findOrMakeNetworkNode(int networkNumber) throws CJException
	{
		CoreNode site = findOrMakeSiteNode();
		if (site.hasChild("network" + networkNumber))
		{
			CoreNode network = site.evalToNode("network" + networkNumber);
			return network;

		}
		CoreNode network = makeNode(site, "/defs/core/discoveryclones/bacnet_network", "network" + networkNumber, networkNumber == 0 ? "Local Network" : "Network " + networkNumber);
		// Points the network's connection reference at the connection this command found.
		network.getChild("~connection").setAttribute(CoreNode.TARGET, connection.getConnectionPath());
		network.setAttribute(CoreNode.NETWORK_NUMBER, Integer.toString(networkNumber));
		network.setIntAttribute(CoreNode.LAST_SCAN, 0);
		auditLog.addDetail(network.getFullPath() + " added");
		noFDSSession.commit();
		return network;
	}

	/**
	 * Find or create a device node.
	 * @param networkNumber The number of the network to find or create.
	 * @param deviceNumber The number of the device to find or create.
	 * @param macAddress The MAC address of the device.
	 * @return The device node.
	 * @throws CJException if something goes wrong.
	 */
	private CoreNode findOrMakeDeviceNode(int networkNumber, int deviceNumber, byte[] macAddress) throws CJException
	{
		CoreNode network = findOrMakeNetworkNode(networkNumber);
		CoreNode device = null;
		if (network.hasChild("device" + deviceNumber))
		{
			device = network.evalToNode("device" + deviceNumber);
		}
		else
		{
			device = makeNode(network, "/defs/core/discoveryclones/bacnet_device", "device" + deviceNumber, "Device " + deviceNumber);
			device.setAttribute(CoreNode.INSTANCE_NUMBER, Integer.toString(deviceNumber));
			// A one-byte MAC is taken as MS/TP, and this also marks the whole network node's media
			// type.
			if (macAddress.length == 1)
			{
				network.setAttribute(CoreNode.MEDIA_TYPE, MediaType.MS_TP.toString());
				device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.MS_TP, 47808));
			}
			else if (macAddress.length != 6)
			{
				device.setAttribute(CoreNode.MAC_ADDRESS, CoreOctetStringNode.byteArrayToString(macAddress));
			}
			else if (macAddress[4] == (byte)0xba && macAddress[5] == (byte) 0xc0)
			{
				network.setAttribute(CoreNode.MEDIA_TYPE, MediaType.BACNET_IP.toString());
				device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.BACNET_IP, 47808));
			}
			else
			{
				network.setAttribute(CoreNode.MEDIA_TYPE, MediaType.ETHERNET.toString());
				device.setAttribute(CoreNode.MAC_ADDRESS, CJCommUtility.createMacAddressString(macAddress, MediaType.ETHERNET, 47808));
			}
			device.setIntAttribute(CoreNode.LAST_SCAN, 0);

			// A null driver name aborts the device before the driver, object identifier and scan
			// time are set, but the cloned device node is already in the tree.
			String realDriverName = ((CoreHWDevice)device).getLatestDriverDefinition();

			if (realDriverName == null)
			{
				throw new CJException("Could not locate a driver of name 'drv_discovered_*'" +
									 " to create device with.  Locate one and put it in your drivers directory.  Then try again.");
			}

			CoreBACnetEquipmentNode driver = (CoreBACnetEquipmentNode) device.getChild("driver");

			// Turns audit off on the root session only while the driver definition is swapped,
			// then turns it back on.
			CoreDataSession.getRootSession().setAuditEnabled(false);
			driver.setDefinition(realDriverName);
			CoreDataSession.getRootSession().setAuditEnabled(true);

			CoreNode driverdevice = driver.getChild("device");
			// Sets the driver's device object identifier to type 8 (device) with this instance,
			// for example "8:1201".
			driverdevice.evalAndSet("object_identifier.value", "8:" + deviceNumber);
			driverdevice.setIntAttribute(CoreNode.LAST_SCAN, 0);
			auditLog.addDetail(device.getFullPath() + " added");
		}

		// Commits the no-FDS session before the node is looked up in the command's original
		// session, so a newly cloned device is visible there.
		noFDSSession.commit();

		// now do the same work on the copy of the output in the CommandBase's original session, if needed
		CoreNode originalSessionDevice = getCurrentNode().getSession().getCorrespondingCoreNode(device);
		updateDeviceNode(originalSessionDevice, deviceNumber);
		getCurrentNode().getSession().commit();

		// Both sessions are committed here, so each call persists its own device even if a later
		// device in the same loop fails.
		return device;
	}

	/**
	 * Polish off a device node, setting display names, etc.
	 * @param device The device node.
	 * @param deviceNumber The number of the device to find or create.
	 * @throws CoreExpressionException if something goes wrong.
	 * @throws CJDataValueException if something goes wrong.
	 */
	private void updateDeviceNode(CoreNode device, int deviceNumber)
			throws CoreExpressionException, CJDataValueException
	{
		final String deviceName = uploadString(device, "driver/device/object_name");
		device.evalAndSet(".display-name", deviceName);
		device.evalAndSet("driver/device.display-name", deviceName);
	}

	/**
	 * Find or create an object node as a child of the given device node.
	 * @param originalDeviceNode The device node to create under (from the command's original session).
	 * @param type The type of the object to find or create.
	 * @param instance The instance of the object to find or create.
	 * @return The object node.
	 * @throws CJException if something goes wrong.
	 */
	private CoreNode findOrMakeObjectNode(CoreNode originalDeviceNode, int type, int instance) throws CJException
	{
		// The node is taken from the command's original session, so it is mapped into the no-FDS
		// session before children are created.
		CoreNode deviceNode = noFDSSession.getCorrespondingCoreNode(originalDeviceNode);

		String typeName = BACnet.objectTypeIntToString(type).toLowerCase();
		String objectName = typeName + instance;
		// If the type name begins with a digit, the name becomes "T<type>_<instance>", so a
		// reference name never starts with a digit.
		if (Character.isDigit(objectName.charAt(0)))
			objectName = "T" + typeName + "_" + instance;

		CoreNode driverNode = deviceNode.getChild("driver");
		CoreNode object = null;
		if (driverNode.hasChild(objectName))
		{
			object = driverNode.evalToNode(objectName);
		}
		else
		{
			// The model prototype path is chosen by makeMbNameFromType; unlisted types fall back
			// to the generic object model.
			object = makeObjectNode(driverNode, "/defs/cbs/modeled/bacnet/" + makeMbNameFromType(type) + "/data/%cb_referencename", objectName, objectName);
			object.evalAndSet("object_identifier.value", BACnet.intToString(BACnet.makeObjid(type, instance)));
			object.setIntAttribute(CoreNode.LAST_SCAN, 0);
			auditLog.addDetail(object.getFullPath() + " added");
		}

		// Committed first so the original session can find the new object node before its display
		// name is uploaded.
		noFDSSession.commit();
		// now do the same work on the copy of the output in the CommandBase's original session, if needed
		CoreNode originalSessionObject = getCurrentNode().getSession().getCorrespondingCoreNode(object);
		updateObjectNode(originalSessionObject, type, instance);
		getCurrentNode().getSession().commit();

		return object;
	}

	/**
	 * Add an object name to an object node.
	 * @param object The object node.
	 * @param type The type of the object for this node.
	 * @param instance The instance of the object for this node.
	 * @throws CoreExpressionException if something goes wrong.
	 * @throws CJDataValueException if something goes wrong.
	 */
	private void updateObjectNode(CoreNode object, int type, int instance) throws CoreExpressionException, CJDataValueException
	{
		final String displayName = uploadString(object, "object_name");
		object.evalAndSet(".display-name", displayName);
	}

	//
	// Utility Methods
	//

	/**
	 * Wrapper for evalToNode().
	 * @param relativeTo Starting point for expression evaluation.
	 * @param path Expression to evaluate.
	 * @return Resulting node.
	 * @throws CoreExpressionException if something goes wrong.
	 */
	private CoreNode getNode(CoreNode relativeTo, String path) throws CoreExpressionException
	{
		return relativeTo.evalToNode(path);
	}

	/**
	 * Wrapper for evalToNode(). No exception will be thrown.
	 * @param relativeTo Starting point for expression evaluation.
	 * @param path Expression to evaluate.
	 * @return Resulting node, or null if there's an exception.
	 */
	private CoreNode tryToGetNode(CoreNode relativeTo, String path)
	{
		try
		{
			return getNode(relativeTo, path);
		}
		catch (CJException e)
		{
			return null;
		}
	}

	/**
	 * Create a child of the given parent.
	 * @param parent Parent node.
	 * @param prototypePath Path of prototype node (which must exist).
	 * @param referenceName See next parameter for use, name of new node.
	 * @param displayName If not null, sets the display name for the new node.
	 * @return The new node.
	 * @throws CoreExpressionException if something goes wrong.
	 * @throws CJDataValueException if something goes wrong.
	 */
	private CoreNode makeNode(CoreNode parent, String prototypePath, String referenceName, String displayName) throws CoreExpressionException, CJDataValueException
	{

		CoreNode prototype = parent.evalToNode(prototypePath);
		CoreNode child = prototype.clone(parent, referenceName);
		if (displayName != null)
			child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
		return child;
	}

	/**
	 * Create a object child of the given parent and fixup the definition attributes.
	 * @param parent Parent node.
	 * @param prototypePath Path of prototype node (which must exist).
	 * @param referenceName See next parameter for use, name of new node.
	 * @param displayName If not null, sets the display name for the new node.
	 * @return The new node.
	 * @throws CoreExpressionException if something goes wrong.
	 * @throws CJDataValueException if something goes wrong.
	 */
	private CoreNode makeObjectNode(CoreNode parent, String prototypePath, String referenceName, String displayName) throws CoreExpressionException, CJDataValueException
	{

		CoreNode prototype = parent.evalToNode(prototypePath);
		CoreNode child = prototype.clone(parent, referenceName);
		EquipmentDefinitionBuilder edb = new EquipmentDefinitionBuilder(parent.getSession());
		// Object nodes also need their model definition attributes fixed after cloning; plain
		// nodes made by makeNode skip this step.
		edb.fixupMbDefinitionAttributes(prototype, child);
		if (displayName != null)
			child.setAttribute(CoreNode.DISPLAY_NAME, displayName);
		return child;
	}

	/**
	 * Wrapper for the client helper's sendWhoIs().
	 * @param network Network to ask on.
	 * @param deviceLow Args passed directly to the client helper.
	 * @param deviceHigh Args passed directly to the client helper.
	 */
	private void sendWhoIs(int network, int deviceLow, int deviceHigh)
	{
		((BACnetClientService) connection.getClientService()).getClientHelper().sendWhoIs(network, deviceLow, deviceHigh);
	}

	/**
	 * Uploads the given node.
	 * @param node Node to upload.
	 * @return True if successful, false if not.
	 */
	private boolean upload(CoreNode node)
	{
		boolean ret = false;
		try
		{
			// Marks the value as downloaded before makeFresh, so the read comes from the device
			// and not a pending write.
			node.setValueDownloadComplete();
			// Returns false both when makeFresh fails and when it throws.
			ret = node.makeFresh(3);
		}
		catch (Exception e)
		{
			stderr.println("Error during upload of " + node + " Exception: "+ e.getMessage());
		}
		return ret;
	}

	/**
	 * Uploads a node and gets its value string.
	 * @param relativeTo Node to start expression evaluation.
	 * @param expression Expression to evaluate.
	 * @return The string "???" on error, or the value string on success.
	 * @throws CoreExpressionException if something goes wrong.
	 */
	private String uploadString(CoreNode relativeTo, String expression) throws CoreExpressionException
	{
		return uploadString(relativeTo.evalToNode(expression));
	}

	/**
	 * Uploads a node and gets its value string.
	 * @param node Node to upload.
	 * @return The string "???" on error, or the value string on success.
	 */
	private String uploadString(CoreNode node)
	{
		try
		{
			node.setValueDownloadComplete();
			// Returns "???" when the fresh read fails or throws, so a display name is always set
			// even when the device does not answer.
			return node.makeFresh(3) ?
					node.getValueString() : "???";
		}
		catch (Exception e)
		{
			stderr.println("Error during makefresh of " + node + " Exception: " + e.getMessage());
			return "???";
		}
	}

	private static String makeMbNameFromType(int type)
	{
		switch (type)
		{
			case 0:
				return "M$MBAI";
			case 1:
				return "M$MBAO";
			case 2:
				return "M$MBAV";
			case 3:
				return "M$MBBI";
			case 4:
				return "M$MBBO";
			case 5:
				return "M$MBBV";
			case 6:
				return "M$MBCAL";
			case 7:
				return "M$MBCMD";
			case 8:
				return "M$MBDEV";
			case 9:
				return "M$MBEE";
			case 10:
				return "M$MBFIL";
			case 11:
				return "M$MBGRP";
			case 12:
				return "M$MBLOOP";
			case 13:
				return "M$MBMSI";
			case 14:
				return "M$MBMSO";
			case 15:
				return "M$MBNC";
			case 16:
				return "M$MBPRG";
			// Only type numbers 0 to 20 have a specific model.
			case 17:			// schedules map to the binary schedule model
				return "M$MBSCHED$Binary";
			case 18:
				return "M$MBAVG";
			case 19:
				return "M$MBMSV";
			case 20:
				return "M$MBTREND";
		}
		// Default object
		return "M$MBOBJ";
	}

	/**
	 * Sleep, and occasionally check to see if the user has typed control-C.
	 *
	 * @param ms Amount of time to sleep.
	 */
	private void pause(int ms)
	{
		// Sleeps in 500 ms steps and checks for an abort before each step. Integer division drops
		// any remainder: 3000 ms gives 6 steps, and 1200 ms gives 2 steps, or 1000 ms in all.
		checkAbort();
		if (ms <= 500) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException iex) {}
		} else {
			for (int i = 0; i < (ms/500); i++) {
			checkAbort();
			try {
				Thread.sleep(500);
			} catch (InterruptedException iex) {}
			}
		}
	}

//
// Inner Classes
//

	/**
	 * Comparator for BACnet Address Bindings.
	 */
	private static class AddressBindingComparator
		implements Comparator
	{
		public int compare(Object a, Object b)
		{
			BACnetAddressBinding first = (BACnetAddressBinding) a;
			BACnetAddressBinding next = (BACnetAddressBinding) b;

			int instanceA = first.getDevid();
			int instanceB = next.getDevid();
			// Orders bindings by raw device id; since the object type bits are the same for all
			// devices, this orders them by instance.
			return instanceA - instanceB;
		}
	}

	/**
	 * Comparator for BACnet Network Bindings.
	 */
	private static class NetworkBindingsComparator
		implements Comparator
	{
		public int compare(Object a, Object b)
		{
			BACnetRouterAddress first = (BACnetRouterAddress) a;
			BACnetRouterAddress next = (BACnetRouterAddress) b;

			int instanceA = first.getNetwork();
			int instanceB = next.getNetwork();
			// Orders by network number, smallest first.
			return instanceA - instanceB;
		}
	}
}
