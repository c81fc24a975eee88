/*
 * Holds a page tab's name, display text and hover text, fixed at construction, and identifies tabs
 * by name alone in equals, hashCode and toString.
 */
package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageTab;

import org.jetbrains.annotations.NotNull;

public class SimplePageTab implements PageTab {
    private final String name;
    private final String display;
    private final String hover;

    public SimplePageTab(@NotNull String name, @NotNull String display, @NotNull String hover) {
        this.name = name;
        this.display = display;
        this.hover = hover;
    }

    @Override
    @NotNull
    public String getName() {
        return name;
    }

    @Override
    @NotNull
    public String getDisplay() {
        return display;
    }

    @Override
    @NotNull
    public String getHover() {
        return hover;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An object of another PageTab implementation is never equal here, even with the same
        // name; PagePlacement avoids this by comparing names directly.
        if (!(o instanceof SimplePageTab)) {
            return false;
        }

        SimplePageTab that = (SimplePageTab) o;

        // Display and hover are ignored, so new SimplePageTab("view", "Other", "") equals
        // PageTab.DEFAULT.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getName();
    }
}
