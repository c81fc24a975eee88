package com.callazo.green.update;

import org.jetbrains.annotations.NotNull;

/**
 * This interface provides access to plugin specific operations needed to apply an update.  This includes
 * information about the plugin, and access to a special method to actually apply the update.
 */
public interface UpdateManagerWithApply extends UpdateManager
{

    /**
     * Applies an update to the local machine.  The <code>ReadableUpdateFile</code> object
     * has already been initialized with the file to use.
     *
     * @param update contains the update to apply.
     * @throws UpdateException if there are any errors during the update.
     */
    public void applyUpdate(@NotNull ReadableUpdateFile update) throws UpdateException;

}
