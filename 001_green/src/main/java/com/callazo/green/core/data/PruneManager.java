/*
 * Limits how many root definition trees stay fully loaded in a RootDataSession's cache, using an
 * access-ordered map that records whether each node has unsaved changes. add, modified and touch
 * move nodes toward the recently used end. When an insertion pushes the count past pruneSize, the
 * least recently used node is pruned: serialized first if flagged, then stripped of its cached
 * children. handleCommitToDB clears the flags after a commit. With a negative pruneSize the queue
 * is null, and add, remove, touch, modified and handleCommitToDB return at once.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PruneManager {
    private static final CJTrace trace = new CJTrace(PruneManager.class);

    private final RootDataSession rootDataSession;
    /**
     * Keys are RootNodes; values are Boolean.TRUE while the node holds uncommitted changes,
     * otherwise Boolean.FALSE.
     */
    private final Map queue;

    private int pruneSize;
    /**
     * Holds the candidate from the previous touch, so repeated touches of one tree skip the map
     * lookup.
     */
    private RootNode lastTouchedCandie;
    /**
     * Holds the master resolved by the previous findCandidateFor call, reused when the next node
     * has the same master dbid.
     */
    private RootNode lastCandidateMaster;


    PruneManager(final RootDataSession rootDataSession) {
        this.rootDataSession = rootDataSession;

        // A value of -1 asks for a size derived from the heap; the default is 40.
        pruneSize = CJProduct.getIntProperty("memory.prune.defs", 40);

        if (pruneSize == -1) {
            if (CoreDatabaseServer.getDatabaseMode() == CoreDatabaseServer.UPGRADE_MODE) {
                pruneSize = 40;
            } else {
                // With a 1024 MB heap and the defaults, (1024-225)*0.6 = 479.4 truncates to 479,
                // which is above the minimum of 40.
                int maxMem = (int)(Runtime.getRuntime().maxMemory()/(1024*1024));
                int withhold = CJProduct.getIntProperty("memory.prune.withhold", 225);
                float fraction = CJProduct.getFloatProperty("memory.prune.fraction", 0.6f);
                int computedPruneDefs = (int)((maxMem-withhold)*fraction);
                int minimum = CJProduct.getIntProperty("memory.prune.minimum", 40);
                pruneSize = Math.max(computedPruneDefs, minimum);
            }
        }

        if (pruneSize >= 0) {
            // Access order makes get and put move an entry to the end, so the eldest entry is the
            // least recently used. A capacity of twice the limit with load factor 1 keeps the
            // table from resizing before eviction.
            queue = Collections.synchronizedMap(new LinkedHashMap(pruneSize*2, 1.0f, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry eldest) {
                    // LinkedHashMap calls this after each put, so at most one node is evicted per
                    // insertion; with pruneSize 0, the node just inserted is pruned at once.
                    if (size() > pruneSize) {
                        int nodeCountBefore = rootDataSession.countNodesInCache();

                        prune((RootNode) eldest.getKey(), (Boolean) eldest.getValue());

                        int nodesPruned = nodeCountBefore - rootDataSession.countNodesInCache();

                        if (trace.detail) {
                            trace.info("Pruned " + eldest.getKey() + " (" + nodesPruned + " nodes pruned).");
                        }
                        return true;
                    }
                    return false;
                }
            });
        } else {
            queue = null;
        }
    }

    void add(final RootNode node) {
        if (pruneSize < 0 || node == null || node.getIsXMLOnlyNode() || !node.getIsBlobMaster() || node.getTreeType() != 0) {
            return;
        }

        // containsKey does not count as access, so a repeated add neither reorders the node nor
        // resets its flag.
        if (queue.containsKey(node)) {
            return;
        }

        Boolean modified = Boolean.FALSE;
        // A node already copied on write or newly created in this session starts out flagged as
        // unsaved.
        if (rootDataSession.cows.contains(node) || rootDataSession.newNodes.contains(node)) {
            modified = Boolean.TRUE;
        }

        queue.put(node, modified);

        if (trace.detail) {
            trace.info("Added prune candidate: " + node);
        }
    }

    void remove(final RootNode node) {
        // Unlike add, this does not check the tree type; removing a node that is not queued does
        // nothing.
        if (pruneSize < 0 || node == null || node.getIsXMLOnlyNode() || !node.getIsBlobMaster()) {
            return;
        }

        queue.remove(node);
        
        if (trace.detail) {
            trace.info("Removed prune candidate: " + node);
        }
    }

    void touch(final RootNode node) {
        if (pruneSize < 0) {
            return;
        }

        RootNode candie = findCandidateFor(node);
        if (candie == null) {
            return;
        }

        // Repeated touches of the same candidate skip the synchronized lookup, so only the first
        // touch changes its position.
        if (testAndSetLastTouched(candie)) {
            return;
        }

        // the queue is access-ordered, so a lookup moves the candidate to the end
        queue.get(candie);
    }

    void modified(final RootNode node) {
        if (pruneSize < 0) return;
        if (node == null || node.getIsXMLOnlyNode() || !node.getIsBlobMaster() || node.getTreeType() != 0) {
            return;
        }

        // This also queues a node that is not yet present, which can evict the eldest; a put on an
        // existing key counts as access and moves it to the end.
        queue.put(node, Boolean.TRUE);
    }

    boolean testAndSetLastTouched(final RootNode candie) {
        // Compares by identity and returns true only when the same node was the previous
        // candidate.
        if (lastTouchedCandie != candie) {
            lastTouchedCandie = candie;
            return false;
        }
        return true;
    }

    void handleCommitToDB() {
        if (pruneSize < 0) {
            return;
        }

        for (Iterator it = rootDataSession.cows.iterator(); it.hasNext();) {
            RootNode node = (RootNode) it.next();
            // The identity test with Boolean.TRUE works because only the shared constants are
            // stored. Both get and put count as access, so committed nodes move to the recent end.
            if (node.getIsBlobMaster() && node.getTreeType() == 0 && queue.get(node) == Boolean.TRUE) {
                queue.put(node, Boolean.FALSE);
            }
        }

        for (Iterator it = rootDataSession.newNodes.iterator(); it.hasNext();) {
            RootNode node = (RootNode) it.next();
            if (node.getIsBlobMaster() && node.getTreeType() == 0 && queue.get(node) == Boolean.TRUE) {
                queue.put(node, Boolean.FALSE);
            }
        }
    }

    private RootNode findCandidateFor(final RootNode node) {
        try {
            if (node.getIsXMLOnlyNode()) {
                return null;
            }

            RootNode master = node;

            if (node.hasMaster()) {
                // Derives the master's dbid from the member's computed dbid and reuses the cached
                // master when it matches.
                long masterDbid = CoreDbid.getMasterPartOfComputedDbid(node.getDbid());
                if (lastCandidateMaster != null && lastCandidateMaster.getDbid() == masterDbid) {
                    master = lastCandidateMaster;
                } else {
                    master = lastCandidateMaster = (RootNode) rootDataSession.all.get(masterDbid);
                }
            }

            if (master.getIsDeltaMaster()) {
                // A delta master is replaced by the node in its DEFINITION attribute, and that
                // node is the one tested.
                master = (RootNode)master.getCoreNodeAttribute(CoreNode.DEFINITION);
            }

            if (!master.getIsBlobMaster()) {
                return null;
            }

            return master.getTreeType() == 0 ? master : null;
        } catch (Exception e) {
            return null;
        }
    }

    void prune(final RootNode nodeToPrune, final boolean isModified) {

        // first serialize the node if we need to
        if (isModified && nodeToPrune.getHasAllChildren()) {
            rootDataSession.serializePrecommit(nodeToPrune);
        }

        // then recurse through all the children and remove them from the cache
        if (nodeToPrune.children != null) {
            for (Iterator childrenToPrune = nodeToPrune.children.iterator(); childrenToPrune.hasNext();) {
                RootNode child = (RootNode) childrenToPrune.next();
                // Each child subtree is removed from the session cache, while the node itself
                // stays cached.
                rootDataSession.pruneTreeFromCache(child);
            }
            nodeToPrune.children = null;
            // Marks the child list as incomplete once it has been discarded.
            nodeToPrune.setHasAllChildren(false);
        }
    }

    public int getPruneSize() {
        return pruneSize;
    }

    public int getCandidateSize() {
        return queue.size();
    }

}
