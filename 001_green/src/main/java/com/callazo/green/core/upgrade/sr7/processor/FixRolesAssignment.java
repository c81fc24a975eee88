/*
 * Repairs the role-reference children of the given node, visiting them in reference-name order. A
 * child with no TARGET link is deleted. Otherwise, it is renamed when the next child in that order
 * has the same name. Renaming writes a fresh name from makeUniqueRefName("role") directly into the
 * node data, then moves the link's source to the node's new full path.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.List;

public class FixRolesAssignment implements Processor {


    public void execute(CoreNode node)
    {
        List refs = node.getChildren();
        int size = refs.size();
        //Check and fix broken links/duplicate refnames here
        List sortedRefs = CoreNode.sortByAttribute(refs, CoreNode.REFERENCE_NAME);
        for( int i = 0; i < size; i++)
        {

            CoreNode currentNode = (CoreNode)sortedRefs.get(i);
            String curRefName = currentNode.getReferenceName();
            LinkTable.LinkData curLink = currentNode.getSession().linkTable.getLinkFor(currentNode, CoreNode.TARGET);

            if ( curLink == null) {

                 try {
                    currentNode.delete();

                } catch (CoreDatabaseException e) {
                    throw new UpgradeFailedException("Failed to delete node " + currentNode + " with broken link.", e);
                }

            }
            else if(i <size - 1) {
                CoreNode nextNode = (CoreNode) sortedRefs.get(i + 1);
                String nextRefName = nextNode.getReferenceName();

                if(curRefName.equals(nextRefName)) {


                    String uniqueRefName = node.makeUniqueRefName("role");
                    currentNode.getDbNodeData().setString(CoreNode.REFERENCE_NAME, uniqueRefName);
                    // The full path is read after the rename, so the link's source follows the new
                    // name.
                    curLink._upgrade_only_setFrom(currentNode.getFullPath());
                }
            }
        }

    }
}
