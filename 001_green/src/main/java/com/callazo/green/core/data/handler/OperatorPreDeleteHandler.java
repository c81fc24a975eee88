package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.TreeType;

import java.util.Collection;
import java.util.Iterator;

/**
 * OperatorPreDeleteHandler implements PreDeleteHandler.
 *
 */
public class OperatorPreDeleteHandler implements PreDeleteHandler {
    private static final CJTrace trace = new CJTrace(OperatorPreDeleteHandler.class);
    public static final String OPERATOR_PRE_DELETE_KEY = "oper";

    /**
     * Removes references to the operator before it is deleted.
     *
     * @param handlerKey the key to identify the handler
     * @param node   the node being deleted
     * @param arg    ignored
     */
    
    public void preDelete(String handlerKey, CoreNode node, String arg) {
        // Only operator nodes (type 16) are handled here; groups come in through
        // OperGroupPreDeleteHandler.
        if (node.getNodeType() == 16){
            deleteReferencesToOperatorOrGroup(node);
        }
    }

    /**
     * Check to delete any references to the opergroup or operator
     *
     * @param node the node being deleted
     */
    protected static void deleteReferencesToOperatorOrGroup(CoreNode node) {
        // Each link pointing at the node is resolved back to the referring node and removed in one
        // of several ways.
        Collection myLinks = node.getSession().linkTable.findLinksTo(node.getFullPath(), (short) 0);
        Iterator it = myLinks.iterator();
        while (it.hasNext()) {
            LinkTable.LinkData link = (LinkTable.LinkData) it.next();
            try {
                CoreNode myRef = node.evalToNode(link.getFrom());

                // References inside tree 8, such as group membership, are simply deleted.
                if (myRef.isInTree(TreeType.CFG)) {
                    myRef.delete();
                }
                else if (myRef.getReferenceName().equals("user_group")) {
                    // user_group reference node in client tree
                    CoreNode set = myRef.getParent();
                    // When this is the last entry in its set and the set is not under a "to"
                    // attribute, removing it may leave the security node empty.
                    if (set.getSiblings(false).isEmpty() && !set.getParent().getReferenceName().equals("to")) {
                        // last object in set
                        // but not to attribute

                        // if (ignore_security_above > 0) then don't delete HAS_SECURITY link.
                        // else set has_security = false and delete security
                        CoreNode secNode = set.getParent().getParent();
                        // Outside a security node only the reference itself is dropped.
                        if (!secNode.getReferenceName().equals(RefName.SECURITY.toString())) {
                            myRef.delete();
                        }
                        else {
                            boolean ignoreAbove = ((CoreBooleanNode) secNode.getChild(RefName.IGNORE_ABOVE_SECURITY)).getValue();
                            // Without ignore-above, an emptied security node is removed and the
                            // owner's HAS_SECURITY attribute cleared; with it, only the set goes.
                            if (!ignoreAbove) {
                                secNode.getParent().clearAttribute(CoreNode.HAS_SECURITY);
                                secNode.delete();
                            }
                            else {
                                set.delete();
                            }
                        }
                    }
                    else {
                        set.delete();  // not last in set or is a to node
                    }
                }
            } catch (CoreExpressionException e) {
                // already trimmed!  (at a higher level in the tree)
            } catch (CoreDatabaseException e) {
                // A database failure on one link is traced and the loop goes on with the remaining
                // links.
                if (trace.general)
                    trace.error("Error deleting reference to operator or group " + node.toString() + " " + e.getMessage());
            }
                catch (CJDataValueException e) {
                    String msg = "Couldn't get value for node "+ RefName.IGNORE_ABOVE_SECURITY +": "+ e.getMessage();
                    if(trace.general)
                        trace.error(msg);
                    // An unreadable ignore-above flag stops the delete rather than leaving
                    // security half-removed.
                    throw new CoreIntegrityException(msg);
                }
        }
    }
}
