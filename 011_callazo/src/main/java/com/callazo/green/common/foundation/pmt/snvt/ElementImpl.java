/*
 * Stores a name key and an index, both set only by the constructor, and shows the key as its text.
 * It sorts by key alone, while equality and hashing use both key and index.
 */
package com.callazo.green.common.foundation.pmt.snvt;

public class ElementImpl implements Element {
    private String nameKey;
    private int index;

    public ElementImpl(String nameKey, int index) {
        this.nameKey = nameKey;
        this.index = index;
    }

    public String getNameKey() {
        return nameKey;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return nameKey;
    }

    // order elements by their name key
    @Override
    public int compareTo(Element element) {
        // Only the key is compared, so sorting treats elements that share a key as ties even when
        // equals tells them apart by index.
        return this.getNameKey().compareTo(element.getNameKey());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElementImpl element = (ElementImpl) o;

        if (index != element.index) return false;
        //noinspection RedundantIfStatement
        if (nameKey != null ? !nameKey.equals(element.nameKey) : element.nameKey != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null key counts as 0, then h*31 + index is taken; e.g. a key hash of 5 with index 2
        // gives 157.
        int result = nameKey != null ? nameKey.hashCode() : 0;
        result = 31 * result + index;
        return result;
    }
}
