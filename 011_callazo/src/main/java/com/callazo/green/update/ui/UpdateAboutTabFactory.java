/*
 * Builds the update tab of the about dialog by asking ApplicationContextFactory for a bean and
 * handing it the shared update manager.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.CJAboutDialog;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.update.UpdateManagerFactory;

import org.jetbrains.annotations.NotNull;

public class UpdateAboutTabFactory {
    private UpdateAboutTabFactory() {
        // hidden constructor
    }

    @NotNull
    public static CJAboutDialog.Tab createTab() {
        // The first use of UpdateManagerFactory creates the manager by reflection, so a failure to
        // load it surfaces here as an error.
        return ApplicationContextFactory.getBean(UpdateAboutTabFactory.class.getPackage(),
                                                 CJAboutDialog.Tab.class,
                                                 "cjAboutDialogTab",
                                                 UpdateManagerFactory.getSingletonInstance());
    }
}
