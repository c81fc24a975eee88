/*
 * Registers CMnet address bindings on a connection's protocol device and finds device, gateway and
 * program nodes in the network tree by numeric address. establishBindings picks the type-300
 * networks tied to the connection, by dial-in site number or by the target of each network's
 * ~connection child. It then adds one binding per type-305 gateway: an IP address and net id read
 * from the gateway's parameters for IP connections, or a placeholder serial address otherwise. The
 * lookup methods walk $net from site to gateway to device to program, matching hardware nodes by
 * their MAC address attribute.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetDevice;
import com.callazo.green.comm.cmnet.protocol.CMnetException;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.CMnetIPConnection;
import com.callazo.green.core.comm.connection.CMnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreSiteNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to handle the related cmnet device binding.
 */
public class CMnetBindingUtility
{
    /**
     * Logging is gated by the trace's general and detail flags, so each call site checks one
     * before logging.
     */
    private final static CJTrace trace = new CJTrace(CMnetBindingUtility.class);

    // do not instantiate this class
    private CMnetBindingUtility()
    {
    }


    /**
     * Given this connection, figure out
     * if any devices need to be bound to this connection.
     *
     * @param connection connection to establish devices under
     */
    public static void establishBindings(Connection connection)
            throws CJException
    {
        // Opened here and closed in finally, so it stays open through both the network search and
        // the binding loop.
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            List connectionNetworks = null;

            // A dial-in connection carries a site number and binds every network of that site;
            // other connections bind only the networks whose ~connection target matches their
            // path.
            if (connection instanceof CMnetInternalDialInConnection)
            {
                int site = ((CMnetInternalDialInConnection)connection).getSite();
                connectionNetworks = findNetworksForSite(site, session);

            }
            else
                connectionNetworks = findNetworksWithConnection(connection, session);

            setBindingsForNetworkList(connectionNetworks, connection);

        }
        catch (CoreDatabaseException e)
        {
            // A database failure is only logged, and a non-IP connection still gets the serial
            // binding below.
            if (trace.general)
                trace.error("Unexpected Exception: ", e);
        }
        finally
        {
            if (session != null)
                session.close();
        }


        // Setup Serial Connection if this is not IP
        if (!(connection instanceof CMnetIPConnection))
        {
            // A non-IP connection that got this far also gets a serial binding with site -1 and
            // gateway 0, added after the per-gateway bindings.
            CMnetDevice myDevice = ((CMnetClientService)connection.getClientService()).getDevice();

            // Establish binding
            establishSerialBinding(null, -1, 0, myDevice);
        }
    }

    /**
     * Binds each type-305 child of every network in turn; an exception from one gateway ends the
     * loop and leaves the earlier gateways bound.
     */
    private static void setBindingsForNetworkList(List connectionNetworks, Connection connection)
            throws CJException
    {
        Iterator iter = connectionNetworks.iterator();

        while (iter.hasNext())
        {
            CoreNode network = (CoreNode)iter.next();

            // Now for this network, Go through all devices and establish
            // the appropriate bindings
            List childrenGateways = network.getChildrenByType((short)305);
            Iterator iter2 = childrenGateways.iterator();

            while (iter2.hasNext())
            {
                CoreNode gateway = (CoreNode)iter2.next();

                establishBindingsForThisGateway(connection, gateway);
            }
        }
    }

    /**
     * Returns the type-300 children of the first type-105 node under $net whose SITE_NUMBER equals
     * site; a missing SITE_NUMBER reads as 0, and no match yields an empty list.
     */
    private static List findNetworksForSite(int site, CoreDataSession session)
    {
        List connectionNetworks = new ArrayList();

        CoreNode networkTree = session.getExpectedNode("$net");
        List sites = networkTree.getChildrenByType((short)105);

        Iterator iter = sites.iterator();
        while (iter.hasNext())
        {
            CoreSiteNode siteNode = (CoreSiteNode)iter.next();
            if (siteNode.getIntAttribute(CoreNode.SITE_NUMBER, 0) == site)
            {
                connectionNetworks.addAll(siteNode.getChildrenByType((short)300));
                break;
            }
        }

        return connectionNetworks;
    }

    /**
     * Works in two passes: it gathers the type-300 children of every site, then removes each one
     * whose ~connection child is missing or whose TARGET differs from the connection path.
     */
    private static List findNetworksWithConnection(Connection connection, CoreDataSession session)
    {
        String connectionPath = connection.getConnectionPath();

        List connectionNetworks = new ArrayList();

        CoreNode networkTree = session.getExpectedNode("$net");
        List sites = networkTree.getChildrenByType((short)105);

        Iterator iter = sites.iterator();
        while (iter.hasNext())
        {
            CoreNode site = (CoreNode)iter.next();

            connectionNetworks.addAll(site.getChildrenByType((short)300));

        }

        iter = connectionNetworks.iterator();
        while (iter.hasNext())
        {

            CoreNode network = (CoreNode)iter.next();

            try
            {
                CoreNode child = network.getChild("~connection");

                String target =
                        child.getAttribute(CoreNode.TARGET, "");

                // Case is ignored, so a path of COM1 matches a target of com1; an absent TARGET
                // reads as "" and matches only an empty path.
                if (!(connectionPath.equalsIgnoreCase(target)))
                    iter.remove();
            }
            catch (CoreNotFoundException e)
            {
                // A network without a ~connection child is treated as not matching and dropped.
                iter.remove();
            }
        }

        return connectionNetworks;
    }

    /**
     * getSGMP fills the site and gateway fields from the device node, and the IP or serial branch
     * then follows the connection type, not anything stored on the gateway.
     */
    private static void establishBindingsForThisGateway(
            Connection connection, CoreNode device)
            throws CJException
    {
        // Get Info to get ready to add to binding
        CMnetDevice protocolDevice = ((CMnetClientService)connection.getClientService()).getDevice();
        CmnetAddressInfo addr = new CmnetAddressInfo();
        device.getSGMP(addr);

        int site = addr.site;
        int gateway = addr.gateway;

        if (connection instanceof CMnetIPConnection)
            establishIPBinding(device, site, gateway, protocolDevice);
        else
            establishSerialBinding(null, site, gateway, protocolDevice);

    }

    /**
     * NAT addressing applies only when the system-wide enable_nat value is true and the device's
     * own site reports its devices as behind NAT; a missing value reads as false.
     */
    private static boolean useNatBinding(CoreNode device)
            throws CoreNotFoundException
    {
        boolean enable_nat = device.getSession().getExpectedNode("/trees/config/system/enable_nat").getBooleanAttribute(CoreNode.VALUE, false);
        if (enable_nat)
        {
            CoreSiteNode site = (CoreSiteNode)device.findMySite();
            return site.areDevicesBehindNat();
        }
        return false;
    }

    /**
     * Builds a six-byte address, four address bytes followed by two port bytes, and registers it
     * with the gateway's trimmed scpe net id; either lookup failure is rethrown as CMnetException
     * with ERROR_NO_REASON.
     */
    private static void establishIPBinding(CoreNode device, int site, int gateway, CMnetDevice protocolDevice) throws CMnetException
    {
        try
        {
            // Get IP Address and gateway address to add
            byte[] ipAddress = null;
            // Looked up before the NAT decision, so a gateway without this parameter path fails
            // with the missing-IP-parameters message even when a NAT address would have been used.
            CoreNode netNumbers = device.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild("cmsp").getChild("netp");

            // Need to override default ipAddress if this device is behind NAT
            boolean use_nat = useNatBinding(device);

            if (use_nat)
            {
                String ipString = device.getAttribute(CoreNode.NAT_ADDRESS, "");
                if (ipString.length() != 0)
                {
                    ipAddress = CJCommUtility.parseMacAddressString(ipString,
                            MediaType.BACNET_IP, 0xBABE);
                }

            }
            // Reached when NAT is off, the NAT address attribute is empty, or parsing gave null.
            if (ipAddress == null)
            {
                // Gets ip address of ccn tree under device
                ipAddress = new byte[6];

                // Sets port number to BABE
                ipAddress[4] = (byte)(0xBA);
                ipAddress[5] = (byte)(0xBE);


                // Test if this is default.
                boolean useDefault = device.getChild("driver").getChild("device").getChild("use_default_ip").getBooleanAttribute(
                        CoreNode.VALUE, false);

                // Otherwise the custom bytes come from cstm ip3 down to ip0, most significant
                // first, mirroring setGatewayAddress; each value is cast to a byte, so 300 becomes
                // 44, and a missing value reads as 0.
                if (useDefault)
                {
                    // In the default branch the first three bytes are fixed and the fourth is the
                    // gateway number cast to a byte, keeping only its low eight bits: gateway 5
                    // gives 5, and so does gateway 261.
                    ipAddress[0] = (byte)0xC0;
                    ipAddress[1] = (byte)0xA8;
                    ipAddress[2] = (byte)0xA8;
                    ipAddress[3] = (byte)gateway;

                }
                else
                {
                    // use custom ip address
                    ipAddress[0] = (byte)netNumbers.getChild("cstm").getChild("ip3").getIntAttribute(CoreNode.VALUE, 0);
                    ipAddress[1] = (byte)netNumbers.getChild("cstm").getChild("ip2").getIntAttribute(CoreNode.VALUE, 0);
                    ipAddress[2] = (byte)netNumbers.getChild("cstm").getChild("ip1").getIntAttribute(CoreNode.VALUE, 0);
                    ipAddress[3] = (byte)netNumbers.getChild("cstm").getChild("ip0").getIntAttribute(CoreNode.VALUE, 0);
                }
            }

            // A null value becomes an empty string and any other is trimmed, so the binding always
            // gets a non-null id.
            String lgnetid = netNumbers.getChild("scpe").getValueString();    // ascii version
            if (lgnetid == null)
                lgnetid = "";
            else
                lgnetid = lgnetid.trim();

            protocolDevice.addBinding(site, gateway, lgnetid, ipAddress);

        }
        catch (CoreNotFoundException ex)
        {
            // A missing node anywhere in the parameter path lands here, which is why the message
            // points at the gateway's connection type.
            if (trace.general) trace.error("Binding problem for " + device, ex);
            throw new CMnetException("Address Binding could not be established for gateway " + device + ". " +
                    "Gateway does not contain IP parameters as expected.  Check your connection type for this gateway.", CMnetException.ERROR_NO_REASON);
        }
        catch (CJException e)
        {
            if (trace.general) trace.error("Binding problem for " + device, e);
            throw new CMnetException("Address Binding could not be established for gateway " + device + ". " + e.getMessage(), CMnetException.ERROR_NO_REASON);
        }

    }

    /**
     * The binding carries a single zero byte in place of an address and a net id of "Serial"; only
     * site and gateway vary between serial bindings.
     */
    private static void establishSerialBinding(CoreNode device, int site, int gateway, CMnetDevice protocolDevice) throws CMnetException
    {
        // Establish binding
        byte[] dummy = new byte[1];
        dummy[0] = 0;
        protocolDevice.addBinding(site, gateway, "Serial", dummy);
    }


    /**
     * Skips the address lookup and resolves the program directly under a node the caller already
     * holds.
     */
    public static CoreNode getEquipmentUnderDevice(CoreNode device, int fb)
            throws CoreNotFoundException
    {
        return getObjectNode(device, fb);
    }


    /**
     * Resolves the device by site, gateway and module, then the program numbered fb under it; fb
     * 15 yields the device's driver child instead.
     */
    public static CoreNode getEquipment(CoreDataSession session, int site, int gateway, int module, int fb)
            throws CoreExpressionException, CoreNotFoundException
    {
        if (trace.detail) trace.info("Get equipment node from address");

        CoreNode device = getDevice(session, site, gateway, module);

        return getObjectNode(device, fb);
    }

    /**
     * The site is matched on SITE_NUMBER as the string produced by CJIO.numToString and the
     * gateway on its MAC address attribute; module 1 returns the gateway node itself, and any
     * other module is searched among the gateway's devices.
     */
    public static CoreNode getDevice(CoreDataSession session, int site, int gateway, int module)
            throws CoreExpressionException, CoreNotFoundException
    {
        if (trace.detail) trace.info("Get device node from address");

        CoreNode root = session.getRoot();

        CoreNode node = root.evalToNode("$net");
        CoreNode mySite = node.getChildByAttribute(CoreNode.SITE_NUMBER, CJIO.numToString(site));

        CoreNode myGateway = getGatewayNode(mySite, gateway);

        if (module == 1)
            return myGateway;

        return getDeviceNode(myGateway, module);

    }


    /**
     * Find this FB definition under a given discovered network
     *
     * @param session Operating session
     * @param site    Site requested
     * @param gateway gateway requested
     * @param module  module requested
     * @param fb      FB requested
     * @return Resulting definition, null if not found
     */
    public static CoreNode getFbDefinition(CoreDataSession session, int site, int gateway, int module, int fb)
    {
        // Unlike getEquipment, this catches both lookup exceptions after logging them, so an
        // invalid $net expression and a missing node both give null.
        try
        {
            CoreNode myDevice = getDevice(session, site, gateway, module);
            CoreNode myObject = getObjectNode(myDevice, fb);
            return myObject.getCoreNodeAttribute(CoreNodeConstants.DEFINITION);
        }
        catch (CoreExpressionException e)
        {
            if (trace.general)
            {
                trace.error("Expression: $net is invalid. ", e);
            }
        }
        catch (CoreNotFoundException ex)
        {
            if (trace.general)
            {
                trace.error("Node could not be found: ", ex);
            }
        }

        return null;
    }

    /**
     * Unique to CMnet.
     * given this gateway, reassign the new address in the CCN Tree.
     *
     * @param gateway gateway node to update
     * @param address new address of the gateway
     * @throws com.callazo.green.common.CJException
     *          thrown if the gateway lacks the expected address parameters.
     */
    public static void setGatewayAddress(CoreNode gateway, CMnetAddress address)
            throws CJException
    {
        // Writes the inverse of establishIPBinding's custom branch, mac[0] into ip3 through mac[3]
        // into ip0, so the address needs at least four bytes.
        byte[] mac = address.getMacAddress();
        String lgnetId = address.getNetId();

        // Normalized the same way establishIPBinding reads scpe back: null is stored as empty,
        // anything else trimmed.
        if (lgnetId == null)
            lgnetId = "";
        else
            lgnetId = lgnetId.trim();

        try
        {
            CoreNode netNumbers = gateway.getChild("driver").getChild("legacy_fb").getChild("parameters").getChild(
                    "cmsp").getChild("netp");

            netNumbers.getChild("scpe").setValueString(lgnetId);

            // The & 0xff mask below turns each signed byte into 0 to 255, so byte -64 is stored as
            // 192.
            CoreNode cstm = netNumbers.getChild("cstm");

            // Update the ip address!
            cstm.getChild("ip3").setIntAttribute(CoreNode.VALUE, mac[0] & 0xff);
            cstm.getChild("ip2").setIntAttribute(CoreNode.VALUE, mac[1] & 0xff);
            cstm.getChild("ip1").setIntAttribute(CoreNode.VALUE, mac[2] & 0xff);
            cstm.getChild("ip0").setIntAttribute(CoreNode.VALUE, mac[3] & 0xff);
        }
        catch (CoreNotFoundException e)
        {
            String msg = "Exception when setting the address for the gateway :";
            if (trace.general)
                trace.error(msg, e);

            // Only the missing-node case is converted, with the caught exception's text appended
            // to the message.
            throw new CJException(msg + e);
        }

    }

    /**
     * Evaluates ~parameters/idal; on failure, nodes whose reference name is moduledead or
     * defaultalert fall back to their object name, which requires them to be CoreObjectNode, and
     * any other node raises CoreIntegrityException.
     */
    public static String getAlertId(CoreNode node)
    {
        try
        {
            return node.eval("~parameters/idal");
        }
        catch (CoreExpressionException e)
        {
            if ((node.getReferenceName().equals("moduledead")) ||
                    node.getReferenceName().equals("defaultalert"))
            {
                return ((CoreObjectNode)node).getObjectName();
            }

            String msg = "Node (" + node + ") does not have parameter 'idal'.";
            if (trace.general)
            {
                trace.error(msg, e);
            }
            throw new CoreIntegrityException(msg);
        }
    }

    /**
     * Returns the first node whose MAC_ADDRESS attribute equals address; a non-matching type-301
     * node with a type-300 child is searched one level deeper through that child's type-301
     * children.
     */
    private static CoreNode findMacAddress(List nodesToSearch, int address)
            throws CoreNotFoundException
    {
        Iterator iter = nodesToSearch.iterator();

        while (iter.hasNext())
        {
            CoreNode hwdevice = (CoreNode)iter.next();

            if (hwdevice.hasAttribute(CoreNodeConstants.MAC_ADDRESS) &&
                    (hwdevice.getIntAttribute(CoreNodeConstants.MAC_ADDRESS) == address))
            {
                return hwdevice;
            }

            // Here we know that we didn't match up.
            // look for a second level device w/ mac address
            try
            {
                if (hwdevice.getNodeType() == 301)
                {
                    if (hwdevice.hasChildrenOfType((short)300))
                    {
                        List newListToSearch = hwdevice.getChildByType((short)300).getChildrenByType(
                                (short)301);
                        // recursively call back into FindMacAddress to Search the next level.
                        if (trace.detail)
                        {
                            trace.info("Recursive call into FindMacAddress to look for device: " + address);
                        }
                        // A miss at the nested level throws CoreNotFoundException, which the empty
                        // catch below absorbs, so the scan resumes with the next sibling; the same
                        // catch covers getChildByType failing.
                        return findMacAddress(newListToSearch, address);
                    }
                }
            }
            catch (CoreNotFoundException e)
            {
            }

        }
        throw new CoreNotFoundException("Device with address " + address + " was not found in list of nodes given. ");
    }

    /**
     * Gateways are the type-305 children of the site's type-300 child, matched by MAC address
     * against gatewayNo.
     */
    private static CoreNode getGatewayNode(CoreNode searchRoot, int gatewayNo)
            throws CoreNotFoundException
    {
        // Find network sub node
        List children = searchRoot.getChildByType((short)300).getChildrenByType((short)305);

        return findMacAddress(children, gatewayNo);
    }

    private static CoreNode getDeviceNode(CoreNode searchRoot, int moduleNo)
            throws CoreNotFoundException
    {
        // Module numbers below 2 are rejected here; getDevice answers module 1 with the gateway
        // itself.
        if (moduleNo < 2)
            throw new CoreNotFoundException("Can not locate a device of address " + moduleNo + " under gateway " + searchRoot + ".  " +
                    "This method can not locate gateways under gateways. ");

        List children = searchRoot.getChildByType((short)300).getChildrenByType((short)301);

        return findMacAddress(children, moduleNo);
    }

    /**
     * This method will find the device that the FB is located under.   This
     * method does not search deeply, and will return the equipment node
     * (or the driver node for the built-in driver FB)
     * <PRE>
     * Tree: /$net/   +- Site[i].
     *                  |
     *					+- Gateway[j].
     *				     |
     *					 +- Device[k]
     *					  /
     *					 +- EquipmentFolder(s)[m]
     *					  \
     *  				   +--Equipment(s)[n] <- returned element
     * </PRE>
     *
     * @param searchRoot node to search under, possible going to device level under
     *                   port to first level device.
     * @param fb         FB requested
     * @return Resulting found fb
     * @throws CoreNotFoundException on fb not found
     */
    private static CoreNode getObjectNode(CoreNode searchRoot, int fb)
            throws CoreNotFoundException
    {
        if (fb == 15)
        {
            return searchRoot.getChild("driver");
        }

        // Each type-2 child is a link whose TARGET attribute is the candidate node; its
        // program/object_identifier instance is compared with fb, and the first match is returned.
        List children = searchRoot.getChildrenByType((short)2);

        Iterator iter = children.iterator();

        while (iter.hasNext())
        {
            CoreNode links = (CoreNode)iter.next();

            CoreNode src = links.getCoreNodeAttribute(CoreNodeConstants.TARGET);

            // A target lacking program/object_identifier throws CoreNotFoundException out of the
            // loop, ending the search even if a later link would match.
            int prgNumber = ((CoreObjIdNode)src.getChild("program").getChild("object_identifier")).getInstance();

            if (prgNumber == fb)
                return src;
        }

        throw new CoreNotFoundException("Program " + fb + " was not found under " + searchRoot);

    }
}
