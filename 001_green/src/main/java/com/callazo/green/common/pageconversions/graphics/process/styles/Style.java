package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.HashMap;
import java.util.Map;

/**
 * The Style class is for Generic Styles (those without name starting with .) that use no Wildcards
 * Takes in a Map and copies it to serve as its own
 */
class Style extends AbstractStyle {

    /**
     * Keeps its own copy of the properties, so later changes to the caller's map are not seen
     * here.
     */
    private final Map properties = new HashMap();

    Style(final String name, Map properties) {
        super(name);
        this.properties.putAll(properties);
    }

    Style(Style old) {
        this(old.name, old.properties);
    }

    /**
     * Returns the live internal map; a caller's changes alter this style.
     */
    public Map getOutputPropertyMap() {
        return properties;
    }
}
