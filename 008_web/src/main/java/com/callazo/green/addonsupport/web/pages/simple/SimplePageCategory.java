package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageCategory;

import org.jetbrains.annotations.NotNull;

/**
 * A PageCategory given by a name and the text shown for it; equal when the names are.
 */
public class SimplePageCategory implements PageCategory {
    private final String name;
    private final String display;

    public SimplePageCategory(@NotNull String name, @NotNull String display) {
        this.name = name;
        this.display = display;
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
    public boolean equals(Object o) {
        // Equality and hash go by name only, so categories that differ just in display text are
        // the same key in a set or map.
        return this == o || o instanceof SimplePageCategory && name.equals(((SimplePageCategory) o).name);
    }

    @Override
    public int hashCode() {
        // This must stay consistent with equals, which compares names alone.
        return name.hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }
}
