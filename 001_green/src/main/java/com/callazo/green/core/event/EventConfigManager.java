package com.callazo.green.core.event;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.GlobalFind;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class allows name based access to the Alarm Sources and their parameter sets
 */
public class EventConfigManager {
    private static final CJTrace trace = new com.callazo.green.common.CJTrace(EventConfigManager.class);

    //Tabs displayed on the event user interface
    public static final int VIEW_TAB = 1;
    public static final int MESSAGES_TAB = 2;
    public static final int ACTIONS_TAB = 3;
    public static final int OTHER_TAB = 4;

    private CoreNode locationNode;
    private Map pointInfoMap;
    private boolean hasBitAlarmSrc = false;

    EventConfigManager(CoreNode locationNode) throws CJException {
        this.locationNode = locationNode;
        pointInfoMap = new HashMap();
        final EventPointCache pointCache = EventPointCache.getInstance();

        // A node of type 500 is replaced by the child of the same reference name under its
        // equipment, so every later check and the pointInfoMap key use that child, not the node
        // passed in.
        if (this.locationNode.getNodeType() == 500) {
            String alertMBRefName = this.locationNode.getReferenceName();
            this.locationNode = this.locationNode.findMyEquipment().getChild(alertMBRefName);
        }

        //For alarm sources (category 1024), category 64 nodes and device nodes (type 108), collect the subordinate alarm sources
        if (this.locationNode.isInCategory(64) || this.locationNode.isInCategory(1024)
            || this.locationNode.getNodeType() == 108) {
            AlarmSourceFinder finder = new AlarmSourceFinder();
            finder.start(this.locationNode);
            final List pointDataList = new ArrayList();
            Iterator it = finder.results.iterator();
            while (it.hasNext()) {
                Long alarmSrcDbid = (Long)it.next();
                EventPointCache.PointData data = pointCache.getAlarmSrcPointData(alarmSrcDbid);
                if (data != null) {
                    pointDataList.add(data);
                }
            }
            // The list is stored even when it is empty, so an empty selection still yields one key
            // and getAlarmSourceCount returns 0.
            pointInfoMap.put(this.locationNode.getDbidObject(), pointDataList);

            //For nodes that are not equipment themselves, find the equipment beneath them
        }else if (!this.locationNode.isInCategory(8192) && !this.locationNode.isInCategory(1048576)) {
            // A limit of -1 makes done() always false, so the walk visits the whole subtree.
            EquipmentFinder finder = new EquipmentFinder(-1);
            finder.start(this.locationNode);
            hasBitAlarmSrc = finder.hasBitAlarmSrc;
            Iterator it = finder.results.iterator();
            while (it.hasNext()) {
                Long eqDbid = (Long)it.next();

                //Only equipment that is not discovered is added to the point map
                final CoreNode eqNode = this.locationNode.getSession().getNode(eqDbid);
                // Discovered equipment is left out entirely, so its sources are invisible to every
                // getter and setter of this manager.
                if (!eqNode.isDiscovered()) {
                    pointInfoMap.put(eqDbid, pointCache.getPointData(eqDbid));
                }
            }

            //The selected node is the equipment itself
        }else {
            // For equipment selected directly, the bit-alarm flag is computed for this node alone.
            hasBitAlarmSrc = hasBitAlarmSource(this.locationNode);
            Long eqDbid = this.locationNode.getDbidObject();
            if(!this.locationNode.isDiscovered()) {
                pointInfoMap.put(eqDbid, pointCache.getPointData(eqDbid));
            }
        }
    }

    /**
     * Returns the number of alarm sources for which this manager is configured.
     *
     * @return the number of alarm sources for which this manager is configured
     */
    public int getAlarmSourceCount() {
        int count = 0;
        final Iterator it = pointInfoMap.values().iterator();
        while (it.hasNext()) {
            count += ((List) it.next()).size();
        }
        return count;
    }

    /**
     * Retrieves the event notes node with the default reference name. This method creates the node if it does not
     * exist.
     *
     * @param parent the node which will house the event notes. If it does not already contain an event notes node, it
     * will contain one after this method returns.
     * @return the notes node.
     */
    public static CoreNode getOrCreateEventNotes(CoreNode parent) {
        CoreNode node;
        try {
            node = parent.getChild(RefName.EVENT_NOTES);
        } catch (CoreNotFoundException e) {
            node = parent.getSession().getExpectedNode("/defs/core/~notes");
            node = node.clone(parent);
        }
        return node;
    }

    /**
     * Retrieves the event notifications node with the default reference name. This method creates the node if it does not
     * exist.
     * @param parent the node which will contain the event notifications. If it does not already contain an event
     * notifications node, it will contain one after this method returns.
     * @return the notifications node.
     */
    public static CoreNode getOrCreateEventNotifications(CoreNode parent){
        CoreNode node;
        try {
            node = parent.getChild(RefName.NOTIFICATIONS);
        } catch (CoreNotFoundException e) {
            node = parent.getSession().getExpectedNode("/defs/core/~notifications");
            node = node.clone(parent);
        }
        return node;
    }

    /**
     * Sets the event type for the event sources of the specified names.
     *
     * @param uSession the User Session in whose context these operations are to be executed.
     * @param eventSourceNames the names of the alarm sources for which to set the event type. Pass null to match
     * any name.
     * @param eventTypeRefName the event type to place on the specified event sources.
     * @return the full paths of the equipment objects where the logged in user does not have the required privilege.
     * @throws CJException if unable to set the event type for any of the specified event sources.
     */
    public List setEventType(UserSession uSession, Set eventSourceNames, String eventTypeRefName) throws CJException {
        final List unprivilegedEqs = new ArrayList();
        AuditLog auditLog = null;
        final Iterator it = pointInfoMap.keySet().iterator();
        try {

        //Loop over all the Equipment objects on which the modified Event Sources are defined
        while (it.hasNext()) {
            Long dbid = (Long)it.next();
            List pointDataList = (List)pointInfoMap.get(dbid);
            CoreDataSession tempSession = null;
            try {
                tempSession = CoreDataSession.open(uSession, CoreDataSession.OPEN_WRITABLE);
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();
                Iterator it2 = pointDataList.iterator();
                while (it2.hasNext()) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                    if (eventSourceNames == null || eventSourceNames.contains(pointData.displayName)) {
                        // Without privilege 106 the equipment path is recorded once and its
                        // remaining sources are skipped by the break.
                        if (!eqNode.hasFuncPriv(PrivilegeSet.EDIT_CATEGORY_ASSIMENT)) {
                            unprivilegedEqs.add(eqNode.getFullPath());
                            break;
                        }
                        CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                        // The audit transaction is opened lazily, only when some source actually
                        // changes, so a run with no change writes no audit entry.
                        if (!adapter.getCategory().equals(eventTypeRefName)) {
                            if (auditLog == null) {
                                auditLog = AuditLog.beginTransaction(uSession.getOperator(), locationNode, "Edited alarm category", "");
                            }
                            // The audit log is attached once per session; each new equipment
                            // session gets it here on its first change.
                            if (tempSession.getAuditLog() == null) {
                                tempSession.setAuditLog(auditLog);
                            }
                            adapter.setCategory(eventTypeRefName);
                        }
                    }
                }
                tempSession.commit();
            } finally {
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }
        } finally {
            // The audit log is closed after every equipment session has committed or failed, even
            // when an exception is thrown above.
            if (auditLog != null) {
                auditLog.close();
            }
        }
        return unprivilegedEqs;
    }

    /**
     * Sets the Alarm Parameters for all the Event Sources of the specified types and names.
     *
     * @param uSession the User Session in whose context these operations are to be executed.
     * @param eventTypes the event types of the event sources to modify.
     * @param eventSourceNames the names of the event sources to modify. Pass null to match any name.
     * @param alarmSettings the alarm settings to be set on the event sources
     * @param unprivilegedEqs a set to which will be added the display paths of equipment whose event
     * sources cannot be modified because the logged-in user does not have the required privilege.
     * @param oldStyleTmplSrcs a set to which will be added the display paths of alarm sources whose critical
     * and auto-acknowledge settings derive from old style alarm templates. These settings cannot be modified.
     * @param partlyConfigurableSrcs a set to which will be added the display paths of alarm sources that
     * have only some of their settings configurable.
     * @throws CJException if it is unable to set the alarm setting on any of the specified event sources.
     */
    public void setAlarmSettings(UserSession uSession, Collection eventTypes, Collection eventSourceNames, List alarmSettings,
                                 Set unprivilegedEqs, Set oldStyleTmplSrcs, Set partlyConfigurableSrcs) throws CJException {
        // Unlike setEventType, the audit transaction is opened up front and attached to every
        // session, even if nothing ends up changing.
        AuditLog auditLog = AuditLog.beginTransaction(uSession.getOperator(), locationNode, "Edited alarm enable/disable settings", "");
        final Iterator it = pointInfoMap.keySet().iterator();
        try {

        //Loop over all the Equipment objects on which the modified Event Sources are defined
        while (it.hasNext()) {
            Long dbid = (Long)it.next();
            List pointDataList = (List)pointInfoMap.get(dbid);
            CoreDataSession tempSession = null;

            try {
                tempSession = CoreDataSession.open(uSession, CoreDataSession.OPEN_WRITABLE);
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();

                // This runs before switching to the field data session, so the check sees the
                // equipment as it is in the stored data.
                GlobalFind.checkAndLeaveParamMismatch(eqNode);

                tempSession.useFieldDataSession();

                tempSession.setAuditLog(auditLog);
                Iterator it2 = pointDataList.iterator();

                while (it2.hasNext()) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                    if((eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) &&
                    (eventSourceNames==null || eventSourceNames.contains(pointData.displayName))) {
                        // Here a missing privilege 103 uses continue rather than break, so the
                        // same display path is added once per matching source; the set removes
                        // duplicates.
                        if (!eqNode.hasFuncPriv(PrivilegeSet.EDIT_POINT_SETUP_PARAMETERS)) {
                            unprivilegedEqs.add(eqNode.getDisplayPath(100));
                            continue;
                        }
                        CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                        //Loop over all the passed in alarm settings and set them
                        Iterator it3 = alarmSettings.iterator();
                        while (it3.hasNext()) {
                            AlarmSetting alarmSetting = (AlarmSetting)it3.next();
                            setAlarmSetting(adapter, alarmSetting, oldStyleTmplSrcs, partlyConfigurableSrcs);
                        }
                    }
                }
                tempSession.commit();
            } finally {
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }
        } finally {
            if (auditLog != null) {
                auditLog.close();
            }
        }
    }

    /**
     * Sets a specific alarm setting using the EventAdapter.
     * @param adapter the {@link com.callazo.green.core.event.EventAdapter} to call to modify the setting.
     * @param alarmSetting the setting to modify.
     * @param oldStyleTmplSrcs a set of names of alarm sources that could not set critical/autoAck because they are based on old style
     * templates.  The event source name is added to this list when it fails to set a setting.
     * @param partlyConfigurableSrcs a set of names of alarm sources that could not set one of the settings
     * because that setting is not configurable on them.
     * @see EventAdapter
     */
    private void setAlarmSetting(EventAdapter adapter, AlarmSetting alarmSetting,
                                 Set oldStyleTmplSrcs, Set partlyConfigurableSrcs) {
        // Only ALL turns a setting on; NONE and any other value (SOME, UNKNOWN, UNINIT) turn it
        // off, so callers should pass only settings whose value was set through setValue.
        boolean value = alarmSetting.value == AlarmSetting.ALL;
        switch (alarmSetting.getType()) {

            case AlarmSetting.ALARM_ENABLED:
                if (adapter.isAlarmEnabledConfigurable()) {
                    adapter.setAlarmEnabled(value);
                }else {
                    partlyConfigurableSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                break;
            case AlarmSetting.RETURN_ENABLED:
                if (adapter.isReturnEnabledConfigurable()) {
                    adapter.setReturnEnabled(value);
                }else {
                    partlyConfigurableSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                break;
            case AlarmSetting.CRITICAL:
                if (adapter.isCriticalConfigurable()) {
                    // A false return from setCritical marks the source as based on an old style
                    // template rather than as not configurable.
                    if(!adapter.setCritical(value)) {
                        oldStyleTmplSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                    }
                }else {
                    partlyConfigurableSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                break;
            // The acknowledge settings have no configurability check; only a false return from the
            // setter is recorded.
            case AlarmSetting.ALARM_NEEDS_ACK:
                if (!adapter.setAlarmNeedsAck(value)) {
                    oldStyleTmplSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                break;
            case AlarmSetting.RETURN_NEEDS_ACK:
                if (!adapter.setReturnNeedsAck(value)) {
                    oldStyleTmplSrcs.add(adapter.getAlarmSource().getDisplayPath(100));
                }
                break;
            default:
                // Any type outside the five constants aborts the whole update with an unchecked
                // exception, after earlier equipment has already been committed.
                throw new CJRuntimeException("Unexpected Alarm Setting type");
        }
    }

    /**
     * Makes the child of "source" make fresh its value, and returns it.
     * @param source the node whose child should be made fresh.  The child must be
     * a boolean value node.
     * @param child the name of the node to make fresh
     * @return the boolean value of the node, after making it fresh
     * @throws CJException if the child is not found, or there is a problem making it fresh
     */
    private boolean makeChildFresh(CoreNode source, String child) throws CJException {
        if(source.hasChild(child)) {
            CoreNode node = source.getChild(child);
            if(node.makeFresh(5)) {
                return node.getBooleanAttribute(CoreNode.VALUE, false);
            }
        }
        throw new CJException("Value of "+child+" is unknown");
    }

    /**
     * Gets the alarm settings for all the Event Sources of the specified types and names.
     *
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @param makeFresh if true, then value of "enable alarm" will be made fresh before checking
     * param sets of modeled equipment.
     * @return a list {@link AlarmSetting}s containing the settings for the event sources
     * @throws CJException if the event sources cannot be read.
     */
    public List getAlarmSettings(Collection eventTypes, Collection eventSourceNames, boolean makeFresh) throws CJException {
        AlarmSetting alarmEnabled  = new AlarmSetting(AlarmSetting.ALARM_ENABLED);
        AlarmSetting rtnEnabled    = new AlarmSetting(AlarmSetting.RETURN_ENABLED);
        AlarmSetting critical      = new AlarmSetting(AlarmSetting.CRITICAL);
        AlarmSetting alarmNeedsAck = new AlarmSetting(AlarmSetting.ALARM_NEEDS_ACK);
        AlarmSetting rtnNeedsAck   = new AlarmSetting(AlarmSetting.RETURN_NEEDS_ACK);

        CoreDataSession tempSession = null;
        try {
            // One read session serves every equipment; it is closed in finally even if an adapter
            // throws.
            tempSession = CoreDataSession.open();
            Iterator it = pointInfoMap.keySet().iterator();

            //Loop over all the selected Equipment objects
            while (it.hasNext()) {
                Long dbid = (Long)it.next();
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();
                boolean needsValueFromField = false;
                //check if this a modeled equipment
                if(makeFresh && ((CoreEquipmentNode) eqNode).isModeled()) {
                   needsValueFromField = true;
                   // Once switched to the field data session, the session is never switched back,
                   // so later equipment in this loop are also read through it even if they are not
                   // modeled.
                   tempSession.useFieldDataSession();
                }
                List pointDataList = (List)pointInfoMap.get(dbid);
                //Loop over all the point data within this Equipment object and get whatever alarm settings we can
                Iterator it2 = pointDataList.iterator();
                while (it2.hasNext()) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                    //Get the settings from this point, if it matches the filter
                    if ((eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) &&
                            (eventSourceNames== null || eventSourceNames.contains(pointData.displayName))) {
                        CoreNode  eventSource = tempSession.getNode(pointData.dbidObject);
                        if (needsValueFromField) {
                            // A failure to refresh is only traced; the adapter still reads
                            // whatever value is present, which may itself produce UNKNOWN.
                            try {
                                makeChildFresh(eventSource, "event_enable");
                            } catch (CJException e) {
                                if (trace.on) {
                                    trace.info("Could not make values fresh.  Alarm setting will remain UNKNOWN. ", e);
                                }
                            }
                        }
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                        alarmEnabled.value  = getAlarmSettingValue(adapter, alarmEnabled);
                        rtnEnabled.value    = getAlarmSettingValue(adapter, rtnEnabled);
                        critical.value      = getAlarmSettingValue(adapter, critical);
                        alarmNeedsAck.value = getAlarmSettingValue(adapter, alarmNeedsAck);
                        rtnNeedsAck.value   = getAlarmSettingValue(adapter, rtnNeedsAck);
                    }
                }
                //Stop once no setting can change any more
                if ((alarmEnabled.value == AlarmSetting.SOME   || alarmEnabled.value == AlarmSetting.UNKNOWN ) &&
                    (rtnEnabled.value   == AlarmSetting.SOME   || rtnEnabled.value   == AlarmSetting.UNKNOWN ) &&
                    (critical.value     == AlarmSetting.SOME   || critical.value     == AlarmSetting.UNKNOWN ) &&
                    (alarmNeedsAck.value== AlarmSetting.SOME   || alarmNeedsAck.value== AlarmSetting.UNKNOWN ) &&
                    (rtnNeedsAck.value  == AlarmSetting.SOME   || rtnNeedsAck.value  == AlarmSetting.UNKNOWN)) {
                    break;
                }
            }
        } finally {
            if (tempSession != null) {
                tempSession.close();
            }
        }

        // The order of the list is fixed: enabled, return enabled, critical, alarm ack, return
        // ack.
        List alarmSettings = new ArrayList(5);
        alarmSettings.add(alarmEnabled);
        alarmSettings.add(rtnEnabled);
        alarmSettings.add(critical);
        alarmSettings.add(alarmNeedsAck);
        alarmSettings.add(rtnNeedsAck);

        return alarmSettings;
    }

    /**
     * Adjusts the current value of 'setting', based on the given event adapter's return value, and returns it.
     * This is intended to be used while looping over the list of points.
     *
     * @param adapter the {@link com.callazo.green.core.event.EventAdapter} used to get the new value for 'setting'.
     * @param setting the current setting, which will be adjusted if it is necessary to change it to SOME.
     * @return the current value of 'setting', with possible adjustments.  If the adapter returned 'unknown', that
     * value is returned.
     * @see EventAdapter
     */
    private int getAlarmSettingValue(EventAdapter adapter, AlarmSetting setting) {
        int currSetting = setting.value;
        //if the current setting already equals 'SOME' or 'UNKNOWN' there is nothing to do
        if (currSetting == AlarmSetting.SOME || currSetting == AlarmSetting.UNKNOWN) {
            return (currSetting);
        }

        int newSetting = AlarmSetting.UNKNOWN;
        try {
            switch (setting.type) {
                //Get the new value from the new equipments
                case AlarmSetting.ALARM_ENABLED:
                    newSetting = (adapter.isAlarmEnabled() ? AlarmSetting.ALL : AlarmSetting.NONE);
                    break;
                case AlarmSetting.RETURN_ENABLED:
                    newSetting = (adapter.isReturnEnabled() ? AlarmSetting.ALL : AlarmSetting.NONE);
                    break;
                case AlarmSetting.CRITICAL:
                    newSetting = (adapter.isCritical() ? AlarmSetting.ALL : AlarmSetting.NONE);
                    break;
                case AlarmSetting.ALARM_NEEDS_ACK:
                    newSetting = (adapter.doesAlarmNeedAck() ? AlarmSetting.ALL : AlarmSetting.NONE);
                    break;
                case AlarmSetting.RETURN_NEEDS_ACK:
                    newSetting = (adapter.doesReturnNeedAck() ? AlarmSetting.ALL : AlarmSetting.NONE);
                    break;
                default:
                    CJProduct.logFault("Unexpected alarm setting type :"+setting.type);
            }
        } catch (CJDataValueException e) {
            //if an exception occurs, leave newSetting equal to UNKNOWN
        }

        //if the current setting is uninitialized or 'unknown' then take the new value
        if (currSetting == AlarmSetting.UNINIT || newSetting == AlarmSetting.UNKNOWN) {
            return(newSetting);
        }

        //if the previous setting does not equal the new setting, then the setting is some
        if (currSetting != newSetting) {
            return(AlarmSetting.SOME);
        }

        //otherwise, just propagate the current setting
        return (currSetting);
    }

    /**
     * Returns a List of the event sources matching the passed eventTypes and eventNames
     * @param dataSession the read only CoreDataSession in which the event sources are read
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @param limit limits the number of eventSource objects in the return List. The method returns faster
     * if this value is set to a small number.
     * @return the List of the event source nodes matching the event types and/or names.
     * @throws CoreNotFoundException if an event source node is not found
     */
    public List getEventSources(CoreDataSession dataSession, Collection eventTypes, Collection eventSourceNames, int limit)
                                 throws CoreNotFoundException {
        if (!dataSession.isReadonly()) {
            throw new IllegalArgumentException("The CoreDataSession should be a read only session");
        }
        List allEventSources = new ArrayList();
        Iterator it = pointInfoMap.keySet().iterator();

        //Loop over all the selected Equipment objects
        while (limit > 0 && it.hasNext()) {
            List pointDataList = (List)pointInfoMap.get(it.next());
            //Loop over all the points in this Equipment
            Iterator it2 = pointDataList.iterator();
            while (limit > 0 && it2.hasNext()) {
                EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                if((eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) &&
                   (eventSourceNames== null || eventSourceNames.contains(pointData.displayName))){
                    CoreNode  eventSourceNode = dataSession.getNode(pointData.dbidObject);
                    allEventSources.add(eventSourceNode);
                    limit--;
                }
            }
        }
        return allEventSources;
    }

    /**
     * Returns a List of the event sources matching the passed eventTypes and eventNames
     * @param dataSession the read only CoreDataSession in which the event sources are read
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @return the List of the event source nodes matching the event types and/or names.
     * @throws CoreNotFoundException if an event source node is not found
     */
    public List getEventSources(CoreDataSession dataSession, Collection eventTypes, Collection eventSourceNames) throws CoreNotFoundException {
        // Integer.MAX_VALUE works as no limit, since no selection can be that large.
        return getEventSources(dataSession, eventTypes, eventSourceNames, Integer.MAX_VALUE);
    }

    /**
     * Get all the event types in the selected Geo-Node and its children
     * for the tab passed
     * @param tabType tab type
     * @return A Set of event type (category) reference names
     */
    public Set getEventTypes(int tabType) {
        Set types;
        // When the location has HS server nodes, the view, actions and messages tabs list every
        // category in the system instead of only those found on the local sources.
        if ((tabType == VIEW_TAB || tabType == ACTIONS_TAB || tabType == MESSAGES_TAB)
            && HSUtil.getHSServNodes(locationNode).size() != 0) {
            types = getAllEventTypesInSystem(locationNode.getSession());
        }else {
            // This returns a new set filled here, so adding synthetic types to it does not change
            // pointInfoMap.
            types = getEventTypes(null, null);
            if (tabType == VIEW_TAB) {
                types.add(RefName.EVENT_CAT_SYSTEM_INFO.toString());
            }
            // show system error type for system error source on Actions tab and View tab
            if ((tabType == VIEW_TAB || tabType == ACTIONS_TAB)
                && locationNode == locationNode.getSession().getSystemLocation()) {
                types.add(RefName.EVENT_CAT_SYSTEM_ERROR.toString());
                types.add(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString());
            }
        }

        //Add bit mapped alarm categories for bit alarm source
        if ((tabType == VIEW_TAB || tabType == ACTIONS_TAB || tabType == MESSAGES_TAB)
            && hasBitAlarmSrc) {
            types.addAll(CMnetBitAdapter.getAllBitCategories());
        }
        return types;
    }

    private static Set getAllEventTypesInSystem(CoreDataSession dataSession) {
        Set types = new HashSet();
        final List allEventTypeNodes = dataSession.getExpectedNode(RefName.EVENT_CATEGORIES).getChildren();
        Iterator it = allEventTypeNodes.iterator();
        while (it.hasNext()) {
            CoreNode eventTypeNode = (CoreNode)it.next();
            types.add(eventTypeNode.getReferenceName());
        }
        return types;
    }

    /**
     * Get the set of event type categories for the view tab of the geographic root, including the bit alarm
     * categories if this installation has legacy equipment.
     * @return a Set of event type reference names
     */
    public static Set getEventTypesForGeoRootViewTab() {
        CoreDataSession tmpSession = null;
        Set types;
        try {
            tmpSession = CoreDataSession.open();
            if (HSUtil.getHSServNodes(tmpSession.getSystemLocation()).size() != 0) {
                types = getAllEventTypesInSystem(tmpSession);
            }else {
                // Types are added directly to the set returned by the cache; this is only sound if
                // getAllEventTypes returns a fresh copy each time.
                types = EventPointCache.getInstance().getAllEventTypes();
                types.add(RefName.EVENT_CAT_SYSTEM_INFO.toString());
                types.add(RefName.EVENT_CAT_SYSTEM_ERROR.toString());
                types.add(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString());
            }
        } catch (CoreDatabaseException e) {
            // A failure to open the session is rethrown as an unchecked integrity exception.
            throw new CoreIntegrityException("Cannot create temporary session", e);
        } finally{
            if (tmpSession != null) {
                tmpSession.close();
            }
        }

        // If there is legacy equipment, add all the bit alarm categories.
        if (Core.hasLegacyEquipment()) {
            types.addAll(CMnetBitAdapter.getAllBitCategories());
        }
        return types;
    }

    /**
     * Get all the Event Types matching the passed eventTypes and eventNames
     *
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @return a Set containing the event types (reference name) of the event sources matching the pass in eventTypes
     * and eventNames parameters
     */
    public Set getEventTypes(Collection eventTypes, Collection eventSourceNames) {
        // A TreeSet returns the types sorted by reference name.
        Set types = new TreeSet();
        Iterator it = pointInfoMap.keySet().iterator();

        //Loop over all the selected Equipment objects
        while (it.hasNext()) {
            List pointDataList = (List)pointInfoMap.get(it.next());
            //Loop over all the points in this Equipment
            Iterator it2 = pointDataList.iterator();
            while (it2.hasNext()) {
                EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                if((eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) &&
                   (eventSourceNames== null || eventSourceNames.contains(pointData.displayName))){
                    types.add(pointData.eventTypeRef);
                }
            }
        }
        return types;
    }

    /**
     * Get all the event source names matching the passed event types
     * for a particular tab
     * @param eventTypes the event types of the event sources to examine.
     * @param tabType the tab to return event sources for.  One of VIEW_TAB, MESSAGES_TAB, ACTIONS_TAB, or OTHER_TAB.
     * @return a sorted Set containing the display names of the event sources matching the passed event types
     */
    public Set getSourceNames(Collection eventTypes, int tabType) {
        // Duplicate display names from different equipment collapse into one; the final order
        // comes from the locale-sensitive sort, and the LinkedHashSet keeps it.
        Set names = new HashSet();
        Iterator it = pointInfoMap.keySet().iterator();

        //Loop over all the selected Equipment objects
        while (it.hasNext()) {
            List pointDataList = (List)pointInfoMap.get(it.next());
            //Loop over all the points in this Equipment
            Iterator it2 = pointDataList.iterator();
            while (it2.hasNext()) {
                EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                if(eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) {
                    names.add(pointData.displayName);
                }
            }
        }

        Locale systemLocale = LanguageManager.getSystemLocale();
        PropertyResource langResource = new PropertyResource(systemLocale, "StaticText");
        // The system error sources are synthetic and are listed only on the actions tab, filtered
        // by their own event types.
        if (tabType == ACTIONS_TAB) {
            //These are synthetic sources that are being appended to the list
            if (eventTypes == null || eventTypes.contains(RefName.EVENT_CAT_SYSTEM_ERROR.toString())) {
                names.add(langResource.lookup("system_error_source_name"));
            }
            if (eventTypes == null || eventTypes.contains(RefName.EVENT_CAT_SYSTEM_CRITICAL_ERROR.toString())) {
                names.add(langResource.lookup("system_critical_error_source_name"));
            }
        }

        if (tabType == MESSAGES_TAB || tabType == ACTIONS_TAB) {
            // HS server nodes are added by display name on both the messages and actions tabs,
            // regardless of eventTypes.
            List hsServNodes = HSUtil.getHSServNodes(locationNode);
            final Iterator it1 = hsServNodes.iterator();
            while (it1.hasNext())
            {
                CoreNode hsServNode = (CoreNode)it1.next();
                names.add(hsServNode.getDisplayName());

            }

            if (hasBitAlarmSrc &&
                    (eventTypes==null || hasTypeInBitAlarms(eventTypes))) {
                    names.add(langResource.lookup("bit_alarm_source_name"));
            }
        }

        return new LinkedHashSet(CJIO.localeSensitiveSort(names, systemLocale));
    }

    /**
     * Returns true if the passed list of eventTypes contains any of the bit alarm event types
     * @param eventTypes contains a list of event types
     * @return true if the passed list of eventTypes contains any of the bit alarm event types
     */
    private boolean hasTypeInBitAlarms(Collection eventTypes) {
        List bitCategories = CMnetBitAdapter.getAllBitCategories();
        Iterator iterator = bitCategories.iterator();
        while (iterator.hasNext()) {
            String cat = (String) iterator.next();
            if (eventTypes.contains(cat)) {                
                return true;
            }
        }
        return false;
    }

    /**
     * Get all the Event Templates of the event sources matching the passed eventTypes and eventNames
     *
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @return a Set containing reference names of the event templates of the event sources matching the pass in eventTypes
     * and eventNames parameters
     * @throws CJException if it is unable to access the specified event sources.
     */
    public Set getEventTemplates(Collection eventTypes, Collection eventSourceNames) throws CJException {
        // Templates are collected into a sorted set; several sources sharing one template give a
        // single entry.
        Set templates = new TreeSet();
        CoreDataSession tempSession = null;
        try {
            tempSession = CoreDataSession.open();
            final Iterator it = pointInfoMap.keySet().iterator();

            //Loop over all the selected Equipment objects
            while (it.hasNext()) {
                List pointDataList = (List)pointInfoMap.get(it.next());
                //Loop over all the points in this Equipment and get the point template
                final Iterator it2 = pointDataList.iterator();
                while (it2.hasNext()) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                    //If this point match the pass in filter, get its template
                    if((eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) &&
                       (eventSourceNames== null || eventSourceNames.contains(pointData.displayName))){
                        CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                        String templateRefName = adapter.getTemplate();
                        templates.add(templateRefName);
                    }
                }
            }
        } finally {
            if (tempSession != null) {
                tempSession.close();
            }
        }
        return templates;
    }

    /**
     * Sets the Event Template for all the Event Sources of the specified types and names.
     *
     * @param uSession the User Session in whose context these operations are to be executed.
     * @param eventTypes the event types of the event sources to modify.
     * @param eventSourceNames the names of the event sources to modify. Pass null to match any name.
     * @param templateRefName the reference name of the template to set on the specified event sources.
     * @return a List of full paths of equipment where the logged-in user does not have the required privilege
     * and the template was not set on their alarm sources.
     * @throws CJException if it is unable to set the specified template on any of the specified event sources.
     */
    public List setEventTemplate(UserSession uSession, Collection eventTypes, Collection eventSourceNames, String templateRefName) throws CJException {
        final List unprivilegedEqs = new ArrayList();
        AuditLog auditLog = null;
        final Iterator it = pointInfoMap.keySet().iterator();
        try {

        //Loop over all the Equipment objects on which the modified Event Sources are defined
        while (it.hasNext()) {
            Long dbid = (Long)it.next();
            List pointDataList = (List)pointInfoMap.get(dbid);
            CoreDataSession tempSession = null;
            try {
                tempSession = CoreDataSession.open(uSession, CoreDataSession.OPEN_WRITABLE);
                CoreNode eqNode = tempSession.getNode(dbid).findMyEquipment();
                Iterator it2 = pointDataList.iterator();
                while (it2.hasNext()) {
                    EventPointCache.PointData pointData = (EventPointCache.PointData)it2.next();
                    //If this point match the pass in filter, set the new template
                    if((eventTypes==null || eventTypes.contains(pointData.eventTypeRef)) &&
                       (eventSourceNames== null || eventSourceNames.contains(pointData.displayName))){
                        // Same per-equipment privilege check and break as setEventType; the same
                        // lazy audit rule applies below.
                        if (!eqNode.hasFuncPriv(PrivilegeSet.EDIT_CATEGORY_ASSIMENT)) {
                            unprivilegedEqs.add(eqNode.getFullPath());
                            break;
                        }
                        CoreNode eventSource = tempSession.getNode(pointData.dbidObject);
                        EventAdapter adapter = EventAdapter.createAdapter(eventSource);
                        if(!adapter.getTemplate().equals(templateRefName)) {
                            if (auditLog == null) {
                                auditLog = AuditLog.beginTransaction(uSession.getOperator(), locationNode, "Edited alarm template", "");
                            }
                            if (tempSession.getAuditLog() == null) {
                                tempSession.setAuditLog(auditLog);
                            }
                            adapter.setTemplate(templateRefName);
                        }
                    }
                }
                tempSession.commit();
            } finally {
                if (tempSession != null) {
                    tempSession.close();
                }
            }
        }
        } finally {
            if (auditLog != null) {
                auditLog.close();
            }
        }
        return unprivilegedEqs;
    }

    /**
     * Gets the alarm message for an alarm source in the EventConfigManager.
     * @return the alarm message
     * @throws IllegalStateException - if the EventConfigManager is not constructed with a single alarm source.
     */
    public String getAlarmText() throws IllegalStateException {
        return getEventTextHelper(2);
    }

    /**
     * Gets the return message for an alarm source in the EventConfigManager.
     * @return the return message
     * @throws IllegalStateException - if the EventConfigManager is not constructed with a single alarm source.
     */
    public String getReturnText() throws IllegalStateException {
        return getEventTextHelper(0);
    }

    /**
     * Gets the fault message for an alarm source in the EventConfigManager.
     * @return the fault message
     * @throws IllegalStateException - if the EventConfigManager is not constructed with a single alarm source.
     */
    public String getFaultText() throws IllegalStateException {
        return getEventTextHelper(1);
    }

    // toState: 2 = alarm, 0 = return, 1 = fault
    private String getEventTextHelper(int toState) {
        if (!locationNode.isInCategory(1024)) {
            String noteType = "fault";
            if (toState == 2) {
                noteType = "alarm";
            }else if (toState == 0) {
                noteType = "return";
            }

            throw new IllegalStateException("Cannot obtain "+noteType+" text for " + locationNode.getFullPath() +
                    ". The EventConfigManager was not created on an alarm source");
        }
        try {
            // Builds a simulated event record so the text is rendered exactly as a real event of
            // that state would render it. A manager event failure is logged and null is returned.
            CoreEventRecord eventRecord = SimulateEvent.createTestEventRecord(locationNode, toState);
            EventAdapter adapter = EventAdapter.createAdapter(locationNode.getSession(), eventRecord);
            adapter.setEventRecordParameters();
            return eventRecord.getLongText();
        } catch (CoreEventManagerException e) {
            CJProduct.logFault("Exception", e);
            return null;
        }
    }

    /**
     * Gets the alarm notification message for a notification associated with an alarm source in the
     * EventConfigManager.
     * @param notification the CoreNode notification object
     * @return the notification message
     * @throws IllegalStateException - if the EventConfigManager is not constructed with a single alarm source.
     */
    public String getNotificationAlarmText(CoreNode notification) throws IllegalStateException{
        return getNotificationTextHelper(notification, 2);
    }

    /**
     * Gets the return notification message for a notification associated with an alarm source in the
     * EventConfigManager.
     * @param notification the CoreNode notification object
     * @return the notification message
     * @throws IllegalStateException - if the EventConfigManager is not constructed with a single alarm source.
     */
    public String getNotificationReturnText(CoreNode notification) throws IllegalStateException{
        return getNotificationTextHelper(notification, 0);
    }

    private String getNotificationTextHelper(CoreNode notification, int toState) {
        if (!locationNode.isInCategory(1024)) {
            throw new IllegalStateException("Cannot obtain the notification text for " + notification.getFullPath() +
                    ". The EventConfigManager was not created on an alarm source");
        }
        try {
            CoreEventRecord eventRecord = SimulateEvent.createTestEventRecord(locationNode, toState);
            EventAdapter adapter = EventAdapter.createAdapter(locationNode.getSession(), eventRecord);
            adapter.setEventRecordParameters();
            // The parameters and report_text children are required on the notification; if either
            // is missing, the resulting error is not caught here.
            String reportText = notification.getExpectedChild("parameters").getExpectedChild("report_text").getValueString();
            return CoreEventManager.resolveFieldCodes(reportText, locationNode.getSession(), eventRecord, adapter.getEventValuesNode(eventRecord), locationNode);
        } catch (CoreEventManagerException e) {
            CJProduct.logFault("Exception", e);
            return null;
        }
    }

    /**
     * Returns a list of user notes, placed (possibly) at different levels in the hierarchy. The message notes
     * become part of the alarm text on any event source matching the specified criteria. The prefix notes
     * are prepended to alarm messages of any event source matching the specified criteria.
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @return a list of user notes
     */
    public List getUserNotes(Collection eventTypes, Collection eventSourceNames) {
        List userNotes = getUserPrefixes(eventTypes, eventSourceNames);

        userNotes.addAll(getUserMessages(eventTypes, eventSourceNames));
        Comparator userNotesComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                CoreNode node1 = (CoreNode)o1;
                CoreNode node2 = (CoreNode)o2;
                int level1 = CoreNodeUtility.getLevelFromTreeRoot(node1);
                int level2 = CoreNodeUtility.getLevelFromTreeRoot(node2);

                // The sort is stable: notes at the same level and of the same type keep the order
                // they were collected in.
                if (level1 > level2)
                    return 1;
                else if (level2 > level1)
                    return -1;
                else {
                    // on the same level, prefixes (55) come before messages (54)
                    if (node1.getNodeType() == 54 && node2.getNodeType() == 55) {
                        return 1;
                    }else if (node1.getNodeType() == 55 && node2.getNodeType() == 54) {
                        return -1;
                    }else {
                        return 0;
                    }
                }
            }
        };
        Collections.sort(userNotes, userNotesComparator);
        return userNotes;
    }

    /**
     * Returns a list of user messages, placed (possibly) at different levels in the hierarchy. The user messages
     * become part of the alarm text on any event source matching the specified criteria.
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of the event sources to examine. Pass null to match any name.
     * @return a list of user messages
     */
    public List getUserMessages(Collection eventTypes, Collection eventSourceNames) {
        return getFromHierarchy(locationNode, (short) 54, eventTypes, eventSourceNames, true);
    }

    /**
     * Returns a list of all the user messages on the alarm source represented by "adapter".
     * This is a more efficient way of obtaining the user messages when there is only one
     * alarm source.
     * @param adapter represents the alarm source for which to obtain the user messages
     * @return a list of all the user messages on the alarm source
     */
    public static List getUserMessages(EventAdapter adapter) {
        return getPointNotes(adapter, (short) 54, true);
    }

    /**
     * Returns a list of user prefixes, placed (possibly) at different levels in the hierarchy. The user prefixes
     * are prepended to the alarm messages of any event source matching the specified criteria.
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of event sources to examine. Pass null to match any name.
     * @return a list of user message prefixes
     */
    public List getUserPrefixes(Collection eventTypes, Collection eventSourceNames) {
        return getFromHierarchy(locationNode, (short) 55, eventTypes, eventSourceNames, true);
    }

    /**
     * Returns a list of all the user prefixes on the alarm source represented by "adapter".
     * This is a more efficient way of obtaining the prefixes when there is only one
     * alarm source.
     * @param adapter represents the alarm source for which to obtain the user prefixes
     * @return a list of all the user prefixes on the alarm source
     */
    public static List getUserPrefixes(EventAdapter adapter) {
        return getPointNotes(adapter, (short) 55, true);
    }

    /**
     * Returns a list of notifications configured on the selected node and its ancestors.
     * @param eventTypes the event types of the event sources to examine.
     * @param eventSourceNames the names of event sources to examine. Pass null to match any name.
     * @return a list of notification objects.
     */
    public List getNotifications(Collection eventTypes, Collection eventSourceNames) {
        return getFromHierarchy(locationNode, (short) 56, eventTypes, eventSourceNames, false);
    }

    /**
     * Returns a list of notifications for the alarm source represented by "adapter".
     * This is a more efficient way of obtaining the notifications when there is only one
     * alarm source.
     * @param adapter represents the alarm source for which to obtain the notifications
     * @return a list of all the notifications on the alarm source
     */
    public static List getNotifications(EventAdapter adapter) {
        try {
            CoreNode notificationRoot = adapter.getAlarmSource();
            String sourceName = adapter.getSourceNameForRAFilter();
            //Without an alarm source, search from Geo-Root
            if (notificationRoot==null) {
                notificationRoot=adapter.getSession().getExpectedNode("$geo");
            }
            return getFromHierarchy(notificationRoot, (short) 56, Collections.singletonList(adapter.getCategory()), Collections.singletonList(sourceName), false);
        }catch(CJRuntimeException e) {
            CoreProduct.logFault("Cannot get notifications", e);
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Returns a list of all the user messages or prefixes on the alarm source represented by "adapter".
     * This is a more efficient way of obtaining the notes when there is only one
     * alarm source selected.
     * @param adapter represents the alarm source for which to obtain the notes
     * @param nodeType either type USER_MESSAGE or USER_PREFIX
     * @return a list of all the user notes on the alarm source
     */
    private static List getPointNotes(EventAdapter adapter, short nodeType, boolean isnotes) {
        return getFromHierarchy(adapter.getAlarmSource(), nodeType, Collections.singletonList(adapter.getCategory()), Collections.singletonList(adapter.getSourceName()), isnotes);
    }

    /**
     * Get the List of all the notes or notifications from the given node up to the tree root
     * @param root the start point for the tree walking
     * @param nodeType the node type to collect
     * @param eventTypes a collection of the currently selected event types
     * @param eventSourceNames a collection of the currently selected event source names
     * @return the List of all the matching nodes, ordered from the tree root downwards
     */
    private static List getFromHierarchy(CoreNode root, short nodeType, Collection eventTypes, Collection eventSourceNames, boolean isnotes) {
        CoreNode node = root;
        List results = new ArrayList();

        // The walk goes from the start node up to the root. Reversing the list afterwards puts the
        // root's entries first, while entries from the same node keep their reverse order.
        while (true) {
            addToList(results, node, nodeType, eventTypes, eventSourceNames, isnotes);

            if (node.isRootNode()) {
                break;
            }

            node = node.getParent();
        }
        Collections.reverse(results);
        return results;
    }

    /**
     * Add to the list only those event nodes that match the selected types and names criteria
     * @param results all notes or notifications that meet the filtering criteria
     * @param node the current node
     * @param nodeType either notes (messages and prefixes) or notifications
     * @param eventTypes a collection of the currently selected event types
     * @param eventSourceNames a collection of the currently selected event source names
     * @param isnotes if true, add notes, otherwise add notifications
     */
    private static void addToList(List results, CoreNode node, short nodeType, Collection eventTypes, Collection eventSourceNames, boolean isnotes) {
        Constant refname;
        if (isnotes) {
            refname = RefName.EVENT_NOTES;
        } else {
            refname = RefName.NOTIFICATIONS;
        }
        if (node.hasChild(refname)) {
            CoreNode notes = node.getExpectedChild(refname);
            Iterator it = notes.getChildren().iterator();
            while (it.hasNext()) {
                CoreNode noteNode = (CoreNode)it.next();
                if (criteriaMatches(noteNode, nodeType, eventTypes, eventSourceNames)) {
                    results.add(noteNode);
                }
            }
        }
    }

    /**
     * Returns true if the line (user note or notification) passes all the filter criteria
     * @param noteNode notification or user message/prefix noteNode
     * @param nodeType line type to match
     * @param eventTypes the event types of event sources to examine.
     * @param eventSourceNames the names of event sources to examine.
     * @return true if the line (user note or notification) passes all the filter criteria
     */
    private static boolean criteriaMatches(CoreNode noteNode, short nodeType, Collection eventTypes, Collection eventSourceNames) {
        try {
            if (noteNode.getNodeType() != nodeType) {
                return false;
            }
            return typesCriteriaMatches(noteNode, eventTypes) && sourceCriteriaMatches(noteNode, eventSourceNames);

        } catch (CoreNotFoundException e) {
            CJProduct.logFault("Error evaluating notes criteria.", e);
            return false;
        }
    }

    /**
     * Returns true if the line (user note or notification) matches any of the event types configured on it
     * @param noteNode notification or user message/prefix noteNode
     * @param eventTypes the event types of event sources to examine.
     * @return true if the line (user note or notification) matches any of the categories configured on it
     * @throws CoreNotFoundException cannot match criteria
     */
    private static boolean typesCriteriaMatches(CoreNode noteNode, Collection eventTypes) throws CoreNotFoundException {
        if (eventTypes==null) {
            return true;
        }
        // When the type limit flag is off, the note applies to every type.
        boolean useLimits = noteNode.getChild("use_limit_to_types").getBooleanAttribute(CoreNode.VALUE, false);

        if(!useLimits) {
            return true;
        }  else {
            CoreNode limitToTypes = noteNode.getChild("limit_to_types");
            Iterator typeIter = limitToTypes.getChildren().iterator();
            while (typeIter.hasNext()) {
                CoreNode typeNode = (CoreNode)typeIter.next();
                String evTypePath = typeNode.getAttribute(CoreNode.TARGET);
                // A null target is still passed to contains; whether that matches depends on the
                // collection.
                if (evTypePath!=null) {
                    if (evTypePath.startsWith(RefName.EVENT_CATEGORIES.toString())) {
                        // The strip also removes the separator after the categories path. For
                        // example, "<categories>/hvac" becomes "hvac".
                        evTypePath = evTypePath.substring(RefName.EVENT_CATEGORIES.toString().length()+1);
                    }else {
                        // An invalid target is logged but still compared as a whole path, so it
                        // normally fails to match instead of being skipped.
                        CJProduct.logFault("Invalid target (" + evTypePath + ") for " + typeNode);
                    }
                }
                if(eventTypes.contains(evTypePath)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the line (user note or notification) matches any of the event sources configured on it
     * @param noteNode notification or user message/prefix noteNode
     * @param eventSourceNames the names of event sources to examine.
     * @return true if the line (user note or notification) matches any of the event sources configured on it
     * @throws CoreNotFoundException evaluating criteria
     */
    private static boolean sourceCriteriaMatches(CoreNode noteNode, Collection eventSourceNames) throws CoreNotFoundException {
        if (eventSourceNames==null) {
            return true;
        }
        // As with types, the source limit applies only when its flag is set; a set flag with an
        // empty list matches nothing.
        boolean useLimits = noteNode.getChild("use_limit_to_sources").getBooleanAttribute(CoreNode.VALUE, false);

        if(!useLimits) {
            return true;
        }  else {
            CoreNode limitToSources = noteNode.getChild("limit_to_sources");
            Iterator sourceIter = limitToSources.getChildren().iterator();
            while (sourceIter.hasNext()) {
                CoreNode sourceNode = (CoreNode)sourceIter.next();
                if(eventSourceNames.contains(sourceNode.getValueString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return true if the node is in category 524288 and either is in category 1048576 or its device
     * has access type 'exec3' or 'exec4'
     * @param node the eventsource node
     * @return true if it is a bit alarm source
     */
    private static boolean hasBitAlarmSource(CoreNode node) {

        if(node.isInCategory(524288)) {
            if (node.isInCategory(1048576)) {
                return true;
            }
            else {
                // A device that cannot be found is logged and the node is treated as not a bit
                // alarm source.
                try {
                    CoreNode hwDevice = node.findMyDevice();
                    // The access type defaults to an empty string, so equalsIgnoreCase is never
                    // called on null.
                    String accessType = hwDevice.getAttribute(CoreNode.ACCESS_TYPE,"");
                    if (accessType.equalsIgnoreCase("exec3") || accessType.equalsIgnoreCase("exec4")) {
                        return true;
                    }
                }catch(CoreNotFoundException e) {
                    CJProduct.logFault("hasBitAlarmSource method failed :", e);
                }
            }
        }
        return false;
    }

    /**
     * Walks container children of category 48 until it reaches an equipment node (category 8192 or
     * 1048576), whose dbid it records; it does not descend below equipment.
     */
    private static class EquipmentFinder extends TreeWalker {
        protected List results   = new ArrayList();
        protected int count      = 0;
        protected int limit      = 0;
        protected boolean hasBitAlarmSrc = false;

        EquipmentFinder(int limit) {
            super(true);
            this.limit = limit;
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            if (!node.isInCategory(8192) && !node.isInCategory(1048576)) {
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
            else {
                // The flag is sticky: once any equipment has a bit alarm source, the rest are not
                // checked.
                if (!hasBitAlarmSrc) {
                    hasBitAlarmSrc = hasBitAlarmSource(node);
                }
                count++;
                results.add((node).getDbidObject());
            }
        }

        @Override
        protected boolean done() {
            // With a positive limit the walk stops only once count exceeds the limit, so up to
            // limit+1 results are collected; a limit of 0 or less never stops early.
            return (limit  > 0) && (count > limit);
        }
    }

    /**
     * Records nodes in category 1024 and descends only through nodes that are not in it, so alarm
     * sources nested inside another alarm source are not found.
     */
    private class AlarmSourceFinder extends TreeWalker {
        protected List results   = new ArrayList();

        AlarmSourceFinder() {
            super(true);
        }

        @Override
        protected void process(CoreNode node) throws Exception {
            // A start node that is itself in category 1024 produces just its own dbid.
            if (node.isInCategory(1024)) {
                results.add((node).getDbidObject());
            }
            else {
                walkChildrenList(node.getChildrenByCategory(48, true));
            }
        }
    }

    /**
     * Represents the key parameters in the alarm parameter set
     */
    public static class AlarmSetting {
        public static final int ALARM_ENABLED=1;
        public static final int RETURN_ENABLED=2;
        public static final int CRITICAL=3;
        public static final int ALARM_NEEDS_ACK=4;
        public static final int RETURN_NEEDS_ACK=5;

        /**
         * UNKNOWN shares the number 2 with RETURN_ENABLED; type and value constants are separate
         * domains and must not be compared with each other.
         */
        public static final int UNKNOWN=2;
        public static final int ALL=1;
        public static final int NONE=0;
        public static final int SOME=-1;
        /**
         * UNINIT is private so callers never see it once a value has been read; a setting whose
         * filter matched no source is returned still holding UNINIT.
         */
        private static final int UNINIT=-2;

        private int type;
        private int value;

        public AlarmSetting(int type) {
            this.type = type;
            this.value = UNINIT;

        }

        public void setValue(int val) {
            // Only ALL or NONE may be set from outside; SOME, UNKNOWN and UNINIT are produced only
            // by the read path.
            if (val!=ALL && val!=NONE) {
                throw new IllegalArgumentException("Cannot set value as "+val);
            }
            value = val;
        }

        public int getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }
}
