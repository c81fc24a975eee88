package com.callazo.green.core.data;

import com.callazo.green.comm.CommUtility;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.field.CharacterSetsSupported;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Device and object cache
 * <p>
 * This class provides a mechanism of accessing objects in a more performant manner.  In order to access
 * objects by devID:objID, we must first find all devices in the edge, then recurse the tree of each device
 * looking for the specified object.  There can be many thousands of devices and even more objects.
 * <p>
 * When this class "start" method is called, and an internal cache has not been initialized, this class
 * calls the "initializeCache" method, which tries to reduce the number of times the edge/tree is traversed.
 * This is accomplished by first caching ALL devIDs:devDbIDs.  Then, the assumption is made that once devIDs:objIDs
 * are requested, more accesses will be made with that same devID until that cache is evicted.  Therefore, it makes
 * sense to cache all devIDs:objIDs.
 * <p>
 * When devID or devID:objID are requested, the callers should call the appropriate method.
 * If the method requested is not in the common cache, new entries will be cached and
 * returned to the caller.
 * <p>
 * When ready to flush the cache, either the "stop" or "reset" methods clear the cache.
 */

public class DeviceAndObjectCache
{
    private final static CJTrace trace = new CJTrace(DeviceAndObjectCache.class);

    /**
     * Single shared instance; every public entry point is static synchronized, so all access to it
     * and its maps is serialized on the class.
     */
    private static DeviceAndObjectCache theInstance = null;

    // The actual hash maps that stores the cached data
    private HashMap deviceCache;
    private HashMap instanceCache;
    private HashMap deviceEncodingCache;

    // Drop the cache when the database is closed
    static
    {
        // Registered once, when the class is first loaded, so any database close after that
        // discards the instance and forces a rebuild on next use.
        CoreDatabaseServer.addListener(new CoreDatabaseListener()
        {
            public void databaseClose()
            {
                stopCache();
            }
        });
    }

    /**
     * Composite map key for deviceID:objectID. The hash is computed once in the constructor, so
     * both IDs must be non-null and must not change after construction.
     */
    private static class InstanceKey
    {
        private int hashCode;
        private String deviceID;
        private String objectID;

        public InstanceKey(String _deviceID, String _objectID)
        {
            deviceID = _deviceID;
            objectID = _objectID;
            // Summing the hashes is order-insensitive, so "A","B" and "B","A" collide; equals
            // still tells them apart.
            hashCode = deviceID.hashCode() + objectID.hashCode();
        }

        public int hashCode()
        {
            return hashCode;
        }

        public boolean equals(Object that)
        {
            if(this == that) return true;
            if(that instanceof InstanceKey)
                return deviceID.equals(((InstanceKey)that).deviceID) &&
                        objectID.equals(((InstanceKey)that).objectID);
            return false;
        }
    }

    /**
     * Private constructor disallows anyone instantiating this class
     */
    private DeviceAndObjectCache()
    {
    }

    /**
     * Initializes the internal caches using CoreDataSession functionality. This method is called
     * from the start method.
     */
    private void initializeCache()
    {
        // Empties any maps left from an earlier build before they are replaced with freshly sized
        // ones below.
        clearCache();

        CoreDataSession session = null;
        try
        {
            if (trace.general) trace.info("initializing device and object cache");
            session = CoreDataSession.open();

            // Cache deviceIDs with their dbids
            List devices = CoreHWDevice.getAllDevices(session);
            int size = devices.size();
            // Sized so size entries fit under the 0.75 load factor without rehashing; for example
            // 300 devices gives capacity 401.
            deviceCache = new HashMap((int)(size/.75f)+1, .75f);
            for(int i=0; i< size; i++)
            {
                CoreHWDevice dev = (CoreHWDevice)devices.get(i);
                // Devices in this category are left out of the map, so lookups for them return
                // null.
                if(dev.isInCategory(134217728))
                    continue;
                // the device templates and definitions (no id) are not devices of the network tree
                if(!dev.isInTree(TreeType.NET))
                    continue;
                String devID = dev.getDeviceId(false);

                // get the devDbid
                Long devDbid = dev.getDbidObject();
                if (trace.verbose) trace.info("added mapping: devId="+devID+"  devDbid="+devDbid);
                /*
                    In addition to mapping the deviceID to the devDbid,
                    we will check for duplicate keys due to discovered devices
                        - a regular device takes precedence over a discovered device with the same ID
                        - two devices of the same kind with the same ID are reported as errors
                 */
                Long olddevDbid = (Long)deviceCache.put(devID, devDbid);
                if(olddevDbid != null) // we had a prior mapping
                {
                    if (trace.verbose) trace.info("remapped from: devId="+devID+"  devDbid="+olddevDbid);
                    CoreHWDevice olddev = (CoreHWDevice)session.getExpectedNode(olddevDbid.longValue());
                    if(dev.isDiscovered())
                    {
                        // If we are discovered and the current mapped device is discovered--BAD error
                        if(olddev.isDiscovered())
                        {
                            String msg = "More than one discovered device with the same ID.  ID "+devID+", devices "+
                                    olddev+" and "+dev;
                            if(trace.general) trace.error(msg);
                            // On a same-kind duplicate the later device in list order keeps the
                            // mapping; the clash is only logged.
                            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                        }
                        else
                        {
                            // re-map since the current mapping is a "regular" device
                            deviceCache.put(devID, olddevDbid);
                            if (trace.verbose) trace.info("undid remapping...final mapping: devId="+devID+"  devDbid="+olddevDbid);
                        }
                    }
                    else
                    {
                        // If we are not discovered and the current mapped device is NOT discovered, this is a BAD error
                        if(!olddev.isDiscovered())
                        {
                            String msg = "More than one device (not including discovered) with the same ID.  ID "+devID+", devices "+
                                    olddev+" and "+dev;
                            if(trace.general) trace.error(msg);
                            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                        }
                        // otherwise we are a regular device replacing a discovered one
                    }
                }
            }

            // Deviceinstances cache
            instanceCache = new HashMap(size*5);  // approximate five objects per device

            //Device encoding cache
            deviceEncodingCache = new HashMap((int)(size/.75f)+1, .75f);
        }
        catch(CoreDatabaseException ex)
        {
            // A failure while reading empties the partly filled deviceCache, so startCache builds
            // it again on next use.
            clearCache();
            throw new CJRuntimeException("Cannot get CoreDataSession: " + ex);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Inserts the Objects for the device with given id into the cache
     * @param deviceID the id of the device
     * @param deviceDbid the dbid of the device
     */
    private void insertObjects(final String deviceID, Long deviceDbid)
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            // get the device node
            CoreHWDevice deviceNode = (CoreHWDevice) session.getNode(deviceDbid.longValue());
            deviceNode.processAllObjectNodes(new CoreNodeUtility.INodeTester()
            {
                public boolean doneWalking()
                {
                    return false;
                }

                // called once for each objectnode under device
                public List processThisNode(CoreNode node)
                {
                    CoreObjectNode obj = (CoreObjectNode) node;
                    String instanceID = obj.getRawObjectId();

                    if (trace.verbose) trace.info("add cache: deviceID="+deviceID+"  instanceID="+instanceID+"  obj="+obj);
                    instanceCache.put(new InstanceKey(deviceID, instanceID), obj.getDbidObject());
                    return null;
                }
            }
            );
        }
        catch(CoreNotFoundException ex)
        {
            // The session is always assigned here, since getNode is reached only after open
            // succeeds.
            session.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, "Cannot find object nodes: " + ex);
            return;
        }
        catch(CoreDatabaseException ex)
        {
            throw new CJRuntimeException("Cannot get CoreDataSession: " + ex);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Cleanup after after the cache is closing
     */
    private void close()
    {
        clearCache();
        instanceCache = null;
        deviceCache = null;
        deviceEncodingCache = null;
    }

    /**
     * Evicts all the cached data
     */
    private void clearCache()
    {
        if (deviceCache != null)
            deviceCache.clear();
        if (instanceCache != null)
            instanceCache.clear();
        if (deviceEncodingCache != null)
            deviceEncodingCache.clear();
    }


//  ------------------------------------------------------------------------------------------------
//  Find methods that do the wrappering to avoid traversal of edge tree
//  ------------------------------------------------------------------------------------------------

    private Long doFindDevice(String deviceID)
    {
        Long dbid = (Long)deviceCache.get(deviceID);
        if (trace.detail) trace.info("doFindDevice: deviceID="+deviceID+"  dbid="+dbid);
        return dbid;                  
    }
    /**
     * The first request for a device loads all of its objects at once, so later requests for that
     * device are plain map lookups.
     */
    private Long doFindObject(String deviceID, String objectID)
    {
        // Object finding (reason why we need this class) -- builds the object cache
        // or extends it--since we will be called many (hundreds) of times for each device
        InstanceKey testKey = new InstanceKey(deviceID, objectID);

        // Tests for the per-device String marker, not an InstanceKey; without the marker every
        // lookup for a device would walk its tree again.
        if (!instanceCache.containsKey(deviceID))
        {
            // Then the cache doesn't contain this device, so insert entries
            Long deviceDbid = doFindDevice(deviceID);
            if (deviceDbid == null)
            {
                if (trace.detail) trace.info("doFindObject  deviceID="+deviceID+"  is not valid");
                // Unknown devices get no marker, so each later request checks the device map
                // again.
                return null;
            }
            // Insert all the objects into the cache
            insertObjects(deviceID, deviceDbid);  
            // Insert deviceID to make sure we do not re-insert needlessly
            instanceCache.put(deviceID, deviceID);
        }
        // Now get the entry requested
        Long dbid = (Long)instanceCache.get(testKey);
        if (trace.detail) trace.info("doFindObject  deviceID="+deviceID+"  objectID="+objectID+"  dbid="+dbid);
        return dbid;
    }

    /**
     * Results are cached per device ID, including the ANSI_X3.4-only default used when reading
     * fails, so a failed read is not retried until the cache is cleared.
     */
    private CharacterSetsSupported doFindEncoding(String deviceID)
    {
        /**
         * Traverses the database to access a value in:
         *      driver/device/character_sets_supported/cs00-05
         **/
        CharacterSetsSupported css = (CharacterSetsSupported)deviceEncodingCache.get(deviceID);

        if (css == null)
        {
            CoreDataSession session = null;

            try
            {
                //Cache not found, get the code page
                session = CoreDataSession.open();
                CoreNode node = findDeviceNode(session, deviceID);
                // Assumes this child path exists. A missing child would fail with a null reference
                // instead of falling back to the default.
                CoreNode csNode = node.getChild("driver").getChild("device").getChild("character_sets_supported");
                boolean ansi34 = ((CoreBooleanNode)csNode.getChild("cs00")).getValue();
                boolean dbcs = ((CoreBooleanNode)csNode.getChild("cs01")).getValue();
                boolean jisc = ((CoreBooleanNode)csNode.getChild("cs02")).getValue();
                boolean ucs4 = ((CoreBooleanNode)csNode.getChild("cs03")).getValue();
                boolean ucs2 = ((CoreBooleanNode)csNode.getChild("cs04")).getValue();
                boolean iso8859 = ((CoreBooleanNode)csNode.getChild("cs05")).getValue();

                //Got the object, update cache
                css = new CharacterSetsSupported(ansi34, dbcs, jisc, ucs4, ucs2, iso8859);
                deviceEncodingCache.put(deviceID, css);
            }
            catch (CJException cje)
            {
                css = new CharacterSetsSupported(true, false, false, false, false, false);
                deviceEncodingCache.put(deviceID, css);
                if (trace.general)
                    trace.error("Character sets supported could not be determined for device "+deviceID+". Defaulting to "+
                                "ANSI_X3.4.", cje);
            }
            finally
            {
                if (session != null) session.close();
            }
        }
        return css;
    }

    /**
     * Call to instantiate the cache
     */
    public static synchronized void startCache()
    {
        if (theInstance == null)
        {
            theInstance = new DeviceAndObjectCache();
        }
        // start a cache if there is none or if the current cache is empty
        if (theInstance.deviceCache == null || theInstance.deviceCache.isEmpty())
        {
            theInstance.initializeCache();
        }
    }

    /**
     * Call (once) to clean up cache resources
     */
    public static synchronized void stopCache()
    {
        if (theInstance != null)
            theInstance.close();
        theInstance = null;
    }

    /**
     * Call to reset cache or reset a cache that has been shut down
     */
    public static synchronized void resetCache()
    {
        if (theInstance != null)
        {
            if (trace.general)
                trace.error("NOTE: Resetting device and object cache. This may not be an error.");
            theInstance.clearCache();
        }
    }

    /**
     * Finds a device node, using the common cache
     * @param session the session to use when looking for the node
     * @param deviceID the deviceID of the device
     * @return the CoreNode matching the deviceID
     * @throws CoreNotFoundException if the device cannot be found
     */
    public static synchronized CoreNode findDeviceNode(CoreDataSession session, String deviceID) throws CoreNotFoundException
    {
        // Rebuilds the cache if it was reset or stopped.
        startCache();
        Long dbid = theInstance.doFindDevice(deviceID);
        // Check for dynamic discover change
        if(dbid == null)
        {
            // attempt to convert the device id using CommUtility
            int devIdInt = CommUtility.stringToInt(deviceID, -1);
            deviceID = CommUtility.intToString(devIdInt);
            dbid = theInstance.doFindDevice(deviceID);
        }
        if (dbid != null)
        {
            CoreNode coreNode = session.getNode(dbid.longValue());
            if (coreNode instanceof CoreHWDevice)  // not necessary, but...
            {
                CoreHWDevice hwDevNode = (CoreHWDevice)coreNode;
                // Confirms the node still carries the requested ID, since a cached dbid can point
                // to a device that changed after caching.
                if (deviceID.equals(hwDevNode.getDeviceId(false)))
                {
                    return coreNode;
                }
            }
        }
        throw new CoreNotFoundException("Node not found for deviceID="+deviceID);
    }

    /**
     * Finds an object node, using the common cache.  This method also utilizes the {@link #findDeviceNode} method,
     * with the results not used.
     * @param session the session to use when looking for the node
     * @param deviceID the device ID of the device containing the object
     * @param objectID the object ID of the object
     * @return the CoreNode representing that object
     * @throws CoreNotFoundException if the object cannot be found
     */
    public static synchronized CoreNode findObjectNode(CoreDataSession session, String deviceID, String objectID) throws CoreNotFoundException
    {
        startCache();
        // Validate the deviceID
        findDeviceNode(session, deviceID);   // may throw notfound exception

        Long dbid = theInstance.doFindObject(deviceID, objectID);
        if (dbid != null)
        {
            CoreNode coreNode = session.getNode(dbid.longValue());
            if (coreNode instanceof CoreObjectNode)  // not necessary, but...
            {
                CoreObjectNode objNode = (CoreObjectNode)coreNode;
                // Same staleness check for objects: the cached dbid must still name the requested
                // object.
                if (objectID.equals(objNode.getRawObjectId()))
                {
                    return coreNode;
                }
            }
        }
        throw new CoreNotFoundException("Node not found for deviceID="+deviceID+" and objectID="+objectID);
    }

    /**
     * Finds the CharaceterSetsSupported object associated with a particular deviceID.
     * @param deviceID The ID of the device whose CharaceterSetsSupported object is to be retrieved.
     * @return A CharacetersSetsSupported object for the specified device.
     */
    public static synchronized CharacterSetsSupported findDeviceEncoding(String deviceID)
    {
    	/**
    	 *  First ensures that the requested device does indeed exist.
    	 *  Then checks local cache for CharaceterSetsSupported object.
    	 *  If not found, traverses database for character page and creates the corresponding CSS object.
    	 *  If no CSS object found for the device specified it returns a CSS object that defaults to ANSI_X3.4.
    	 **/
    	startCache();
        CharacterSetsSupported css = theInstance.doFindEncoding(deviceID);
        return css;
    }

    /**
     * Finds the path to the requested device.  This method internally calls the {@link #findDeviceNode} method, then
     * calls the CoreNode.getFullPath() method to the find the full path from the root of the tree.
     * @param deviceID the device ID of the device
     * @return a String representing the full path to the device
     * @throws CoreNotFoundException if the device cannot be found
     */
    public static synchronized String findDevicePath(String deviceID)  throws CoreNotFoundException
    {
        CoreDataSession session = null;
        try
        {
            session = CoreDataSession.open();

            CoreNode device = findDeviceNode(session, deviceID);   // may throw notfound exception
            return device.getFullPath();
        }
        catch(CoreDatabaseException e)
        {
            throw new CoreNotFoundException("Node not found for deviceID="+deviceID, e);
        }
        finally
        {
            if (session != null)
                session.close();
        }
    }

    /**
     * Display the contents of the cache.  This method is provided for debug only.  It creates a list
     * of all strings cached.
     * @return a List of String representing all deviceIDs and deviceIDs:InstanceIDs in the cache
     */
    public static synchronized List displayCache()
    {
        List mylist = new ArrayList();
        if(theInstance == null)
            return mylist;
        // Assumes an instance that is not null still has its maps, which holds because close is
        // only reached through stopCache.
        Iterator iter = theInstance.deviceCache.keySet().iterator();
        while(iter.hasNext())
        {
            String deviceID = (String)iter.next();
            Long dbid = (Long)theInstance.deviceCache.get(deviceID);
            mylist.add(deviceID+" -- "+dbid);
        }

        Iterator iter2 = theInstance.instanceCache.keySet().iterator();
        while(iter2.hasNext())
        {
            Object test = iter2.next();
            if(test instanceof InstanceKey)
            {
                InstanceKey key = (InstanceKey)test;
                Long dbid = (Long)theInstance.instanceCache.get(key);
                String tmp = key.deviceID+" -- "+key.objectID+" -- "+dbid;
                mylist.add(tmp);
            }
            else
                mylist.add(test);
        }
        return mylist;
    }
}
