package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.download.DownloadServiceException;
import com.callazo.green.core.download.DownloadServiceUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Site node under the network tree; owns the group cache association, time zone child and NAT
 * flags for one site.
 */
public class CoreSiteNode extends WeakNode
{
    private static final CJTrace trace = new CJTrace(CoreSiteNode.class);
    public static final String GROUP_CACHE_NONE = "!none" ; // A placeholder to state the value has been set to none.

    public CoreSiteNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

    /**
     * Creates site references for the newly created site.  Marks the site to be deleted if this session is rolled back.
     */
    public void createSiteReferences()
    {

        // Collects the trees active for the site-reference tree mask so one reference can be made
        // under each root.
        int[] trees = TreeType.whichTreesAreActive(TreeType.ALL_SOURCE_TREE_TYPES);

        CoreNode[] allRoots = TreeType.getTreeRootCoreNodes(trees, getSession());
        for (int index = 0; index < allRoots.length; index++)
        {
            CoreNode individualRoot = allRoots[index];
            CoreNode reference = CoreReferenceNode.createReferenceNode(individualRoot, this, "site-reference");
            // The mask here differs from the one passed to whichTreesAreActive above; keep the two
            // values as they are.
            reference.addToTrees(1047666);   // put the reference in the site reference tree.
        }

        try          // mark site to be pre-deleted if this operation rolls back
        {
            // The pre-delete marker must be set before the site joins the tree, so a rollback can
            // find and remove it.
            setAttribute(CoreNodeConstants.PRE_DELETE, "sitereferences");
        } catch (CJDataValueException e)
        {
            throw new CoreIntegrityException("Error setting pre-delete attribute on new site reference", e);
        }

        // Mark site to be removed on rollback.

        addToTrees(TreeType.ALL_SOURCE_TREE_TYPES);

    }

    /**
     * Returns the what the next site number should be.
     * @param session the core session to be used to search with.
     * @return the site number
     */
    public static int getNextSiteNumber(CoreDataSession session)
    {
        // Linear search from 1 upward returns the lowest free number, so gaps left by deleted
        // sites are reused. With sites 1, 2 and 4 it returns 3. Each step rescans all sites, so
        // the cost grows with the square of the site count.
        int nextSiteNumber = 1;
        boolean stillSearching = true;

        while (stillSearching)
        {
            if (isUniqueSiteNumber(session, nextSiteNumber))
            {
                stillSearching = false;
            } else
            {
                nextSiteNumber++;
            }
        }
        return nextSiteNumber;
    }

    /**
     * Queries all sites to decide whether the number is already in use.
     * true if unique, false if already in use.
     *
     * @param session The core session to be used to search with.
     * @param numberToTest The site number to test for existence.
     * @return true if the number is unique, false otherwise.
     */
    public static boolean isUniqueSiteNumber(CoreDataSession session, int numberToTest)
    {
        return (getSiteFromNumber(session, numberToTest) == null);
    }

    /**
     * Get the site node associated with a particular site number.
     * @param session the session to use to query the sites.
     * @param numberToTest the site number to test
     * @return null if site not found, else the site node.
     */
    public static CoreNode getSiteFromNumber(CoreDataSession session, int numberToTest)
    {
        // Every child of type 105 is cast to CoreSiteNode below, so only site nodes may carry that
        // type.
        List sites = session.getExpectedNode("$net").getChildrenByType((short) 105);
        int size = sites.size();

        for (int i = 0; i < size; i++)
        {
            CoreSiteNode aSite = (CoreSiteNode) sites.get(i);
            int siteNum = aSite.getIntAttribute(CoreNode.SITE_NUMBER);
            if (siteNum == numberToTest)
            {
                return aSite;
            }
        }

        return null;
    }

    /**
     * Returns the association node to the group cache device.
     * @return the association node
     * @throws CoreIntegrityException if the group cache device association node does not exist.
     */
    public CoreNode getGroupCacheAssocNode() throws CoreIntegrityException
    {
        try
        {
            // The association child must always exist on a site; its absence is treated as data
            // corruption, not as "no cache".
            return getChild(RefName.GROUP_CACHE_DEVICE);
        }
        catch (CoreNotFoundException e)
        {
            throw new CoreIntegrityException("Didn't find ASSOC node " + RefName.GROUP_CACHE_DEVICE + " for site " + this);
        }
    }

    /**
     * Returns the group cache for this site if it is selected.  Null if not. This code looks at the assoc node.
     * @return  the group cache node, null if not found
     */
    public CoreBACnetHWDevice getGroupCacheNode()
    {
        CoreNode assocNode = getGroupCacheAssocNode();
        // A null value means never set and GROUP_CACHE_NONE means explicitly cleared; both report
        // no group cache.
        if ((assocNode.getValueString() == null) || (assocNode.getValueString().equals(GROUP_CACHE_NONE)))  // Nothing has been set.
        {
            return null;
        }
        else
        {
            try
            {
                return (CoreBACnetHWDevice)assocNode.getCoreNodeAttribute(CoreNode.VALUE);
            }
            catch (CoreNotFoundException e)
            {
                // A stored path that no longer resolves to a node is logged and treated as no
                // cache rather than thrown.
                if (trace.general) trace.error("Group cache has invalid value", e);
                return null;
            }
        }
    }

    /**
     * Returns the display name of the group cache device if one is set.  Otherwise it returns the common name
     * 'None'.
     * @return The name of the device or None.
     */
	public String getGroupCacheDisplayName()
	{
	    try
	    {
			CoreNode assoc = getGroupCacheAssocNode();
			String valStr = assoc.getValueString();
			// Unlike getGroupCacheNode, the comparison here ignores case.
			if (valStr == null || valStr.equalsIgnoreCase(GROUP_CACHE_NONE))
			{
				return "None";
			}
			else
			{
				return assoc.getCoreNodeAttribute(CoreNode.VALUE).getDisplayName();
			}
	    }
	    catch(CoreNotFoundException e)
		{
			if (trace.general) trace.error("Failed to find Group Cache device: ", e);
			return "None";
		}
	}

    /**
    * Sets the group cache to the none setting rather than just null.  null still means that no group cache
    * has ever been set.  This sets the group cache to none.
    */
	public void setGroupCacheToNone() throws CJException
	{
        CoreNode assoc = getGroupCacheAssocNode();

        String valStr = assoc.getValueString();
        if (valStr == null)
        {
            // First-time clear: no previous device exists, so there is nothing to switch off.
            assoc.setValueString(GROUP_CACHE_NONE);
        }
        else	// Has been set in the past, so set to none.
		{
            if (!valStr.equalsIgnoreCase(GROUP_CACHE_NONE))
        	{
                CoreBACnetHWDevice oldCache = (CoreBACnetHWDevice)assoc.getCoreNodeAttribute(CoreNode.VALUE);
                // The old device's cache flag is cleared before the marker is written, so the old
                // device is not left caching.
                setGroupCacheHelper(oldCache, false);
                assoc.setValueString(GROUP_CACHE_NONE);
			}
        }
	}

	public boolean isGroupCacheSetToNone()
	{
		CoreNode node = getGroupCacheAssocNode();
        return (GROUP_CACHE_NONE.equals(node.getValueString()));
	}

    /**
     * Sets a specific device to be the group cache for a site.
     * @param device the device to set group cache to
     */
    public void setGroupCache(CoreBACnetHWDevice device)
	{
        CoreNode assoc = getGroupCacheAssocNode();
        try
        {
            if (device == null)
            {
                setGroupCacheToNone();
                return;
            }
            // A device without cache support is silently ignored and the current selection is
            // kept.
            if (! device.supportsCache())
            {
                return;
            }
            String valStr = assoc.getValueString();
            if (valStr == null || valStr.equalsIgnoreCase(GROUP_CACHE_NONE))
        	{
                // The path is stored first so the helper and later lookups resolve the new device.
                assoc.setValueString(device.getPath());
                setGroupCacheHelper(device, true); // Was not set before, set the new selected device.
            }
        	else
    		{
                CoreBACnetHWDevice oldCache = (CoreBACnetHWDevice)assoc.getCoreNodeAttribute(CoreNode.VALUE);
                // Reselecting the current device returns early, skipping both the re-download
                // marking and the pre-delete update.
                if (device.equals(oldCache))   // No changes needed.
                {
                    return;
                }
                else
                {
                    assoc.setValueString(device.getPath());
                    setGroupCacheHelper(device, true);  // Turn on the new device and update all devices for this site.
                }
		    }
            // Common to both branches of the above if.  Now this device depends on any other group cache device, so it can't be deleted until it is removed as the group cache device
            device.setAttribute(CoreNodeConstants.PRE_DELETE, "router");
		}
        catch (CJException e)
		{
            // Failures are only traced, never rethrown, so callers cannot tell whether the
            // selection changed.
            if (trace.general) {
                if (device != null) {
                    trace.error("Failed to set group cache to " + device, e);
                } else {
                    trace.error("Failed to set group cache to null", e);
                }
            }
		}
	}


    /**
     * Helper function when setting a group cache device from none, or another device.
     * @param device the device that selected to be the group cache device.
     * @param value the setting that really should be applied to the group cache device.
     * @throws CJException if something goes wrong
     */
    private void setGroupCacheHelper(CoreBACnetHWDevice device, boolean value) throws CJException
	{
        // Called with false when clearing, in which case the given device and every other
        // cache-capable device end up off.
        device.setCacheAllNetworksParameter(value);   // Turn on cache of this device
        Map potentialCacheMap = getMyCacheDevices();
        // The chosen device is removed from the map so the loop below does not undo the flag just
        // set.
        potentialCacheMap.remove(device);         // This device should now be on
        Set devices = potentialCacheMap.keySet();
        Iterator it = devices.iterator();

        while (it.hasNext())    // So go through all devices set to be cache devices and set the param to false
		{
            CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice)it.next();
            hwDevice.setCacheAllNetworksParameter(false);          // This will turn off any other cache devices.
		}
        // Now that we set the group cache (if all things are properly setup) we should mark
        // any devices needing cache.

        updateGroupCacheSelection();
	}

    /**
     * Sets the site number attribute.
     * @param value The new site number as a String.
     */
    public void setSiteNumber(String value)
    {
        try
        {
            setAttribute(CoreNodeConstants.SITE_NUMBER, value);
        } catch (CJDataValueException e)
        {
            if ( trace.general ) trace.error("Can't set site number to " + value + ": " + e);
        }
    }

    /**
     * Sets the time zone info of this site and optionally marks all the drivers under it for parameter download.
     */
    public void setTimeZone(String tzId, boolean markParamDownload)
    {
        TimeZone timezone = TimeZone.getTimeZone(tzId);

        try
        {
            CoreNode tzNode = getChild("timezone");

            // Set the time zone id
            tzNode.setValueString(tzId);
            CoreNode offsetNode = tzNode.getChild("rawoffset");
            // Raw offset is in milleseconds, so convert to minutes.
            int rawOffset = (timezone.getRawOffset() / (1000 * 60));
            offsetNode.setValueString(CJIO.numToString(rawOffset));

            // Dont set the dates at all here since they can change as time passes,
            // we need to get them at the point where we need them.
            CoreNode usesDSTNode = tzNode.getChild("usesdaylightsavings");
            usesDSTNode.setValueString(Boolean.toString(CJTimeZone.getTimeZoneUsesDST(timezone)));

            // mark all the drivers from here as needing parameter download
            if (markParamDownload)
            {
                try
                {
                    DownloadServiceUtility.markAllDriversFromHere(this);
                } catch (DownloadServiceException e)
                {
                    CJProduct.logFault("setTimeZone failed walking network tree", e);
                }
            }
        } catch (CoreNotFoundException e)
        {
            String msg = "Timezone node not present for site :" + this.toString();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            // A missing timezone child is logged rather than thrown, so the value and offset may
            // be left unset.
            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
        }
    }

    /**
     * Returns time zone id that is set for this site.
     * @return the time zone id for this site
     */
    public String getTimeZone()
    {
        try
        {
            CoreNode timezone = getChild("timezone");
            return timezone.getValueString();
        } catch (CoreNotFoundException e)
        {
            String msg = "Timezone node not present for site :" + this.toString();
            if (trace.general)
            {
                trace.error(msg, e);
            }
            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg, e);
            // Returns null on a missing node; areAllSitesInLocalTimeZone treats a null result as
            // not in the local time zone.
            return null;
        }
    }

    /**
     * Returns the devices that are marked to be used as a cache for all networks.
     * @return the cache devices marked
     */
    public Map getMyCacheDevices()
    {
		// Maps each cache-capable device to its cache hint; keys are device nodes.
		Map map = new HashMap();
		getMyCacheDevicesHelper(getChildrenByType((short) 202), map);
		return map;
    }

	private void getMyCacheDevicesHelper(List devList, Map devices)
	{
        // Recurses only one network level: type 202 children are searched only for type 233
        // devices, not for deeper networks.
        if ( devList.isEmpty() ) return;

        Iterator iter = devList.iterator();
        while (iter.hasNext())
        {
            CoreNode node = (CoreNode) iter.next();

            if (node.getNodeType() == 202)   // This node is deeper in the tree.
            {
                getMyCacheDevicesHelper(node.getChildrenByType((short) 233), devices);
            }
            else if (node.getNodeType() == 233)
            {
                if (((CoreBACnetHWDevice) node).supportsCache())   // If the device supports cache.
                {
	                devices.put(node, ((CoreBACnetHWDevice) node).getCacheHint());
                }
            }
        }
	}


	/**
     * Walks the tree and marks the devices in a routing network for parameter download.  This marks
     * devices behind the cache device as to be downloaded.
     */
	public void updateGroupCacheSelection()
	{
        TreeWalker walker = new DeviceFinder();
        try
        {
            walker.start(this);
        } catch (TreeWalkerException e)
        {
            if (trace.general) trace.error("Error while marking devices for download", e);
        }
	}

    private class DeviceFinder extends TreeWalker
    {
        private DeviceFinder()
        {
            // Passes true to the TreeWalker constructor.
            super(true);
        }

        protected void process(CoreNode node) throws TreeWalkerException
        {
            short type = node.getNodeType();

            // From the site itself, walk into all of its children.
            if (type == 105)
            {
                this.walkChildrenList(node.getChildren());
            }

            // Only walk this network if it is on the bacnet-ip tree, other wise, only if it has
            // arcnet or mstp devices (like a router) will a walk into this network be required.

            if (type == 202)
            {
                MediaType mediaType = MediaType.fromString(node.getAttribute(CoreNode.MEDIA_TYPE));
                if (mediaType == MediaType.BACNET_IP)
                {
                    this.walkChildrenList(node.getChildren());
                }
                else if ((mediaType == MediaType.ARCNET) || (mediaType == MediaType.MS_TP))
                {
                    // Only devices are visited; sub-networks below non-IP media are not entered.
                    this.walkChildrenList(node.getChildrenByType((short) 233)); // don't walk into any networks
                }
            }

            // Routers (204) and devices (233) get their driver marked; the flags passed set the
            // second option only.
            if ((type == 204) || (type == 233))
            {
                try
                {
                    ((CoreEquipmentNode) node.getChild("driver")).markForDownload(false, true, false);
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general) trace.error("Child node 'driver' was not found for node " + node, e);
                }
            }

        }
    }

    public void setServerBehindNat(boolean value) throws CoreNotFoundException, DownloadServiceException
    {
        CoreNode node = getChild("use_server_nat");
        node.setBooleanAttribute(CoreNode.VALUE, value);
        // Only the server NAT setting forces a driver download; the device NAT setter does not
        // mark any drivers.
        DownloadServiceUtility.markAllDriversFromHere(this);
    }

    public void setDevicesBehindNat(boolean value) throws CoreNotFoundException
    {
        CoreNode node = getChild("use_device_nat");
        node.setBooleanAttribute(CoreNode.VALUE, value);
    }

    public boolean isServerBehindNat()
    {
        try
        {
            // A missing node reads as false, the same as an unset value.
            return getChild("use_server_nat").getBooleanAttribute(CoreNode.VALUE, false);
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    public boolean areDevicesBehindNat()
    {
        try
        {
            return getChild("use_device_nat").getBooleanAttribute(CoreNode.VALUE, false);
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    public static List getAllSites(CoreDataSession session)
    {
        // Looks up the network tree by a path different from the "$net" used in getSiteFromNumber.
        CoreNode net = session.getExpectedNode("/trees/network");
        return net.getChildrenByType((short) 105);
    }

    public static boolean areAllSitesInLocalTimeZone(CoreDataSession session)
    {
        // go through the list of sites to see if all of them are in the local time zone
        List sites = getAllSites(session);
        String timeZoneId = CJTimeZone.getLocalTimeZoneId();
        Iterator it = sites.iterator();
        while (it.hasNext())
        {
            CoreSiteNode site = (CoreSiteNode) it.next();
            // The comparison is an exact string match on the zone id, so aliases of the same zone
            // count as different.
            String siteTimeZone = site.getTimeZone();
            if (siteTimeZone == null || !siteTimeZone.equals(timeZoneId))
            {
                return false;   // this site is not in the local time zone
            }
        }
        return true;
    }

    public static void markForNATInfoChange(CoreDataSession session) throws CJException
    {
        CoreNode netTree = session.getExpectedNode("/trees/network");

        // go through all the sites
        List siteNodes = netTree.getChildrenByType((short) 105);
        Iterator iterator = siteNodes.iterator();
        while (iterator.hasNext())
        {
            CoreSiteNode siteNode = (CoreSiteNode) iterator.next();

            // if the site is behind nat or the devices on the site are behind nat
            if (siteNode.isServerBehindNat() || siteNode.areDevicesBehindNat())
            {
                // mark all the drivers for download from this site node
                DownloadServiceUtility.markAllDriversFromHere(siteNode);
            }
        }
    }
}
