/*
 * Pairs a display title with a value; toString returns the title, so anything that renders objects
 * through toString shows the title.
 */
package com.callazo.green.common.dluux;

public class TitleValuePair {
    protected String title;
    protected String value;

    /**
     * Empty strings rather than nulls, so getValue and getTitle are never null for this
     * constructor.
     */
    public TitleValuePair() {
        this.value = "";
        this.title = "";
    }

    public TitleValuePair(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public String toString() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Takes a TitleValuePair, so it overloads rather than overrides Object.equals; calls made
     * through an Object reference use identity. Both title and value must match.
     */
    public boolean equals(TitleValuePair value) {
        if (value != null) {
            if (getValue().equals(value.getValue()) &&
                    getTitle().equals(value.getTitle())) {
                return true;
            }
        }
        return false;
    }


}
