/*
 * Keeps two in-memory maps of alarm sources: equipment id to a list of PointData, and alarm source
 * id to the same PointData objects. init builds the singleton on a minimum-priority background
 * thread that walks every non-discovered equipment and device instance with PointCacheBuilder, and
 * getInstance joins that thread so callers wait for the load. After the load, changes reach the
 * cache only through refreshCacheOnCommit, which queues an UpdateHandler on the node's session.
 * When that session commits, the handler applies the named action under the class lock, and only
 * in server mode. Readers take the same class lock for each map lookup.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerInterruptedException;
import com.callazo.green.core.data.handler.OnCommitHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class is used to store a list of alarm/event capable point in the system. The cache
 * is filled with data when the object is constructed.  After creation, any changes made
 * to the tables MUST be cascaded to the cache.  Data, then, can be pulled on demand by
 * requesters (an equipment or event type).
 */
public class EventPointCache {
    private static final CJTrace trace = new CJTrace( EventPointCache.class );
    
	/**
	 * Action keys passed to refreshCacheOnCommit; UpdateHandler matches them without regard to
	 * case.
	 */
	public static final String EQUIPMENT_ADD = "equipment_add";
	public static final String EQUIPMENT_DELETE = "equipment_delete";
	public static final String EQUIPMENT_RESET = "equipment_reset";
	public static final String ALARM_SRC_UPDATE = "alarm_src_update";
	public static final String ALARM_SRC_ADD = "alarm_src_add";
	public static final String ALARM_SRC_DELETE = "alarm_src_delete";
	
    private static EventPointCache theInstance;

    /**
     * Maps an equipment dbid (Long) to the List of PointData found under that equipment.
     */
    private Map eqPointMap = new HashMap();
    /**
     * Maps an alarm source dbid (Long) to its PointData. The values are the same objects held in
     * the eqPointMap lists, so an in-place edit shows through both maps.
     */
    private Map alarmSrcMap = new HashMap();
    
	/**
	 * The loader started by init; close and getInstance act on it only while it is still alive.
	 */
	private static Thread loadThread;

    public static void init(){
    	loadThread = new Thread("EventPointCache Pre-Load Thread") {
    		@Override
			public void run() {
    			theInstance = new EventPointCache();
    			if (trace.general)
    				trace.info("EventPointCache pre-load finished.  Size of eqPointMap: "+theInstance.eqPointMap.size()+", size of alarmSrcMap: "+theInstance.alarmSrcMap.size());
    		}
    	};
    	// The thread runs at minimum priority, and any caller that needs the data waits in
    	// getInstance.
    	loadThread.setPriority(Thread.MIN_PRIORITY);
    	loadThread.start();
    }
    
    /**
     * An interrupt makes the walker throw at the next node it processes, so the load stops and the
     * maps keep the equipment already added.
     */
    public static void close(){
		if (loadThread != null && loadThread.isAlive())
			loadThread.interrupt();
    }
    
    public static EventPointCache getInstance() {
    	// Waits for the pre-load to finish; an interrupt during the wait is ignored and
    	// theInstance is returned as it stands.
    	if (loadThread != null && loadThread.isAlive()){
			try {
				loadThread.join();
			} catch (InterruptedException e) {}
    	}
        return theInstance;
    }

    /**
     * Collects the category names of all cached alarm sources; the TreeSet removes duplicates and
     * sorts them.
     */
    public Set getAllEventTypes() {
		Set eventTypeRefNames = new TreeSet();
		// Reads the map under the class lock, so UpdateHandler changes made on commit cannot
		// interleave.
		synchronized (EventPointCache.class) {
		for (Iterator it = alarmSrcMap.keySet().iterator(); it.hasNext();) {
			Long dbidObj = (Long)it.next();
			PointData pointData = (PointData)alarmSrcMap.get(dbidObj);
			eventTypeRefNames.add(pointData.eventTypeRef);
		}
		}
		return eventTypeRefNames;
	}

    private EventPointCache() {
		CoreDataSession session = null;
		try{
			session = CoreDataSession.open();
			// Each equipment is walked and stored on its own, so an interrupt partway through
			// keeps the equipment already finished.
			List equipments = CoreEquipmentNode.getAllEquipmentAndDeviceInstances(session);
			for (Iterator it = equipments.iterator(); it.hasNext();) {
				CoreNode eqNode = (CoreNode)it.next();   
				if (!eqNode.isDiscovered()) // Ignore discovered devices
					addEquipmentToCache(eqNode);
			}
		} catch (InterruptedException e){
			//ok
		} catch (Exception e){
			// Failures caused by the interrupt are not logged as faults, and the session is closed
			// on every path.
			if (!Thread.currentThread().isInterrupted()){
				CJProduct.logFault("Unexpected Exception when building event point cache: ", e);
			}
		} finally {
			if (session != null)
				session.close();
		}
    }

	/**
	 * The cache is not touched now; the handler runs from the session's on-commit tasks, so the
	 * cache follows committed data.
	 */
	public static void refreshCacheOnCommit( String action, CoreNode node ) {
		UpdateHandler handler = new UpdateHandler(action, node);
		node.getSession().addNewOnCommitTask(handler);
	}
	
	/****  methods for updating cache  ****/
	private void addEquipmentToCache(CoreNode eqNode) throws CJException, InterruptedException {
		// Replaces any earlier list for this equipment but does not remove that list's alarm
		// source entries, which is why EQUIPMENT_RESET removes the equipment first.
		List pointData = collectPointData(eqNode);
		eqPointMap.put(eqNode.getDbidObject(), pointData);
		for (Iterator it = pointData.iterator(); it.hasNext();) {
			PointData data = (PointData)it.next();
			alarmSrcMap.put(data.dbidObject, data);
		}
	}
	
	private void removeEquipmentFromCache(CoreNode eqNode) {
		List pointData = (List)eqPointMap.remove(eqNode.getDbidObject());
		if (pointData != null){
			for (Iterator it = pointData.iterator(); it.hasNext();) {
				PointData data = (PointData)it.next();
				alarmSrcMap.remove(data.dbidObject);
			}
		}
	}
	
	private void addAlarmSourceToCache(CoreNode alarmSource) throws CJException {
		// The add is skipped when the source is already cached or its equipment has no list; it is
		// also skipped when createPointData returns null because the source is not a potential
		// alarm source.
		PointData data = (PointData)alarmSrcMap.get(alarmSource.getDbidObject());
		if (data == null) {
			CoreNode equipment = alarmSource.findMyEquipment();
			List pointDataList = (List)eqPointMap.get(equipment.getDbidObject());
			if (pointDataList != null) {
				data = createPointData(alarmSource);
				if (data != null){ // Only events that are potential alarm sources are returned
					pointDataList.add(data);
					alarmSrcMap.put(data.dbidObject, data);
				}
			}
		}
	}
	
	private void removeAlarmSourceFromCache(CoreNode alarmSource) throws CJException {
		CoreNode equipment = alarmSource.findMyEquipment();
		// The source leaves both maps only when its equipment is cached; an uncached source yields
		// null, and removing null from the list changes nothing.
		List pointDataList = (List)eqPointMap.get(equipment.getDbidObject());
		if (pointDataList != null) {
			PointData data = (PointData)alarmSrcMap.remove(alarmSource.getDbidObject());
			pointDataList.remove(data);
		}
	}
	
	/**
	 * Refreshes the name and category in place, so the equipment's list sees the change too;
	 * sources not in the cache are ignored.
	 */
	private void updateAlarmSourceInCache(CoreNode alarmSource) throws CJException {
		PointData data = (PointData) alarmSrcMap.get(alarmSource.getDbidObject());
		if (data != null) {
			EventAdapter adapter = EventAdapter.createAdapter(alarmSource);
			data.displayName = adapter.getSourceName();
			data.eventTypeRef = adapter.getCategory();
		}
	}

    /**
     * Returns null for sources that are not potential alarm sources, and also after logging when
     * no adapter can be built; every caller skips null.
     */
    private static PointData createPointData(CoreNode alarmSource) {
    	try {
    		EventAdapter adapter = EventAdapter.createAdapter(alarmSource);
    		if (!adapter.isPotentialAlarmSource())
        		return null;
        	PointData data = new PointData();
        	data.dbidObject = alarmSource.getDbidObject();
        	data.displayName = adapter.getSourceName();
        	data.eventTypeRef = adapter.getCategory();
    		return data;
    	} catch (CoreEventManagerException e){
    		CJProduct.logFault("Cannot create adapter for alarm source :"+alarmSource, e);
    		return null;
    	}
    }
	
	/****  accessors for cached data  ****/
	List getPointData(Long eqDbidObj) {
		// Returns the cached list itself, not a copy; the lock covers only the lookup.
		synchronized (EventPointCache.class) {
			return (List)eqPointMap.get(eqDbidObj);
		}
	}

	PointData getAlarmSrcPointData(Long alarmSrcDbidObj) {
		synchronized (EventPointCache.class) {
			return (PointData)alarmSrcMap.get(alarmSrcDbidObj);
		}
	}
	
    // collects the point data of one equipment to fill the cache
    private List collectPointData(CoreNode equipmentNode) throws CJException, InterruptedException {
        // Fills results by walking the equipment's subtree; a walker interrupt becomes
        // InterruptedException, so the constructor's handler ends the load.
        try {
        	List results = new ArrayList();
			new PointCacheBuilder(results).start(equipmentNode);
    		return results;
		} catch (TreeWalkerInterruptedException e) {
			throw new InterruptedException(e.getMessage());
		}
    }

    /**
     * inner class used to find point data
     */
    private static class PointCacheBuilder extends TreeWalker {
    	private List dataList;
    	
    	public PointCacheBuilder(List list){
    		dataList = list;
    	}
    	
    	@Override
		protected void process(CoreNode node) throws Exception {
    		// Thread.interrupted also clears the flag, so the interrupt carries on only as this
    		// exception.
    		if (Thread.interrupted())
    			throw new InterruptedException("Interrupted while loading EventPointCache");
    		List children = node.getChildren();
    		Iterator it = children.iterator();
    		while (it.hasNext()){
    			CoreNode child = (CoreNode)it.next();
    			// Children in category 1024 become point data and stay in the list given to
    			// walkChildrenList. Children in category 64 or of node type 108 also stay.
    			if (child.isInCategory(1024)) {
                    PointData data = createPointData(child);
                    if (data != null)
                    	dataList.add(data);
    			}
    			// children that are neither points nor walked further are dropped from the walk
    			else if (!child.isInCategory(64) && child.getNodeType() != 108)
    				it.remove();
    		}
    		// Receives the pruned list; it.remove above requires the list from getChildren to
    		// support removal.
    		walkChildrenList(children);
    	}
    }

    /**
     * static inner class.  It is simply a data "holder" for one
     * cached alarm source
     */
    public static class PointData
    {
        /**
         * Each object is held by both maps; the display name and category come from EventAdapter
         * and are refreshed by ALARM_SRC_UPDATE.
         */
        public Long dbidObject;   // target object
        public String displayName;
        public String eventTypeRef;
    }
    
    /**
     * Applies one cache update, identified by its key, when the
     * session that registered it commits.
     */
    public static class UpdateHandler implements OnCommitHandler
    {
    	private String key;
    	private CoreNode node;
    	
    	public UpdateHandler(String key, CoreNode node) { 
    		this.key = key; 
    		this.node = node;
    	}
    	
		public void doWork() {
			// Outside server mode the cache is left untouched.
			if (CoreDatabaseServer.getDatabaseMode() != CoreDatabaseServer.SERVER_MODE)
				return;
			try {
				// Every action holds the same class lock that readers take, so a reset's remove
				// and re-add look like one step to them.
				synchronized(EventPointCache.class){
					if (key.equalsIgnoreCase(ALARM_SRC_UPDATE))
						getInstance().updateAlarmSourceInCache(node);
					else if (key.equalsIgnoreCase(ALARM_SRC_ADD))
						getInstance().addAlarmSourceToCache(node);
					else if (key.equalsIgnoreCase(ALARM_SRC_DELETE))
						getInstance().removeAlarmSourceFromCache(node);
					else if (key.equalsIgnoreCase(EQUIPMENT_ADD))
						getInstance().addEquipmentToCache(node);
					else if (key.equalsIgnoreCase(EQUIPMENT_DELETE))
						getInstance().removeEquipmentFromCache(node);
					else if (key.equalsIgnoreCase(EQUIPMENT_RESET)){
						getInstance().removeEquipmentFromCache(node);
						getInstance().addEquipmentToCache(node);
					} else 
						CJProduct.logFault("Unknown EventPointCache update key :" + key + " for node "+node.getFullPath());
				}
			} catch(Exception e) {
				// Any failure is logged here and not thrown back to the committing session.
				CJProduct.logFault("Error when updating EventPointCache", e);
			}
		}
    }
    
    // These two methods are for debugging only
    public Map DEBUG_ONLY_DO_NOT_USE_getEqPointMap() {return Collections.unmodifiableMap(eqPointMap);}
    /**
     * Both return read-only views over the live maps, not snapshots.
     */
    public Map DEBUG_ONLY_DO_NOT_USE_getAlarmSrcMap() {return Collections.unmodifiableMap(alarmSrcMap);}
}
