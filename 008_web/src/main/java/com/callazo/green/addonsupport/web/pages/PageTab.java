/*
 * Names a page tab by name, display and hover text; DEFAULT is named view, shows View and has
 * empty hover text.
 */
package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageTab;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a generic page tab.
 */
public interface PageTab {
    PageTab DEFAULT = new SimplePageTab("view", "View", "");

    @NotNull String getName();
    @NotNull String getDisplay();
    @NotNull String getHover();
}
