package com.callazo.green.addonsupport.web.menus;

import com.callazo.green.addonsupport.web.ItemLocator;
import com.callazo.green.addonsupport.web.ItemTree;

import org.jetbrains.annotations.NotNull;

/**
 * The system menu the web server hands each SystemMenuProvider: groups in order, each holding
 * entries (or groups). The server's own groups come first; an add-on's entries go into
 * {@link SystemMenuProvider#ADDON_GROUP} unless it places them elsewhere.
 */
public class SystemMenu extends ItemTree<MenuEntry> implements Menu {
    public SystemMenu(@NotNull String... serverGroups) {
        // Server groups go in as given. A null value marks a group, as opposed to an entry.
        for (String group : serverGroups)
            getRoot().add(group, null);
        // The add-on group always exists for addMenuEntry. It goes last unless the server already
        // listed it.
        if (getRoot().getChild(SystemMenuProvider.ADDON_GROUP) == null)
            getRoot().add(SystemMenuProvider.ADDON_GROUP, null);
    }

    @NotNull
    public MenuLocator addMenuGroup(@NotNull String groupName) {
        // A name that find already locates is refused, so group and entry names stay distinct for
        // locators.
        if (find(groupName) != null)
            throw new IllegalArgumentException("The menu has an item " + groupName + " already");
        return new Locator(getRoot().add(groupName, null));
    }

    @NotNull
    public MenuLocator addMenuEntry(@NotNull MenuEntry entry) {
        if (find(entry.getKey()) != null)
            throw new IllegalArgumentException("The menu has an item " + entry.getKey() + " already");
        // New entries always start in the add-on group; inGroup moves them elsewhere.
        return new Locator(getRoot().getChild(SystemMenuProvider.ADDON_GROUP).add(entry.getKey(), entry));
    }

    private class Locator extends ItemTree.Locator<MenuEntry> implements MenuLocator {
        Locator(Item<MenuEntry> item) {
            super(item);
        }

        @NotNull
        public MenuLocator inGroup(@NotNull String groupName) {
            Item<MenuEntry> group = find(groupName);
            // An item with a value is an entry, so it cannot take in other items.
            if (group == null || group.getValue() != null)
                throw new IllegalArgumentException("The menu has no group " + groupName);
            group.adopt(item);
            return this;
        }

        @NotNull
        @Override
        public MenuLocator first() {
            // These overrides only narrow the return type to MenuLocator, so calls can be chained.
            super.first();
            return this;
        }

        @NotNull
        @Override
        public MenuLocator last() {
            super.last();
            return this;
        }

        @NotNull
        @Override
        public MenuLocator before(@NotNull String id) {
            super.before(id);
            return this;
        }

        @NotNull
        @Override
        public MenuLocator after(@NotNull String id) {
            super.after(id);
            return this;
        }
    }
}
