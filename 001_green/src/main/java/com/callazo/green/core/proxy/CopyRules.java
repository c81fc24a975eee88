/*
 * Holds the configuration of a copy. The add*Rule methods register three kinds of rule: filter
 * rules, which pick nodes from a parent's sorted children; general rules, which pick nodes from
 * the whole data session; and association flags. addTopLevelNode records the starting nodes under
 * unique pids. filterCoreNodes and selectGeneralObjects run every registered rule in the order
 * added, each appending to one shared result list, so a node chosen by two rules appears twice.
 * getTopLevelNodes maps the stored nodes onto a given session and leaves the stored map unchanged.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.Constant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.data.TreeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CopyRules {
    public static final AssocRefType EQUIPMENT_REF = new AssocRefType("EQUIPMENT_REF");
    public static final AssocRefType SCHED_GROUP_REF = new AssocRefType("SCHED_GROUP_REF");
    public static final AssocRefType SOURCE_TREE_REF = new AssocRefType("SOURCE_TREE_REF");
    public static final AssocRefType REP_ACTION_REF = new AssocRefType("REP_ACTION_REF");

    /**
     * Each instance association is paired with its reference association, and addRule adds the
     * pair alongside it; the two event associations have no pair.
     */
    public static final AssocInstType SCHED_GROUP_INST = new AssocInstType("SCHED_GROUP_INST", SCHED_GROUP_REF);
    public static final AssocInstType SOURCE_TREE_INST = new AssocInstType("SOURCE_TREE_INST", SOURCE_TREE_REF);
    public static final AssocInstType EVENT_CATEGORY_INST = new AssocInstType("EVENT_CATEGORY_INST", null);
    public static final AssocInstType EVENT_TEMPLATE_INST = new AssocInstType("EVENT_TEMPLATE_INST", null);

    public static final AssociationType SCHEDULES_RULE = new AssociationType("SCHEDULES_RULE");

    /**
     * Set only by addSpecialMergeRule; it selects no nodes itself and is read only through
     * hasSpecialMergeRule.
     */
    private boolean specialMergeRule;

	/**
	 * Set only by addSpecialTrendsRule and read only through hasSpecialTrendsRule.
	 */
	private boolean specialTrendsRule;

	public static class AssociationType extends Constant {
        private AssociationType(String name) {
            super(name);
        }
    }

    private static class AssocRefType extends AssociationType {
        private AssocRefType(String name) {
            super(name);
        }
    }

    private static class AssocInstType extends AssociationType {
        final AssocRefType pairedRef;

        private AssocInstType(String name, AssocRefType pairedRef) {
            super(name);
            this.pairedRef = pairedRef;
        }
    }

    /**
     * Association flags queried by hasRule; because this is a set, adding the same association
     * twice has no further effect.
     */
    private Set<AssociationType> assocRules;
    private List<FilterRule> filterRules;
    private List<GeneralRule> generalRules;
    /**
     * Counter for generated pids; it starts at 1 and only grows, so this instance never generates
     * the same name twice.
     */
    private int nextPidNum;
    /**
     * Maps pid to starting node, in the order the nodes were added.
     */
    private Map<String, CoreNode> topLevelNodes;

    public CopyRules() {
        assocRules = new HashSet<AssociationType>();
        filterRules = new ArrayList<FilterRule>();
        generalRules = new ArrayList<GeneralRule>();
        topLevelNodes = new LinkedHashMap<String, CoreNode>();
        nextPidNum = 1;
    }

    public void addRule(AssociationType assocType) {
        assocRules.add(assocType);
        // Example: addRule(SCHED_GROUP_INST) leaves both SCHED_GROUP_INST and SCHED_GROUP_REF in
        // the set, while EVENT_CATEGORY_INST adds only itself.
        if (assocType instanceof AssocInstType) {
            AssociationType paired = ((AssocInstType)assocType).pairedRef;
            if (paired != null) assocRules.add(paired);
        }
    }

    public boolean hasRule(AssociationType assocType) {
        return assocRules.contains(assocType);
    }

    public boolean hasSpecialMergeRule() {
        return specialMergeRule;
    }

	public boolean hasSpecialTrendsRule() {
		return specialTrendsRule;
	}

	private void addRule(FilterRule rule) {
        filterRules.add(rule);
    }

    private void addRule(GeneralRule rule) {
        generalRules.add(rule);
    }

    public List<CoreNode> filterCoreNodes(CoreNode parent) {
        // Children are fetched and sorted once and shared by all filter rules, so results are
        // grouped by rule in the order the rules were added.
        List<CoreNode> children = parent.getSortedChildren();
        List<CoreNode> results = new ArrayList<CoreNode>();
        for (FilterRule rule : filterRules) {
            rule.filter(parent, children, results);
        }
        return results;
    }

    public List<CoreNode> selectGeneralObjects(CoreDataSession session) {
        List<CoreNode> results = new ArrayList<CoreNode>();
        for (GeneralRule rule : generalRules) {
            rule.select(session, results);
        }
        return results;
    }

    public void addTopLevelNode(CoreNode node, String pid) {
        // A null or already used pid is replaced by the next free pidN. E.g. adding a node with
        // null gives pid1; adding another that asks for pid1 then gets pid2.
        while (pid == null || topLevelNodes.containsKey(pid)) {
            pid = "pid" + nextPidNum++;
        }

        topLevelNodes.put(pid, node);
    }

    public Map<String,CoreNode> getTopLevelNodes(CoreDataSession session) {
        // Works on a copy that keeps insertion order. Each node is swapped for its counterpart in
        // the given session, and a node with no counterpart is kept as stored rather than dropped.
        Map<String, CoreNode> resultMap = new LinkedHashMap<String, CoreNode>(topLevelNodes);
        for (Map.Entry<String, CoreNode> entry : resultMap.entrySet()) {
            try {
                CoreNode oldNode = entry.getValue();
                CoreNode newNode = session.getCorrespondingCoreNode(oldNode);
                // Replacing a value through the entry is not a structural change, so it is allowed
                // during the iteration.
                entry.setValue(newNode);
            } catch (CoreNotFoundException e) {
                continue;
            }
        }
        return resultMap;
    }

    //------------------- Rule Creation Methods ----------------------

    public void addGeographicTreeRule() {
        // Adds children of type 9, then non-phantom children in category 2105344, then notes of
        // types 55 and 54 from the event notes child, each group sorted on its own.
        addRule(new NodeTypesFilterRule(new short[]{9}));
        addRule(new FilterRule() {
            public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
                for (CoreNode node : children) {
                    if (node.isInCategory(2105344) &&
                        !((CoreEquipmentNode)node).isPhantom()) {
                            results.add(node);
                    }
                }
            }
        });
        addRule(new FilterRule() {
            public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
                try {
                    if (parent.hasChild(RefName.EVENT_NOTES)) {
                        CoreNode node = parent.getChild(RefName.EVENT_NOTES);
                        List<CoreNode> notes = node.getChildrenByType(new short[]{55, 54});
                        results.addAll(CoreNode.sort(notes));
                    }
                } catch (CoreNotFoundException e) {
                    // do nothing
                }
            }
        });
    }

    public void addHierarchicalServerRule() {
        addRule(new NodeTypesFilterRule(new short[]{68, 67}));
    }

    /**
     * Adds every server list entry from the whole session through a general rule, whereas the
     * server filter rule above works on one parent at a time.
     */
    public void addHierarchicalConfigurationRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/serverlist/*"));
    }

    public void addNetworkTreeRule() {
        addRule(new NodeTypesFilterRule(new short[]{105}));
        addRule(new NodeTypesFilterRule(NodeType.getNodeTypes(new int[]{32768, 4096})));
    }

    public void addSchedulesRule() {
        // Ignores the children passed in and reads the sorted children of the SCHEDULES child
        // instead, keeping only schedule nodes; a parent without that child adds nothing.
        addRule(new FilterRule() {
            public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
                try {
                    CoreNode schedules = parent.getChild(RefName.SCHEDULES);
                    children = schedules.getSortedChildren();
                    for (CoreNode node : children) {
                        if (node instanceof CoreScheduleNode) results.add(node);
                    }
                } catch (CoreNotFoundException ex) {
                    // do nothing if schedules not found
                }
            }
        });
        // Also sets the SCHEDULES_RULE association, so hasRule and
        // CopyContextImpl.hasAssociationRule report it.
        addRule(SCHEDULES_RULE);
    }

    public void addScheduleGroupRule() {
        // Schedule groups whose reference name is ~actions are left out.
        addRule(new EvalToNodesGeneralRule("/trees/groups/scheduleGroups/*", "~actions"));
    }

    public void addScheduleCategoriesRule() {
        addRule(new EvalToNodesGeneralRule("#schedulecategories/*"));
    }


    /**
     * Adds the SECURITY child itself, not its children; a parent without one adds nothing.
     */
    public void addSecurityDomainRule() {
        addRule(new FilterRule() {
            public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
                try {
                    CoreNode secNode = parent.getChild(RefName.SECURITY);
                    results.add(secNode);
                } catch (CoreNotFoundException e) {
                    // do nothing if no security domain
                }
            }
        });
    }

    public void addSystemSettingsRule() {
        addRule(new GeneralRule() {
            public void select(CoreDataSession cds, List<CoreNode> results) {
                // Adds one entry per run: the node looked up at $cfg/system.
                results.add(cds.getExpectedNode("$cfg/system"));
            }
        });
    }

    public void addTrendsSetupRule() {
        addRule(new GeneralRule() {
            public void select(CoreDataSession cds, List<CoreNode> results) {
                results.add(cds.getExpectedNode("$cfg/trends"));
            }
        });
    }

    public void addEventTemplatesRule() {
        addRule(new EvalToNodesGeneralRule("#eventtemplates/bacnet/*"));
    }

    public void addEventCategoriesRule() {
        addRule(new EvalToNodesGeneralRule("#eventcategories/*"));
    }

    public void addUICategoriesRule() {
        // Registers four separate general rules, so graphics, properties, trend and report
        // categories are appended in that order, each sorted on its own.
        addRule(new EvalToNodesGeneralRule("#graphicscategories/*"));
        addRule(new EvalToNodesGeneralRule("#propertiescategories/*"));
        addRule(new EvalToNodesGeneralRule("#trendcategories/*"));
        addRule(new EvalToNodesGeneralRule("#reportcategories/*"));
    }

    public void addConnectionsRule() {
        // Connections whose reference name is noconnect are left out; modem configurations are all
        // taken.
        addRule(new EvalToNodesGeneralRule("/trees/config/connections/*", "noconnect"));
        addRule(new EvalToNodesGeneralRule("/trees/config/modemconfiguration/*"));
    }


    public void addOperatorGroupsRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/operator_groups/*"));
    }

    public void addRolesRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/roles/*"));
    }

    public void addOperatorsRule() {
        addRule(new EvalToNodesGeneralRule("/trees/config/operators/operatorlist/*"));
    }

    public void addNotificationsRule() {
        addRule(new FilterRule() {
            public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
                try {
                    if (parent.hasChild(RefName.NOTIFICATIONS)) {
                        CoreNode record = parent.getChild(RefName.NOTIFICATIONS);
                        // Only children of type 56 under the notifications child are taken, then
                        // sorted.
                        List<CoreNode> evactions = record.getChildrenByType((short) 56);
                        results.addAll(CoreNode.sort(evactions));
                    }
                } catch (CoreNotFoundException e) {
                    // do nothing
                }
            }
        });
    }

    public void addReportsRule() {
        addRule(new FilterRule() {
            public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
                try {
                    if (parent.hasChild(RefName.REPORTS)) {
                        CoreNode record = parent.getChild(RefName.REPORTS);
                        // Every child of the reports child is taken, sorted, whatever its type.
                        List<CoreNode> reports = CoreNode.sort(record.getChildren());
                        for (CoreNode node : reports) results.add(node);
                    }
                } catch (CoreNotFoundException e) {
                    // do nothing
                }
            }
        });
    }

    public void addReportDefinitionsRule() {
        addRule(new GeneralRule() {
            public void select(CoreDataSession cds, List<CoreNode> results) {
                try {
                    CoreNode root = cds.getRoot();
                    List<CoreNode> nodes = root.evalToNodes("/defs/reports/*");
                    for (CoreNode reportDef : nodes) {
                        // Reports that ProxyReportDefinition treats as system reports are skipped;
                        // a failing expression adds nothing.
                        if (!ProxyReportDefinition.isSystemReport(reportDef)) results.add(reportDef);
                    }
                } catch (CoreExpressionException e) {
                    // do nothing
                }
            }
        });
    }

    public void addSourceTreesRule() {
        addRule(new GeneralRule() {
            public void select(CoreDataSession cds, List<CoreNode> results) {
                // Collects the trees of every source tree type and sorts them before adding.
                List<CoreNode> trees = TreeType.getTrees(TreeType.ALL_SOURCE_TREE_TYPES, cds);
                List<CoreNode> sortedTrees = CoreNode.sort(trees);
                for (CoreNode treeNode : sortedTrees) {
                    results.add(treeNode);
                }
            }
        });
    }

    public void addSpecialMergeRule() {
        this.specialMergeRule = true;
    }

	public void addSpecialTrendsRule() {
		this.specialTrendsRule = true;
	}


	//----------------- private helper classes ----------------------

	private interface FilterRule {
        void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results);
    }

    private static class NodeTypesFilterRule implements FilterRule {
        private short[] types;

        NodeTypesFilterRule(short[] types) {
            this.types = types;
        }

        public void filter(CoreNode parent, List<CoreNode> children, List<CoreNode> results) {
            results.addAll(CoreNode.sort(parent.getChildrenByType(types)));
        }
    }

    private interface GeneralRule {
        void select(CoreDataSession session, List<CoreNode> results);
    }

    private static class EvalToNodesGeneralRule implements GeneralRule {
        private String expr;
        /**
         * Reference name to exclude; null means nothing is excluded.
         */
        private String exceptionRefName;

        EvalToNodesGeneralRule(String expr) {
            this.expr = expr;
        }

        EvalToNodesGeneralRule(String expr, String exceptionRefName) {
            this.expr = expr;
            this.exceptionRefName = exceptionRefName;
        }

        /**
         * Evaluates the expression from the session root and adds the sorted matches; an
         * expression error adds nothing and is not reported.
         */
        public void select(CoreDataSession cds, List<CoreNode> results) {
            try {
                CoreNode root = cds.getRoot();
                List<CoreNode> nodeList = CoreNode.sort(root.evalToNodes(expr));
                for (CoreNode node : nodeList) {
                    if (exceptionRefName == null || !node.getReferenceName().equals(exceptionRefName))
                    {
                        results.add(node);
                    }
                }
            } catch (CoreExpressionException e) {
            }
        }
    }
}
