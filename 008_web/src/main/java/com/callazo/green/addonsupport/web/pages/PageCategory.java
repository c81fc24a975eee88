/*
 * Groups page actions under a name and display text; DEFAULT, named default, is what PagePlacement
 * uses when no category is given.
 */
package com.callazo.green.addonsupport.web.pages;

import com.callazo.green.addonsupport.web.pages.simple.SimplePageCategory;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a group of {@link PageAction}s.
 */
public interface PageCategory {
    PageCategory DEFAULT = new SimplePageCategory("default", "Default");

    @NotNull String getName();
    @NotNull String getDisplay();
}
