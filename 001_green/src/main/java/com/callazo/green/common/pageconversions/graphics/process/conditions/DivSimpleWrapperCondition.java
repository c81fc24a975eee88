/*
 * Accepts any element whose inline style sets neither top nor left; the element name is never
 * checked, and an element without a style attribute passes.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

public class DivSimpleWrapperCondition extends AbstractConversionCondition {
    public boolean isMet(Content sourceContent) {
        if (sourceContent instanceof Element) {
            Element div = (Element) sourceContent;

            Attribute style = div.getAttribute("style");

            if (style != null) {
                Map styleProperties = StyleUtilities.parsePropertyString(style.getValue());

                // Either offset alone rejects the element, whatever the position value is; a style
                // that only declares width still passes.
                if (styleProperties.containsKey("top") || styleProperties.containsKey("left")) {
                    return false;
                }
            }

            return true;
        }

        // Non-element content falls through to the base condition, which returns false.
        return super.isMet(sourceContent);
    }
}
