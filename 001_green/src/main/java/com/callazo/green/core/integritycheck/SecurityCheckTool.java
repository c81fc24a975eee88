/*
 * Checks, during the Manager's shared tree walk, that each visited node's security flag agrees
 * with whether it has a security child node. Each mismatch is reported as a fixable critical error
 * that carries the node itself. examineNode both records problems and decides from the node's
 * categories whether the walk descends into its children. fixProblem later opens a new session,
 * finds the matching node there and sets the flag to match the child.
 */
package com.callazo.green.core.integritycheck;

import com.callazo.green.common.NumericConstant;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

public class SecurityCheckTool extends AbstractTool implements TreeWalkingTool {
    /**
     * Tree bits that the walker ANDs with each node's tree type; only nodes sharing a bit with
     * this value are examined.
     */
    private int myTrees = 3;
    private boolean fixable = true;

    protected boolean isDeveloperOnly() {
        return false;
    }

    public NumericConstant[] getPossibleModes() {
        return new NumericConstant[]{MODE_REPORT, MODE_AUTOFIX};
    }

    public void fixProblem(Problem problem,UIPrompter prompter) throws Exception {
        if (getCurrentMode() == MODE_AUTOFIX) {
            CoreDataSession session = null;
            try {
                // A fresh session is needed because the walk's session is closed after the check;
                // the stored node is mapped into it by getCorrespondingCoreNode.
                session = CoreDataSession.open(5);
                CoreNode node = session.getCorrespondingCoreNode((CoreNode) problem.getToolData());
                boolean hasFlag = node.hasSecurity();
                boolean hasChildTildeSecurity = node.hasChild(RefName.SECURITY);
                // If the flag and the child already agree, nothing is changed and the resolution
                // that gets set is null.
                String resolution = null;

                if (hasFlag && !hasChildTildeSecurity) {
                    node.setFlag(CoreNode.HAS_SECURITY, false);
                    resolution = "Changed flag to indicate that node " + node.getFullPath() + " doesn't have local security info";
                }
                else if (!hasFlag && hasChildTildeSecurity) {
                    node.setFlag(CoreNode.HAS_SECURITY, true);
                    resolution = "Changed flag to indicate that node " + node.getFullPath() + " has local security info";
                }
                session.commit();
                problem.setResolution(resolution);
            }
            finally {
                if (session != null)
                    session.close();
            }
        }
    }

    public int getTrees() {
        return myTrees;
    }

    public boolean examineNode(CoreNode node) {
        boolean hasFlag = node.hasSecurity();
        boolean hasTildeSecurityChild = node.hasChild(RefName.SECURITY);

        if (hasFlag && !hasTildeSecurityChild) {
            String descr = "Expected node ~security not found at location " + node.getFullPath();
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, fixable, node);
            addProblem(myProblem);
        }
        else if (!hasFlag && hasTildeSecurityChild) {
            String descr = "The location " + node.getFullPath() + " with security domain is missing flag indicating that security domain exists.";
            Problem myProblem = new Problem(descr, Problem.CRITICAL_ERROR, fixable, node);
            addProblem(myProblem);
        }

        // Return true depending on whether to recurse into children in the tree (true),
        // or not (false)
        if (node.isInCategory(8192)
                || node.isInCategory(1048576)) {
            return false;
        }
        else if (node.isInCategory(16)
                || node.isInCategory(32)) {
            return true;
        }
        else {
            return false;
        }
    }
}
