/*
 * Keeps a process-wide map from device id, function block number and reference name to an object
 * id. Entries arrive either directly through addObjectId or through getObjectIdAndLookup, which on
 * a miss searches the device's database nodes and stores what it finds. The search opens its own
 * data session and walks child nodes of the device's driver node, and for most block numbers also
 * an equipment node. It matches each node's alert id against the reference name, ignoring case,
 * and falls back to the driver's default alert object when nothing matches. The public methods are
 * synchronized on the class, and a database close listener empties the map whenever the database
 * closes.
 */
package com.callazo.green.core.comm;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**Cache for objectIds on CMnet devices.  Looks up objectIds
 * from device, function block and reference name parameters.
 *
 */
public class CMnetObjectLookUp {

	private final static CJTrace trace = new CJTrace(CMnetObjectLookUp.class);

	/**
	 * Raw map with InstanceKey keys and String object id values. It is written by the synchronized
	 * public methods and cleared by the close listener below.
	 */
	private static final HashMap objectMap = new HashMap();

    static {
        
        // Registered once, when the class is loaded; from then on each database close clears every
        // cached id.
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            public void databaseClose() {
                //clear object map because it cannot be used across databases and will be rebuilt if needed

                objectMap.clear();
            }
        });
        
    }    
    
    /**
     * Composite cache key. The hash is computed once in the constructor because the three fields
     * are set only there.
     */
    private static class InstanceKey {
        private int hashCode;
        private String deviceId;
        private Integer fbNumber;
        private String objectName;

        public InstanceKey(String deviceId, int fbNumber, String objectName) {
            this.deviceId = deviceId;
            this.fbNumber = new Integer(fbNumber);
            this.objectName = objectName;

            // The hash is the sum of the three parts' hashes; for example deviceId "a" (97), fb 3
            // (3) and name "b" (98) give 198. A null deviceId or objectName throws
            // NullPointerException here, so callers must pass non-null strings.
            hashCode = 
                deviceId.hashCode() +
                this.fbNumber.hashCode() + 
                objectName.hashCode();
        }

        public int hashCode() {
            return hashCode;
        }

        /**
         * Compares all three fields exactly, so the case of the name matters for cache hits even
         * though objectIdMatch ignores case when matching nodes. The map holds only InstanceKey
         * keys, so the cast holds for its lookups.
         */
        public boolean equals(Object that) {
            if (this == that) return true;

            return deviceId.equals(((InstanceKey)that).deviceId) &&
                objectName.equals(((InstanceKey)that).objectName) &&
                fbNumber.equals(((InstanceKey)that).fbNumber);
        }
        
        public String toString() {
            return "DeviceId=" + this.deviceId + " fb=" + this.fbNumber + " objectName=" + this.objectName;
        }
    }

    private CMnetObjectLookUp() {
    }

    /**
     * Returns the cached id, or null on a miss; the trace line logs both cases.
     */
    private static String getObjectId(String deviceid, int fbNumber, String objectName) {
        InstanceKey key = new InstanceKey(deviceid, fbNumber, objectName);
        String objectid = (String)objectMap.get(key);
        if(trace.detail) trace.info("Found in CMnetObject cache. key = " + key + ", value = " + objectid);

        return objectid;
    }
    
    private static void putObjectId(String deviceid, int fbNumber, String refName, String objectid) {
        InstanceKey key = new InstanceKey(deviceid, fbNumber, refName);
        if(trace.detail) trace.info("Putting in CMnetObject cache. key = " + key + ", value = " + objectid);
        objectMap.put(key, objectid);
    }

    /**
     * Returns the object id of the first node in list order whose alert id equals refName,
     * ignoring case, or null when none does. Because callers append lists, earlier sources win
     * when ids are duplicated. Every element must be a CoreObjectNode or the cast fails.
     */
    private static String objectIdMatch(List/*<CoreNode>*/ objectNodes, String refName) {
    	for(Iterator iter = objectNodes.iterator(); iter.hasNext();) {
    		CoreObjectNode point = (CoreObjectNode)iter.next();
    		String val = getAlertId(point);
    		if (val != null && val.equalsIgnoreCase(refName))
    		{
    			return point.getObjectId();
    		}
    	}
    	return null;
    }

    /**
     * For CALERT nodes the id comes from CMnetBindingUtility; any other node uses its object name
     * and must be a CoreObjectNode.
     */
    private static String getAlertId(CoreNode node) {
    	if(trace.verbose) trace.info("get Alert Id for " + node);

    	// 309 is the CALERT node type
    	if (node.getNodeType() == 309)
    		return CMnetBindingUtility.getAlertId(node);
    	if (trace.general) trace.info("FYI: getAlertId() called on a non-CALERT node:" + node);

    	return ((CoreObjectNode)node).getObjectName();
    }
    
    /**
     * The session opened here is closed in finally whatever the outcome. A missing device or
     * driver node yields the literal "-1:-1", and other database errors are rethrown as
     * CoreIntegrityException.
     */
    private static String lookupObjectId(String deviceid, int fbNumber, String refName) {
    	CoreDataSession session = null;
        try {
            session = CoreDataSession.open();
            CoreNode device = DeviceAndObjectCache.findDeviceNode(session, deviceid);
            CoreNode driver = device.getChildByType((short) 306);
            
            String objectId = null;
            try {
            	// Block numbers 0 and 15 search the driver's nodes of this category and then those
            	// under its eventpars child, if present. Any other number searches the equipment
            	// node for that block first and the driver's nodes after it.
            	if (fbNumber == 0 || fbNumber == 15) {
                	List/*<CoreNode>*/ objectNodes = driver.getChildrenByCategory(540672);
                	if (driver.hasChild("eventpars")) {
                		CoreNode eventPars = driver.getChild("eventpars");
                		List/*<CoreNode>*/ genericAlertNodes = eventPars.getChildrenByCategory(540672);
                		objectNodes.addAll(genericAlertNodes);
                	}
                	objectId = objectIdMatch(objectNodes, refName);
                } else {
                	CoreNode real = CMnetBindingUtility.getEquipmentUnderDevice(device, fbNumber);
                	// A reference name of exactly TREND (case-sensitive here) returns the
                	// equipment program's object_identifier value directly, skipping both the node
                	// search and the default-alert fallback.
                	if (refName.equals("TREND")) {
                		return real.getChild("program").getChild("object_identifier").getValueString();
              		}
                	List/*<CoreNode>*/ objectNodes = real.getChildrenByCategory(540672);
                	List/*<CoreNode>*/ driverAlertNodes = driver.getChildrenByCategory(540672);
                	objectNodes.addAll(driverAlertNodes);
                	objectId = objectIdMatch(objectNodes, refName);
                }
            	// When nothing matches, the id falls back to the default alert under eventpars. If
            	// that node is missing, the resulting CoreNotFoundException lands in the catch
            	// below, which tries the same path again and then throws CoreIntegrityException.
            	if (objectId == null) {
            		if (trace.general) {
            			trace.error(
            					"Can't find an object for alertID=" + refName +
            					" in " + device + 
            					". Could be a problem with the conversion or " + 
            					"definition of known driver alarms is missing this one."
            			);
            		}
            		objectId = ((CoreObjectNode)driver.getChild("eventpars").getChild("defaultalert")).getObjectId();
            	}
                return objectId;
            } catch (CoreNotFoundException e) {
            	String msg = "ObjectId could not be found for (" + deviceid + "," + fbNumber + "," + refName + ")." + e.getMessage();
            	if (trace.general) {
                    trace.error(msg, e);
                }
            	try {
            		return ((CoreObjectNode)driver.getChild("eventpars").getChild("defaultalert")).getObjectId();
            	} catch(CoreNotFoundException ev) {
                    throw new CoreIntegrityException("Default alert object not found in database for " + driver);
                }
            }
		} catch (CoreNotFoundException cnf) {
				// Reached when the device or its driver node is not found. A fixed id is returned
				// instead of an exception, and getObjectIdAndLookup caches it like any other
				// result.
				return "-1:-1";
        } catch(CoreDatabaseException ex) {
            String msg = "ObjectId could not be found for (" + deviceid + "," + fbNumber + "," + refName + ")." + ex.getMessage();
            if(trace.general) trace.error(msg, ex);
            throw new CoreIntegrityException(msg, ex);
        } finally {
        	if (session != null) session.close();
        }
    }
    
    /**
     * Seeds the cache with a known id, replacing any entry for the same key. The argument order
     * differs from putObjectId.
     */
    public static synchronized void addObjectId(String objectId, String deviceid, int fbNumber, String refName) {
        putObjectId(deviceid, fbNumber, refName, objectId);
    }

    /**
     * On a cache miss the database search runs while the class lock is held, so concurrent callers
     * wait. Whatever the search returns, including the fallback ids, is stored and served until
     * reset or a database close.
     */
    public static synchronized String getObjectIdAndLookup(String deviceid, int fbNumber, String refName) {
        String objectId = getObjectId(deviceid, fbNumber, refName);
        if (objectId == null) {
            objectId = lookupObjectId(deviceid, fbNumber, refName);
            putObjectId(deviceid, fbNumber, refName, objectId);
        }
        return objectId;
    }

    /**
     * Drops every cached id, so later lookups go back to the database.
     */
    public static synchronized void reset() {
        if(objectMap != null)
            objectMap.clear();
        
    }

    /**
     * Snapshot of the cache as "key => value" strings, built under the class lock; the order
     * follows HashMap iteration and is unspecified.
     */
    public static synchronized List enumObjectTable() {
        if(objectMap == null) return null;

        java.util.List/*<String>*/ myList = new ArrayList(objectMap.size());
        for(Iterator iter = objectMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            myList.add(entry.getKey() + " => " + entry.getValue());
        }

        return myList;
    }
}
