package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageInstance;

import org.jetbrains.annotations.NotNull;

/**
 * A PageInstance given by a name and the text shown for it; equal when the names are.
 */
public class SimplePageInstance implements PageInstance {
    private final String name;
    private final String display;

    public SimplePageInstance(@NotNull String name, @NotNull String display) {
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
        // Equality and hash go by name only, so instances that differ just in display text are the
        // same key in a set or map.
        return this == o || o instanceof SimplePageInstance && name.equals(((SimplePageInstance) o).name);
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
