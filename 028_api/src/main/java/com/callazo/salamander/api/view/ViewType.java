package com.callazo.salamander.api.view;

/**
 * Enumerates the kinds of views supported by the View rendering system.
 */
public enum ViewType {
    bacview1("bacview1"),
    bacview2("bacview2"),
    graphic("graphic"),
    equipmentTouch("equipmentTouch"),
    expressArea("expressArea");

    private String referenceName;

    ViewType(String referenceName) {
        this.referenceName = referenceName;
    }

    /**
     * Returns the reference name used by getViewType. For example, equipmentTouch.toString()
     * returns "equipmentTouch", and getViewType maps that back to equipmentTouch.
     */
    public String toString() {
        return referenceName;
    }

    /**
     * Gets ViewType from a reference name.
     * @param referenceName - a constant string identifying name associated with a view type
     * @return the matching ViewType, or null if none matches
     */
    public static ViewType getViewType(String referenceName) {
        // The literal comes first in each equals call, so a null referenceName falls through to
        // return null instead of throwing. Matching is case sensitive, so "Graphic" also gives
        // null. A new constant needs its own branch here as well.
        if ( "bacview1".equals(referenceName) ) {
            return bacview1;
        } else if ("bacview2".equals(referenceName)) {
            return bacview2;
        } else if ("graphic".equals(referenceName)) {
            return graphic;
        } else if ("equipmentTouch".equals(referenceName)) {
            return equipmentTouch;
        } else if ("expressArea".equals(referenceName) ) {
            return expressArea;
        } else {
            return null;
        }
    }

}
