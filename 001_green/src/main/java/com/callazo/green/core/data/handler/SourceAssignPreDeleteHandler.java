/*
 * Before a node is deleted, undoes the source tree rules that refer to it. Links of kind 3 that
 * point at the node are resolved to their source nodes. For each source node that lives in a
 * source tree, and whose parent and that parent's TARGET node are not already being deleted, the
 * tree's sorted rules are unapplied from it.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeType;
import com.callazo.green.core.utility.sourcetree.RuleManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Unapplies source tree rules that refer to a node before it is deleted.
 */
public class SourceAssignPreDeleteHandler implements PreDeleteHandler {
    private static final CJTrace trace = new CJTrace(SourceAssignPreDeleteHandler.class);
    public static final String SOURCE_ASSIGN_PRE_DELETE_KEY = "sourceassign";

    public void preDelete(String handlerKey, CoreNode childNode, String arg) {
        // Uses link kind 3, unlike the kind 0 used by the other pre-delete handlers.
        Collection myLinks = childNode.getSession().linkTable.findLinksTo(childNode.getFullPath(), (short) 3);
        for (Iterator it = myLinks.iterator(); it.hasNext();) {
            LinkTable.LinkData linkData = (LinkTable.LinkData) it.next();
            try {
                CoreNode linkedFromNode = childNode.evalToNode(linkData.getFrom());
                // Links coming from nodes outside the source trees are skipped.
                if (TreeType.isSourceTree(linkedFromNode.getTreeType())) {
                    CoreNode parentSourceTreeNode = linkedFromNode.getParent();
                    // If the referring node's parent is already marked for deletion, its own
                    // pre-delete work covers it, so the link is skipped.
                    if (!((BaseNode) parentSourceTreeNode).getMarkedPreDelete()) {  // guard against processing unnecessary links
                        try {
                            CoreNode parentNode = parentSourceTreeNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
                            // The same applies when the target node that the parent points to is
                            // itself being deleted.
                            if (!((BaseNode) parentNode).getMarkedPreDelete()) {
                                //unapply rule in SOURCE tree
                                RuleManager ruleMgr = new RuleManager(linkedFromNode);
                                // The rules are taken in sorted order for the whole tree, and that
                                // whole list is handed to unapplyRules for the referring node.
                                List rules = ruleMgr.getSortedRulesForTree();
                                ruleMgr.unapplyRules(linkedFromNode, rules);
                            }
                        }
                        catch (CoreNotFoundException e) {
                            // Failures are only traced, and only when tracing is on; processing
                            // moves on to the next link.
                            if (trace.on) {
                                trace.error(e.getMessage());
                            }
                        }
                        catch (CJException e) {
                            if (trace.on) {
                                trace.error(e.getMessage());
                            }
                        }
                    }
                }
            } catch (CoreExpressionException e) {
                // already trimmed!
            }
        }
    }
}
