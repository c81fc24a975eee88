package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.ItemLocator;

import org.jetbrains.annotations.NotNull;

/**
 * Holds separate locators for the tab and the action created by one add call on
 * LocationPageManager.
 */
public interface PagePlacementLocator {
    /**
     * The item locator for the page tab.
     */
    @NotNull ItemLocator getTabLocator();

    /**
     * The item locator for the page action.
     */
    @NotNull ItemLocator getActionLocator();
}
