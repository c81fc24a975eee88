/*
 * Keeps the session's node cache and its reference-name index as weak references, so that nodes
 * nobody holds any more can be garbage collected, while a strong set pins nodes whose pending
 * changes must survive until a commit or a master's serialize precommit. The create, delete and
 * modify hooks add nodes to that set; removeStrongRefsForMaster and commit take them out.
 * Collected references arrive on a reference queue, and every map operation first drains it
 * through cleanupStaleNodeRefs, which purges both maps and bumps a counter that child node lists
 * compare against to skip rescans. The size manager hears of cache growth and has reduction
 * disabled while a master deserializes.
 */
package com.callazo.green.core.data;

import com.callazo.green.core.ui.UserSession;

import gnu.trove.TLongObjectHashMap;
import gnu.trove.TLongObjectIterator;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

final public class WeakDataSession extends CoreDataSession {

    /**
     * Strong references to nodes that must stay in memory until the next commit or serialize.
     */
    Set strongRefList = new HashSet();

    /**
     * Each WeakNode registers its WeakRef with this queue, so a reference appears here once its
     * node has been collected.
     */
    ReferenceQueue<WeakNode> nodeWeakRefQueue = new ReferenceQueue<WeakNode>();
    /**
     * Counts the drains that found at least one collected reference; it wraps without ever staying
     * at 0.
     */
    int collectionNumber = 0;

    SessionSizeManager sizeManager = new SessionSizeManager(this);

    public WeakDataSession(UserSession parent) throws CoreDatabaseException {
        super(parent);
        // cleanupStaleNodeRefs casts all and globalRefNodes to these weak map types, so they must
        // not be replaced by other map types.
        all = new WeakNodeMap();
        globalRefNodes = new WeakGlobalRefMap();
        eqAndDeviceCache = new EquipmentAndDeviceCache(this);
        try {
            // A failure to register with the root session is reported as the database not being
            // open.
            getRootSession().addChildSession(this);
        } catch (CoreIntegrityException ex) {
            throw new CoreDatabaseException("database not open");
        }
    }

    public void addToCache(CoreNode node) {
        super.addToCache(node);
        // all.size() drains the queue first, so collected nodes are not counted.
        sizeManager.sizeIncreased(all.size());
    }

    protected void registerNewCoreNode(BaseNode node, boolean isTempNotification) {
        super.registerNewCoreNode(node, isTempNotification);
        // Such nodes would otherwise be reachable only weakly and could be collected before their
        // changes are committed.
        if (node.hasMaster() || node.getIsTemporaryNode() || node.getIsXMLOnlyNode()) {
            strongRefList.add(node);
        }
    }

    void deleteNodeTreeHelper(BaseNode node, boolean isTempNotification) throws CoreDatabaseException {
        super.deleteNodeTreeHelper(node, isTempNotification);
        // Deleting a master releases the pins on its children, while a deleted child of a master
        // is pinned so the deletion survives until commit.
        if (node.getIsDeltaMaster() || node.getIsBlobMaster()) {
            removeStrongRefsForMaster(node);
        }
        else if (node.hasMaster()) {
            strongRefList.add(node);
        }
    }

    void modifyCoreNode(CoreNode node, NodeAttribute attribute) throws CoreNodeModifyException {
        super.modifyCoreNode(node, attribute);
        if (((BaseNode)node).hasMaster()) {
            strongRefList.add(node);
        }
    }

    public List deserialize(BaseNode master) throws SerializationException {
        // The finally block turns reduction back on even when deserialization throws.
        sizeManager.setReductionDisabled(master);
        try {
            return super.deserialize(master);
        } finally {
            sizeManager.clearReductionDisabled(master);
        }
    }

    protected void serializePrecommit(BaseNode master) throws SerializationException {
        // The flag makes precommit run once until it is set again; children are loaded before the
        // precommit, and pins are dropped afterwards because their changes are now held by the
        // master.
        if (master.getMasterNeedsPrecommit()) {
            loadSerializedChildren(master);
            super.serializePrecommit(master);
            removeStrongRefsForMaster(master);
            master.setMasterNeedsPrecommit(false);
        }

    }

    @Override
    public String getSessionSizeDescription() {
        return "Maximum size threshold: " + sizeManager.getMaxThreshold() + " nodes (adjust when at or below " + sizeManager.getMinThreshold() + " nodes)\n" + super.getSessionSizeDescription();
    }

    /**
     * This method scans the strong ref list and removes any nodes which have the same master as the master node
     * passed as an argument.
     * @param   master  a master node.
     */
    public void removeStrongRefsForMaster(BaseNode master) {
        long masterDbid = master.getDbid();
        for (Iterator it = strongRefList.iterator(); it.hasNext();) {
            BaseNode baseNode = (BaseNode) it.next();
            // Delta blob children are skipped and stay pinned.
            if (!baseNode.getIsDeltaBlobChild()) {
                long dbid = CoreDbid.getMasterPartOfComputedDbid(baseNode.getDbid());
                if (masterDbid == dbid) {
                    it.remove();
                }
            }
        }
    }

    public void commit(List dontReleaseLocks) {
        super.commit(dontReleaseLocks);
        // A dead session keeps its strong set after commit.
        if (!dead) {
            strongRefList.clear();
        }
    }

    public void close() {
        super.close();
        strongRefList = null;
        nodeWeakRefQueue = null;
    }

    public CoreNodeFactory getNodeFactory() {
        return new WeakNodeFactory(this);
    }

    /**
     * Returns the current counter whether or not anything was drained.
     */
    int cleanupStaleNodeRefs() {
        Reference ref = nodeWeakRefQueue.poll();
        if (ref != null){
            WeakNodeMap weakAll = (WeakNodeMap) all;
            WeakGlobalRefMap weakGlobalRefs = (WeakGlobalRefMap) globalRefNodes;
            do {
                WeakNode.WeakRef wr = ((WeakNode.WeakRef) ref);
                weakAll.removeStale(wr);
                weakGlobalRefs.removeStale(wr);
            } while ((ref = nodeWeakRefQueue.poll()) != null);
            
            collectionNumber++;
            // After the counter passes through negative values back to 0 it restarts at 1, and
            // every child list is reset to 0 so that a list last cleaned at an old value such as 1
            // cannot falsely match and skip a needed rescan.
            if (collectionNumber == 0) {
                collectionNumber = 1;
                Iterator<WeakNode> it = weakAll.values();
                while(it.hasNext()){
                    WeakNode node = it.next();
                    if (node.children != null){
                        ((WeakNode.WeakNodeList)node.children).lastCleanCollectionNumber = 0;
                    }
                }
            }
        }
        return collectionNumber;
    }


    private final class WeakNodeMap implements NodeMap<WeakNode> {
        /**
         * Maps a dbid to the node's WeakRef, hashed with CoreDbid's strategy.
         */
        private final TLongObjectHashMap delegate = new TLongObjectHashMap(100, CoreDbid.hashStrategy);

        private int removeCount = 0;

        public void put(WeakNode node) {
            // Draining first keeps stale entries from piling up between collections.
            cleanupStaleNodeRefs();
            delegate.put(node.getDbid(), node.refObj);
        }

        public WeakNode get(long id) {
            cleanupStaleNodeRefs();
            WeakNode.WeakRef ref = (WeakNode.WeakRef) delegate.get(id);
            // An entry can still exist after its node was collected but before its reference was
            // queued; null is returned then.
            return ref != null ? ref.get() : null;
        }

        public boolean remove(WeakNode node) {
            cleanupStaleNodeRefs();
            boolean result = delegate.remove(node.getDbid()) != null;
            // Compares the count before incrementing against half the current size; with 10
            // entries the sixth removal (count 5 >= 5) compacts the table and resets the count.
            if (removeCount++ >= (delegate.size() * 0.5)) {
                // compaction
                delegate.compact();
                removeCount = 0;
            }
            return result;
        }

        private void removeStale(WeakNode.WeakRef wr) {
            // The dbid may already map to a newer node's reference; if the entry removed is not
            // the stale one, it is put back.
            WeakNode.WeakRef o = (WeakNode.WeakRef) delegate.remove(wr.getDbid());
            if (o != null && o != wr){
                delegate.put(wr.getDbid(), o);
            }
            else // compaction
                if(removeCount++ >= (delegate.size() * 0.5)){
                delegate.compact();
                removeCount = 0;
            }
        }

        public int size() {
            cleanupStaleNodeRefs();
            return delegate.size();
        }

        public boolean isEmpty() {
            cleanupStaleNodeRefs();
            return delegate.isEmpty();
        }

        public Iterator<WeakNode> values() {
            cleanupStaleNodeRefs();
            return new WeakIterator(delegate.iterator());
        }

        /**
         * Skips entries whose node has been collected; hasNext prefetches the next live node into
         * next.
         */
        private final class WeakIterator implements Iterator<WeakNode> {
            private final TLongObjectIterator iterDelegate;
            private WeakNode next;

            private WeakIterator(TLongObjectIterator iterDelegate) {
                this.iterDelegate = iterDelegate;
            }

            public void remove() {
                // Counts toward compaction but does not trigger it.
                removeCount++;
                iterDelegate.remove();
            }

            public boolean hasNext() {
                return advance() != null;
            }

            public WeakNode next() {
                WeakNode rtn = advance();
                if (rtn == null) {
                    throw new NoSuchElementException();
                } else {
                    // Clearing next makes the following advance fetch a new node.
                    next = null;
                    return rtn;
                }
            }

            private WeakNode advance() {
                while (next == null && iterDelegate.hasNext()) {
                    iterDelegate.advance();
                    WeakNode.WeakRef reference = (WeakNode.WeakRef) iterDelegate.value();
                    next = reference.get();
                }
                return next;
            }
        }
    }

    private final class WeakGlobalRefMap implements GlobalRefMap<WeakNode> {
        /**
         * Maps a reference name to the node's WeakRef.
         */
        private final Map<String, WeakNode.WeakRef> delegate = new HashMap<String, WeakNode.WeakRef>(30);

        public void put(WeakNode node) {
            put(node.getReferenceName(), node);
        }

        public void put(String refName, WeakNode node) {
            cleanupStaleNodeRefs();
            delegate.put(refName, node.refObj);
        }

        public WeakNode get(String refName) {
            cleanupStaleNodeRefs();
            WeakNode.WeakRef ref = delegate.get(refName);
            return ref != null ? ref.get() : null;
        }

        public boolean remove(String refName) {
            cleanupStaleNodeRefs();
            return delegate.remove(refName) != null;
        }

        public boolean remove(WeakNode node) {
            cleanupStaleNodeRefs();
            // Finds the node by identity with a linear scan over all values.
            for (Iterator<WeakNode.WeakRef> it = delegate.values().iterator(); it.hasNext();) {
                CoreNode cn = it.next().get();
                if (cn == node) {
                    it.remove();
                    return true;
                }
            }
            return false;
        }

        private void removeStale(WeakNode.WeakRef wr) {
            // Same put-back rule as the node map: an entry belonging to another reference is
            // restored.
            WeakNode.WeakRef o = delegate.remove(wr.getReferenceName());
            if (o != null && o != wr){
                delegate.put(wr.getReferenceName(), o);
            }
        }


    }
}
