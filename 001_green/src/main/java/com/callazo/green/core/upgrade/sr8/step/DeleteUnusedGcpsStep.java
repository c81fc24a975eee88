/*
 * Upgrade step that removes global connection points under /defs/gcps that no equipment definition
 * refers to. It opens its own writable session and starts from every GCP child. It strikes out
 * each GCP named by an equipment definition's definition attribute, and the phantom GCP. It then
 * deletes whatever remains and commits.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.util.Iterator;
import java.util.List;

/**
 * Step to delete unused global connection points.
 */
public class DeleteUnusedGcpsStep implements Step
{
    public void execute()
    {
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Deleting GCPs that are not in use");

        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE);

            List allGCPs = tmpSession.getExpectedNode("/defs/gcps").getChildren();
            List allDefns = tmpSession.getExpectedNode("/defs/equipment").getChildren();
            Iterator it = allDefns.iterator();
            while (it.hasNext())
            {
                CoreNode defn = (CoreNode)it.next();
                CoreNode gcp = defn.getCoreNodeAttribute(CoreNode.DEFINITION);
                // List.remove takes out one matching entry and changes nothing when there is no
                // match, so several definitions sharing a GCP, or one naming something outside the
                // list, cause no error.
                allGCPs.remove(gcp);
            }

            // the phantom GCP is always kept
            CoreNode phantom = tmpSession.getExpectedNode("/defs/gcps/phantom");
            allGCPs.remove(phantom);

            // A commit happens only when something was deleted; with nothing to delete, the
            // session is closed without one.
            if (!allGCPs.isEmpty())
            {
                Iterator iterator = allGCPs.iterator();
                while (iterator.hasNext())
                {
                    CoreNode gcpNode = (CoreNode) iterator.next();
                    gcpNode.delete();
                }

                tmpSession.commit();
            }
        }
        catch (CJException e)
        {
            throw new UpgradeFailedException("Cannot delete unused GCPs: " + e.getMessage(), e);
        }
        finally
        {
            // Closing in finally releases the session on success and also after a CJException has
            // been turned into UpgradeFailedException.
            if (tmpSession != null) tmpSession.close();
        }
    }
}
