/*
 * Keeps the rules of one source tree in a "~source_tree_rules" container under the tree's root and
 * pushes them onto the links of that tree. The constructor pins treeRoot to the root of a source
 * tree, so every other method works against that root. Stored rules are read back as a sorted list
 * and rewritten wholesale. The apply, unapply and clear entry points each start a SourceWalker
 * from a chosen node. The walker runs one engine operation per rule on each qualifying
 * parent/child equipment pair and then rewrites the link's SOURCE_RULES summary from the existing
 * rules.
 */
package com.callazo.green.core.utility.sourcetree;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreReferenceNode;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class RuleManager {
    private static final CJTrace trace = new CJTrace(RuleManager.class);
    private CoreNode treeRoot;

    /**
     * TreeType.getTree finds the root of whatever tree holds the node. A missing root is
     * swallowed, so it ends in the same IllegalArgumentException as a root whose tree type is not
     * a source tree.
     */
    public RuleManager(CoreNode sourceTreeNode) throws IllegalArgumentException {
        try {
            CoreNode useTreeRoot = TreeType.getTree(sourceTreeNode);

            if (TreeType.isSourceTree(useTreeRoot.getTreeType())) {
                this.treeRoot = useTreeRoot;
            }
        } catch (CoreNotFoundException ignored) {
        }

        if (treeRoot == null) {
            throw new IllegalArgumentException(sourceTreeNode + " is not in a source tree");
        }
    }

    /**
     * Builds one Rule from each child of the container and sorts them with Collections.sort, so
     * Rule's own ordering decides the order. A tree with no container yields a new empty list.
     */
    public List getSortedRulesForTree() {
        if (!treeRoot.hasChild("~source_tree_rules")) {
            return new ArrayList(0);
        }

        // Read rules from equipment
        List ruleNodes = treeRoot.getExpectedChild("~source_tree_rules").getChildren();
        List rval = new ArrayList(ruleNodes.size());

        for (Object ruleNode : ruleNodes) {
            CoreNode node = (CoreNode) ruleNode;
            Rule rule = new Rule(node);
            rval.add(rule);
        }

        Collections.sort(rval);

        return rval;
    }

    /**
     * Deleting first makes this a full replace, not a merge. An empty list therefore leaves no
     * container, which getSortedRulesForTree reads as no rules. Otherwise the template at
     * /defs/core/~source_tree_rules is cloned under the root and each rule writes itself into it
     * in list order.
     */
    public void saveRulesForTree(List newRules) throws CoreDatabaseException {
        CoreDataSession session = this.treeRoot.getSession();

        if (treeRoot.hasChild("~source_tree_rules")) {
            CoreNode tildeChild = this.treeRoot.getExpectedChild("~source_tree_rules");
            tildeChild.delete();
        }

        if (newRules.size() == 0) {
            // with no rules the rule folder stays removed
            return;
        }

        CoreNode tildeClone = session.getExpectedNode("/defs/core/~source_tree_rules");
        CoreNode container = tildeClone.clone(this.treeRoot);

        for (Object newRule1 : newRules) {
            Rule rule = (Rule) newRule1;
            rule.toNode(container);
        }
    }

    public void removeDuplicateRules(List first, List second) {
        // dups is a snapshot of the common elements, so the two removeAll calls take the same set
        // out of both lists. For example, first [A,B,C] and second [B,D] become [A,C] and [D].
        // removeAll also drops repeated copies of B.
        List dups = new ArrayList(first);
        dups.retainAll(second);

        first.removeAll(dups);
        second.removeAll(dups);
    }

    /**
     * operator chooses which engine method runs, and ruleToAffect holds the rules it runs for.
     * existingRules is used only to build the SOURCE_RULES summary written on each link.
     */
    private static class SourceWalker extends TreeWalker {
        static final int APPLY = 1;
        static final int UNAPPLY = 2;
        static final int CLEAR = 3;
        private int operator;
        private List ruleToAffect;
        private List existingRules;

        public SourceWalker(List ruleToAffect, int operator, List existingRules) {
            this.ruleToAffect = ruleToAffect;
            this.operator = operator;
            this.existingRules = existingRules;
        }

        /**
         * For a qualifying pair the rules run before the summary is rebuilt, so doesApply sees the
         * state after this pass. Children are walked whether or not this node qualified, which
         * reaches links anywhere below the start node. The child target is cast to
         * CoreEquipmentNode without a category check.
         */
        @Override
        protected void process(CoreNode node) throws Exception {
            CoreNode parentRef = node.getParent();

            // only reference nodes whose parent is also a reference node are source links
            if (node.getNodeType() == 3 && parentRef.getNodeType() == 3) {
                CoreNode parentNode = parentRef.getCoreNodeAttribute(CoreNode.TARGET);

                if (parentNode.isInCategory(2105344)) {
                    CoreEquipmentNode parentEq = (CoreEquipmentNode) parentNode;
                    CoreEquipmentNode childEq = (CoreEquipmentNode) node.getCoreNodeAttribute(CoreNode.TARGET);

                    if (trace.detail) {
                        trace.info("processing rules for " + childEq);
                    }

                    applyRules(parentEq, childEq);

                    updateRefInfo(node, parentEq, childEq);
                }
            }

            walkChildrenList(node.getSortedChildren());
        }

        private void updateRefInfo(CoreNode node, CoreEquipmentNode parentEq, CoreEquipmentNode childEq) throws CJDataValueException {
            // unapply and clear pass an empty list, so they strip SOURCE_RULES and PRE_DELETE from
            // the link node itself.
            if (existingRules.size() == 0) {
                node.clearAttribute(CoreNode.SOURCE_RULES);
                node.clearAttribute(CoreNode.PRE_DELETE);
            } else {
                // Joins the identifiers of every existing rule whose doesApply holds,
                // comma-separated. For example, rules "a" and "b" where only "b" applies give "b".
                StringBuffer newSourceRuleValue = new StringBuffer();

                for (Object existingRule : existingRules) {
                    Rule rule = (Rule) existingRule;
                    RuleEngine engine = rule.getRuleEngine();

                    if (engine.doesApply(parentEq, childEq)) {
                        if (newSourceRuleValue.length() != 0) {
                            newSourceRuleValue.append(",");
                        }

                        newSourceRuleValue.append(engine.getRuleIdentifier());
                    }
                }

                String sourceRulesValue = newSourceRuleValue.toString();

                if (trace.detail) {
                    trace.info("Setting SOURCE_RULES=" + sourceRulesValue + " for " + childEq);
                }
                // The attribute is written even when empty, and isSourceChildWithRules treats an
                // empty value as no rules. PRE_DELETE is then set on the child equipment, not on
                // the link.
                node.setAttribute(CoreNode.SOURCE_RULES, sourceRulesValue);

                if (sourceRulesValue.length() > 0) {
                    childEq.setAttribute(CoreNode.PRE_DELETE, "sourceassign");
                }
            }
        }

        /**
         * Each rule is tried independently. DoesNotApplyException is only traced, and
         * CannotApplyException is traced and logged to the session. Either way the remaining rules
         * and the rest of the walk continue. A rule that reports a change marks the child for
         * download.
         */
        private void applyRules(CoreEquipmentNode parentEq, CoreEquipmentNode childEq) {
            for (Object aRuleToAffect : ruleToAffect) {
                Rule rule = (Rule) aRuleToAffect;
                RuleEngine engine = rule.getRuleEngine();

                try {
                    boolean changed = false;

                    switch (operator) {
                        case APPLY:
                            changed = engine.apply(parentEq, childEq);
                            break;
                        case UNAPPLY:
                            changed = engine.unapply(parentEq, childEq);
                            break;
                        case CLEAR:
                            changed = engine.clear(parentEq, childEq);
                            break;
                    }

                    if (changed) {
                        engine.markForDownload(parentEq, childEq);
                    }
                } catch (DoesNotApplyException e) {
                    if (trace.detail) {
                        trace.info(rule + " does not apply at child " + childEq + " - " + e.getMessage());
                    }
                } catch (CannotApplyException e) {
                    String msg = "Failed to apply rule to \"" + childEq.getDisplayName() + "\"";
                    trace.error(msg, e);
                    parentEq.getSession().logError(ErrorNumber.SOURCE_RULE_FAILED_ERROR, msg + " - " + e.getMessage());
                }
            }
        }
    }

    public void applyRules(List ruleToAffect, List existingRules) throws TreeWalkerException {
        applyRules(this.treeRoot, ruleToAffect, existingRules);
    }

    public void unapplyRules(List ruleToAffect) throws TreeWalkerException {
        unapplyRules(this.treeRoot, ruleToAffect);
    }

    public void clearRules() throws TreeWalkerException {
        clearRules(this.treeRoot);
    }

    /**
     * Walks only from treeNode downward, so a caller can limit the pass to one subtree.
     */
    public void applyRules(CoreNode treeNode, List ruleToAffect, List existingRules) throws TreeWalkerException {
        new SourceWalker(ruleToAffect, SourceWalker.APPLY, existingRules).start(treeNode);
    }

    public void unapplyRules(CoreNode treeNode, List ruleToAffect) throws TreeWalkerException {
        new SourceWalker(ruleToAffect, SourceWalker.UNAPPLY, Collections.EMPTY_LIST).start(treeNode);
    }

    public void clearRules(CoreNode treeNode) throws TreeWalkerException {
        // clear always uses every stored rule, whatever rules the caller may have in mind.
        List rules = getSortedRulesForTree();
        new SourceWalker(rules, SourceWalker.CLEAR, Collections.EMPTY_LIST).start(treeNode);
    }

    /**
     * Rejects a child already in this tree type, then finds the parent's node in that tree and
     * assigns the child under it. All stored rules are then applied to just the new link's
     * subtree, with the same list serving as both the rules to run and the summary source.
     */
    public void addEquipmentToSourceTree(CoreNode parent, CoreEquipmentNode child) throws CJException {
        CoreNode parentNodeInSourceTree = null;
        int treeType = treeRoot.getTreeType();

        if (child.isInTree(treeType)) {
            throw new CJException(child + " is already in the source tree " + treeRoot.getDisplayName());
        }

        try {
            parentNodeInSourceTree = parent.findInTree(treeType);
        } catch (CoreNotFoundException cnfe) {
            throw new CJException("Parent " + parent + " not found in source tree " + treeRoot.getDisplayName());
        }

        CoreReferenceNode newChildNodeInSourceTree = (CoreReferenceNode) child.assignToSource(parentNodeInSourceTree);

        List rules = getSortedRulesForTree();
        applyRules(newChildNodeInSourceTree, rules, rules);
    }

    /**
     * Returns true only when the parent is a reference node whose target is in the checked
     * category and this link has a non-empty rule summary; any other case, including a missing
     * target, returns false.
     */
    public static boolean isSourceChildWithRules(CoreNode sourceRefNode) {
        CoreNode parent = sourceRefNode.getParent();

        if (parent.getNodeType() == 3) {
            try {
                CoreNode target = parent.getCoreNodeAttribute(CoreNode.TARGET);
                if (!target.isInCategory(2105344)) {
                    return false;
                }

                String label = sourceRefNode.getAttribute(CoreNode.SOURCE_RULES, "");
                if (label.length() == 0) {
                    return false;
                }

                return true;
            } catch (CoreNotFoundException ignored) {
            }
        }

        return false;
    }

    /**
     * Covers every active source tree type that contains eqNode. The RuleManager built from
     * eqNode's node resolves to that tree's root, so the apply pass walks the whole tree, not just
     * eqNode. Trees with no stored rules are skipped, which leaves their summaries untouched.
     */
    public static void applySourceRulesForEquipment(CoreEquipmentNode eqNode) throws CJException {
        int[] trees = TreeType.whichTreesAreActive(TreeType.ALL_SOURCE_TREE_TYPES);
        for (int tree : trees) {
            if (eqNode.isInTree(tree)) {
                CoreNode treeRef = eqNode.findInTree(tree);
                RuleManager mgr = new RuleManager(treeRef);
                List existingRules = mgr.getSortedRulesForTree();
                if (!existingRules.isEmpty())
                    mgr.applyRules(existingRules, existingRules);
            }
        }
    }

}
