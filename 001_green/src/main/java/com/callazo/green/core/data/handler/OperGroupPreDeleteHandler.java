package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeType;

/**
 * OperGroupPreDeleteHandler implements PreDeleteHandler.
 *
 */
public class OperGroupPreDeleteHandler implements PreDeleteHandler {
    public static final String OPERGROUP_PRE_DELETE_KEY = "opergroup";

    /**
     * Removes references to the operator group before it is deleted.
     *
     * @param handlerKey the key to identify the handler
     * @param node   the node being deleted
     * @param arg    ignored
     */
    
    public void preDelete(String handlerKey, CoreNode node, String arg) {
        // Only groups in tree 8 have their references removed; the cleanup is shared with operator
        // deletion.
        if (node.isInTree(TreeType.CFG)) {
            OperatorPreDeleteHandler.deleteReferencesToOperatorOrGroup(node);
        }
    }
}
