/*
 * Finds which BACnet hardware device caches values for the owning node, and exposes that device
 * and its id. getMyCacheDevice runs the tree walk in findMyCache once and remembers the outcome.
 * getMyCache turns that device into an id string, and isCached and getMyCacheAsInt both read that
 * id. The item type is fixed at construction from the cache attribute text.
 */
package com.callazo.green.core.access;

import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;

public class CachedBACnetAccessMethod extends BACnetFileMethod
{
    private static final CJTrace trace = new CJTrace(CachedBACnetAccessMethod.class);

    /**
     * Of these codes, only COLOR and PRIME are ever assigned, and only by the constructor.
     */
    private static final int ITEM_TYPE_BINARY0 = 0;
    private static final int ITEM_TYPE_BINARY1 = 1;
    private static final int ITEM_TYPE_COLOR = 24;
    private static final int ITEM_TYPE_PRIME = 25;

    private static final int ITEM_TYPE_PRINCIPLE2 = 26;
    private static final int ITEM_TYPE_PRINCIPLE3 = 27;
    private static final int ITEM_TYPE_PRINCIPLE4 = 28;

    private int itemType;
    /**
     * "?" marks an id that has not been found yet; getMyCache keeps trying while the field holds
     * it.
     */
    private String cachedDevice = "?";
    private CoreHWDevice cacheDeviceNode = null;
    /**
     * Set before the lookup runs, so a failed or empty lookup is never repeated and
     * cacheDeviceNode stays null.
     */
    private boolean knowsCacheDeviceNode = false;

    public static final int serviceNumber = 6;

    public CachedBACnetAccessMethod(CoreNode node, String cacheAttribute, AccessType type)
    {
        super(node, type);
        // Any attribute starting with "color" selects COLOR; every other value, including
        // unrelated text, selects PRIME.
        if (cacheAttribute.startsWith("color"))
        {
            itemType = ITEM_TYPE_COLOR;
        } else
        {
            itemType = ITEM_TYPE_PRIME;
        }
    }

    /**
     * True unless the cache id converts to -1 through BACnet.stringToInt.
     */
    public boolean isCached()
    {
        if (getMyCacheAsInt() == -1) return false;
        return true;
    }

    public int getCacheItemType()
    {
        return itemType;
    }

    public String getMyCache()
    {
        if (!cachedDevice.equals("?"))
        {
            return cachedDevice;
        }
        // Reached only while the id is still "?". If no cache device exists the id stays "?", and
        // later calls repeat this check against the memoized device.
        CoreBACnetHWDevice device = (CoreBACnetHWDevice) getMyCacheDevice();
        if (device != null)
        {
            cachedDevice = device.getDeviceId(false);
        }
        return cachedDevice;
    }

    public int getMyCacheAsInt()
    {
        return BACnet.stringToInt(getMyCache());
    }

    /**
     * Walks up from the node's device. At site level it tries the device itself, then the site's
     * group cache. Below site level it tries the next device up, recursing through forwarding
     * caches. Returns null when nothing qualifies.
     */
    private CoreNode findMyCache(CoreNode node) throws CoreNotFoundException, ConnectionException
    {
        CoreNode device = node.findMyDevice(); // could be our device or one down stream
        // Two levels above the device; the device's parent is treated as its network in the branch
        // below.
        CoreNode grandPa = device.getParent().getParent();

        // 105 is the node type of a site directly above the network
        if (grandPa.getNodeType() == 105)
        { // we are directly attached to this group cache or local cache
            MediaType media = ((CoreNetwork) device.getParent()).getMediaType();
            // The device caches for itself only on BACnet IP or Ethernet media; on any other media
            // the group cache is the only candidate.
            if (media == MediaType.BACNET_IP || media == MediaType.ETHERNET)
            {  // are we still on the right media?
                CoreBACnetHWDevice deviceX = (CoreBACnetHWDevice) device;
                if (deviceX.supportsCache())
                {  // use ourselves
                    return device;
                }
            }

            CoreNode groupCache = ((CoreSiteNode) grandPa).getGroupCacheNode();

            if (groupCache != null)
            {
                CoreNode cacheConnPoint = groupCache.findMyConnectionPoint();
                // are point and gc on the same connection point
                CoreNode cacheConnNode = ConnectionManager.getConnectionNode(cacheConnPoint);
                CoreNode deviceConnNode = ConnectionManager.getConnectionNode(device.getParent());
                // Connection nodes are compared by reference, so the group cache is used only when
                // it resolves to the very same connection node as the device's network.
                if (cacheConnNode == deviceConnNode)
                {
                    return groupCache;
                }
            }
            return null;  // no cache
        }

        // not a network, so try the next level device
        // TODO is this a problem that the caching device is not on our port and bus?
        CoreNode parentDevice = device.getParent().getParent().findMyDevice();

        // 4352 is the BACnet hardware device category
        if (parentDevice.isInCategory(4352))
        {
            // This cast is guarded by the category check just above.
            CoreBACnetHWDevice bacnetParentDevice = (CoreBACnetHWDevice) parentDevice;
            if (bacnetParentDevice.supportsCache())
            {
                return parentDevice;
            }
            // maybe this device is caching for us?
            if (bacnetParentDevice.isForwardingCache())
            {
                // Each call climbs one device level. The recursion stops at site level, or at a
                // parent that neither caches nor forwards.
                return findMyCache(bacnetParentDevice);
            }
        }
        return null;
    }

    public CoreHWDevice getMyCacheDevice()
    {
        if (knowsCacheDeviceNode)
        {
            return cacheDeviceNode;
        }

        // Because the flag is set before the search, an exception during the search leaves the
        // result fixed at null.
        knowsCacheDeviceNode = true;
        try
        {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) findMyCache(owner);
            // A found node must also have caching enabled; one that supports caching but has it
            // disabled counts as no cache. A node that is not a BACnet device fails the cast, and
            // that exception is logged by the second catch.
            if (device != null && device.supportsCache() && device.isCacheEnabled())
            {
                cacheDeviceNode = device;
            }
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general) trace.error("Could not find cache device for node " + owner.toString(), e);
        }
        catch (Exception ex)
        {
            if (trace.general) trace.error("Could not find cache device for node " + owner.toString(), ex);
        }
        return cacheDeviceNode;
    }
}
