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
 * RolePreDeleteHandler implements PreDeleteHandler.
 *
 */
public class RolePreDeleteHandler implements PreDeleteHandler {
    private static final CJTrace trace = new CJTrace(RolePreDeleteHandler.class);

    public static final String ROLE_PRE_DELETE_KEY = "role";

    /**
     * Removes references to the role before it is deleted.
     *
     * @param handlerKey the key to identify the handler
     * @param node   the node being deleted
     * @param arg    ignored
     */
    
    public void preDelete(String handlerKey, CoreNode node, String arg) {
        // Only role nodes (type 18) are handled.
        if (node.getNodeType() == 18) {
            Collection myLinks = node.getSession().linkTable.findLinksTo(node.getFullPath(), (short) 0);
            Iterator it = myLinks.iterator();
            while (it.hasNext()) {
                LinkTable.LinkData link = (LinkTable.LinkData) it.next();
                try {
                    CoreNode myRef = node.evalToNode(link.getFrom());
                    if (myRef.isInTree(TreeType.CFG)) {
                        // role or opergroup in user tree
                        myRef.delete();
                    }
                    else {
                        // need to remove reference to this role as well!
                        CoreNode set = myRef.getParent().getParent();
                        CoreNode secNode = set.getParent().getParent();
                        // References not under a security node are left untouched.
                        if (secNode.getReferenceName().equals(RefName.SECURITY.toString())) {

                            if (myRef.getSiblings(false).isEmpty()) {
                                boolean ignoreAbove = ((CoreBooleanNode) secNode.getChild(RefName.IGNORE_ABOVE_SECURITY)).getValue();
                                // The set goes when other sets remain or ignore-above is on; only
                                // the last set with ignore-above off clears security entirely.
                                if (!set.getSiblings(false).isEmpty() || ignoreAbove) {
                                    // is NOT last set containing a role for this node
                                    // or security above is ignored -- delete set node
                                    set.delete();
                                }
                                else {
                                    // is last set containing role for this node
                                    // -- clear HasSecurity flag and delete security node
                                    secNode.getParent().setFlag(CoreNode.HAS_SECURITY, false);
                                    // The HAS_SECURITY flag is cleared on the owner before its
                                    // security node is deleted.
                                    secNode.delete();
                                }
                            }
                            else {
                                // is NOT last node for set, delete node
                                myRef.delete();
                            }
                        }
                    }
                } catch (CoreExpressionException e) {
                    // already trimmed!  (at a higher level in the tree)
                } catch (CoreDatabaseException ex) {
                    if (trace.general)
                        trace.error("Error deleting reference to role " + node.toString() + " " + ex.getMessage());
                }
                catch (CJDataValueException e) {
                    String msg = "Couldn't get value for node "+ RefName.IGNORE_ABOVE_SECURITY +": "+ e.getMessage();
                    if(trace.general)
                        trace.error(msg);
                    // An unreadable ignore-above flag aborts the delete rather than guessing.
                    throw new CoreIntegrityException(msg);
                }
            }
        }
    }
}
