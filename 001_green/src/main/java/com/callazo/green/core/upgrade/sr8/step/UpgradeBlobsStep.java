/*
 * Upgrade step that runs the WalkTreeStep tree walk, configured from the given XML element. It
 * then closes the database server and reopens it in upgrade mode on the system directory. The
 * whole step is skipped when /trees/config/system already carries a NEXT_BLOB_DBID attribute.
 */
package com.callazo.green.core.upgrade.sr8.step;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.common.step.WalkTreeStep;

import org.jdom.Element;

public class UpgradeBlobsStep extends WalkTreeStep implements Step
{
    public UpgradeBlobsStep(Element sourceElem)
    {
        super(sourceElem);
    }

    @Override
    public void execute()
    {
        CoreNode blobMaster = CoreDataSession.getRootSession().getExpectedNode("/trees/config/system");
        // With the attribute present, nothing is walked and the database is not reopened.
        if (blobMaster.hasAttribute(CoreNode.NEXT_BLOB_DBID)) return;

        super.execute();
        // Reopen the database in upgrade mode after the tree walk.
        final String systemDir = Core.getSystemDirectory().getName();
        CoreDatabaseServer.close();
        try
        {
            // A reopen failure is rethrown as UpgradeFailedException with the database error as
            // cause.
            CoreDatabaseServer.open(systemDir, false, true, CoreDatabaseServer.UPGRADE_MODE);
        }
        catch (CoreDatabaseException e)
        {
            throw new UpgradeFailedException("Cannot reopen the database during upgrade", e);
        }
    }

}
