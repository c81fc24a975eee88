/*
 * Tracks per-node watches for one CoreDataSession and turns the session's change batches into
 * ChangeWatcher callbacks. The constructor registers the context as a session listener, so each
 * getWatchContext call yields a separate listener that stays registered until close. addWatch and
 * removeWatch keep a map from dbid to its watches under the instance lock. changedDbids reads
 * copies of those lists and classifies each dirty node as deleted, reloaded, child-changed, moved
 * or attribute-changed. It then drops and reports watches on computed nodes that no longer
 * resolve, with ChangeSetWatchers bracketing every batch through preChanges and postChanges.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeWatchContext implements SessionChangeListener
{
    private static final CJTrace trace = new CJTrace(ChangeWatchContext.class);

    /**
     * Batch listeners, notified once before and once after each changedDbids call rather than once
     * per node.
     */
    private Set<ChangeSetWatcher> changeSetWatchers = new HashSet<ChangeSetWatcher>();
    /**
     * Watches keyed by watched dbid; the removal paths delete a dbid's entry once its list becomes
     * empty, so an entry present here normally holds at least one watch.
     */
    private Map<Long, List<Watch>> watchesByDbid = new HashMap<Long, List<Watch>>();

    private CoreDataSession session;

    private ChangeWatchContext(CoreDataSession coreDataSession)
    {
        session = coreDataSession;
        session.registerListener(this);
    }

    /**
     * No caching: each call creates and registers a new context, so callers must keep it and call
     * close to unregister it from the session.
     */
    public static ChangeWatchContext getWatchContext(CoreDataSession coreDataSession)
    {
        return new ChangeWatchContext(coreDataSession);
    }

    /**
     * Duplicates are kept: adding the same key and dbid twice stores two watches, and both fire on
     * each change. A null attributes set means every non-structural attribute change is reported;
     * otherwise only listed NodeAttributes are, and ChangeProperty entries are handled as property
     * watches. structural enables the delete, child, reload and move callbacks.
     */
    public void addWatch(Object registrationKey, Long dbid, Set<?> attributes, ChangeWatcher changeWatcher, boolean structural)
    {
        synchronized(this)
        {
            Watch watch = new Watch(registrationKey, dbid, attributes, changeWatcher, structural);
            List<Watch> watchesForDbid = watchesByDbid.get(dbid);
            if (watchesForDbid == null)
            {
                watchesForDbid = new ArrayList<Watch>();
                watchesByDbid.put(dbid, watchesForDbid);
            }
            watchesForDbid.add(watch);
        }
    }

    /**
     * A null dbid removes the key from every dbid, and a null key with a dbid drops every watch on
     * that dbid. Every watch whose key equals the given key is removed, not just the first.
     */
    public void removeWatch(Object key, Long dbid)
    {
        synchronized (this)
        {
            if (dbid == null)
            {
                if (key == null)
                    return;     // this is essentially usage error...
                // Emptied dbids are collected and removed after the loop, because removing from
                // the map while iterating its values view would throw
                // ConcurrentModificationException.
                List<Long> unwatched = new ArrayList<Long>();
                for (List<Watch> list : watchesByDbid.values())
                {
                    Long removedFromDbid = removeKeyFromWatchList(key, list);
                    if (list.size() < 1)
                        unwatched.add(removedFromDbid);
                }
                for (Long unwatchedDbid : unwatched)
                    watchesByDbid.remove(unwatchedDbid);
            } else
            {
                List<Watch> watchesForDbid = watchesByDbid.get(dbid);
                if (watchesForDbid == null || watchesForDbid.size() < 1)
                    return;
                if (key == null)
                    watchesByDbid.remove(dbid);
                else
                {
                    removeKeyFromWatchList(key, watchesForDbid);
                    if (watchesForDbid.size() < 1)
                        watchesByDbid.remove(dbid);
                }
            }
        }
    }

    public void removeAllWatches()
    {
        synchronized (this)
        {
            watchesByDbid.clear();
        }
    }

    /**
     * Uses the same matching as removeWatch: a null key with a dbid asks whether anything watches
     * that dbid, and a null dbid with a key searches all dbids.
     */
    public boolean isWatched(Object key, Long dbid)
    {
        synchronized(this)
        {
            if (dbid == null)
            {
                if (key == null)
                    return false;   // this is essentially usage error...
                for (List<Watch> list : watchesByDbid.values())
                {
                    for (Watch watch : list)
                    {
                        if (watch.key.equals(key))
                            return true;
                    }
                }
            } else
            {
                List<Watch> watchesForDbid = watchesByDbid.get(dbid);
                if (watchesForDbid == null || watchesForDbid.size() < 1)
                    return false;
                if (key == null)
                    return true;
                for (Watch watch : watchesForDbid)
                {
                    if (watch.key.equals(key))
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Removes every watch with an equal key in two passes so the list is not modified during its
     * own iteration. Returns the dbid of the last matching watch, or null when none matched;
     * List.remove finds each Watch by identity, since Watch does not override equals.
     */
    private Long removeKeyFromWatchList(Object key, List<Watch> watchList)
    {
        Long dbid = null;
        List<Watch> removeus = new ArrayList<Watch>();
        for (Watch watch : watchList)
        {
            if (watch.key.equals(key))
            {
                removeus.add(watch);
                dbid = watch.dbid;
            }
        }
        for (Watch watch : removeus)
            watchList.remove(watch);

        return dbid;
    }

    public void addChangeSetWatcher(ChangeSetWatcher changeSetWatcher)
    {
        synchronized (this)
        {
            changeSetWatchers.add(changeSetWatcher);
        }
    }

    public void removeChangeSetWatcher(ChangeSetWatcher changeSetWatcher)
    {
        synchronized (this)
        {
            changeSetWatchers.remove(changeSetWatcher);
        }
    }

    /**
     * Unregisters and forgets all watches and batch watchers; listeners get no delete
     * notifications for the watches dropped here.
     */
    public void close()
    {
        synchronized (this)
        {
            if (session != null)
                session.removeListener(this);
            changeSetWatchers.clear();
            watchesByDbid.clear();
        }
    }

    /**
     * Session callback for one batch of dirty nodes. The lock is held only while copying state, so
     * listener callbacks run unlocked and may add or remove watches without blocking on this
     * context.
     */
    public void changedDbids(List<DirtyData> changedDbids)
    {
        List<ChangeSetWatcher> tempSetWatchers;
        synchronized (this)
        {
            if (trace.general)
            {
                trace.info("entering changedDbids for " + this + ", currently watching " + watchesByDbid.size() + " dbids");
            }
            // Snapshot, so watchers added or removed during the batch do not change which ones
            // receive postChanges.
            tempSetWatchers = new ArrayList<ChangeSetWatcher>(changeSetWatchers);
        }
        for (ChangeSetWatcher listener : tempSetWatchers)
        {
            listener.preChanges();
        }

        // Dbids whose parent changed are gathered before any callback, so a parent whose CHILD
        // attribute changed can report such a child as childMove instead of childAdd, whatever the
        // batch order.
        List<Long> moved = new ArrayList<Long>();
        for (DirtyData dd : changedDbids)
        {
            if (dd.hasAttrChanged(CoreNode.PARENT_DBID))
                moved.add(dd.getDbidObject());
        }
        for (DirtyData dirtyData : changedDbids)
        {
            // Null here means deleted or not loadable, which handleChange treats as a delete.
            CoreNode node = getNode(dirtyData);
            // A copy, because handleChange may call removeWatch on this same list.
            List<Watch> watches = getWatchedListCopy(dirtyData.getDbidObject());
            for (Watch watch : watches)
            {
                handleChange(dirtyData, watch, node, moved);
            }
            // When the changed node feeds properties of a base node, watches on that base node
            // receive propertyChange with the properties this node affects.
            CoreNode propBaseNode = ChangeProperty.getPropertyBaseNode(node);
            if (propBaseNode != null)
            {
                List<Watch> mbWatches = getWatchedListCopy(propBaseNode.getDbidObject());
                List<ChangeProperty> propertiesForNode = ChangeProperty.getPropertiesAffectedBy(propBaseNode, node);
                for (Watch watch : mbWatches)
                    handleMicroblockChange(watch, propBaseNode, propertiesForNode);
            }
        }
        // Runs after the per-node handling, so computed nodes are probed once every dirty entry of
        // the batch has been processed.
        notifyOrphanedWatches(changedDbids);
        for (ChangeSetWatcher listener : tempSetWatchers)
        {
            listener.postChanges();
        }
        if (trace.general)
        {
            trace.info("exiting changedDbids for " + this + ", now watching " + watchesByDbid.size() + " dbids");
        }
    }

    /**
     * Returns a private copy, or the immutable empty list, so callers can iterate without the lock
     * while watches change.
     */
    private List<Watch> getWatchedListCopy(Long dbid)
    {
        synchronized (this)
        {
            List<Watch> watches = watchesByDbid.get(dbid);
            if (watches == null)
                watches = Collections.emptyList();
            else
                watches = new ArrayList<Watch>(watches);
            return watches;
        }
    }

    /**
     * For each dirty delta or blob master, every watched computed dbid whose master part equals
     * that master is probed with session.getNode. If the lookup throws, the whole watch list for
     * that dbid is removed and its structural watches get nodeDelete, with callbacks sent after
     * the lock is released.
     */
    private void notifyOrphanedWatches(List<DirtyData> changedDbids)
    {
        List<Watch> watchesToNotify = new ArrayList<Watch>();
        synchronized(this)
        {
            for (DirtyData dirtyData : changedDbids)
            {
                if (!dirtyData.getIsDeltaMaster() && !dirtyData.getIsBlobMaster())
                    continue;
                long masterDbid = dirtyData.getDbidObject();
                Iterator<Map.Entry<Long, List<Watch>>> iterator = watchesByDbid.entrySet().iterator();

                while(iterator.hasNext())
                {
                    Map.Entry<Long, List<Watch>> entry = iterator.next();
                    Long dbid = entry.getKey();
                    if (CoreDbid.isComputedDbid(dbid) && CoreDbid.getMasterPartOfComputedDbid(dbid) == masterDbid)
                    {
                        try
                        {
                            session.getNode(dbid);
                        } catch (Exception e)
                        {
                            // Iterator.remove drops the entry while walking entrySet without
                            // throwing ConcurrentModificationException.
                            iterator.remove();
                            if (entry.getValue() != null)
                                watchesToNotify.addAll(entry.getValue());
                        }
                    }
                }
            }
        }
        for (Watch watch : watchesToNotify)
        {
            if (watch.structural)
                watch.listener.nodeDelete(watch.key, watch.dbid);
        }
        if (trace.general && watchesToNotify.size() > 0)
            trace.info("removed " + watchesToNotify.size() + " orphaned watches");
    }

    /**
     * Any exception from the lookup is treated the same as the node being deleted.
     */
    private CoreNode getNode(DirtyData dirtyData)
    {
        try
        {
            if (dirtyData.hasAttrChanged(CoreNode.DELETE))
                return null;
            return session.getNode(dirtyData.getDbidObject());
        } catch (Exception e)
        {
            return null;
        }
    }

    /**
     * A null attribute set yields no property callbacks here, unlike handleChange where null means
     * every attribute. Only ChangeProperty entries that also appear in propertiesForNode are
     * reported, and the callback carries the base node's dbid, not the changed node's.
     */
    private void handleMicroblockChange(Watch watch, CoreNode baseNode, List<ChangeProperty> propertiesForNode)
    {
        List<ChangeProperty> changedAttrs = new ArrayList<ChangeProperty>();
        if (watch.attributes == null)
            return;
        for (Object attr : watch.attributes)
        {
            if (attr instanceof ChangeProperty)
            {
                ChangeProperty c = (ChangeProperty)attr;
                if (propertiesForNode.contains(c))
                    changedAttrs.add(c);
            }
        }
        if (changedAttrs.size() > 0)
        {
            if (trace.detail)
                trace.info("handling microblock change for " + watch.dbid + " with key of " + watch.key);

            watch.listener.propertyChange(watch.key, baseNode.getDbidObject(), changedAttrs);
        }
    }

    /**
     * Callback order for one watch: delete and stop, or else reload or per-child move/add, then
     * childChange, nodeMove and nodeAttrChange. Returns true when the watch's attribute set holds
     * entries that are not NodeAttributes.
     */
    private boolean handleChange(DirtyData dirtyData, Watch watch, CoreNode node, List<Long> movedDbidList)
    {
        ChangeWatcher listener = watch.listener;
        if (node == null)
        {
            // Removes every watch with this key on the dbid, so later dirty entries in the same
            // batch no longer see them.
            removeWatch(watch.key, watch.dbid);
            if (watch.structural)
            {
                if (trace.verbose)
                    trace.info("delete change for " + watch.dbid + " with key of " + watch.key);
                listener.nodeDelete(watch.key, watch.dbid);
            }
            return false;
        }
        if (watch.structural && dirtyData.hasAttrChanged(CoreNode.CHILD))
        {
            // A reload replaces the per-child add and move reports, but childChange is still sent
            // below.
            NodeAttribute reloadAttribute = getReloadAttribute(node, dirtyData);
            if (reloadAttribute != null)
            {
                if (trace.verbose)
                    trace.info("equipment changed " + reloadAttribute.getKey() + " for " + node + " with key of " + watch.key);
                listener.nodeReload(watch.key, watch.dbid, reloadAttribute);
            } else
            {
                List<CoreNode> children = node.getChildren();
                for (CoreNode coreNode : children)
                {
                    if (isMoved(coreNode, movedDbidList))
                    {
                        if (trace.verbose)
                            trace.info("move change for " + coreNode + " with key of " + watch.key);
                        listener.childMove(watch.key, watch.dbid, coreNode.getDbidObject());
                    } else if (getWatchedListCopy(coreNode.getDbidObject()).size() < 1)
                    {
                        if (trace.verbose)
                            trace.info("add change for " + coreNode + " with key of " + watch.key);
                        listener.childAdd(watch.key, watch.dbid, coreNode.getDbidObject());
                    }
                }
            }
            if (trace.verbose)
                trace.info("child change for " + node + " with key of " + watch.key);
            listener.childChange(watch.key, watch.dbid);
        }
        if (watch.structural && dirtyData.hasAttrChanged(CoreNode.PARENT_DBID))
            listener.nodeMove(watch.key, watch.dbid, node.getParentDbid());
        boolean hasMbAttrs = false;
        List<NodeAttribute> changedAttrs = new ArrayList<NodeAttribute>();
        // With no attribute set, every changed non-structural attribute is reported; with one,
        // only listed attributes that actually changed.
        if (watch.attributes == null)
        {
            for (NodeAttribute na : dirtyData.getChangedAttrs())
            {
                if (!isStructuralAttribute(na))
                    changedAttrs.add(na);
            }
        } else
        {
            for (Object attr : watch.attributes)
            {
                if (attr instanceof NodeAttribute)
                {
                    NodeAttribute na = (NodeAttribute)attr;
                    if (!isStructuralAttribute(na) && dirtyData.hasAttrChanged(na))
                        changedAttrs.add(na);
                } else
                {
                    hasMbAttrs = true;
                }
            }
        }
        if (changedAttrs.size() > 0)
        {
            if (trace.verbose)
                trace.info("values changed for " + node + " with key of " + watch.dbid);
            listener.nodeAttrChange(watch.key, watch.dbid, changedAttrs);
        }
        return hasMbAttrs;
    }

    /**
     * These attributes are reported through the structural callbacks and so are never passed to
     * nodeAttrChange.
     */
    public boolean isStructuralAttribute(NodeAttribute attr)
    {
        return CoreNode.CHILD.equals(attr) || CoreNode.DELETE.equals(attr) || CoreNode.PARENT_DBID.equals(attr)
                || CoreNode.EQUIP_CHANGEDEF.equals(attr) || CoreNode.EQUIP_RELOADDEF.equals(attr) || CoreNode.EQUIP_REVERTDEF.equals(attr);
    }

    /**
     * Checked in fixed precedence: CHANGEDEF, then RELOADDEF, then REVERTDEF. If none of them
     * changed, a node in category 8192 whose DEFINITION changed is reported as EQUIP_CHANGEDEF.
     */
    private NodeAttribute getReloadAttribute(CoreNode node, DirtyData dirtyData)
    {
        if (dirtyData.hasAttrChanged(CoreNode.EQUIP_CHANGEDEF))
            return CoreNode.EQUIP_CHANGEDEF;
        if (dirtyData.hasAttrChanged(CoreNode.EQUIP_RELOADDEF))
            return CoreNode.EQUIP_RELOADDEF;
        if (dirtyData.hasAttrChanged(CoreNode.EQUIP_REVERTDEF))
            return CoreNode.EQUIP_REVERTDEF;
        if (node.isInCategory(8192) && dirtyData.hasAttrChanged(CoreNode.DEFINITION))
            return CoreNode.EQUIP_CHANGEDEF;
        return null;
    }

    private boolean isMoved(CoreNode node, List<Long> movedDbidList)
    {
        for (Long movedDbid : movedDbidList)
        {
            if (movedDbid.equals(node.getDbidObject()))
                return true;
        }
        return false;
    }

    /**
     * One registration; its fields are set once by the constructor and only read by the change
     * handlers.
     */
    private static class Watch
    {
        Object key;
        Long dbid;
        Set<?> attributes;
        ChangeWatcher listener;
        boolean structural;

        Watch(Object key, Long dbid, Set<?> attributes, ChangeWatcher listener, boolean structural)
        {
            this.key = key;
            this.dbid = dbid;
            this.attributes = attributes;
            this.listener = listener;
            this.structural = structural;
        }
    }

}
