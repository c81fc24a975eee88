/*
 * Lists the view sizes; toString returns each constant's reference name, which equals its constant
 * name.
 */
package com.callazo.salamander.api.view;

/**
 * Enumeration defining possible sizes of a View.
 */

public enum ViewSize {
    small("small"),
    large("large"),
    custom("custom");

    private String referenceName;

    ViewSize(String referenceName) {
        this.referenceName = referenceName;
    }

    public String toString() {
        return referenceName;
    }

    public static ViewSize getViewSize(String referenceName) {
        // valueOf matches constant names, so getViewSize("large") returns large, while an unknown
        // name throws IllegalArgumentException rather than returning null.
        return ViewSize.valueOf(referenceName);
    }
}
