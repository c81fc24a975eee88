/*
 * For blob master nodes, creates a child of type 37 and deletes it again at once, so no child is
 * left behind afterwards.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Task;
import com.callazo.green.core.upgrade.UpgradeFailedException;

public class SerializeBlobs implements Task
{
    public boolean isMatch(final CoreNode node)
    {
        return node.getIsBlobMaster();
    }

    public void execute(final CoreNode node)
    {
        try
        {
            // create a temporary child node and delete it right away
            CoreNode newNode = node.createChild((short) 37, node.makeUniqueRefName("~tmpname"));
            newNode.delete();
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Could not delete node that was just created!", e);
        }
    }
}
