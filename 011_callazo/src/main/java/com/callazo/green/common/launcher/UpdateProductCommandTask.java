package com.callazo.green.common.launcher;

import com.callazo.green.update.launcher.Updater;

/**
 * The "updateproduct" command: applies the next pending update from update_on_restart and asks
 * for a restart when one was applied.
 */
public class UpdateProductCommandTask implements CommandTask
{
    public boolean execute(String[] args)
    {
        // Returns what updateProduct returns; args are not used.
        return new Updater().updateProduct();
    }
}
