package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.sched.ScheduleUtility;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Request;

import java.util.Iterator;
import java.util.List;

/**
 * Lists the schedule instances that affect a location: nodes carrying schedule info or belonging
 * to a schedule group. In the geographic tree it checks the location's ancestors, then walks the
 * subtree with SchedWalker. Elsewhere only the location itself is checked. Finally it outputs the
 * groups held by the group-list sub-request. allGroups is loaded at the start of doOutput and read
 * by the inner walker, so it must be set before the walk.
 */
public class ScheduleInstanceRequest extends Request {
    private final GroupListSubRequest glSub = new GroupListSubRequest(this);
    private List allGroups;

    public ScheduleInstanceRequest() {
        createField("ignore-above", BOOLEAN, EvaluationCost.LOW);
        createField("schedule-list", new ScheduleListSubRequest(this));
        createField("group-list", glSub);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception {
        // All type 31 children under the schedule groups base, sorted; used for group-membership
        // tests.
        allGroups = CoreNode.sort(ScheduleUtility.getScheduleGroupsBase(location.getSession()).getChildrenByType((short) 31));

        if(location.isInTree(TreeType.GEO)) {
            List ancestors = location.getAncestryToNode(location.getSession().getExpectedNode("/trees/geographic"));
            // The location is dropped from its ancestry because the walker below starts there and
            // would otherwise output it twice.
            ancestors.remove(location);

            for(Iterator it = ancestors.iterator(); it.hasNext();) {
                CoreNode node = (CoreNode) it.next();
                if(ScheduleUtility.hasScheduleInfo(node) || ScheduleUtility.isGroupMember(node, allGroups)) {
                    testAndOutput(context, "schedule-instance", node, node);
                }
            }

            SchedWalker walker = new SchedWalker(context);
            walker.start(location);
        } else if(ScheduleUtility.hasScheduleInfo(location)) {
            testAndOutput(context, "schedule-instance", location, location);
        }

        // output all directly related schedule groups
        for(Iterator grIt = glSub.groupSet.iterator(); grIt.hasNext();) {
            CoreNode group = (CoreNode) grIt.next();
            if(ScheduleUtility.hasScheduleInfo(group)) {
                testAndOutput(context, "schedule-instance", group, group);
            }
        }
    }

    private class SchedWalker extends TreeWalker {
        private Context context;

        private short nodeTypes[] =
                {
                        9,
                        207,
                        302,
                };


        public SchedWalker(Context context) {
            super(true);
            this.context = context;
        }


        @Override
        protected void process(CoreNode node) throws Exception {
            // Progress is reported for every visited node, including those ignored below.
            context.reportProgress();

            int type = node.getNodeType();

            // only do anything in tree 1 (geographic)
            if(!node.isInTree(TreeType.GEO)) {
                return;
            }

            // tree roots and matching nodes are output when they carry schedule info or belong to a schedule group
            if(TreeType.isTreeRoot(node) || type == 9 || node.isInCategory(2105344)) {
                if(ScheduleUtility.hasScheduleInfo(node) || ScheduleUtility.isGroupMember(node, allGroups)) {
                    testAndOutput(context, "schedule-instance", node, node);
                }

                if(!node.isInCategory(2105344)) { //nodes in this category are not walked any further
                    walkChildrenList(CoreNode.sort(node.getChildrenByType(nodeTypes)));
                }
            }
        }
    };

    @Override
    protected Class getTargetObjectClass() {
        return CoreNode.class;
    }

    /**
     * Returns TRUE when the node is marked for ignore, otherwise null rather than FALSE.
     */
    public Boolean getIgnoreAbove(CoreNode loc) {
        if(ScheduleUtility.isMarkedForIgnore(loc)) {
            return Boolean.TRUE;
        }
        return null;
    }

}
