package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Root session cache mapping the dbid of each equipment/driver definition to the
 * dbids of its instances. The cache is loaded lazily from the root session and
 * cleared when the database is closed.
 */
public class RootSessionEquipmentAndDeviceCache {

    /*
     * The map's key set is the set of definition dbids that have instances.
     */
    private static final Map<Long, Set<Long>> cache = new HashMap<Long, Set<Long>>();

    static {
        // Closing the database empties the cache so the next query reloads it from the new root
        // session.
        CoreDatabaseServer.addListener(new CoreDatabaseListener() {
            @Override
            public void databaseOpen() {
                // do nothing for now
            }

            @Override
            public void databaseClose() {
                RootSessionEquipmentAndDeviceCache.clearCache();
            }
        });
    }

    static synchronized Set<Long> getDefDbids() {
        loadCache();
        Set<Long> defDbids = cache.keySet();
        // Callers get a sorted copy, so they cannot change the cache through it.
        return new TreeSet<Long>(defDbids);
    }

    static synchronized Set<Long> getInstDbids(Long defDbid) {
        loadCache();
        Set<Long> instDbids = cache.get(defDbid);
        // An unknown definition gives an empty set, never null.
        return (instDbids == null) ? new TreeSet<Long>() : new TreeSet<Long>(instDbids);
    }

    static synchronized boolean hasInstances(Long defDbid) {
        loadCache();
        return cache.containsKey(defDbid);
    }

    /**
     * Updates the equipment instances cache with the overrides from a child session
     * being committed to the Root Session.
     *
     * @param childSessionCache The local eq-inst-to-def instance caching overrides committed to the Root Session by a Child Session.
     */
    static synchronized void copyChanges(EquipmentAndDeviceCache childSessionCache) {

        // Quickly check to see if this cache was ever loaded or not
        if (!isLoaded()) return;

        // Get the cached overrides waiting to be committed
        Map<Long, EquipmentAndDeviceCache.Change> localOverrides = childSessionCache.getOverridesForCommit();

        // Process the changes
        for (Long defDbid : localOverrides.keySet()) {

            // Get all the instance changes made to this definition instance
            EquipmentAndDeviceCache.Change changes = localOverrides.get(defDbid);

            // If there were no changes made to this instance just skip it
            if (changes == null) continue;

            // Get the current instances in this Root Session cache.
            Set<Long> rootSessionInstDbids = cache.get(defDbid);

            // If there were no instances in the Root Session, create a new set
            // and add it to the set keyed by its definition dbid
            if (rootSessionInstDbids == null) {
                // A definition with no cached instances gets an entry here; it is removed again
                // below if the changes leave it empty.
                rootSessionInstDbids = new TreeSet<Long>();
                cache.put(defDbid, rootSessionInstDbids);
            }

            // Process the new instances added in the child session
            // Just add them to the existing set of instance dbids from this cache.
            Set<Long> addedInstances = changes.addedInstances;
            // Adds run before deletes, so an instance both added and deleted ends up absent.
            for (Long addedInstanceDbid : addedInstances) {
                rootSessionInstDbids.add(addedInstanceDbid);
            }

            // Process the instances deleted in the child session.
            // Just remove them from the set of instance dbids from this cache.
            for (Long deletedInstanceDbid : changes.deletedInstances) {
                rootSessionInstDbids.remove(deletedInstanceDbid);
            }

            // If the set of instances is empty remove this definition entry
            if (rootSessionInstDbids.isEmpty()) {
                // Keeps the rule that only definitions with at least one instance are keys.
                cache.remove(defDbid);
            }
        }
    }

    /**
     * An empty map counts as not loaded, so a database with no instances is re-queried on every
     * call and copyChanges is skipped.
     */
    private static boolean isLoaded() {
        return !cache.isEmpty();
    }

    /**
     * Only called from synchronized methods, which guard the shared map.
     */
    private static void loadCache() {
        if (cache.isEmpty()) {
            // equipment and driver instance categories
            List<CoreNode> eqInstances = CoreDataSession.getRootSession().selectNodesByCategory(new int[]{2105344, 3145728});
            for (CoreNode eqInst : eqInstances) {
                if (eqInst.hasAttribute(CoreNode.DEFINITION)) {
                    try {
                        CoreNode def = eqInst.getCoreNodeAttribute(CoreNode.DEFINITION);
                        Set<Long> instanceDbids = cache.get(def.getDbidObject());
                        if (instanceDbids == null) {
                            instanceDbids = new TreeSet<Long>();
                            cache.put(def.getDbidObject(), instanceDbids);
                        }
                        instanceDbids.add(eqInst.getDbidObject());
                    } catch (CoreNotFoundException e) {
                        CJProduct.logFault("Definition not found for equipment/driver instance: " + eqInst, e);
                        // A missing definition aborts the load with a runtime error; entries
                        // already added stay in the map, so the cache then counts as loaded.
                        throw new CJRuntimeException(e.getMessage(), e);
                    }
                }
            }
        }
    }

    private static synchronized void clearCache() {
        cache.clear();
    }

}
