/*
 * For a target node in the GEO tree, writes a "list" item named "groups" that holds one
 * "list-item" and "location" pair for each schedule group ScheduleResolutionManager reports for
 * that target. Targets outside that tree, or with no groups, produce no output. Every group found
 * is also added to groupSet, which keeps its entries across doOutput calls on the same instance.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.sched.ScheduleResolutionManager;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The request class for listing schedule groups
 */
class GroupListSubRequest extends SubRequest
{

    /**
     * A HashSet, so a group found for several targets is held only once.
     */
    Set groupSet = new HashSet();

    public GroupListSubRequest(Request parent)
    {
        super(parent);
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        // The target, not the location, decides the tree check and the group lookup; the location
        // only supplies the session.
        CoreNode targetCoreNode = (CoreNode)targetObject;
        if (targetCoreNode.isInTree(TreeType.GEO))
        {
            ScheduleResolutionManager scheduleManager = new ScheduleResolutionManager(location.getSession(), null, null);
            List groups = scheduleManager.getGroupsForMember(targetCoreNode);

            // save all groups to our "set"
            groupSet.addAll(groups);

            if (!groups.isEmpty())
            {
                context.writeItem(null, "list", "groups");
                for (Iterator iterator = groups.iterator(); iterator.hasNext();)
                {
                    CoreNode group = (CoreNode) iterator.next();
                    // each group is written as a location under a <list-item> element

                    context.writeItem(null, "list-item", null);
                    context.writeItem(group, "location", null);
                    context.endItem("location");
                    // Items are closed in reverse order of opening, so each location ends inside
                    // its own list-item.
                    context.endItem("list-item");
                }
                context.endItem("list");
            }
        }
    }

    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }

}
