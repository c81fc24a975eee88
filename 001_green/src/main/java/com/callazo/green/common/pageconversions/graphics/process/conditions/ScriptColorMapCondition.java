package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content is a script with a color map.
 */
public class ScriptColorMapCondition extends AbstractConversionCondition {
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

        try {
            // A colormap must appear as an earlier sibling before the script text is examined.
            Element previousSiblingMap = (Element) XPath.selectSingleNode(sourceElement, "preceding-sibling::*[local-name()='colormap']");
            if (previousSiblingMap == null) {
            	return false;
            }
            
            String text = sourceElement.getText();
            // Only scripts whose text mentions processLightingValue match.
            if (text != null && text.indexOf("processLightingValue") > -1) {
            	return true;
            }
        }
        catch (JDOMException e) {
            return false;
        }

        return false;
    }
}
