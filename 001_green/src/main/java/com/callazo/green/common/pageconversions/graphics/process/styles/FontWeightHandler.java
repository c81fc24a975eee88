/*
 * Maps CSS font-weight keywords and numeric weights onto the element's boolean bold attribute.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Arrays;
import java.util.List;

import org.jdom.Element;

class FontWeightHandler implements CSSPropertyHandler {

    private static List boldValues = Arrays.asList("bold", "bolder", "600", "700", "800", "900");
    private static  List normalValues = Arrays.asList("normal", "lighter", "100", "200", "300", "400", "500");

    /**
     * bold, bolder and weights 600 and up write true; any other value, even one outside both
     * lists, writes false, so FontHandler checks isValueFontWeight before each call.
     */
    public void handle(Element cjvStyle, String propertyValue) {
        String cjvBoldValue;
        
        if (boldValues.contains(propertyValue)) {
            cjvBoldValue = "true";
        } else {
            cjvBoldValue = "false";
        }
        
        cjvStyle.setAttribute("bold", cjvBoldValue);
    }

    boolean isValueFontWeight(String propertyValue) {
        return boldValues.contains(propertyValue) || normalValues.contains(propertyValue);
    }
}
