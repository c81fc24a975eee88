/*
 * Asks the shared update manager to apply pending updates at start-up; executeMain returns the
 * result, which main ignores.
 */
package com.callazo.green.update.launcher;

import com.callazo.green.update.UpdateManager;
import com.callazo.green.update.UpdateManagerFactory;

public class UpdateOnStart {

    public static boolean executeMain(String[] args) {
        UpdateManager updateManager = UpdateManagerFactory.getSingletonInstance();
        return updateManager.applyPendingUpdates();
    }

    public static void main(String args[]) {
        executeMain(args);
    }
}
