/*
 * Locates a page tab by four parts: tab, instance, category and action. The shorter constructors
 * fill in the DEFAULT tab, instance and category. Equality, hashing and the string form use only
 * each part's getName(). Two placements built from different implementation objects with the same
 * names are therefore equal and hash alike, which is what set lookups such as getDefaultPlacements
 * rely on.
 */
package com.callazo.green.addonsupport.web.pages;

import org.jetbrains.annotations.NotNull;

/**
 * Describes the placement for a page tab.
 *
 * This is an immutable class.
 *
 */
public final class PagePlacement {
    private final PageAction action;
    private final PageCategory category;
    private final PageInstance instance;
    private final PageTab tab;

    public PagePlacement(@NotNull PageAction action) {
        // new PagePlacement(PageAction.TRENDS) gives tab view, instance default, category default
        // and action trends.
        this(PageTab.DEFAULT, PageInstance.DEFAULT, PageCategory.DEFAULT, action);
    }

    public PagePlacement(@NotNull PageTab tab, @NotNull PageAction action) {
        this(tab, PageInstance.DEFAULT, PageCategory.DEFAULT, action);
    }

    public PagePlacement(@NotNull PageTab tab,
                         @NotNull PageInstance instance,
                         @NotNull PageCategory category,
                         @NotNull PageAction action) {
        this.tab = tab;
        this.instance = instance;
        this.category = category;
        this.action = action;
    }

    @NotNull
    public PageAction getAction() {
        return action;
    }

    @NotNull
    public PageCategory getCategory() {
        return category;
    }

    @NotNull
    public PageInstance getInstance() {
        return instance;
    }

    @NotNull
    public PageTab getTab() {
        return tab;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The class is final, so this check admits only other PagePlacement objects.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PagePlacement that = (PagePlacement) o;

        if (!category.getName().equals(that.category.getName())) {
            return false;
        }
        if (!instance.getName().equals(that.instance.getName())) {
            return false;
        }
        if (!tab.getName().equals(that.tab.getName())) {
            return false;
        }
        if (!action.getName().equals(that.action.getName())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Names are combined in the order action, category, instance, tab with the usual 31
        // multiplier, covering the same four names that equals compares.
        int result = action.getName().hashCode();
        result = 31 * result + category.getName().hashCode();
        result = 31 * result + instance.getName().hashCode();
        result = 31 * result + tab.getName().hashCode();
        return result;
    }

    @Override
    public String toString() {
        // For the default placement of TRENDS this gives trends/default/default/view.
        return action.getName() + "/" + category.getName() + "/" + instance.getName() + "/" + tab.getName();
    }
}
