/*
 * Holds a page action's name, display text and hover text, fixed at construction; equals, hashCode
 * and toString all use the name alone.
 */
package com.callazo.green.addonsupport.web.pages.simple;

import com.callazo.green.addonsupport.web.pages.PageAction;

import org.jetbrains.annotations.NotNull;

/**
 * Simple {@link PageAction} implementation, compared by name.
 *
 */
public class SimplePageAction implements PageAction {
    private final String name;
    private final String display;
    private final String hover;

    public SimplePageAction(@NotNull String name, @NotNull String display, @NotNull String hover) {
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
        // instanceof also admits subclasses, so a subclass instance with the same name compares
        // equal.
        if (!(o instanceof SimplePageAction)) {
            return false;
        }

        SimplePageAction that = (SimplePageAction) o;

        // Display and hover text are ignored: new SimplePageAction("events", "Alarms", "Alarms")
        // equals any other SimplePageAction named events, whatever its texts.
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, matching the null branch in equals.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return getName();
    }
}
