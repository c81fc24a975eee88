package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Determines whether the given content is a link to a CSS style sheet.
 */
public class CSSStyleSheetCondition extends AbstractConversionCondition {
    /**
     * Checks whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     *
     * @return true if the given content is a link tag with a rel value of stylesheet and a type of text/css; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        if (sourceContent instanceof Element) {
            Element element = (Element) sourceContent;

            // Element name, rel and type must all match; rel and type ignore case, and a missing
            // attribute fails because equalsIgnoreCase returns false on null.
            return  "link".equals(InputElementUtilities.getExtendedElementName(element)) &&
                    "stylesheet".equalsIgnoreCase(element.getAttributeValue("rel")) &&
                    "text/css".equalsIgnoreCase(element.getAttributeValue("type"));
        }

        return false;
    }
}
