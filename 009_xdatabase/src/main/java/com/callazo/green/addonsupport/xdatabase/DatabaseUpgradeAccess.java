package com.callazo.green.addonsupport.xdatabase;

/**
 * The access an {@link UpgradeTask} gets to the database it upgrades; it can also write.
 */
public interface DatabaseUpgradeAccess extends DatabaseWriteAccess {
}
