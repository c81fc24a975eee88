package com.callazo.green.core.upgrade.sr10.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * This step adds the DEVOBJ_IDX index to the event database if it is missing.
 */
public class UpdateDbIndexesStep implements Step
{

    /**
     * Skipped when upgrading from pre 2.0 or when the index already exists, so running the step
     * twice never issues a second CREATE INDEX.
     */
    public void execute()
    {
        // Create an index on the EVENT_RECORD table over DEVICE_ and OBJECT_.
        // Only done when not upgrading from pre 2.0 and the index is not already there.
        if(UpgradeUtility.getUpgradeContext().isUpgradeFromPre20() || CoreDatabaseServer.getEventDB().hasIndex("DEVOBJ_IDX", "EVENT_RECORD"))
            return;

        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Adding table index for event records. This may take a while ...");

        try
        {
            CoreDatabaseServer.getEventDB().executeUpdate("CREATE INDEX DEVOBJ_IDX ON EVENT_RECORD(DEVICE_, OBJECT_)");
        }
        catch (DatabaseException e)
        {
            // Any database failure aborts the upgrade instead of continuing without the index.
            throw new UpgradeFailedException("Error adding index to event database.", e);
        }

    }
}
