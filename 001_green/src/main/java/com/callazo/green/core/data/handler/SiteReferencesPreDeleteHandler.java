/*
 * Before a node is deleted, finds its counterpart in each active source tree and deletes that too.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeType;

/**
 * SiteReferencesPreDeleteHandler implements PreDeleteHandler.
 *
 */
public class SiteReferencesPreDeleteHandler implements PreDeleteHandler {
    public static final String SITE_REFERENCES_PRE_DELETE_KEY = "sitereferences";

    /**
     * Removes the corresponding node from each of the selected active trees
     */
    
    public void preDelete(String handlerKey, CoreNode childNode, String arg) {
        CoreNode nodeToDelete = null;

        // Only the source tree types that are currently active are visited.
        int[] sourceTrees = TreeType.whichTreesAreActive(TreeType.ALL_SOURCE_TREE_TYPES);
        for(int i = 0; i<sourceTrees.length; i++){
            try {
                // A tree with no counterpart throws, and that exception, like a failed delete, is
                // swallowed so that the remaining trees are still processed.
                nodeToDelete = childNode.findInTree(sourceTrees[i]);
                nodeToDelete.delete();
            }
            catch(CoreNotFoundException cnfe){}
            catch(CoreDatabaseException cnfe){}
        }
    }    
}
