package com.callazo.green.update.launcher;

import com.callazo.green.update.UpdateManagerFactory;

/**
 * Entry point that applies any pending updates through the update manager.
 */

public class UpdateOnStart {

    public static boolean executeMain(String[] args) {
        // Returns whatever the update manager reports; main discards it, so the process exit
        // status never reflects it.
        return UpdateManagerFactory.getSingletonInstance().applyPendingUpdates();
    }

    public static void main(String[] args) {
        executeMain(args);
    }
}
