/*
 * Writes a CSS font size to the element's font-size attribute as a value produced by the Size
 * converter, and tells FontHandler whether a token is size-shaped.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.DataConversionException;
import org.jdom.Element;

class FontSizeHandler implements CSSPropertyHandler {

    private final Size sizeConverter = new Size();

    public void handle(Element cjvStyle, String propertyValue) {

        String cjvValue;

        propertyValue = propertyValue.trim();

        // Relative values are adjusted from the element's current integer font-size, so that
        // attribute must already be set; a non-integer value becomes an IllegalArgumentException
        // naming the element's id.
        if (sizeConverter.isRelativeSizeInfo(propertyValue)) {
            try {
                cjvValue = String.valueOf(sizeConverter.handleRelativeAdjustment(propertyValue,
                        cjvStyle.getAttribute("font-size").getIntValue()));
            } catch (DataConversionException e) {
                throw new IllegalArgumentException("Element " + cjvStyle.getAttributeValue("id") + " is invalid");
            }
        } else {
            cjvValue = String.valueOf(sizeConverter.unitSizeConversion(propertyValue));
        }

        cjvStyle.setAttribute("font-size", cjvValue);
    }

    /**
     * A token counts as a size if conversion does not throw or, failing that, if it ends with '%'.
     */
    boolean isFontSizeInfo(String propertyValue) {
        try {
            sizeConverter.unitSizeConversion(propertyValue);
            return true;
        } catch (Exception e) {
            return propertyValue.trim().endsWith("%");
        }
    }
}
