package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content is a div with a color map.
 */
public class DivColorMapCondition extends AbstractConversionCondition {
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
            // Determine if we have a color map directly under the div.
            if (value != null && (value.indexOf("ColorMap") > -1) ||
                    sourceElement.getChild("colormap", InputElementUtilities.GQL) != null ||
                    (sourceElement.getChild("map") != null && sourceElement.getChild("img") != null)) {
                return true;
            }

            // We didn't find what we're looking for. Check for nested ones.
            List elements = XPath.selectNodes(sourceElement, "descendant::*[local-name()='colormap'] | descendant::map");

            // Make sure that the closest containing div is the current div.
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                Element mapElement = (Element) iterator.next();

                // ancestor::div[1] selects the nearest div, since the ancestor axis counts
                // positions in reverse document order.
                if (sourceElement.equals(XPath.selectSingleNode(mapElement, "ancestor::div[1]"))) {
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
