package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.Element;

/**
 * The <code>CSSPropertyHandler</code> performs the actual work of handling the conversion of a CSS property.
 */
interface CSSPropertyHandler
{
    /**
     * Handles the conversion of a CSS property into an equivalent output style property. Results always are
     * set in <code>cjvStyle</code> and nowhere else.
     * @param cjvStyle the <code>Element</code> that is being updated with the property value
     * @param propertyValue the property value from the CSS property
     */
    void handle(Element cjvStyle, String propertyValue);
}
