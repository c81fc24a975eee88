/*
 * Builds, stores and downloads BACnet/IP broadcast-table assignments for the routers in a data
 * session. For one network number, findAskingNetworks collects the matching BACnet/IP network
 * nodes and findConfigurableBbmds keeps their BBMD-capable devices that have AUTO_IP_CONFIG set.
 * generateBBMDTable then keeps the first router seen for each distinct subnet as a BBMD and moves
 * the others to a non-BBMD list, returning both in a BBMDTables. updateBBMDStatus writes that
 * choice into each router's BBMD_ROUTER attribute and marks it for download. Later,
 * downloadBBMDtoRouter reads those attributes back through getBBMDList, encodes the peer list and
 * writes it to one router over a BACnet client service.
 */
package com.callazo.green.core.comm;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BBMDHelper;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Util class for setting up BBMD tables.
 */
public class BBMDSetup
{
    /**
     * Shared tracer; its general, verbose and detail flags gate every log call in this class.
     */
    private final static CJTrace trace = new CJTrace(BBMDSetup.class);

    /**
     * Result of one table generation: one network number, its selected BBMDs and the other
     * configurable routers on subnets that already have a BBMD.
     */
    public static class BBMDTables
    {
        /**
         * BACnet network number the tables were built for; equals compares it first.
         */
        int networkNumber;
        /**
         * When built by generateBBMDTable this is a TreeSet ordered by SubnetComparator, so it
         * holds at most one device per subnet and iterates in subnet order.
         */
        Set BBMDs;
        /**
         * Routers left out of BBMDs, sorted by subnet before the table is built, so several
         * entries may share a subnet.
         */
        List nonBBMDs;

        /**
         * Stores the given collections as they are; nothing is copied, so later changes to them
         * show through the getters.
         */
        public BBMDTables(int networkNumber, Set bbmds, List nonbbmds)
        {
            this.BBMDs = bbmds;
            this.nonBBMDs = nonbbmds;
            this.networkNumber = networkNumber;
        }

        public Set getBBMDs()
        {
            return BBMDs;
        }

        public List getnonBBMDs()
        {
            return nonBBMDs;
        }

        /**
         * Collects every device from both lists whose computed subnet matches the given bytes
         * exactly, BBMDs first; the result is empty when none match.
         */
        public List getBbmdsForSubnet(byte[] subnet)
        {
            List rval = new ArrayList();
            testAndAdd(BBMDs, rval, subnet);
            testAndAdd(nonBBMDs, rval, subnet);
            return rval;
        }

        /**
         * Shared by getBbmdsForSubnet for both lists; each element must be a CoreHWDevice or the
         * cast fails.
         */
        private void testAndAdd(Collection c, List rval, byte[] subnet)
        {
            for (Iterator iterator = c.iterator(); iterator.hasNext();)
            {
                CoreHWDevice dev = (CoreHWDevice) iterator.next();
                // A device whose address cannot be built gets a zero-filled subnet from
                // computeSubnet, so it matches only a query for that same zero subnet.
                byte[] testSubnet = computeSubnet(dev);
                if (compareSubnet(testSubnet, subnet) == 0)
                {
                    rval.add(dev);
                }
            }

        }

        /**
         * Two tables are equal when network number, both sizes and the node paths, compared
         * pairwise in iteration order, all agree.
         */
        public boolean equals(Object table)
        {
            // The argument is cast without a type check, so it must be a BBMDTables.
            BBMDTables that = (BBMDTables) table;
            if (this.networkNumber != that.networkNumber)
                return false;
            // Size checks come first so the paired iterators below can never run out before the
            // one driving the loop.
            if (this.BBMDs.size() != that.BBMDs.size())
                return false;
            if (this.nonBBMDs.size() != that.nonBBMDs.size())
                return false;

            if (trace.detail) trace.info("Tables are at least same size.");

            //Let's now compare paths
            Iterator iter = this.BBMDs.iterator();
            // Pairwise comparison relies on both sets iterating in the same subnet order, which
            // holds when both were built with SubnetComparator.
            Iterator iter1 = that.BBMDs.iterator();
            while (iter.hasNext())
            {
                CoreNode node1 = (CoreNode) iter.next();
                CoreNode node2 = (CoreNode) iter1.next();
                if (!node1.getPath().equals(node2.getPath()))
                    return false;
            }
            // The non-BBMD lists are compared positionally too, so the same routers in a different
            // order make the tables unequal.
            iter = this.nonBBMDs.iterator();
            iter1 = that.nonBBMDs.iterator();
            while (iter.hasNext())
            {
                CoreNode node1 = (CoreNode) iter.next();
                CoreNode node2 = (CoreNode) iter1.next();
                if (!node1.getPath().equals(node2.getPath()))
                    return false;
            }
            // We've compared all the BBMDs and all the non-BBMDs and found nothing different so return true.
            return true;
        }

        /**
         * Prints one block for the selected BBMDs and one for the other routers, each row being
         * the node followed by its subnet.
         */
        public String toString()
        {
            StringBuffer myoutput = new StringBuffer();

            myoutput.append(toStringTable("Selected BBMDs for network " + networkNumber + ": \n", BBMDs.iterator()));
            myoutput.append(toStringTable("Other Routers for network " + networkNumber + ": \n", nonBBMDs.iterator()));

            return myoutput.toString();
        }

        /**
         * Each element must be a CoreHWDevice, because computeSubnet is called on it.
         */
        private String toStringTable(String header, Iterator myiter)
        {
            StringBuffer myoutput = new StringBuffer();
            byte[] subnet;
            myoutput.append(header);
            for (Iterator iter = myiter; iter.hasNext();)
            {
                CoreNode node = (CoreNode) iter.next();
                myoutput.append(node);
                subnet = computeSubnet((CoreHWDevice) node);
                // Masking with 0xFF prints the signed bytes as 0-255; for example the byte -64
                // prints as 192. Only the first four bytes are shown.
                myoutput.append(" Subnet=" + ((subnet[0] & 0xFF) + "." + (subnet[1] & 0xFF) + "." + (subnet[2] & 0xFF) + "." + (subnet[3] & 0xFF)));
                myoutput.append("\n");
            }

            return myoutput.toString();
        }

    }

    /**
     * Private constructor; every entry point is static.
     */
    private BBMDSetup()
    {
    }

    /**
     * Orders devices by their computed subnets; two devices on the same subnet compare as 0, which
     * is what lets the TreeSet in generateBBMDTable reject the second one.
     */
    public static class SubnetComparator implements Comparator
    {
        public int compare(Object a, Object b)
        {
            CoreHWDevice first = (CoreHWDevice) a;
            CoreHWDevice next = (CoreHWDevice) b;
            byte[] subnetA = computeSubnet(first);
            byte[] subnetB = computeSubnet(next);
            return compareSubnet(subnetA, subnetB);

        }
    }

    /**
     * Shorter arrays sort first, and equal lengths are compared byte by byte, returning the first
     * nonzero difference, or 0 when all bytes match.
     */
    private static int compareSubnet(byte[] subnetA, byte[] subnetB)
    {
        int result = 0;
        if (subnetA.length != subnetB.length)
            return subnetA.length - subnetB.length;

        for (int i = 0; i < subnetA.length; i++)
        {
            result = subnetA[i] - subnetB[i];
            if (result != 0)
                break;
        }
        return result;
    }

    /**
     * Returns the parent's children of category 4352 that report BBMD capability, sorted with
     * CoreNode.sort.
     */
    private static List<CoreNode> getBbmdDevices(CoreNode parent)
    {
        List<CoreNode> devices = parent.getChildrenByCategory(4352);
        for (Iterator iterator = devices.iterator(); iterator.hasNext();)
        {
            CoreHWDevice device = (CoreHWDevice) iterator.next();
            // Removing through the iterator changes the list returned by getChildrenByCategory
            // while it is being walked.
            if (!device.isCapableOfBBMD())
                iterator.remove();
        }
        return CoreNode.sort(devices);
    }

    /**
     * With fixup true, any capable router lacking AUTO_IP_CONFIG is also cleaned: BBMD_ROUTER is
     * cleared and flags on any pending download task are reset, so a manually configured router
     * cannot keep a stale BBMD role.
     */
    private static List<CoreHWDevice> findConfigurableBbmds(List askingNetworks, boolean fixup)
    {
        // Now create a list of BBMDS for this network
        List<CoreHWDevice> configurableRouters = new ArrayList<CoreHWDevice>();

        // We should now have a network with MEDIA_TYPE=bacnet/ip and NETWORK_NUMBER=user specifies network number which matches the cli network number
        for (Iterator iter = askingNetworks.iterator(); iter.hasNext();)
        {
            CoreNode netNode = (CoreNode) iter.next();

            // Get all the devices under this network.
            List<CoreNode> allRouters = getBbmdDevices(netNode);
            if (trace.verbose) trace.info("Found " + allRouters.size() + " under the asking networks.");

            if (trace.verbose) trace.info("Now generate a list of routers with the AUTO_IP_CONFIG attribute set to TRUE");

            for (Iterator iter2 = allRouters.iterator(); iter2.hasNext();)
            {
                CoreNode router = (CoreNode) iter2.next();
                // Only routers with AUTO_IP_CONFIG true take part in table generation; the
                // attribute defaults to false when absent.
                if (router.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false))
                {
                    if (trace.verbose) trace.info("Adding " + router + " to list of configurable routers.");
                    configurableRouters.add((CoreHWDevice)router);
                }
                else
                {
                    if (fixup)
                    {
                        // The attribute is written only when it is currently true, which leaves
                        // routers that are already non-BBMD untouched.
                        if (router.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false))
                            router.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
                        // in case there is a download left there for this router.
                        try
                        {
                            // A null task node means no download is pending, so there are no flags
                            // to clear.
                            CoreNode refNode = DownloadServiceUtility.getTaskNode(router, false);
                            if (refNode != null)
                                DownloadServiceUtility.clearTaskFlags(refNode, false, false, false, true);
                        }
                        catch (DownloadIllegalOperationException e)
                        {
                            // Never mind it's just bein' cleaned up.
                        }
                    }
                }
            }
        }
        return configurableRouters;
    }

    /**
     * Walks /trees/network down two levels: children of type 105 under the root, then children of
     * type 0xCA under each, both sorted so the result order is stable.
     */
    private static List<CoreNode> findAskingNetworks(CoreDataSession session, int network) throws CJException
    {
        List<CoreNode> askingNetworks = new ArrayList<CoreNode>();

        // evalToNode must find /trees/network; otherwise the chained call fails.
        List<CoreNode> sites = session.getRoot().evalToNode("/trees/network").getChildrenByType((short) 105);
        CoreNode.sort(sites);
        if (trace.verbose) trace.info("Found " + sites.size() + " sites in this database.");

        for (Iterator iter = sites.iterator(); iter.hasNext();)
        {
            CoreNode site = (CoreNode) iter.next();

            List networkNodes = CoreNode.sort(site.getChildrenByType((short) 0xCA));
            if (trace.detail) trace.info("Found " + networkNodes + " network nodes under site " + site);

            if (trace.verbose) trace.info("Will now look at each network to find MEDIA_TYPE=bacnet/ip and NETWORK_NUMBER=" + network);
            for (Iterator iter2 = networkNodes.iterator(); iter2.hasNext();)
            {
                CoreNode node = (CoreNode) iter2.next();
                MediaType mediaType = MediaType.fromString(node.getAttribute(CoreNodeConstants.MEDIA_TYPE));

                // A network qualifies only if its media type parses to BACNET_IP and its
                // NETWORK_NUMBER equals the requested number; several network nodes may qualify.
                if (mediaType == MediaType.BACNET_IP && node.getIntAttribute(CoreNodeConstants.NETWORK_NUMBER) == network)
                {
                    // Ok we have found a network with matching network number that matches what the users wants, add it to list
                    if (trace.verbose) trace.info("adding " + node + " to asking network list.");
                    askingNetworks.add(node);
                }
            }
        }
        return askingNetworks;
    }

    /**
     * Collects the distinct network numbers of all BACnet/IP network nodes; the TreeSet removes
     * duplicates and yields them in ascending order.
     */
    private static Set<Integer> findAllNetworkNumbers(CoreDataSession session)
    {
        Set<Integer> netNumbers = new TreeSet<Integer>();

        List<CoreNode> allBNETNodes = session.selectNodesByType((short) 0xCA);

        for (Iterator iter = allBNETNodes.iterator(); iter.hasNext();)
        {
            CoreNetwork network = (CoreNetwork) iter.next();
            // A missing media type falls back to "unknown", so such networks are skipped rather
            // than failing.
            MediaType mediaType = MediaType.fromString(network.getAttribute(CoreNode.MEDIA_TYPE, "unknown"));
            if (mediaType == MediaType.BACNET_IP)
                netNumbers.add(new Integer(network.getNetworkNumber()));
        }

        return netNumbers;

    }

    /**
     * Used for every subnet comparison and printout; it never throws, because address failures are
     * logged and replaced.
     */
    private static byte[] computeSubnet(CoreHWDevice node)
    {
        // Get the node's subnet so we can compare and eliminate duplicates
        try
        {
            Address myAddress = createAddress(node);
            return myAddress.getSubnet();
        }
        catch (BBMDSetupException e)
        {
            if (trace.general)
                trace.error("Can not compute Subnet for " + node, e);
            // The fallback is a zero-filled four-byte array, so every device whose address cannot
            // be built falls into one shared subnet slot, and generateBBMDTable keeps only one of
            // them as a BBMD.
            return new byte[4];
        }
    }

    /**
     * Builds a BACnetAddress from the node's MAC_ADDRESS and SUBNET_MASK attributes; it throws
     * BBMDSetupException when the node is not BBMD-capable, lacks either attribute or holds a
     * value that cannot be parsed.
     */
    private static Address createAddress(CoreHWDevice node) throws BBMDSetupException
    {
        byte[] mac = null;
        byte[] mask = null;
        if (!node.isCapableOfBBMD())
        {
            // node is not capable of BBMD, so no address can be created
            String msg= "Node " + node + " is not BBMD capable.  Can not create an address for this node.";
            if (trace.general) trace.error(msg);
            throw new BBMDSetupException(msg);
        }
        // Assert that mac and mask exist
        else if (node.hasAttribute(CoreNode.MAC_ADDRESS) && node.hasAttribute(CoreNode.SUBNET_MASK))
        {
            try
            {
                if (node.hasAttribute(CoreNodeConstants.MAC_ADDRESS))
                    mac = CJCommUtility.parseMacAddressString(node.getAttribute(CoreNodeConstants.MAC_ADDRESS), MediaType.BACNET_IP, 47808);

                if (node.hasAttribute(CoreNodeConstants.SUBNET_MASK))
                    mask = CJCommUtility.parseMacAddressString(node.getAttribute(CoreNodeConstants.SUBNET_MASK), MediaType.BACNET_IP, 47808);

                // The first argument is 0 in every BACnetAddress built in this class.
                return new BACnetAddress(0, mac, mask);
            }
            catch (CJException e)
            {
                String msg = "Router address and/or subnet mask of wrong format and could not be turned into a BACnetAddress. ";
                if (trace.general) trace.error(msg, e);
                throw new BBMDSetupException(msg + e);
            }
        }
        else
        {
            String msg = "Router " + node + " is missing attribute for either mac-address or subnet-mask.";
            if (trace.general) trace.error(msg);
            throw new BBMDSetupException(msg);
        }
    }


    /**
     * Selection depends on order: configurableRouters comes in sorted network and device order,
     * and the first router seen for each subnet wins. For example, with A and B on one subnet and
     * C on another, A is kept, B is rejected and moved to nonBBMDs, and C is kept.
     */
    public static BBMDTables generateBBMDTable(CoreDataSession session, int network) throws CJException
    {
        BBMDTables tables = null;

        if (trace.verbose) trace.info("Starting to generate BBMD table for network " + network);

        // Find the bacnet/ip networks with this network number.
        List askingNetworks = findAskingNetworks(session, network);
        if (trace.detail) trace.info("Found " + askingNetworks.size() + " networks that match.");

        // Now we should have our valid list of networks askingNetworks
        List<CoreHWDevice> configurableRouters = findConfigurableBbmds(askingNetworks, true);
        if (trace.detail) trace.info("Found " + configurableRouters.size() + " configurable routers under this network.");

        List nonBBMDs = new ArrayList();
        // A set ordered by SubnetComparator rejects a second router whose subnet compares equal,
        // which is how duplicates are found.
        Set selectedBBMDs = new TreeSet(new SubnetComparator());

        for (Iterator iter = configurableRouters.iterator(); iter.hasNext();)
        {
            CoreNode node = (CoreNode) iter.next();
            // Ok we have our node, let's put it into the subnet tree so we can figure out which ones are non bbmds
            if (!selectedBBMDs.add(node))
            {
                // Found match, put in the non bbmd list
                if (trace.verbose) trace.info("Adding " + node + " as non BBMD.");
                // This router shares a subnet with one already selected, so it goes to the
                // non-BBMD list.
                nonBBMDs.add(node);
            }
            else if (trace.verbose)
            {
                // Insert successful
                trace.info("Added " + node + " into our BBMD List.");
            }
        }

        // If there is only one entry in the selectedBBMDs table we should still check that the control point and the router are
        // on the same subnet.  If so, we should not set it as a BBMD.
        if (selectedBBMDs.size() == 1)
        {
            // The single BBMD is compared with the subnet of the server's connection; if they
            // match, the router is demoted, so a lone router on the server's own subnet is not
            // made a BBMD.
            CoreNode testRouter = (CoreNode) selectedBBMDs.toArray()[0];

            byte[] testRouterSubnet = computeSubnet((CoreHWDevice)testRouter);

            // Now let's test the connection
            CoreNetwork net = testRouter.findMyConnectionPoint();
            // The router's network must have a "~connection" child whose TARGET attribute points
            // to the connection node; a missing node here fails with an exception.
            CoreNode connNode = net.getChild("~connection").getCoreNodeAttribute(CoreNode.TARGET);
            // The check runs only when the connection node has an "ip_address" child; otherwise
            // the lone router stays a BBMD.
            if (connNode.hasChild("ip_address"))
            {
                // Believe this is an IP network
                BACnetAddress addr;
                try
                {
                    addr = getConnectionAddress(connNode);
                    // If the server address cannot be read, the error is logged and the router
                    // stays a BBMD.
                    if (isSameSubnet(testRouterSubnet, addr.getSubnet()))
                    {
                        // Yup, same subnet
                        selectedBBMDs.remove(testRouter);
                        nonBBMDs.add(testRouter);
                    }

                }
                catch (BBMDSetupException e)
                {
                    if (trace.general) trace.error("Could not determine Server's address on this connection " + connNode, e);
                }
            }

        }


        // Sorting happens after the possible demotion, so a demoted router still ends up in subnet
        // order.
        Collections.sort(nonBBMDs, new SubnetComparator());
        tables = new BBMDTables(network, selectedBBMDs, nonBBMDs);

        return tables;
    }



    /**
     * Makes the given device the only BBMD among the configurable routers sharing its subnet,
     * setting BBMD_ROUTER false on the others and marking each one for download.
     */
    public static void makeDeviceBbmd(CoreHWDevice device) throws CJException {
        // Returns without change when the device is already a BBMD; this getBooleanAttribute call
        // takes no default.
        if (device.getBooleanAttribute(CoreNode.BBMD_ROUTER))
            return;
        // Devices without AUTO_IP_CONFIG are not configurable, so they are refused.
        if (!device.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false))
            throw new CJException("Device is not set for AUTO_IP_CONFIG");

        // The device's parent must be a CoreNetwork; its number picks the table to generate.
        final int networkNumber = ((CoreNetwork) device.getParent()).getNetworkNumber();
        // Regenerating the table runs the fixup pass on routers without AUTO_IP_CONFIG, but only
        // the roles of routers on this device's subnet are changed below.
        final BBMDTables bbmdTables = BBMDSetup.generateBBMDTable(device.getSession(), networkNumber);
        final Address address = BBMDSetup.createAddress(device);
        // The peers come from both lists, so a device that was placed in nonBBMDs is still found
        // here.
        final List list = bbmdTables.getBbmdsForSubnet(address.getSubnet());
        // Only the given device becomes the BBMD for its subnet
        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            CoreHWDevice node = (CoreHWDevice) iterator.next();
            // Compared by reference: only the object passed in gets true, and every other router
            // on the subnet gets false.
            node.setBooleanAttribute(CoreNode.BBMD_ROUTER, node == device);
            node.markForDownload(false, false, false, true, false, false);
        }
    }

    /**
     * Builds the server side address for the subnet test from the connection node's "ip_address"
     * and "subnetmask" children, which both must exist.
     */
    private static BACnetAddress getConnectionAddress(CoreNode connNode) throws BBMDSetupException
    {
        try
        {
            byte[] mac = null;
            byte[] subnetMask = null;

            // Get the ip_address of the server connection
            String ipString = connNode.getChild("ip_address").getValueString();

            // An empty or missing IP means the server is this machine, so the local host address
            // is used as the MAC.
            if (ipString == null || ipString.equals(""))
            {
                // Get the address of the localhost
                InetAddress iaddr = InetAddress.getLocalHost();
                mac = iaddr.getAddress();
            }
            else
            {
                // parse out the mac address
                mac = CJCommUtility.parseMacAddressString(ipString, MediaType.BACNET_IP, 47808);
            }

            String subnetString = connNode.getChild("subnetmask").getValueString();
            // An empty or missing subnet mask leaves the mask null in the resulting address.
            if (subnetString != null && !subnetString.equals(""))
            {
                subnetMask = CJCommUtility.parseMacAddressString(subnetString, MediaType.BACNET_IP, 47808);
            }

            // UnknownHostException and parse failures are both turned into BBMDSetupException
            // below.
            return new BACnetAddress(0, mac, subnetMask);
        }
        catch (UnknownHostException e)
        {
            if (trace.general) trace.error("Can not get local host address.");
            throw new BBMDSetupException("Could not determine local host address.");
        }
        catch (CJException ex)
        {
            if (trace.general) trace.error("Could not parse either the ip or subnet address for connection " + connNode);
            throw new BBMDSetupException("Could not parse ip or subnet address. ");
        }
    }

    /*
     *  Checks whether the first four bytes of both subnets are equal.
     */
    private static boolean isSameSubnet(byte[] subnetA, byte[] subnetB)
    {
        // Both arrays need at least four bytes, or indexing fails; any difference in the first
        // four bytes returns false at once.
        int result = 0;
        for (int i = 0; i < 4; i++)
        {
            result = subnetA[i] - subnetB[i];
            if (result != 0)
                return false;
        }
        return true;
    }

    /**
     * Rejects any data link that is not BACnetDataLinkIP, because BBMD tables are written only
     * over BACnet/IP.
     */
    private static void assertDataLinkType(BACnetDataLink dl) throws BBMDSetupException
    {
        if (!(dl instanceof BACnetDataLinkIP))
            throw new BBMDSetupException("The connection must be of type BACnet/IP to download BBMD tables.");
    }


    /*
     *  This routine actually downloads the bbmd table to the associated router through the passed in service.
     */

    private static void downloadTabletoRouter(CJService service, CoreNode router, Buffer buffer) throws BBMDSetupException
    {
        // Only a BACnetClientService exposes the protocol needed to write the table.
        if (!(service instanceof BACnetClientService))
            throw new BBMDSetupException("Can't download bbmd tables to a non BACnet IP connection. Router=" + router);
        BACnetProtocol myProtocol = ((BACnetClientService)service).getProtocol();

        // Built before the try block, so a router lacking an address throws BBMDSetupException
        // directly instead of going through the CommException handler.
        Address addr = createAddress((CoreHWDevice)router);

        try
        {
            // The data link is checked before the helper is created, so nothing is sent over a
            // link of another type.
            assertDataLinkType(myProtocol.getDataLink());
            BBMDHelper helper = new BBMDHelper(myProtocol);
            if (trace.detail) trace.info("writing bbmd buffer to address: " + addr.toString(MediaType.BACNET_IP));
            // Sends the pre-encoded table to the router's own IP address; communication failures
            // come back as CommException and are wrapped below.
            helper.writeBBMDTableToAddress(addr, buffer);
        }
        catch (CommException ex)
        {
            String msg = "Could not download bbmd table to " + router + " address=" + addr.toString(MediaType.BACNET_IP);
            if (trace.general) trace.error(msg, ex);
            throw new BBMDSetupException(msg + " Exception: " + ex);
        }
    }


    /*
     * Regenerates the bbmd tables for all bacnet/ip networks found in the session and marks the routers for download.
     */
    public static List updateBBMDStatusAll(CoreDataSession session) throws BBMDSetupException
    {
        // This needs to update the CoreNodeConstants.BBMD_ROUTER attribute
        List tableList = new ArrayList();
        // Networks are processed in ascending number order, and each one's attributes are written
        // before the next table is generated.
        try
        {
            Set netNumbers = findAllNetworkNumbers(session);
            for (Iterator iter = netNumbers.iterator(); iter.hasNext();)
            {
                int net = ((Integer) iter.next()).intValue();
                // Each call both generates the table and writes the BBMD_ROUTER attributes, so a
                // failure part way leaves earlier networks already updated.
                BBMDTables tables = updateBBMDStatus(session, net);
                tableList.add(tables);
            }
        }
        catch (CJException e)
        {
            throw new BBMDSetupException("Could not update BBMDStatus'.  " + e);
        }

        if (trace.general)
            trace.info("BBMD tables have been re-generated.");

        return tableList;
    }

    /*
     * Updates the bbmd status for a network started from one of the routers in the network.
     */
    public static BBMDTables updateBBMDStatus(CoreNode node) throws BBMDSetupException
    {
        // Only BACnet hardware devices are accepted, and the node's parent must be a CoreNetwork
        // to supply the network number.
        if (node instanceof CoreBACnetHWDevice)
        {
            int network = ((CoreNetwork) node.getParent()).getNetworkNumber();
            return updateBBMDStatus(node.getSession(), network);
        }
        else
        {
            throw new BBMDSetupException("Incorrect usage of updateBBMDStatus - node passed in must be of type CoreBACnetHWDevice");
        }
    }

    /*
     * Updates the bbmd status for the given network number.
     */
    public static BBMDTables updateBBMDStatus(CoreDataSession session, int network) throws BBMDSetupException
    {
        BBMDTables tables = null;
        try
        {
            // Generation also runs the fixup pass, so routers without AUTO_IP_CONFIG are cleared
            // before the selected ones are marked.
            tables = generateBBMDTable(session, network);

            if (trace.general) trace.info("Found " + tables.getBBMDs().size() + " BBMDs and " + tables.getnonBBMDs().size() + " non BBMDs for network " + network + ".");

            for (Iterator iter = tables.getBBMDs().iterator(); iter.hasNext();)
            {
                CoreNode node = (CoreNode) iter.next();
                node.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, true);
                // Each selected BBMD also gets PRE_DELETE set to "router"; non-BBMDs do not.
                node.setAttribute(CoreNodeConstants.PRE_DELETE, "router");

                DownloadServiceUtility.markForDownload(node, true,false,false,false, true);
                if (trace.verbose)
                    trace.info("Marked " + node + " as BBMD and for download.");
            }

            // Non-BBMDs get BBMD_ROUTER false and are still marked for download, which later sends
            // them a blank table.
            for (Iterator iter = tables.getnonBBMDs().iterator(); iter.hasNext();)
            {
                CoreNode node = (CoreNode) iter.next();
                node.setBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false);
                DownloadServiceUtility.markForDownload(node, true,false,false,false, true);
                if (trace.verbose)
                    trace.info("Marked " + node + " as non-BBMD and for download.");
            }
        }
        catch (CJException e)
        {
            String msg = "Could not regenerate bbmd tables download for network " + network;
            if (trace.general) trace.error(msg, e);
            throw new BBMDSetupException(msg + " Exception: " + e.getMessage());
        }

        return tables;
    }

    /**
     * Reads the stored choice instead of recomputing it: fixup is false, so nothing is changed,
     * and only configurable routers whose BBMD_ROUTER is true are returned, sorted by subnet.
     */
    public static List getBBMDList(CoreDataSession session, int network)
            throws CJException
    {
        List bbmdList = new ArrayList();
        List askingNetworks = findAskingNetworks(session, network);
        // Now we should have our valid list of networks askingNetworks
        List<CoreHWDevice> configurableRouters = findConfigurableBbmds(askingNetworks, false);
        if (trace.general) trace.info("Found " + configurableRouters.size() + " routers that are configurable for network " + network);

        for (Iterator iter = configurableRouters.iterator(); iter.hasNext();)
        {
            CoreNode node = (CoreNode) iter.next();
            // Routers without the attribute are skipped rather than read, so a missing value
            // counts as not a BBMD.
            if (node.hasAttribute(CoreNodeConstants.BBMD_ROUTER) && node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER) == true)
                bbmdList.add(node);
        }

        if (trace.general) trace.info("Found " + bbmdList.size() + " selected bbmds for network " + network);

        // Subnet order fixes the order of entries encoded into a downloaded table.
        Collections.sort(bbmdList, new SubnetComparator());

        return bbmdList;
    }

    /**
     * Unlike findConfigurableBbmds, this keeps every BBMD-capable device whatever its
     * AUTO_IP_CONFIG, so manually configured routers are included.
     */
    private static List<CoreNode> getBbmdsForNetworkList(List networks)
    {
        // Now create a list of BBMDS for this network
        List<CoreNode> routers = new ArrayList<CoreNode>();

        // We should now have a network with MEDIA_TYPE=bacnet/ip and NETWORK_NUMBER=user specifies network number which matches the cli network number
        for (Iterator iter = networks.iterator(); iter.hasNext();)
        {
            CoreNode netNode = (CoreNode) iter.next();

            // Get all the devices under this network.
            List<CoreNode> allBbmdDevices = getBbmdDevices(netNode);

            if (trace.verbose) trace.info("Found " + allBbmdDevices.size() + " under the asking networks.");
            // Devices from each matching network are appended in network order.
            routers.addAll(allBbmdDevices);
        }
        return routers;
    }

    /**
     * A device is listed if it is a BBMD or if it lacks AUTO_IP_CONFIG; auto-configured non-BBMDs
     * are left out.
     */
    public static List getValidFDHosts(CoreDataSession session) throws CJException
    {
        List fdHosts = new ArrayList();

        // first let's get the list of network numbers that apply to this database
        try
        {
            // Goes through every BACnet/IP network number in the session, in ascending order,
            // appending its hosts to one list.
            Set netNumbers = findAllNetworkNumbers(session);
            for (Iterator iter = netNumbers.iterator(); iter.hasNext();)
            {
                int net = ((Integer) iter.next()).intValue();
                List askingNetworks = findAskingNetworks(session, net);
                // Now we should have our valid list of networks askingNetworks
                List<CoreNode> configurableBbmds = BBMDSetup.getBbmdsForNetworkList(askingNetworks);
                if (trace.general) trace.info("Found " + configurableBbmds.size() + " routers that are configurable for network " + net);

                for (CoreNode node : configurableBbmds)
                {
                    if (node.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER, false))
                    {
                        // The node is a bbmd, we can add it to the list of potential fd host
                        fdHosts.add(node);
                    }
                    else if (!node.getBooleanAttribute(CoreNode.AUTO_IP_CONFIG, false))
                    {
                        // Node does not have auto-config - so it is most likely the server.  Add Server to list too
                        fdHosts.add(node);
                    }
                }
                // fdHosts spans all networks handled so far, so this logged count is a running
                // total, not a per-network count.
                if (trace.general) trace.info("Found " + fdHosts.size() + " possible fd hosts for network " + net);
            }
        }
        catch (CJException e)
        {
            throw new BBMDSetupException("Could not detemine FD Hosts. " + e);
        }

        return fdHosts;
    }

    /**
     * A BBMD router receives the addresses of all BBMDs on its network, including itself; any
     * other router receives an empty buffer, so its table is cleared.
     */
    public static void downloadBBMDtoRouter(CJService service, CoreHWDevice router) throws CJException
    {
        Buffer buffer = null;

        // Find out proper table
        try
        {
            // Encode the bbmd table
            if (router.hasAttribute(CoreNodeConstants.BBMD_ROUTER) && router.getBooleanAttribute(CoreNodeConstants.BBMD_ROUTER) == true)
            {
                // The router's parent must be a CoreBACnetNetwork; its number selects which stored
                // BBMDs go into the table.
                int network = ((CoreBACnetNetwork) router.getParent()).getNetworkNumber();

                // Relies on BBMD_ROUTER values already written, for example by updateBBMDStatus;
                // nothing is recalculated here.
                List bbmdlist = getBBMDList(router.getSession(), network);
                if (trace.detail) trace.info("BBMD Table contains " + bbmdlist.size() + " entries.");

                // Starting capacity is 10 bytes per entry; for three BBMDs that is 30.
                buffer = new Buffer(bbmdlist.size() * 10);
                for (Iterator iter = bbmdlist.iterator(); iter.hasNext();)
                {
                    CoreNode node = (CoreNode) iter.next();
                    // A BBMD without a usable address throws BBMDSetupException here, which the
                    // CommException handler below does not catch, so nothing is downloaded.
                    Address addr = createAddress((CoreHWDevice)node);
                    BBMDHelper.encode(buffer, addr);
                }
                if (trace.detail) trace.info("BBMD Table has been encoded.");

            }
            else
            {
                if (trace.detail) trace.info("Creating a blank table.");
                // A zero-length buffer is sent, so the router gets a blank table.
                buffer = new Buffer(0);   // Contains a blank table as this router is not a BBMD
            }

            if (trace.general) trace.info("Found table and encoded it.  About to download to " + router);

            // Encoding must finish before this call, so a partly built table is never sent.
            downloadTabletoRouter(service, router, buffer);


        }
        catch (CommException e)
        {
            throw new BBMDSetupException("Encoded bbmd table could not be created. " + e);
        }



    }
}
