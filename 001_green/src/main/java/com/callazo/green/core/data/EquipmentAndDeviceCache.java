/*
 * Tracks one session's edits to which equipment instances belong to each equipment definition,
 * layered over the root-session index that RootSessionEquipmentAndDeviceCache exposes through
 * static calls. The overrides map holds, per definition dbid, the instance dbids added and deleted
 * in this session. addToCache and removeFromCache cancel each other out, so undoing an edit
 * restores the root state rather than recording both. Reads merge the root set with these edits
 * and resolve each dbid to a node through the session. getOverridesForCommit hands out a read-only
 * view of the edits, and clear discards them.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class EquipmentAndDeviceCache
{
	/**
	 * Keyed by definition dbid. An entry is created on the first add or remove for that definition
	 * and is dropped only by clear, so an entry may hold two empty sets.
	 */
	private final Map<Long, Change> overrides = new HashMap<Long, Change>();
	private CoreDataSession session;
	
	static class Change
	{
		/**
		 * A dbid is never in both sets of one Change, because add and remove each take it out of
		 * the opposite set first. TreeSet keeps the dbids sorted.
		 */
		Set<Long> addedInstances = new TreeSet<Long>();
		Set<Long> deletedInstances = new TreeSet<Long>();
	}
	
	public EquipmentAndDeviceCache(CoreDataSession aSession)
	{
		session = aSession;
	}
	
	/**
	 * The map cannot be changed through this view, but it reflects later edits, and the Change
	 * objects inside it are still mutable.
	 */
	Map<Long, Change> getOverridesForCommit()
	{
		return Collections.unmodifiableMap(overrides);
	}
	
	public void clear()
	{
		overrides.clear();
	}
	
	/**
	 * Root-session definitions are read first, then definitions known only from overrides. Each
	 * processed dbid is removed from the copy so no definition is read twice; with root {1,2} and
	 * overrides {2,5}, it reads 1, 2, then 5.
	 */
	List<CoreEquipmentNode> getAllInstances()
	{
		List<CoreEquipmentNode> returnList = new ArrayList<CoreEquipmentNode>();
		Set<Long> rootSessionInstDbids = RootSessionEquipmentAndDeviceCache.getDefDbids();
		// Works on a copy so that removing keys does not alter overrides itself.
		Set<Long> copyOfOverrides = new TreeSet<Long>(overrides.keySet());
		for (Iterator i = rootSessionInstDbids.iterator(); i.hasNext();)
		{
			Long defDbid = (Long) i.next();
			List<CoreEquipmentNode> instancesOfDefn = getInstances(defDbid);
			returnList.addAll(instancesOfDefn);
			copyOfOverrides.remove(defDbid);
		}
		for (Iterator i = copyOfOverrides.iterator(); i.hasNext();)
		{
			Long defDbid = (Long) i.next();
			List<CoreEquipmentNode> instancesOfDefn = getInstances(defDbid);
			returnList.addAll(instancesOfDefn);
		}
		return returnList;
	}
	
	List<CoreEquipmentNode> getInstances(CoreNode eqDef)
	{
		return getInstances(eqDef.getDbidObject());
	}
	
	/**
	 * With edits present, any added instance gives true; otherwise the root count is compared with
	 * the deletion count. For example, root {10,11} with deleted {10} gives true, and deleted
	 * {10,11} gives false.
	 */
	boolean hasInstances(CoreNode eqDef)
	{
		Change changes = overrides.get(eqDef.getDbidObject());
		if (changes != null)
		{
			if (!changes.addedInstances.isEmpty())
			{
				return true;
			}
			Set<Long> rootSessionInstances = RootSessionEquipmentAndDeviceCache.getInstDbids(eqDef.getDbidObject());
			return rootSessionInstances.size() != changes.deletedInstances.size();
		}
		else
		{
			return RootSessionEquipmentAndDeviceCache.hasInstances(eqDef.getDbidObject());
		}
	}
	
	/**
	 * Re-adding instance 7 after deleting it only drops 7 from deletedInstances; it is not also
	 * recorded as added.
	 */
	synchronized void addToCache(CoreNode eqInst, CoreNode eqDef)
	{
		Change changes = overrides.get(eqDef.getDbidObject());
		if (changes == null)
		{
			changes = new Change();
			overrides.put(eqDef.getDbidObject(), changes);
		}
		if (!changes.deletedInstances.remove(eqInst.getDbidObject()))
		{
			changes.addedInstances.add(eqInst.getDbidObject());
		}
	}

	/**
	 * Removing an instance that was added in this session only drops it from addedInstances; no
	 * deletion is recorded.
	 */
	synchronized void removeFromCache(CoreNode eqInst, CoreNode eqDef)
	{
		Change changes = overrides.get(eqDef.getDbidObject());
		if (changes == null)
		{
			changes = new Change();
			overrides.put(eqDef.getDbidObject(), changes);
		}
		if (!changes.addedInstances.remove(eqInst.getDbidObject()))
		{
			changes.deletedInstances.add(eqInst.getDbidObject());
		}
	}

	/**
	 * Additions are applied before deletions. A dbid whose node lookup throws
	 * CoreNotFoundException is logged and skipped, so the list can be shorter than the dbid set.
	 */
	private List<CoreEquipmentNode> getInstances(Long defDbid)
	{
		Set<Long> instDbids = RootSessionEquipmentAndDeviceCache.getInstDbids(defDbid);
		Change changes = overrides.get(defDbid);
		if (changes != null)
		{
			instDbids.addAll(changes.addedInstances);
			instDbids.removeAll(changes.deletedInstances);
		}
		List<CoreEquipmentNode> instances = new ArrayList<CoreEquipmentNode>(instDbids.size());
		for (Iterator j = instDbids.iterator(); j.hasNext();)
		{
			Long instDbid = (Long) j.next();
			try
			{
				CoreEquipmentNode instNode = (CoreEquipmentNode) session.getNode(instDbid.longValue());
				instances.add(instNode);
			}
			catch (CoreNotFoundException e)
			{
				CJProduct.logFault(e.getMessage(), e);
			}
		}
		return instances;
	}

}
