package com.callazo.green.core.sched;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

// TODO: WARNING: This system currently ignores changes to the scheduling
// system. If any scheduling changes are made after this object has
// been created, the object will need to be destroyed and a new one
// created.
public class ScheduleResolutionManager
{
  private static final CJTrace trace = new CJTrace(ScheduleResolutionManager.class);

  private HashMap points; // Map from CoreNode to ResolutionPoint instance
  private CoreNode geoRoot;
  private Resolver resolver;
  private ScheduleCategory cat;
  private ArrayList groups; // List of group instances
  private ArrayList groupMembers; // List of sorted long[] dbids identifying group members
  private Map memberGroups; // Lookup map to save CoreConnection lookups
  private int searchDepth;  // Used to limit recursive searches for schedule groups
  private int maxSearchDepth; // The maximum search depth to use.

  public ScheduleResolutionManager(CoreDataSession session, Resolver resolver, ScheduleCategory cat)
  {
    List nodeSchedules = null;

    this.resolver = resolver;
    this.cat  = cat;
    points = new HashMap();
    memberGroups = new HashMap();

    groups = null;
    groupMembers = null;
    maxSearchDepth = 0; // The limit will normally be # of groups
    searchDepth = 0;
    try
    {
      geoRoot = session.getRoot().evalToNode("/trees/geographic");
      
      CoreNode groupRoot = geoRoot.evalToNode("/trees/groups/scheduleGroups");

      // Only children of these two node types are treated as schedule groups.
      short[] types = {31, 70};

      List sortedGroups = CoreNode.sort(groupRoot.getChildrenByType(types));

      // Now the actual group member lists get populated.
      maxSearchDepth = sortedGroups.size();  // Worst case search depth.
      if (sortedGroups.size() > 0)
      {
        groups = new ArrayList();
        groupMembers = new ArrayList();

        CoreNode group;
        long[] dbids;
        int index;

        for (Iterator groupIter = sortedGroups.iterator(); groupIter.hasNext();)
        {
          group = (CoreNode) groupIter.next();

          List children = group.evalToNodes("members/*");

          if (children.size() > 0)
          {
            // The array is sized before lookups succeed, so a member whose TARGET is missing
            // leaves a trailing 0 slot; after sorting those zeros come first and addGroupMembers
            // skips them.
            dbids = new long[children.size()];
            index = 0;

            for (Iterator memberIter = children.iterator();
                 memberIter.hasNext();)
            {
              try
              {
                dbids[index++] = ((CoreNode) memberIter.next()).
                                 getCoreNodeAttribute(CoreNode.TARGET).getDbid();
              }
              catch (CoreNotFoundException e)
              {
              }
            }

            // Sorted so Arrays.binarySearch can test membership in getGroupResolutionPoint and
            // getGroupSchedules.
            Arrays.sort(dbids);
            groups.add(group);
            groupMembers.add(dbids);
          }
        }// end for each schedule group...

        // Built before groups are pruned, so memberGroups also covers groups removed below.
        buildMemberGroupCache();

        // Remove groups that have no applicable schedules.
        for(int i = 0; i < groups.size();)
        {
          // Computing each group's resolution point here also caches it in points, which
          // getGroupSchedules later relies on.
          if(getGroupResolutionPoint((CoreNode)groups.get(i)).applicableSchedules == null)
          {
            // Both lists are removed at the same index to keep them aligned; i only advances when
            // nothing is removed.
            groups.remove(i);
            groupMembers.remove(i);
          }
          else
            i++;
        }

        if(groups.size() == 0)
        {
          groups = null;
          groupMembers = null;
        }
      } // TODO: Use pattern IT("access-controlled", "members/*")

    }
    catch (CoreExpressionException e)
    {
      if(trace.general)
        trace.error("ScheduleResolutionManager failed to initialize: " + e);
    }

    // Runs even when the expression evaluation above failed, in which case geoRoot may still be
    // null.
    nodeSchedules = ScheduleUtility.getSchedulesForNode(geoRoot, cat);

    if (nodeSchedules == null)
    {
      nodeSchedules = new ArrayList(0);
    }

    // Every upward walk in getResolutionPoint ends here, so the root always has a non-null
    // schedule list (empty at worst).
    points.put(geoRoot, new ResolutionPoint(nodeSchedules, null));

    // The geoRoot resolution point is now in place, all intermediate roots
    // will eventually find it.
  }

  // This method and its recursive usage create a resolution point for
  // schedule group nodes. The resolution point for a group must be fully
  // formed before being used for any computations, and if the search depth
  // exceeds the maximum (the number of groups), nothing further should be done,
  // since that depth can't produce a resolution point.
  public ResolutionPoint getGroupResolutionPoint(CoreNode group)
  {
    // A cached point returns at once, which also stops cycles between groups that contain each
    // other.
    ResolutionPoint rp = (ResolutionPoint) points.get(group);

    if (rp != null)
      return rp;

    if (groups != null) // there are groups
    {
      // The depth can only exceed the number of groups when membership loops back on itself, so
      // the caller gets null and skips this branch.
      if(searchDepth > maxSearchDepth)
        return null;
    }

    List result = ScheduleUtility.getSchedulesForNode(group, cat);

    // Search existing group sets to see if 'group' belongs to any, and if so
    // fully use those rp's before doing anything else.
    for (int i = 0;
         groupMembers != null && i < groupMembers.size(); i++)
    {
      if (Arrays.binarySearch((long[]) groupMembers.get(i), group.getDbid()) >= 0) // a precondition for Arrays.binarySearch is a sorted array.
      {
        // Incremented around the recursive call so a membership cycle is cut off once the depth
        // passes maxSearchDepth.
        searchDepth++; // group members will be looked at while accumulating rp's

        // items 'result' and 'rp' are open for recursive
        // modification by this call. With a depth count, the recursive call
        // will never get triggered by things maintained locally
        // after the first call, so 'result' is not reexamined.
        // Rp will never be recursively modified.
        rp = getGroupResolutionPoint((CoreNode) groups.get(i));

        searchDepth--;

        if (rp != null && rp.applicableSchedules != null)
        {
          if (result == null)
          {
            // Cloned because the parent group's list is cached and shared, and result is merged
            // into and stored below.
            result = (List) ((ArrayList) rp.applicableSchedules).clone();
          }
          else
          {
            mergeScheduleLists(result, rp.applicableSchedules);
          }
        }

      } //end a group member was found
    }

    // result may still be null here, meaning the group has no applicable schedules; the
    // constructor uses this to prune the group.
    rp = new ResolutionPoint(result, null);
    points.put(group, rp);

    return rp;
  }

  private void buildMemberGroupCache()
  {
    Map tempMap = new HashMap();

    for(int i = 0; i < groups.size(); i++)
    {
      CoreNode groupNode = (CoreNode) groups.get(i);
      List<Long> members = new ArrayList<Long>();
      addGroupMembers(groupNode, members);
      // A group reachable from itself through nested groups would otherwise list itself as its own
      // member.
      members.remove(groupNode.getDbidObject());
      tempMap.put(groupNode.getDbidObject(),members);
    }

    // Simply invert our cache for each group.
    for(Iterator it = tempMap.keySet().iterator(); it.hasNext(); )
    {
      Long groupNodeDbidObj = (Long)it.next();
      List members = (List)tempMap.get(groupNodeDbidObj);
      for(Iterator it2 = members.iterator(); it2.hasNext(); )
      {
        Long memberNodeDbidObj = (Long)it2.next();
        List memGroups = (List)memberGroups.get(memberNodeDbidObj);
        if(memGroups == null)
        {
          memGroups = new ArrayList();
          memberGroups.put(memberNodeDbidObj, memGroups);
        }

        if(!memGroups.contains(groupNodeDbidObj))
          memGroups.add(groupNodeDbidObj);
      }
    }
  }

  private void addGroupMembers(CoreNode groupNode, List membersInGroup)
  {
    // Only groups still in the list expand; a nested member that is not a kept group adds itself
    // but nothing below it.
    int groupIndex = groups.indexOf(groupNode);

    if (groupIndex != -1)
    {
      long[] memberDbids = (long[]) groupMembers.get(groupIndex);
      CoreNode memberNode;
      for (int j = 0; j < memberDbids.length; j++)
      {
        long dbid = memberDbids[j];
        if (dbid == 0L)
          continue;

        Long memberDbidObj = new Long(dbid);

        try
        {
          memberNode =  groupNode.getSession().getNode(memberDbidObj.longValue());

          // The contains check keeps each dbid once and stops recursion through cyclic nesting.
          if(!membersInGroup.contains(memberDbidObj))
          {
            membersInGroup.add(memberDbidObj);

            // Tree type 4 members are expanded recursively as nested groups.
            if(memberNode.getTreeType() == TreeType.GRP)
            {
              addGroupMembers(memberNode, membersInGroup);
            }
          }
        }
        catch (CoreNotFoundException e)
        {
          String msg = "Cannot find schedule group member: ";
          CJProduct.logFault(msg, e);
          throw new CJRuntimeException(msg, e);
        }
      }
    }
  }

  public List getGroupsForMember(CoreNode member)
  {
    // memberGroups holds the flattened, inverted membership, so indirect groups are returned too.
    List results = (List)memberGroups.get(member.getDbidObject());
    if(results == null)
      return Collections.EMPTY_LIST; // For performance reasons we're not returning null for consistency with other APIs
    List resultGroups = new ArrayList(results.size());
    for (Iterator it = results.iterator(); it.hasNext();)
    {
      Long groupDbidObj  = (Long)it.next();
      try
      {
        CoreNode groupNode = member.getSession().getNode(groupDbidObj.longValue());
        resultGroups.add(groupNode);
      }
      catch (CoreNotFoundException e)
      {
        String msg = "Cannot find schedule group member: ";
        CJProduct.logFault(msg, e);
        throw new CJRuntimeException(msg, e);
      }
    }

    return resultGroups;
  }

  // TODO: 1) How should group member scheduling be impl'd if the member has also has an object-based schedule?
  // TODO: 2) How should group member scheduling be defied if one of the schedules to be called out, is disabled?
  // TODO: 3) Should the group schedule app be more or less similar to object-based schedule application? (right now more)
  // TODO: 4) Should a member which is a group, also get the object-based schedule for that group?
  // getGroupSchedules introduces an efficiency problem with
  // getSchedules and the underlying getSchedulesForNode logic.
  /**
   * @return A list of CoreNodes or null.
   *         If null, there are no group schedules for this node.
   */
  public List getGroupSchedules(CoreNode node)
  {
    // null here means no groups have applicable schedules, not an empty result.
    if (groups == null)
    {
      return null;
    }

    boolean isShared = true;
    List rval = null;
    for (int i = 0; i < groupMembers.size(); i++)
    {
      if (Arrays.binarySearch((long[]) groupMembers.get(i), node.getDbid()) >= 0)
      {
        // The stored resolution point will
        // have already been initialized.
        ResolutionPoint rp = (ResolutionPoint) points.get(groups.get(i));

        if (rp != null && rp.applicableSchedules != null)
        {
          // Rp's schedule list can be shared by other callers,
          // so it must be treated as unmodifiable.
          if (rval == null)
          {
            // The first match's cached list is returned as is; it is copied only when a second
            // group must be merged in (copy on write).
            rval = rp.applicableSchedules;
          }
          else
          {
            if (isShared)
            {
              // After this clone rval is private, so later merges can change it directly.
              rval = (List) ((ArrayList) rval).clone();
              isShared = false;
              mergeScheduleLists(rval, rp.applicableSchedules);
            }
            else
            {
              mergeScheduleLists(rval, rp.applicableSchedules);
            }
          }
        }
      }
    }

    return rval;
  }


  // The performance of mergeScheduleLists is approx N*M in the worst case, where N = add.size and M = base.size,
  // due to the linear contains check on 'base' for each added schedule.
  public List mergeScheduleLists(List base, List add)
  {
    ((ArrayList) base).ensureCapacity(base.size() + add.size());

    CoreNode baseNode = null;
    CoreNode addNode = null;
    int baseIndex = 0;

    for (Iterator e = add.iterator(); e.hasNext();)
    {
      addNode = (CoreNode) e.next();

      if (base.contains(addNode))
        continue;

      for (;baseIndex < base.size(); baseIndex++)
      {
        baseNode = (CoreNode) base.get(baseIndex);

        // Assume all schedule names have a priority
        if (addNode.getIntAttribute(CoreNode.PRIORITY) <=
            baseNode.getIntAttribute(CoreNode.PRIORITY))
        {
          // Equal priority places the added node before the existing one.
          base.add(baseIndex, addNode);
          addNode = null;
          // Steps past the inserted node so the next added node is compared from the same spot
          // onward.
          baseIndex++;
          break;
        }
      }

      if (addNode != null)
      {
        base.add(addNode);
        baseIndex++;
      }
    }

    return base;
  }

  public ResolutionPoint getResolutionPoint(CoreNode node)
  {
    // The 'stack' of ancestors is examined to find a schedule or resolution point.
    // If schedules are found before a resolution point, then resolution can occur.
    // Otherwise, the resolution point can be used (exported) by taking a schedule-less
    // child and making it a resolution point (aka 'flattening resolution').
    // This scheme avoids the high data volatility
    // of a schedule point and yet take advantage of a previous computation.

    // The parents of the target node-which-needs-a-schedule are not in this
    // ScheduleResolutionManager instance at this point in the method,
    // but they will be momentarily because of the points.put calls.
    ResolutionPoint rp = (ResolutionPoint) points.get(node);
    List schedules;
    List groupSchedules;
    List parentSchedules;
    if (rp == null)
    {
      // A tree root that was not seeded has no resolution point, and null is returned.
      if(TreeType.isTreeRoot(node))
        return null;

      schedules = ScheduleUtility.getSchedulesForNode(node, cat);
      groupSchedules = getGroupSchedules(node);

      // If all nodes up to and including this one are marked for ignore, this
      // node will inherit nothing from other nodes or from groups.
      if (ScheduleUtility.isMarkedForIgnore(node))
      {
        if (schedules == null)
        {
          // Ignore marking stops inheritance from the parent; only the node's own and group
          // schedules apply.
          if (groupSchedules == null)
            schedules = new ArrayList(0);
          else
            schedules = (List) ((ArrayList) groupSchedules).clone();
        }
        else if (groupSchedules != null)
        {
          mergeScheduleLists(schedules, groupSchedules);
        }

        rp = new ResolutionPoint(schedules, null);
        points.put(node, rp);
      }
      else
      {

        // The node is not marked for ignore.
        if (schedules == null)
        {
          // Flatten resolution point with parent if node has no local schedule
          rp = getResolutionPoint(node.getParent());

          if (groupSchedules == null)
          {
            // Flattening: the node shares its parent's point object, so nothing is copied.
            points.put(node, rp);
          }
          else
          {
            // For now, assume many group members will not
            // exist, so copy groupSchedules then merge here
            // instead of potentially merging them many times
            // in getGroupResolutionPoints.
            schedules = (List) ((ArrayList) groupSchedules).clone();
            // The parent's list comes from a point for an ancestor, which is non-null unless a
            // tree root with no seeded point was reached.
            mergeScheduleLists(schedules, rp.applicableSchedules);
            rp = new ResolutionPoint(schedules, null);
            points.put(node, rp);
          }
        }
        else
        {
          // Must calculate resolution point based on schedule(s)

          if (groupSchedules != null)
            mergeScheduleLists(schedules, groupSchedules);

          rp = getResolutionPoint(node.getParent());
          parentSchedules = rp.applicableSchedules;

          mergeScheduleLists(schedules, parentSchedules);

          rp = new ResolutionPoint(schedules, null);
          points.put(node, rp);
        }
      }
    }
    // else the ancestor node already had a resolution point

    return rp;
  }

  public void resolveAndApplySchedules(Connection conn, CoreNode targetNode) throws CJException
  {
    ResolutionPoint rp;
    List nodeSchedules = null;
    List groupSchedules = null;

    // The target's parent supplies the inherited point; the target itself is resolved below but
    // never cached.
    rp = getResolutionPoint(targetNode.getParent());

    // 'targetNode' itself is excluded from a resolution point calculation, but it
    // can be calculated here so its schedules can participate
    // in resolution when executing its prexisting schedules.

    nodeSchedules = ScheduleUtility.getSchedulesForNode(targetNode, cat);
    groupSchedules = getGroupSchedules(targetNode);

    if (nodeSchedules == null && groupSchedules == null)
    {
      // Resolved data is cached on the shared point, so every schedule-less sibling reuses one
      // resolution.
      if (rp.resolvedSchedules == null)
      {
        rp.resolvedSchedules = resolver.resolveScheduleData(targetNode, rp.applicableSchedules, cat);
      }
      resolver.applyResolvedSchedule(conn, targetNode, rp.resolvedSchedules);
    }
    else
    {
      // There is at least one schedule so recalculate
      if (nodeSchedules == null)
      {
        // Cloned because groupSchedules may be a shared cached list that the merge below would
        // change.
        nodeSchedules = (List) ((ArrayList) groupSchedules).clone();
      }
      else if (groupSchedules != null)
      {
        mergeScheduleLists(nodeSchedules, groupSchedules);
      }

      List parentSchedules = rp.applicableSchedules;
      mergeScheduleLists(nodeSchedules, parentSchedules);
      resolver.applyResolvedSchedule(conn, targetNode, resolver.resolveScheduleData(targetNode, nodeSchedules, cat));
    }
  }

  /**
   * Applies schedules to each target in list order; the first exception stops the loop and later
   * targets are left unprocessed.
   */
  public void resolveAndApplySchedules(Connection conn, ArrayList targets) throws CJException
  {
    if (resolver == null)
      throw new CJRuntimeException("Cannot resolveAndApplySchedules, resolver is NULL");

    CoreNode targetNode = null;
    
    for (ListIterator targetIter = targets.listIterator(); targetIter.hasNext();)
    {
      targetNode = (CoreNode)targetIter.next();
      resolveAndApplySchedules(conn, targetNode);
    }
  }

}
