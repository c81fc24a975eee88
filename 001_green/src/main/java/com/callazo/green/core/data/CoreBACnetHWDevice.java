package com.callazo.green.core.data;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommUtility;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.core.comm.connection.ConnectionInitializationException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionType;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents a BACnet protocol device
 */
public class CoreBACnetHWDevice extends CoreHWDevice
{
	/**
	 * Each flag below is cached on first successful lookup and never refreshed for the life of
	 * this object; null means not yet computed.
	 */
	private Boolean  supportsCache = null;
	private Boolean  supportsCacheForwarding = null;
	private Boolean  cacheEnabled = null;
	private Boolean  supportsMultiFileReads = null;
	private Buffer.Endian endian = null;

	private final static CJTrace trace = new CJTrace(CoreBACnetHWDevice.class);

	/**
	 * Device id schemes read from the driver limits; only the "(net+1000)*100+addr" text is
	 * matched, ignoring case, and anything else is treated as net*100+addr.
	 */
	private static final String NET_PLUS_1K = "(net+1000)*100+addr";
	private static final String NET_X_100 = "net*100+addr";

	public CoreBACnetHWDevice(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}

	@Override
	public String getDeviceType(boolean forDisplay)
	{
		return forDisplay ? BACnet.objectTypeIntToString(8)
		                  : CJIO.numToString(8);
	}

	@Override
	public void markForDownload(boolean memory, boolean parameters, boolean schedules, boolean bbmd, boolean upload, boolean version)
	{
		// Devices already marked for delete are never queued for download.
		if (getMarkedForDelete())
			return;
		try
		{
			String accessType = getAttribute(ACCESS_TYPE, "none");
			if (accessType.equals("mpx1"))
			{
				if (trace.detail)
					trace.info("Marking for download: "+getFullPath());
				// Only "mpx1" access passes the memory, parameter, bbmd, upload and version flags
				// through; "bacnet" access marks schedules only, and any other access type marks
				// nothing.
				DownloadServiceUtility.markForDownload(this, true, memory, parameters, schedules, bbmd, upload, version);
			}
			else if (accessType.equals("bacnet"))
				DownloadServiceUtility.markForDownload(this, true, false, false, schedules);
		}
		catch (DownloadIllegalOperationException ex)
		{
			String msg = "Cannot mark device \"" + getFullPath() + "\" for download: ";
			if (trace.general)
				trace.error(msg, ex);
			getSession().logError(ErrorNumber.DEVICE_OPERATION_FAILED, msg + ex);
		}
	}

	/**
	 * @return true for devices known to support caching as described by presence of cache_info node on driver_info for this driver
	 */
	public boolean supportsCache()
	{
		// Only node type 233 can report cache support; other types return false without consulting
		// or filling the cached flag.
		if (this.getNodeType() == 233)
		{
			try
			{
				if (supportsCache != null)
					return supportsCache;
				CoreNode driverInfo = this.getDriverInfoNode();
				supportsCache = driverInfo.hasChild("cache_info");
				return supportsCache;
			}
			catch (CoreNotFoundException e)
			{
				if (trace.general)
					trace.error("Couldn't get driver_info node for "+this, e);
				// A missing driver_info node is cached as false, so later calls do not retry the
				// lookup.
				supportsCache = Boolean.FALSE;
				return false;
			}
		}
		else
			return false;
	}  	
	
	public boolean supportsMultiFileReads()
	{
		if (supportsMultiFileReads == null)
		{
			try
			{
				CoreNode protocol = getBacnetProtocolNode();
				// When the flag node is absent, false is returned without caching, so the lookup
				// repeats on every call.
				if (!protocol.hasChild("supports_readfilemultiple"))
					return false;
				CoreNode valNode = protocol.getChild("supports_readfilemultiple");
				BooleanData bd = valNode.asBoolean();
				supportsMultiFileReads = new Boolean(bd.getValue());
			}
			catch (CJException e)
			{
				if (trace.on)
					trace.error("Could not find device or protocol node or value for 'supports_readfilemultiple' is invalid. ", e);
				supportsMultiFileReads = Boolean.FALSE;
			}
		}
		// Any CJException, including a bad boolean value, leaves the cache set to false.
		return supportsMultiFileReads.booleanValue();	
	}

	public CoreEnumeratedNode getAutoDeviceIdSchemeNode() throws CJException
	{
			// The child holds a path expression, evaluated relative to this device to reach the
			// actual enumerated node.
			CoreNode pathNode = getBacnetProtocolNode().getChild("auto_device_id_scheme_path");
			CoreEnumeratedNode enumNode = (CoreEnumeratedNode)evalToNode(pathNode.getValueString());
			return enumNode;
	}

	public CoreNode getAutoDeviceIdBaseNode() throws CJException
	{
			CoreNode pathNode = getBacnetProtocolNode().getChild("auto_device_id_base_path");
			CoreNode intNode = evalToNode(pathNode.getValueString());
			return intNode;
	}
	/**
	 * @return true for devices known to support caching forwarding as described by node on driver_info for this driver
	 */
	public boolean isForwardingCache()
	{ 
		// Same caching pattern as supportsCache: only type 233 is checked, and lookup or value
		// failures are cached as false.
		if (this.getNodeType() == 233)
		{
			try
			{
				if (supportsCacheForwarding != null)
					return supportsCacheForwarding;
					
				CoreNode driverInfo = this.getDriverInfoNode();
				CoreBooleanNode flag = (CoreBooleanNode) driverInfo.getChild("cache_forward_info").getChild("forward_info");
				supportsCacheForwarding = flag.getValue();
				return supportsCacheForwarding;
			}
			catch (CoreNotFoundException e)
			{
				if (trace.general)
					trace.error("Couldn't get driver_info node for "+this, e);
				supportsCacheForwarding = Boolean.FALSE;
				return false;
			}
			catch (CJDataValueException e)
			{
				if (trace.general)
					trace.error("Bad boolean value  "+this, e);
				supportsCacheForwarding = Boolean.FALSE;
				return false;
			}
		}
		else
			return false;
	}
	
	/**
	 * @return the endian for this device.
	 */
	@Override
	public Buffer.Endian getEndian()
	{
		if (this.endian == null)
		{
			try
			{
				// Only the exact text "true" selects little endian; any other value, or a missing
				// limits node, gives big endian.
				if (getDriverInfoNode().getChild("limits").getChild("little_endian").getValueString().equals("true"))
					this.endian = Buffer.Endian.Little;
				else
					this.endian = Buffer.Endian.Big;
			}
			catch (CoreNotFoundException e)
			{
				this.endian = Buffer.Endian.Big;
			}
		}
		return this.endian;
	}

	/**
	 * @return true if the driver's wdisable flag is not set for this device
	 */
	public boolean isCacheEnabled()
	{ 
		// Failures here return false without caching, unlike the other flags, so a later call
		// retries the lookup.
		if (this.getNodeType() == 233)
		{
			try
			{
				if (cacheEnabled != null)
					return cacheEnabled;

				CoreBooleanNode node = (CoreBooleanNode)getChild("driver").getChild("drv").getChild("wdisable");
				cacheEnabled = !node.getValue();				
				return cacheEnabled;
			}
			catch (CoreNotFoundException e)
			{
				return false;
			}
			catch (CJDataValueException ex)
			{
				return false;
			}
		}
		else
			return false;
	}

	public String getCacheHint()
	{
		if (supportsCache())
		{
			try
			{
				CoreNode driverInfo = this.getDriverInfoNode();
				return driverInfo.getChild("cache_info").getChild("hint").getValueString();
			}
			catch (CoreNotFoundException e)
			{
				if (trace.general)
					trace.error("Failed to get cache hint for device "+this, e);
				// "0" is the hint used both when caching is unsupported and when the hint node
				// cannot be read.
				return "0";
			}
		}
		else
		{
			return "0";
		}
	}
	
	/**
	 * The driver_info node lives on the definition of the driver's definition, two DEFINITION hops
	 * from the driver child.
	 */
	public CoreNode getDriverInfoNode() throws CoreNotFoundException
	{
		CoreNode     defNode = getChild("driver").getCoreNodeAttribute(CoreNode.DEFINITION);
		CoreNode baseDefNode = defNode.getCoreNodeAttribute(CoreNode.DEFINITION);
		return baseDefNode.getChild("driver_info");
	}

	public CoreNode getBacnetProtocolNode() throws CoreNotFoundException
	{
		CoreNode driver = getChild("driver");
		// A bacnet_protocol node on the driver's device child overrides the one in the driver_info
		// limits.
		if(driver.getChild("device").hasChild("bacnet_protocol"))
		{
			return driver.getChild("device").getChild("bacnet_protocol");
		}
		
		return getDriverInfoNode().getChild("limits").getChild("bacnet_protocol");
	}
	
	/**
	 * @return true if this device has the group cache device on the site
	 */
	public boolean isGroupCache()
	{
		try
		{
			// Identity comparison: true only when the site returns this very object as its group
			// cache node.
			CoreSiteNode site = (CoreSiteNode)findMySite();
			CoreBACnetHWDevice groupCache = site.getGroupCacheNode();
			return groupCache == this;
		}
		catch (CoreNotFoundException e)
		{
			CJProduct.logFault("Can't find site for device "+this.getFullPath(), e);
		}
		return false;
	}
	
    public  boolean supportsCCN()  
    { 
        try
        {
            if (!this.hasAttribute(CoreNode.DEFINITION))
                return false;
            CoreNode def       = this.getCoreNodeAttribute(CoreNode.DEFINITION);
            CoreNode info      = def.getChild("info");
            boolean  ccnsupport = false;
            // A definition without ccn_protocol_support counts as not supporting CCN.
            if (info.hasChild("ccn_protocol_support"))
            	ccnsupport = ((CoreBooleanNode)info.getChild("ccn_protocol_support")).getValue();
            return ccnsupport;
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Value of nodes are not boolean as expected. "+this.getFullPath(), e);
        }
        catch (CoreNotFoundException e)
        {
            CJProduct.logFault("Can't find definition for device "+this.getFullPath(), e);
        }
        return false;
    }
    
    /**
     * Determines if this device is an IP Integrator, i.e. a BACnet device that supports
     * both the CCN protocol and IP.
     *  
     * @return true if the device is an IP Integrator
     */
    public boolean isIvuIntegrator()
    {
	    if (this.getNodeType() == 233)
	    {
	        boolean ccnsupport = this.supportsCCN();
	        boolean ipsupport  = this.isIPDevice();

	        return ccnsupport && ipsupport;
	    }
	    else
	        return false;
    }

	/**
	 * Set the cache_all_networks parameter referenced by the cache_info location, and mark the
	 * driver for download when there is no field data session.
	 *
	 * @param value the new parameter value
	 * @throws CoreNotFoundException
	 * @throws CoreExpressionException
	 */
	public void setCacheAllNetworksParameter(boolean value) throws CoreNotFoundException, CoreExpressionException
	{
		CoreNode location = getDriverInfoNode().getChild("cache_info").getChild("location");
		CoreBooleanNode cacheAllNetworks = (CoreBooleanNode)evalToNode(location.getValueString());
		cacheAllNetworks.setValue(value);
		// With a field data session present the driver is not marked for download here.
		if (!getSession().hasFieldDataSession())
			((CoreEquipmentNode)findMyDriver()).markForDownload(false, true, false);
	}

	@Override
	protected int suggestFreeDeviceNumber(int testNum)
	{
		// The base class result is adjusted further so the number avoids the id range reserved for
		// auto device ids.
		testNum = super.suggestFreeDeviceNumber(testNum);
		try
		{
			CoreNode deviceDef = this.getCoreNodeAttribute(CoreNode.DEFINITION);
			CoreBooleanNode hasAutoDeviceId = (CoreBooleanNode)deviceDef.getChild("info").getChild("has_auto_device_ids");
			if (!hasAutoDeviceId.getValue())
				return testNum;
			
			//Get limits
			String idMethod = null;
			try
			{
				idMethod = getDriverInfoNode().getChild("limits").getChild("ucard_auto_device_id").getValueString();
			}
			catch (CoreNotFoundException e)
			{
				// Without a ucard_auto_device_id limit the net*100+addr scheme is assumed.
				idMethod = NET_X_100;
			}
			
			//Get Network Number
			int netNum = 0;
			try
			{
				CoreNode netNode = findMyMstpNetwork();
				netNum = netNode.getIntAttribute(NETWORK_NUMBER);
			}
			catch(CoreNotFoundException ex)
			{
				// With no MS/TP network found, 2600 plus the MAC address stands in for the network
				// number.
				netNum = 2600+getIntAttribute(MAC_ADDRESS);
			}
			
			int minId,maxId;
			// Under the net*100+addr scheme both ranges are avoided; under (net+1000)*100+addr
			// only the second is. E.g. net 5 reserves 500..599 and 100500..100599.
			if (!idMethod.equalsIgnoreCase(NET_PLUS_1K))
			{
				minId = netNum * 100;
				maxId = minId + 99;
				if (testNum >= minId && testNum <= maxId)
					return maxId+1;
			}
			
			// thisDevNum = (net+1000)*100+addr;
			minId = (netNum + 1000) * 100;
			maxId = minId + 99;
			if (testNum >= minId && testNum <= maxId)
				return maxId+1;

			return testNum;
		}
		catch (CJDataValueException e)
		{
			return testNum;
		}
		catch (CoreNotFoundException e)
		{
			return testNum;
		}
	}
	
	/**
	 * Reads the CCN protocol element number of this device. Can only be called if the
	 * device supports CCN.
	 * 
	 * @return the ccn element number.
	 * 
	 * @throws CJException
	 */
	public int getCCNElementNumber() throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");
		
		// Node paths are relative to this device; a missing node or wrong node type surfaces as an
		// exception or ClassCastException.
		CoreUnsignedNode elementNode = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement");
		return elementNode.getValue();
	}

	/**
	 * Reads the CCN protocol baud rate of this device. Can only be called if the
	 * device supports CCN.
	 * 
	 * @return the ccn baud rate.
	 * 
	 * @throws CJException
	 */
	public int getCCNBaudRate() throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");

		CoreUnsignedNode elementNode = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/commpars/ulbaud");
		return elementNode.getValue();
	}

	/**
	 * Reads the CCN protocol gateway IP address of this device from its four octet nodes.
	 * Can only be called if the device supports CCN.
	 * 
	 * @return the ccn gatewayIP address.
	 * 
	 * @throws CJException
	 */
	public String getCCNGatewayIP() throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");

		byte[] mac = new byte[4];
		
		CoreUnsignedNode addr1Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet1");
		// The casts keep only the low 8 bits of each stored octet value.
		mac[0] = (byte)addr1Node.getValue();

		CoreUnsignedNode addr2Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet2");
		mac[1] = (byte)addr2Node.getValue();

		CoreUnsignedNode addr3Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet3");
		mac[2] = (byte)addr3Node.getValue();

		CoreUnsignedNode addr4Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet4");
		mac[3] = (byte)addr4Node.getValue();
		
		return CJCommUtility.createIPAddressString(mac);
	}

	/**
	 * Reads the CCN gateway status of this device (bdevicetype == 1). Can only be called
	 * if the device supports CCN.
	 * 
	 * @return true if this device indicates it is a gateway.
	 * 
	 * @throws CJException
	 */
	public boolean isCCNGateway() throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");

		CoreEnumeratedNode deviceTypeNode = (CoreEnumeratedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/bdevicetype");
		// Only the enumerated value 1 means gateway.
		return (deviceTypeNode.getValue() == 1) ? true : false; 
	}


	/**
	 * Stores the CCN protocol element number of this device. Can only be called if the
	 * device supports CCN.
	 * 
	 * @param element
	 * @throws CJException
	 */
	public void setCCNElementNumber(int element) throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");
		
		CoreUnsignedNode elementNode = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/addrdevice/belement");
		elementNode.setValue(element);
	}

	/**
	 * Stores the CCN protocol baud rate of this device. Can only be called if the
	 * device supports CCN.
	 * 
	 * @param baudrate
	 * @throws CJException
	 */
	public void setCCNBaudRate(int baudrate) throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method. Can only be used on a device that supports the CCN protocol.");

		CoreUnsignedNode elementNode = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/commpars/ulbaud");
		elementNode.setValue(baudrate);
	}

	/**
	 * Stores the CCN protocol gateway IP address of this device. Can only be called if the
	 * device supports CCN.
	 * 
	 * @param ipaddress
	 * @throws CJException
	 */
	public void setCCNGatewayIP(String ipaddress) throws CJException
	{
		// The string is converted to four bytes; the CCN support check happens in the private
		// overload.
		byte[] mac = CommUtility.convertIpAddress(ipaddress);
		this.setCCNGatewayIP(mac);
	}
	
	/*
	 * Persist the ccn setting for the gateway ip address, one octet per node.
	 */
	private void setCCNGatewayIP(byte[] mac) throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method.  Can only be used on a device that supports the CCN protocol.");

		CoreUnsignedNode addr1Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet1");
		// Masking with 0xFF stores each byte as 0..255 rather than a negative sign-extended int.
		addr1Node.setValue(mac[0]&0x000000FF);
		
		CoreUnsignedNode addr2Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet2");
		addr2Node.setValue(mac[1]&0x000000FF);
		
		CoreUnsignedNode addr3Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet3");
		addr3Node.setValue(mac[2]&0x000000FF);
		
		CoreUnsignedNode addr4Node = (CoreUnsignedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/ulgatewayipaddressoctet4");
		addr4Node.setValue(mac[3]&0x000000FF);
	}

	/**
	 * Stores whether this device reports as the CCN gateway. Can only be called if the
	 * device supports CCN.
	 * 
	 * @param gateway
	 * @throws CJException
	 */
	public void setCCNAsGateway(boolean gateway) throws CJException
	{
		int type = 0;
		if (gateway == true)
			type = 1;

		this.setCCNDeviceType(type);
	}
	
	/*
	 * Persist the gateway status of this module as specified by the node bdevicetype.
	 */
	private void setCCNDeviceType(int type) throws CJException
	{
		if (!this.supportsCCN())
			throw new CJException("Invalid use of method.  Can only be used on a device that supports the CCN protocol.");
		
		CoreEnumeratedNode deviceTypeNode = (CoreEnumeratedNode)evalToNode("driver/ipdpars/ipd_ccn_mem/ccnpars/bdevicetype");
		deviceTypeNode.setValue(type);
	}
	
	public static boolean isCCNElementNumberUnique(CoreDataSession session, int element)
	{
		// Devices whose element number cannot be read are skipped, so they never make the number
		// non-unique.
		List deviceList = getAllBACnetDevices(session);
		for (Iterator iter = deviceList.iterator(); iter.hasNext();)
		{
			CoreBACnetHWDevice bdevice = (CoreBACnetHWDevice)iter.next();
			if (bdevice.supportsCCN())
			{
				try
				{
					int eleNum = bdevice.getCCNElementNumber();
					if (eleNum == element)
						return false;
				}
				catch (CJException e)
				{}
			}
		}
		return true;
	}

	public boolean isOnlyCCNGateway()
	{
		int count = 0;
		List deviceList = getAllBACnetDevices(this.getSession());
		for (Iterator iter = deviceList.iterator(); iter.hasNext();)
		{
			CoreBACnetHWDevice bdevice = (CoreBACnetHWDevice)iter.next();
			if (!bdevice.supportsCCN())
				continue;
			try
			{
				boolean isGateway = bdevice.isCCNGateway();
				if (isGateway)
					count++;
				// Counting stops at two, which is enough to decide the answer.
				if (count > 1)
					break;
			}
			catch (CJException e)
			{}
		}
		if (trace.on)
		 trace.info("Found "+count+" devices that indicate they are the gateway");
		// True when zero or one device claims to be a gateway, so it also holds when no gateway
		// exists at all.
		return (count > 1) ? false : true;
	}

	public static String suggestCCNGatewayIP(CoreDataSession session) throws CJException
	{
		// Uses the first CCN_IP connection found; its gateway_address is returned as stored text.
		CoreNode connectionNode = ConnectionManager.findFirstConnectionOfType(ConnectionType.CCN_IP, session);
		try
		{
			CoreNode ipAddressNode = connectionNode.getChild("gateway_address");
			String gatewayAddress = ipAddressNode.getValueString();
			return gatewayAddress;
		}
		catch (CoreNotFoundException e)
		{
		  throw new ConnectionInitializationException("Gateway address for this connection could not be determined.");
		}
	}
	
	public static List getAllBACnetDevices(CoreDataSession session)
	{
		return session.selectNodesByCategory(4352);
	}

	@Override
	void recordDeviceNumberChange(int ignoredDevId) 
	{
		// find all links from equipment that contains this device to a point that is not an equipment
		// then find the nodes and their equipment and mark them down loadable.
		// Sort them first to reduce marks, track last equipment marked and check for new startsWith.
		List eqlist = getEquipment(true);
		// Collects the source paths of links of kind 7 that target any path under each equipment
		// of this device.
		List<String> allLinks = new ArrayList<String>();
		for (Object anEqlist : eqlist)
		{
			CoreNode eq = (CoreNode)anEqlist;
			Collection links = session.linkTable.findLinksToStartsWith(eq.getPath(), (short) 7);
			for (Object link : links)
			{
				LinkTable.LinkData linkData = (LinkTable.LinkData)link;
				allLinks.add(linkData.getFrom());
			}
		}

		// Sorting puts paths under the same equipment next to each other, so the prefix check can
		// skip them after one mark.
		Collections.sort(allLinks);
		String lastEq = null;
		for (String path : allLinks)
		{
			if (lastEq != null && path.startsWith(lastEq))
				continue;
			try
			{
				CoreNode fromNode = session.getRoot().evalToNodeStopAtEquipment(path, null);
				if (fromNode instanceof CoreEquipmentNode)
				{
					CoreEquipmentNode eqNode = (CoreEquipmentNode)fromNode;
					// The trailing slash keeps a sibling like ".../eq10" from matching the prefix
					// of ".../eq1".
					lastEq = eqNode.getPath() + "/";
					// Equipment belonging to this device itself is not marked.
					if (this != eqNode.findMyDevice())
						eqNode.markForDownload(false,true,false);
				}
			}
			catch (CJException e)
			{
				CJProduct.logFault("found unexpected link to invalid node", e);
			}
		}
	}
}
