package com.callazo.green.core.upgrade.sr11.step;

import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

/**
 * This step adds the ICLOSED_TIME_IDX index to the event database if it is missing.
 */
public class UpdateDbIndexesStep implements Step
{
    /**
     * Skipped when the index already exists, so repeated upgrades do not fail on CREATE INDEX.
     */
    public void execute()
    {
        // Create an index on the EVENT_RECORD table over INCIDENT_CLOSED_TIME_.
        // Don't do it if already there.
        if(CoreDatabaseServer.getEventDB().hasIndex("ICLOSED_TIME_IDX", "EVENT_RECORD"))
            return;

        UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Adding table index for event records. This may take a while ...");

        try
        {
        	CoreDatabaseServer.getEventDB().executeUpdate("CREATE INDEX ICLOSED_TIME_IDX ON EVENT_RECORD(INCIDENT_CLOSED_TIME_)");
        }
        catch (DatabaseException e)
        {
            // A failure to create the index aborts the upgrade.
            throw new UpgradeFailedException("Error adding index to event database.", e);
        }

    }
}
