/*
 * Adds named groups and entries to a menu; each call returns a MenuLocator.
 */
package com.callazo.green.addonsupport.web.menus;

import org.jetbrains.annotations.NotNull;

public interface Menu {
    @NotNull MenuLocator addMenuGroup(@NotNull String groupName);
    @NotNull MenuLocator addMenuEntry(@NotNull MenuEntry entry);
}
