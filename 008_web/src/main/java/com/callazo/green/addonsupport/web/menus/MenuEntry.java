package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

/**
 * A menu entry parameter to a {@link Menu}.
 */
public interface MenuEntry {
    @NotNull String getKey();

    @NotNull String getDisplayText();

    boolean hasAccelerator();

    /**
     * Declared to throw IllegalStateException, so check hasAccelerator first.
     */
    @NotNull Accelerator getAccelerator() throws IllegalStateException;

    boolean hasAction();

    /**
     * Declared to throw IllegalStateException, so check hasAction first.
     */
    @NotNull Action getAction() throws IllegalStateException;
}
