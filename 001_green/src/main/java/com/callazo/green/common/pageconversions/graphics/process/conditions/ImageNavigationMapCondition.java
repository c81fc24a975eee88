package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content is an element with a usemap attribute and a sibling map.
 */
public class ImageNavigationMapCondition extends AbstractConversionCondition {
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
        String useMap = sourceElement.getAttributeValue("usemap");

        try {
        	// Without usemap, no sibling search is made. A map before the element is checked
        	// first, then one after; either is enough.
        	if (useMap != null) {
                Element previousSiblingMap = (Element) XPath.selectSingleNode(sourceElement, "preceding-sibling::*[local-name()='map']");
                if (previousSiblingMap != null) {
                	return true;
                }
                
                Element nextSiblingMap = (Element) XPath.selectSingleNode(sourceElement, "following-sibling::*[local-name()='map']");
                if (nextSiblingMap != null) {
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
