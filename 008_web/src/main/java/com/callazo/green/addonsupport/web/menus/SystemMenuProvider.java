package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.access.Operator;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for providing content to the system menu.
 *
 */
public interface SystemMenuProvider {
    /**
     * Group name constant for add-on entries, usable with MenuLocator.inGroup.
     */
    public static final @NotNull String ADDON_GROUP = "addonGroup";

    /**
     * Adds menu items to the given menu.
     *
     * @param operator The operator viewing this menu.
     * @param menu The menu to be updated. Must not be null.
     */
    public void updateMenu(@NotNull Operator operator, @NotNull Menu menu);
}
