package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.Element;

/**
 *
 * Handler for CSS property values that do not have a vector in CJV. This value can be used
 * to indicate that the property should be ignored.
 *
 */

class OmittedPropertyHandler implements CSSPropertyHandler {

    private final String cssProperty;

    OmittedPropertyHandler(String cssProperty) {
        // The property name is only stored and is never read here.
        this.cssProperty = cssProperty;
    }

    public void handle(Element cjvStyle, String propertyValue) {
        //ok to do nothing
    }
}
