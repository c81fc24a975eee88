/*
 * Callback given upgrade access to the database; execute may throw any checked exception.
 */
package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;

public interface UpgradeTask {
	void execute(@NotNull DatabaseUpgradeAccess da) throws Exception;
}
