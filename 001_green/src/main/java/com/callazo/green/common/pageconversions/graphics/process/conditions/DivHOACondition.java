package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content is a div with an HOA control.
 */
public class DivHOACondition extends AbstractConversionCondition {
    /**
     * Gets a value indicating the whether the condition is met.
     *
     * @param source
     *      the source content to evaluate against
     * @return true if the condition is met; otherwise, false
     */
    public boolean isMet(Content source) {
        if (!(source instanceof Element)) {
            return false;
        }

        Element sourceElement = (Element) source;
        String value = sourceElement.getAttributeValue("symbol");

        try {
            // Determine if we have an HOA div.
            if (value != null && (value.indexOf("Hand") > -1)) {
                Element img = (Element) XPath.selectSingleNode(sourceElement, "descendant::img[contains(@src, 'hoa_panel')]");

                if (img != null) {
                    return true;
                }
            }
        }
        catch (JDOMException e) {
            return false;
        }

        return false;
    }
}
