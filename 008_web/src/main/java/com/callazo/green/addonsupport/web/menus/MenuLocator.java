package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.web.ItemLocator;

import org.jetbrains.annotations.NotNull;

/**
 * Positions where the next menu group or entry is added. inGroup changes this locator itself.
 */
public interface MenuLocator extends ItemLocator {
    /**
     * Makes the current locator the location to add the next menu item or group.
     *
     * @param groupName Must be a group previously added by a {@link SystemMenuProvider}.
     * @return  This locator, but it is now in the named group.
     */
    @NotNull MenuLocator inGroup(@NotNull String groupName);
}
