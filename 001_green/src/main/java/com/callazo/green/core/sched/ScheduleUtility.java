package com.callazo.green.core.sched;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseListener;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleContNode;
import com.callazo.green.core.data.CoreScheduleDateNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ScheduleUtility {
    private final static CJTrace trace = new CJTrace(ScheduleUtility.class);

    public static final String SCHEDULE_GROUPS_BASE = "/trees/groups/schedulegroups";

    private ScheduleUtility() {
    }

    /**
     * Returns true if this node has a schedule.
     */
    public static boolean hasScheduleInfo(CoreNode node) {
        return node.hasSchedule();
    }

    /**
     * Utility to get a list of ALL currently defined schedules given the
     * specified NODE.  The category can be null; in this case, all
     * schedules are returned.  Otherwise only the schedules of the given
     * category are returned.
     *
     * @param cat Specifies which category of schedules to return.
     * @return null if none are defined.
     */
    public static List getSchedulesForNode(CoreNode node, ScheduleCategory cat) {
        try {
            List nodes = node.getChild(RefName.SCHEDULES).getChildren();
            if (cat != null) {
                int i = 0;
                while (i < nodes.size()) {
                    // remove schedules of other types
                    CoreNode test = (CoreNode)nodes.get(i);
                    CoreNode catDef = null;
                    try {
                        catDef = test.getCoreNodeAttribute(CoreNode.DEFINITION);
                    } catch (CoreNotFoundException ignore) {// just leave catDef null
                    }
                    if (catDef == null ||
                        !cat.getReferenceName().equalsIgnoreCase(catDef.getReferenceName())) {
                        // The index advances only when nothing is removed, because removal shifts
                        // the next element into position i.
                        nodes.remove(i);
                    } else {
                        i++;
                    }
                }
            }
            // Only the first boolean child is dropped. This is the ignoretree flag node stored
            // among the schedules.
            for (Iterator it = nodes.iterator(); it.hasNext();) {
                if (it.next() instanceof CoreBooleanNode) {
                    it.remove();
                    break;
                }
            }
            if (nodes.size() > 1) {
                Collections.sort(nodes);
            }
            // Callers get null rather than an empty list when nothing matches, or when there is no
            // schedules child.
            return nodes.size() == 0 ? null : nodes;
        } catch (CoreNotFoundException e) {
            return null;
        }
    }

    public static CoreNode getSchedulesNode(CoreNode loc, boolean createIfNeeded) throws CoreNotFoundException {
        try {
            return loc.getChild(RefName.SCHEDULES);
        } catch (CoreNotFoundException e) {
            if (createIfNeeded) {
                // The container is cloned from a definition template, and the owner's HAS_SCHEDULE
                // flag is set to match. hasSchedule-based checks rely on this flag.
                CoreNode schedules = loc.getSession().getExpectedNode("/defs/core/scheduleclones/~schedules").clone(loc);
                loc.setFlag(CoreNode.HAS_SCHEDULE, true);
                return schedules;
            } else {
                throw e;
            }
        }
    }

    public static void setIgnoreTree(CoreNode loc, boolean ignoreTree) {
        // When clearing the flag, a node with no schedules is left alone, so no container is
        // created just to hold false.
        if (!ignoreTree && !loc.hasChild(RefName.SCHEDULES))
            return;
        try {
            CoreNode schedules = getSchedulesNode(loc, true);

            CoreNode ignoreTreeNode;
            if (!schedules.hasChild(RefName.IGNORE_TREE)) {
                if (!ignoreTree)  // false is the default; no node needed
                    return;
                ignoreTreeNode = loc.getSession().getExpectedNode("/defs/core/scheduleclones/ignoretree").clone(schedules);
                // The sort value keeps the flag node after the schedule entries.
                ignoreTreeNode.setSort(999);
            } else
                ignoreTreeNode = schedules.getChild(RefName.IGNORE_TREE);

            ((CoreBooleanNode)ignoreTreeNode).setValue(ignoreTree);
        } catch (CoreNotFoundException e) {
            throw new CJRuntimeException("unexpected failure: "+e);
        }
    }

    /**
     * Utility to tell if the passed NODE is a schedulable type, i.e. whether
     * the node tracks schedule transitions. It does not check if any schedules
     * for the node exist currently.
     *
     * @param node The node to be tested
     * @return true if it is a schedulable node
     */
    public static boolean isSchedulable(CoreNode node) {
        return node.hasChild(RefName.SCHEDULE_CATEGORY);
    }

    /**
     * Is this node has schedule and set as "ignore-tree" ?
     */
    public static boolean isMarkedForIgnore(CoreNode node) {
        if (!node.hasSchedule())
            return false;

        try {
            // A missing container or flag child, or any other CJException, is treated as not
            // ignored.
            return ((CoreBooleanNode)node.getChild(RefName.SCHEDULES).getChild("ignoretree")).getValue();
        } catch (CJException e) {
            // assume false
            return false;
        }
    }

    /** 
     * Finds the first ancestor of node that have been marked for schedule-ignore, including node itself.
     */
    public static CoreNode findAncestorMarkedForIgnore(CoreNode node) {
        // Only nodes in tree 1 are checked. The walk stops at the first ancestor outside that
        // tree, and null means no node up to there is marked.
        while (node.isInTree(TreeType.GEO)) {
            if (isMarkedForIgnore(node))
                return node;

            node = node.getParent();
        }

        return null;
    }

    public static CoreNode getScheduleGroupsBase(CoreDataSession session) {
        return session.getExpectedNode(SCHEDULE_GROUPS_BASE);
    }

    public static List getDevicesForLocation(CoreNode location) {
        List rval = new ArrayList();

        CoreDataSession session = location.getSession();

        List devices = DeviceEquipmentStatusList.getItemsOfState(session, DeviceEquipmentStatus.GOOD_S);

        // For the system location, every good device is returned, and the list is not filtered for
        // out-of-service devices.
        if (session.getSystemLocation() == location) {
            return devices;
        }

        if (location.getNodeType() == 31 || location.getNodeType() == 70) {
            List members = ScheduleUtility.getExplodedGroupMembers(location);
            // devices shrinks as matches are claimed, so the loop stops early once every device
            // has been assigned.
            for (Iterator iterator = members.iterator(); devices.size() > 0 && iterator.hasNext();) {
                CoreNode groupNode = (CoreNode)iterator.next();
                addDevicesUnderLocation(devices, groupNode, rval);
            }
        } else {
            addDevicesUnderLocation(devices, location, rval);
        }

        return rval;
    }

    /**
     * Each matched or out-of-service entry is removed from devices. A device therefore lands in
     * rval at most once across several calls, even with overlapping group members.
     */
    private static void addDevicesUnderLocation(List devices, CoreNode location, List rval) {
        for (Iterator iterator = devices.iterator(); iterator.hasNext();) {
            CoreNode node = (CoreNode)iterator.next();
            // Type-68 entries are matched by tree position alone. The other entries are treated as
            // hardware devices.
            if (node.getNodeType() == 68) {
                if (location == node || location.isAncestorOf(node)) {
                    rval.add(node);
                    iterator.remove();
                }
            } else {
                CoreHWDevice device = (CoreHWDevice)node;
                if (device.isOutOfService()) {
                    iterator.remove();
                } else if (isDeviceUnderLocation(device, location)) {
                    rval.add(device);
                    iterator.remove();
                }
            }
        }
    }

    public static boolean isDeviceUnderLocation(CoreHWDevice device, CoreNode location) {
        // In the device's own tree, ancestry is tested directly. From any other tree, the device
        // counts as under the location if any of its equipment lies there.
        if (location.getTreeType() == device.getTreeType()) {
            return location == device || location.isAncestorOf(device);
        }

        List eqList = device.getEquipment(false);
        for (Iterator eqIter = eqList.iterator(); eqIter.hasNext();) {
            CoreNode node = (CoreNode)eqIter.next();
            if (location == node || location.isAncestorOf(node))    // found a child in the location (or the location itself)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Locates all the schedule groups that contain the target as a member.
     * @param target The node : a device, equipment, point or location
     * @return a List of the all the groups that contain this node as a direct member.
     */
    public static List getGroupsContainingNode(CoreNode target) {
        final String targetPath = target.getFullPath();

        final short[] GROUP_TYPES = {31, 70};

        List allGroups = getScheduleGroupsBase(target.getSession()).getChildrenByType(GROUP_TYPES);

        for (Iterator iter = allGroups.iterator(); iter.hasNext();) {
            CoreNode group = (CoreNode)iter.next();
            try {
                CoreNode members = group.getChild(RefName.SCHED_GROUP_MEMBERS);
                // Only direct membership is checked: the full target path is compared against
                // member entries. A group with no members child is kept in the result.
                if (!members.hasChildByAttribute(CoreNode.TARGET, targetPath))
                    iter.remove();
            } catch (CoreNotFoundException e) {
                // No members...nothing to do.
            }
        }

        return allGroups;
    }

    /**
     * Tells if the target is a member of any of the groups in the passed list
     * @param target - The target node: a device, equipment, point or location.
     * @param groups - The list of the groups that this node may be a member of.
     * @return True if this node is a member of any of the groups in this list, representing direct group membership
     *      <b>ONLY</b>. Thus, any membership of a child group does not mark this group as a member.
     */
    public static boolean isGroupMember(CoreNode target, List groups) {
        final String targetPath = target.getFullPath();

        for (Iterator iter = groups.iterator(); iter.hasNext();) {
            CoreNode group = (CoreNode)iter.next();
            try {
                CoreNode members = group.getChild(RefName.SCHED_GROUP_MEMBERS);
                if (members.hasChildByAttribute(CoreNode.TARGET, targetPath))
                    return true;
            } catch (CoreNotFoundException e) {
                //do nothing
            }
        }

        return false;
    }

    /**
     * Gets the schedule category associted with a particular point.
     * If no category was specified, returns an empty string ("").
     * Returns null if the node is not schedulable.
     */
    public static String getScheduleCategory(CoreNode node) {
        // If the value is read successfully, that value is returned as is. null is returned only
        // when the category child is missing or cannot be read.
        String categoryType = "";
        try {
            categoryType = ((CoreStringNode)node.getChild(RefName.SCHEDULE_CATEGORY)).getValue();
        }
        catch (CJException e) {
            if (trace.general)
                trace.error("Node not scheduleable: No schedule_category child node exists for :" + node,e);
            return null;
        }
        return categoryType;
    }

    /**
     * Sets the schedule category on the associated point.
     * Does nothing if the node is not schedulable.
     */
    public static void setScheduleCategory(CoreNode node, String catName) {
        try {
            ((CoreStringNode)node.getChild(RefName.SCHEDULE_CATEGORY)).setValue(catName);
        } catch (CJException e) {
            if (trace.general)
                trace.error("Node not scheduleable: No schedule_category child node exists for :" + node, e);
        }
    }

    /*
     * Tests for weekly schedules specific to the passed dayOfWeek(DayOfWeek.MON, etc)
     *
     * @return List of all schedules that should be applied for this day
    */
    private static List findAllWeeklySchedulesForDate(List scheduleNodes,int dayOfWeek)
    {
        List rval = new ArrayList();
         for (int i = 0; i < scheduleNodes.size(); i++) {
            CoreNode n = (CoreNode)scheduleNodes.get(i);
            // Matches are kept in list order, and that order is the merge order in
            // resolveScheduleForDayOfWeek.
            if (n instanceof CoreScheduleWeeklyNode && ((CoreScheduleWeeklyNode)n).isDayRepresented(dayOfWeek))
                rval.add(n);
        }
        return rval;
    }

    /*
     *
     * Finds the last weekly schedule that applies to the particular day
     *
     * @return The last weekly sched that applies to the day
    */
    private static CoreNode findLastWeekly(List scheduleNodes,int dayOfWeek)
                throws CoreNotFoundException
    {

        // The search runs backward, so when several weekly schedules cover the day, the last one
        // in the list wins.
        for (int i = scheduleNodes.size()-1; i >= 0; i--)
        {
            CoreNode n = (CoreNode)scheduleNodes.get(i);
            if (n instanceof CoreScheduleWeeklyNode && ((CoreScheduleWeeklyNode)n).isDayRepresented(dayOfWeek))
                return n;
        }
        throw new CoreNotFoundException("No weekly schedule for day " + dayOfWeek);
    }

    public static DailyScheduleEntry resolveScheduleForDayOfWeek(List scheduleNodes, int dayOfWeek, boolean byMax)
            throws CoreNotFoundException {
        // With byMax, all weekly schedules for the day are merged into the first one. Otherwise
        // only the last matching one is used. Either way, a day with no weekly schedule throws
        // CoreNotFoundException.
        if (byMax)
            {
                // find all applicable schedules and merge them
                List items = findAllWeeklySchedulesForDate(scheduleNodes,dayOfWeek);
                if (items.isEmpty())
                    throw new CoreNotFoundException("No weekly schedules for day " + dayOfWeek);
                DailyScheduleEntry ds = new DailyScheduleEntry(((CoreScheduleNode)items.get(0)).getTransitionNodes());
                for (int i = 1; i < items.size(); i++)
                {
                    DailyScheduleEntry tmp = new DailyScheduleEntry(((CoreScheduleNode)items.get(i)).getTransitionNodes());
                    ds.mergeSchedule(tmp, byMax);
                }
                return ds;
            }
            else
            {
                return new DailyScheduleEntry(((CoreScheduleNode)findLastWeekly(scheduleNodes, dayOfWeek)).getTransitionNodes());
            }
    }

    /**
     * Gets the schedule category object associted with a particular
     * point. Returns null if the node is not schedulable.
     */
    public static ScheduleCategory getScheduleCategoryMatch(CoreNode node, List categories) {
        String categoryType = getScheduleCategory(node);
        if (categoryType == null)
            return null;
        ScheduleCategory category;
        for (Iterator iter = categories.iterator(); iter.hasNext();) {
            category = (ScheduleCategory)iter.next();
            // The match is exact and case-sensitive, unlike the case-insensitive category filter
            // in getSchedulesForNode.
            if (category.getKeyOrReferenceName().equals(categoryType))
                return category;
        }
        return null;
    }

    /**
     * Creates a list of nodes that have schedules, starting from the passed node.
     */
    public static List getSchedulablePointList(CoreNode node) {
        ScheduleUtility.SchedulePointNodeTester myTester = new ScheduleUtility.SchedulePointNodeTester();
        try {
            myTester.start(node);
        }
        catch (TreeWalkerException e) {
            if (trace.general) {
                trace.error("Exception: ", e);
            }
        }
        return myTester.getList();
    }

    /* Class that tests every "point" node in order to determine those that
    * accept schedules and creates a list of handles of the ones that can be scheduled
    */
    private static class SchedulePointNodeTester extends TreeWalker {
        private ArrayList pointList = new ArrayList();

        @Override
        protected void process(CoreNode node) throws TreeWalkerException {
            // Type-2 nodes are links. They are replaced by their target before testing, and a link
            // whose target is missing is skipped.
            if (node.getNodeType() == 2) {
                try {
                    node = node.getCoreNodeAttribute(CoreNode.TARGET);
                } catch (CoreNotFoundException e) {
                    if (trace.general)
                        trace.error("ScheduleDownloadNodeTester: Target was not found for this link");
                    return;
                }
            }

            // The scheduled points of equipment are taken directly, and the walk does not descend
            // below the equipment. Category 32768 nodes are neither collected nor descended into.
            if (node.isInCategory(2105344)) {
                // If we're here, then we have to do a lookup

                List schedNodes = ((CoreEquipmentNode)node).getSchedulableNodes(null);
                if (schedNodes != null)
                    pointList.addAll(schedNodes);
                return;
            }
            else if (node.isInCategory(32768))
                return;

            walkChildrenList(node.getChildren());
        }
        
        public List getList() {
            return pointList;
        }
    }

    /**
     * Class that tests every 'hierarchy' node and deletes the
     * expired schedules associated with it, if any.
     */
    private static class ScheduleTester extends TreeWalker {
        private Calendar expirationDate;

        public ScheduleTester(Calendar expDate) {
            expirationDate = expDate;
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException {

            try {
                if (node.hasSchedule())
                    deleteExpiredSchedules(node.getChild(RefName.SCHEDULES));
                // Don't walk into defs or system nodes...
                if (node.isInCategory(8192))
                    return;
                if (node.isInCategory(16))
                    walkChildrenList(node.getChildrenByCategory(16));
                else if (node.isInCategory(2048) && (node.hasChildrenOfType((short) 31) || node.hasChildrenOfType((short) 70)))
                    walkChildrenList(node.getChildrenByType(new short[] {31, 70}));
            }
            catch (CoreNotFoundException e) {
                if (trace.general)
                    trace.error(e.toString(), e);
                // Failures are logged to the session and the walk goes on with other nodes.
                node.getSession().logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, e.toString());
            }
        }// end process

        /**
         * Deletes all expired schedules under "scheduleRoot".
         * "schedule root" is a node that can potentially contain one or more schedule nodes, a direct child of a hierarchical node.
         */
        private void deleteExpiredSchedules(CoreNode aNode) {
            CoreDataSession session = aNode.getSession();
            // Auditing is turned off for these automatic deletions. Each deletion is instead
            // recorded as one explicit audit comment below.
            session.setAuditEnabled(false);
            try {
                List list = aNode.getChildren();
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    CoreNode testNode = (CoreNode)iter.next();
                    if (!(testNode instanceof CoreScheduleNode))
                        continue;

                    CoreScheduleNode node = (CoreScheduleNode)testNode;

                    // checkExpired is called before the category check. A non-zero status marks an
                    // expired schedule, but only status 2 leads to deletion.
                    int status = node.checkExpired(expirationDate);
                    try {
                        /* If the attribute "definition" exists but can't be found
                         * that means the schedule category was deleted.
                         * In that case, there's nothing we can do with it,
                         * so delete it.
                         */
                        node.getCoreNodeAttribute(CoreNode.DEFINITION);
                    }
                    catch (CoreNotFoundException e) {
                        String msg = "Can't find schedule category " + 
                                     node.getAttribute(CoreNode.DEFINITION) +
                                     ". Auto deleting schedule "+
                                     node.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale());
                        if (trace.general)
                            trace.error(msg,e);
                        AuditLog.logComment(null, aNode.getParent(), msg, "");
                        session.logInfo(1000, msg);
                        node.delete();
                        // Removal goes through the iterator so that list stays in step with the
                        // deletions. The emptiness test after the loop depends on that.
                        iter.remove();
                        continue;
                    }
                    if (status != 0) {
                        // schedule has expired - delete it if all of its dates have expired.
                        if (trace.detail)
                            trace.info("Found expired schedule");

                        if (status == 2) {
                            short type = node.getNodeType();
                            String dateMsg = "";
                            // Only the listed dated node types get a date text. Any other type is
                            // logged with an empty date.
                            switch (type) {
                                case 21:
                                    dateMsg = ((CoreScheduleDateNode)node).getDate().toString();
                                    break;
                                case 22:
                                    dateMsg = ((CoreScheduleRangeNode)node).getStartDate().toString();
                                    dateMsg += " to " + ((CoreScheduleRangeNode)node).getEndDate().toString();
                                    break;
                                case 25:
                                    dateMsg = ((CoreScheduleWildcardNode)node).getDate().toString();
                                    break;
                                case 50:
                                    dateMsg = ((CoreScheduleContNode)node).getStartDate().toString();
                                    dateMsg += " to " + ((CoreScheduleContNode)node).getEndDate().toString();
                                    break;
                                case 51:
                                    dateMsg = ((CoreScheduleDatedWeeklyNode)node).getStartDate().toString();
                                    dateMsg += " to " + ((CoreScheduleDatedWeeklyNode)node).getEndDate().toString();
                                    break;
                            }

                            StringBuffer msg = new StringBuffer();

                            msg.append("Auto deleted schedule \"");
                            msg.append(node.getAttribute(CoreNode.DISPLAY_NAME, LanguageManager.getSystemLocale()));
                            msg.append(" for ");
                            msg.append(dateMsg);
                            msg.append("\"");
                            CoreNode location = aNode.getParent();
                            AuditLog.logComment(null, location, msg.toString(), "");
                            node.delete();
                            iter.remove();
                        }
                        if (trace.detail)
                            trace.info("Deleted expired schedule");
                    }
                }

                // Once the last schedule is removed, the empty schedules container is deleted and
                // the parent's HAS_SCHEDULE flag is cleared. This matches what getSchedulesNode
                // sets when it creates the container.
                if (list.isEmpty()) {
                    aNode.getParent().setFlag(CoreNode.HAS_SCHEDULE, false);
                    aNode.delete();
                }

                // One commit covers every deletion under this container. If any CJException
                // occurs, the commit is skipped and only an error is logged.
                session.commit();
            }
            catch (CJException e) {
                String msg = "Error while deleting expired schedules";
                if (trace.general)
                    trace.error(msg, e);
                session.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, msg);
            }
        } //end delete expired schedule method
    } // end ScheduleTester class

    /**
     * External entry point:
     * Automatically starts walking from the location (root)
     * object and deletes all expired schedules.
     */
    public static void deleteAllExpiredSchedules() {
        CoreDataSession mySession = null;
        // This audit comment is written before the session opens, so it is logged even if the
        // purge fails.
        AuditLog.logComment(null, null, "Deleted all expired schedules", "");

        try {
            // A private session is used for the whole purge and is closed in the finally block,
            // even on failure.
            mySession = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);

            CoreNode n = mySession.getExpectedNode("$geo");

            ScheduleUtility.ScheduleTester myTester = new ScheduleUtility.ScheduleTester(getExpirationDate(mySession));
            try {
                myTester.start(n);
            }
            catch (TreeWalkerException e) {
                if (trace.general)
                    trace.error("Exception: ", e);
            }

            // also delete expired schedules from schedule groups
            try {
                // The same tester, with the same expiration date, is reused for the
                // schedule-groups tree.
                myTester.start(mySession.getExpectedNode(ScheduleUtility.SCHEDULE_GROUPS_BASE));
            }
            catch (TreeWalkerException e) {
                if (trace.general)
                    trace.error("Exception: ", e);
            }
        }
        catch (CoreDatabaseException e) {
            String msg = "Error in deleting expired schedules";
            if (trace.general)
                trace.error(msg, e);
            if (mySession != null)
                mySession.logError(ErrorNumber.UNKNOWN_SYSTEM_ERROR, msg + e);
        }
        finally {
            if (mySession != null)
                mySession.close();
        }
    }

    /**
     * Returns the date at which schedules expire. If all the sites are in the server's local time zone,
     * the current server time is used; otherwise the date is moved back by one day.
     */
    private static Calendar getExpirationDate(CoreDataSession session) {
        boolean singleTimeZone = CoreSiteNode.areAllSitesInLocalTimeZone(session);

        Calendar cal = Calendar.getInstance();

        // If all sites share the server's zone, the current time is used. Otherwise the cutoff is
        // moved back one day, so a site whose local date lags the server's does not lose a
        // schedule that is still current there.
        if (singleTimeZone)
            return cal;  // server timezone assumed to be the one and only

        // For example, a server time of the 10th at 01:00 gives a cutoff of the 9th at 01:00.
        cal.add(Calendar.DATE, -1);
        return cal;
    }

    /**
     *  Collects the devices and server links affected by schedules of the given category.
     *  The searchRoot can either be an individual device,
     *  or a folder or other node that contains children.
     */
    private static List<CoreNode> getDestinationsAffected(CoreNode searchRoot, String scheduleCat) {
        ScheduleUtility.SchedulableDevicesTester myTester =
                new ScheduleUtility.SchedulableDevicesTester(scheduleCat, searchRoot.getSession());
        try {
            myTester.start(searchRoot);
        }
        catch (TreeWalkerException e) {
            Throwable rootCause = e.getCause() != null ? e.getCause() : e;
            if (trace.general)
                trace.error("getDestinationsAffected failed, Exception: ", rootCause);
        }
        return myTester.getMatchingDestinations();
    }

    /*
      Finds all devices and server links that are affected by the immediate changes to this node.
      We are not concerned with any affect the change may have on this node's children...that will be picked
      up when those children are updated.
      These devices are then marked for download
    */
    public static List<CoreNode> markDestinationsAffected(CoreNode searchRoot, String scheduleCat) {
        List<CoreNode> destinations = getDestinationsAffected(searchRoot, scheduleCat);
        // Every destination is marked, and the same list is returned so callers can see what was
        // flagged.
        int size = destinations.size();
        for (int j = 0; j < size; j++) {
            CoreNode destination = destinations.get(j);
            if (destination.getNodeType() == 68) {
                try {
                    // Server links are marked through the download service. An illegal-operation
                    // failure aborts the whole marking as a runtime exception.
                    DownloadServiceUtility.markForDownload(destination, true, false, false, true);
                } catch (DownloadIllegalOperationException e) {
                    throw new CJRuntimeException("Cannot mark hierarchical server links for schedule download:" + e.getMessage(), e);
                }
            } else {
                CoreHWDevice device = (CoreHWDevice) destination;
                device.markForScheduleDownload();
            }
        }
        return destinations;
    }

    /**
     * Tests if all elements of the <code>scheduleGroup</code> either have scheduleGroup modification privileges or are
     * another schedule group that has the privilege. The controlList is the list of schedule groups which have
     * already been tested by this method. The calling method must supply an empty list and should discard the
     * list upon return. The code will automatically deal with the infinite looping created by nesting groups inside
     * of groups inside of groups...
     */
    public static boolean canModifySchedGroup(CoreNode scheduleGroup, List controlList) {
        // A null controlList is accepted and replaced with a new list. The same list is then
        // shared through the recursion, so each nested group is tested only once, even with
        // cycles.
        if (controlList == null)
            controlList = new ArrayList();

        controlList.add(scheduleGroup);

        try {
            List members = scheduleGroup.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
            for (Iterator it = members.iterator(); it.hasNext();) {
                // A member whose target is missing throws CoreNotFoundException, which is caught
                // below and denies the whole check.
                CoreNode mem = ((CoreNode)it.next()).getCoreNodeAttribute(CoreNode.TARGET);

                if (mem.getNodeType() == 31 || mem.getNodeType() == 70) {
                    // nested schedule groups
                    if (!controlList.contains(mem))  // test only if not seen yet!
                    {
                        if (!canModifySchedGroup(mem, controlList))
                            return false;
                    }
                } else if (!mem.hasFuncPriv(PrivilegeSet.FUNC_MAINTAIN_SCHEDULES) || !mem.hasViewPriv())
                    return false;
            }
        } catch (CoreNotFoundException e) {
            if (trace.general)
                trace.error("Failed to get members of schedule group " + scheduleGroup.getFullPath());
            return false;
        }
        return true;
    }

    /**
     * Returns the list of all members, where the members are "exploded" to the actual object they reference.
     * Members that cannot be "exploded" (deleted targets) will be removed.
     * The "schedgroupmembers" child must exist
     */
    private static List getGroupMembers(CoreNode scheduleGroup) {
        // The live children list is changed in place: each reference is replaced by its target,
        // and dangling ones are dropped.
        List rval = scheduleGroup.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getChildren();
        ListIterator iter = rval.listIterator();
        while (iter.hasNext()) {
            CoreNode refNode = (CoreNode)iter.next();
            try {
                CoreNode member = refNode.getCoreNodeAttribute(CoreNode.TARGET);
                iter.set(member);
            } catch (CoreNotFoundException e) {
                iter.remove();
            }
        }
        return rval;
    }

    /**
     * Returns a List of all leaf members of this group, whether the member is
     * a direct member or belongs to this group as an indirect member, a member of a subgroup.
     * The subgroups themselves are not returned in this list
     * @param scheduleGroup
     * @return
     */
    public static List getExplodedGroupMembers(CoreNode scheduleGroup) {
        // getGroupMembers has already replaced each reference with its target and dropped
        // references whose target is gone.
        List rval = getGroupMembers(scheduleGroup);
        // The starting group is pre-marked, so a subgroup that contains it does not expand it a
        // second time.
        List processedGroups = new ArrayList(1);
        processedGroups.add(scheduleGroup);
        boolean foundGroup = true;
        // This repeats until a full pass finds no group nodes, so the result holds only leaf
        // members at any depth of nesting.
        while (foundGroup) {
            foundGroup = false;
            // The scan restarts from the head after every group is expanded, because the list is
            // appended to while being walked. Both break statements leave the iterator before a
            // concurrent-modification failure can occur.
            for (Iterator iterator = rval.iterator(); iterator.hasNext();) {
                CoreNode member = (CoreNode)iterator.next();
                if (member.getNodeType() == 31 || member.getNodeType() == 70) {
                    //expand all the nodes in this group and remove the group
                    iterator.remove();
                    foundGroup = true;
                    //Check if this group has already been processed and skip the infinite loop
                    if (processedGroups.contains(member))
                        break;
                    processedGroups.add(member);
                     // Get all the children of this group and add the children to list

                    List groupMembers = getGroupMembers(member);

                    for (Iterator groupMemberIter = groupMembers.iterator(); groupMemberIter.hasNext();) {
                        CoreNode node = (CoreNode)groupMemberIter.next();
                        // Members already present and groups already expanded are skipped, so a
                        // node reached through several groups is listed only once.
                        if (!rval.contains(node) && !processedGroups.contains(node))
                            rval.add(node);
                    }
                    break;

                }
            }
        }
        return rval;
    }

    /*
     * Class that tests schedule target nodes (points or hierarchies)
     * and creates a list of the server-links and devices
     * that they affect.
     * No evaluation of schedulable nodes needs to be performed
     * for this test since either their location in a hierarchy or
     * their direct targeting will provide the information needed.
     * Scheduled nodes will not appear on the tree as children, and
     * scheduler editing nodes will also not appear as children.
    */
    private static class SchedulableDevicesTester extends TreeWalker {
        /* The affected destinations (devices and server links) */
        private List<CoreNode> matchingDestinations = new ArrayList<CoreNode>();

        private String testCat;
        private CoreDataSession resultSession;

        // List of all devices that have been collected already, this will be used
        // to prevent processing nodes that are members of multiple groups as those nodes
        // are added as children to the parent group. That way if processGroup is called
        // as a child of another group, and it or its members have already had their downloads
        // set, they will be skipped.
        private Set nodesCollected;

        public SchedulableDevicesTester(String testCat, CoreDataSession resultSession) {
            super(true);

            this.testCat = testCat;
            this.resultSession = resultSession;
            nodesCollected = new HashSet();
        }

        public List getMatchingDestinations() {
            return matchingDestinations;
        }

        /*
         * Collects the members of a group, expanding nested groups
         */
        protected void processGroup(CoreNode group, List logicalChildren)
        {
            List children = group.getExpectedChild(RefName.SCHED_GROUP_MEMBERS).getChildren();

            int n = children.size();
            for (int i = 0; i < n; i++) {
                CoreNode child = (CoreNode)children.get(i);
                // Only type-3 member entries are references and are replaced with their target. If
                // the target cannot be found, the reference node itself stays in play, and only
                // the error is logged.
                if ( child.getNodeType() == 3 )
                {
                    try {
                        child = child.getCoreNodeAttribute(CoreNode.TARGET);
                    } catch (CoreNotFoundException ex) {
                        group.getSession().logError(ErrorNumber.UNKNOWN, "Cannot find member \"" + child.getAttribute(CoreNode.TARGET) + "\" for group \"" + group.getDisplayName() + "\"");
                    }
                }

                // nodesCollected persists for the life of this tester. A member reached through
                // several groups, or through the group walk and a later walk, is handled only
                // once. This also stops recursion on cyclic group nesting.
                if (!nodesCollected.contains(child))
                {
                    nodesCollected.add(child);
                    if (child.getNodeType() != 31 && child.getNodeType() != 70)
                        logicalChildren.add(child);
                    else
                        processGroup(child, logicalChildren);
                }
            }
        }

        @Override
        protected void process(CoreNode node) throws TreeWalkerException {
            // A group has no tree children to walk. Its exploded members are collected first and
            // then walked as if they were children.
            if (node.getNodeType() == 31 || node.getNodeType() == 70)
            {
                List logicalChildren = new ArrayList();
                processGroup(node, logicalChildren);
                walkChildrenList(logicalChildren);
            }
            else if (node.isInCategory(2105344)) {
                CoreEquipmentNode eqNode = (CoreEquipmentNode)node;

                // If node is not in control tree, it is not downloadable
                if (!eqNode.isInTree(TreeType.NET))
                    return;

                // Phantom nodes are never schedulable
                if ( eqNode.isPhantom() )
                    return;

                if (SchedCatCache.hasSchedulableNodes(eqNode, testCat)) {
                    // It does have it...so find device
                    try {
                        CoreNode device = eqNode.findMyDevice();
                        // The device is looked up again in resultSession so that the returned
                        // nodes belong to the caller's session, not the walker's.
                        CoreNode correspondingCoreNode = resultSession.getCorrespondingCoreNode(device);
                        // A device can host many matching equipment nodes, so duplicates are
                        // filtered here to keep one entry per destination.
                        if(!matchingDestinations.contains(correspondingCoreNode))
                            matchingDestinations.add(correspondingCoreNode);
                    }
                    catch (CoreNotFoundException e) {
                        if (trace.general)
                            trace.error("SchedulableDevicesTester: Device was not found for "+eqNode.getFullPath());
                    }
                }
            }
            else if (node.getNodeType() == 68) {
                try {
                    CoreNode correspondingCoreNode = resultSession.getCorrespondingCoreNode(node);
                    if(!matchingDestinations.contains(correspondingCoreNode))
                        matchingDestinations.add(correspondingCoreNode);
                }
                catch ( CoreNotFoundException e ) {
                    // This is rethrown as a TreeWalkerException. getDestinationsAffected catches
                    // it, logs it, and returns whatever was collected up to that point.
                    throw new TreeWalkerException( "Cannot get node \"" + node.getFullPath() + "\" in  " + resultSession);
                }
            }
            else {
                // Walk the location children, skipping those marked to ignore the tree.
                List children = node.getChildrenByCategory(16);
                for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                    CoreNode n = (CoreNode)iterator.next();
                    if (isMarkedForIgnore(n))
                        iterator.remove();
                }
                walkChildrenList(children);
            }
        }
    } //end class SchedulableDevicesTester

    public static class SchedCatCache {
        /**
         * The cache maps a definition path to its set of schedule categories. It is cleared
         * whenever the database closes, so entries do not outlive the data they came from.
         */
        private static Map cache = Collections.synchronizedMap(new HashMap());

        static
        {
            CoreDatabaseServer.addListener(new CoreDatabaseListener() {
                @Override
                public void databaseClose() {
                    cache.clear();
                }
            });
        }

        public static boolean hasSchedulableNodes(CoreNode eqNode, String testCat) {
            String eqDef = eqNode.getAttribute(CoreNode.DEFINITION);
            // The get and the put are not done atomically. Two threads may both compute the same
            // set, and the later put simply replaces the earlier one.
            Set cats = (Set)cache.get(eqDef);
            if (cats == null) {
                cats = getSchedCatList(eqDef);
                cache.put(eqDef, cats);
            }
            if (testCat != null)
                return cats.contains(testCat);
            else
                return !cats.isEmpty();
        }

        public static void clearCacheForDef(CoreNode eqDef)
        {
            // The entry is removed by full path, which must be equal to the DEFINITION attribute
            // used as the cache key.
            String def = eqDef.getFullPath();
            cache.remove(def);
        }

        private static Set getSchedCatList(String eqDef) {
            Set cats = new TreeSet();
            CoreDataSession tmpSession = null;
            try {
                // A separate session is opened for this lookup, and it is always closed.
                tmpSession = CoreDataSession.open();
                CoreNode defNode = tmpSession.getRoot().evalToNode(eqDef);
                List schedRefs = defNode.getChild("~schednodes").getChildren();
                for (Iterator it = schedRefs.iterator(); it.hasNext();)  {
                    CoreNode schedRef = (CoreNode)it.next();
                    String schedCat = schedRef.getAttribute(CoreNode.SCHEDULE_CAT);
                    cats.add(schedCat);
                }
            } catch (CJException ex) {
                String msg = "Error evaluating schedulable nodes";
                if (trace.general)
                    trace.error(msg, ex);
                ErrorManager.logError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
            } finally {
                if (tmpSession != null)
                    tmpSession.close();
            }
            return cats;
        }
    }


    /**
     * Gets the schedule state for a given group. Returns null if no transition applies at the given time.
     * @param group - The group whose state is determined using a resolution manager to find the highest priority schedule
     * @param category - The schedule category to evaluate
     * @param dateNow - The date and time used to check state.
     * @return Thw string representation of the state as defined by the BACnet value for the category or null if no transition applies. 
     */
    public static String getScheduleState(CoreNode group, String category, Calendar dateNow)
            throws CJException {
        // Calendar months run from 0, so one is added. For example, Calendar.MONTH 0 (January)
        // becomes month 1. The time of day is cut off here and carried separately in tc.
        CJDateContent dc = new CJDateContent(dateNow.get(Calendar.YEAR),dateNow.get(Calendar.MONTH)+1,dateNow.get(Calendar.DAY_OF_MONTH),CJDateContent.ANY);
        // Milliseconds are turned into hundredths of a second by integer division. For example,
        // 987 ms becomes 98, so precision finer than 10 ms is dropped.
        CJTimeContent tc = new CJTimeContent(dateNow.get(Calendar.HOUR_OF_DAY),dateNow.get(Calendar.MINUTE),dateNow.get(Calendar.SECOND),dateNow.get(Calendar.MILLISECOND)/10);
        CoreDataSession session = group.getSession();
        // getChild throws if no category with that name exists. The exception is passed on to the
        // caller.
        CoreNode schedCatNode = ScheduleCategory.getScheduleCategoryBase(session).getChild(category);
        ScheduleCategory cat = new ScheduleCategory(schedCatNode);
        Resolver res = new BACnetResolver();
        ScheduleResolutionManager srm = new ScheduleResolutionManager(session, res, cat);
        ResolutionPoint rp = srm.getGroupResolutionPoint(group);
        List schedules = rp.applicableSchedules;
        DailyScheduleEntry effSched;
        // When no schedule applies, the entry is built from the category alone.
        if (schedules == null || schedules.size()==0)
        {
            // no schedules apply
            effSched = new DailyScheduleEntry(cat);
        }
        else
        {
            // Schedules that do not apply to today are removed after sorting by priority. The
            // remaining ones are passed on in that priority order.
            List sortedSchedules = CoreNode.sortByAttribute(schedules, CoreNode.PRIORITY);
            for (Iterator it = sortedSchedules.iterator(); it.hasNext();)
            {
                CoreScheduleNode sched = (CoreScheduleNode)it.next();
                if (!sched.appliesToDate(dc.toCalendar()))
                    it.remove();
            }
            CoreNode defaultValue = cat.getDefaultValueNode();
            effSched = DailyScheduleEntry.applySchedules(sortedSchedules,defaultValue, dc);
        }
        Transition t = effSched.getTransitionForTime(tc);
        // null means no transition covers the given time.
        if (t == null)
            return null;
        else
            return t.getValue().getValueString();

    }

}
