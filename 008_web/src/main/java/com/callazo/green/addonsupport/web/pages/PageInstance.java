package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageInstance;

import org.jetbrains.annotations.NotNull;

/**
 * Identifies an additional instance for finer grained placement control.
 *
 */
public interface PageInstance {
    /**
     * Instance used when a PagePlacement is built without one. Its name is "default".
     */
    PageInstance DEFAULT = new SimplePageInstance("default", "Default");

    @NotNull String getName();
    @NotNull String getDisplay();
}
