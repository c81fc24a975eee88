package com.callazo.green.addonsupport.web.pages;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Each add method places one kind of page according to a placement. It returns locators for both
 * the resulting tab and the resulting action.
 */
public interface LocationPageManager {
    /**
     * Adds a regular page tab.
     */
    @NotNull PagePlacementLocator addPage(@NotNull String url, @NotNull PagePlacement placement);

    /**
     * Adds embedded content.
     */
    @NotNull PagePlacementLocator addEmbeddedContent(@NotNull String url, @NotNull PagePlacement placement);

    /**
     * Adds a ux-compatible page tab.
     */
    @NotNull PagePlacementLocator addCompatiblePage(@NotNull String url, @NotNull PagePlacement placement);

    /**
     * Adds a view-style page tab.
     */

    @NotNull PagePlacementLocator addViewPage(@NotNull String url, @NotNull PagePlacement placement);

    /**
     * Returns the default page placements.
     */
    @NotNull Set<PagePlacement> getDefaultPlacements();
}
