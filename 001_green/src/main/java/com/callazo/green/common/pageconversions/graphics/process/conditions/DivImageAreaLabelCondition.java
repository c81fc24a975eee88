package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content is a div with an image area label.
 */
public class DivImageAreaLabelCondition extends AbstractConversionCondition {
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
            // Determine if the div has an image area label element as a direct child.
            if (sourceElement.getChild("imagearealabel", InputElementUtilities.GQL) != null) {
                return true;
            }

            // We didn't find anything. Check for nested image area labels.
            List elements = XPath.selectNodes(sourceElement, "descendant::*[local-name()='imagearealabel']");

            // Make sure that the closest containing div is the current div.
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                Element ialElement = (Element) iterator.next();

                // The first ancestor div returned must be this element for a nested label to
                // count.
                if (sourceElement.equals(XPath.selectSingleNode(ialElement, "ancestor::div[1]"))) {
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
