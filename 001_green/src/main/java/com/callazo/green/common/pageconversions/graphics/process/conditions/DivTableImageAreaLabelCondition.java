package com.callazo.green.common.pageconversions.graphics.process.conditions;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content is a div with a table with an image area label.
 */
public class DivTableImageAreaLabelCondition extends AbstractConversionCondition {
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
            // We pretty much have to check for nested ones.
            List elements = XPath.selectNodes(sourceElement, "descendant::*[local-name()='imagearealabel']");

            // Make sure that the closest containing div for the image area label
            // is the current div AND for the current table is the current div.
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                Element ialElement = (Element) iterator.next();
                Element ancestorDiv = (Element) XPath.selectSingleNode(ialElement, "ancestor::div[1]");

                // Both the label and the first table found inside this div must have this div as
                // their first ancestor div.
                if (sourceElement.equals(ancestorDiv)) {
                    Element table = (Element) XPath.selectSingleNode(ancestorDiv, "descendant::table");

                    if (table != null) {
                        if (ancestorDiv.equals((Element) XPath.selectSingleNode(table, "ancestor::div[1]"))) {
                            return true;
                        }
                    }
                }
            }
        }
        catch (JDOMException e) {
            return false;
        }

        return false;
    }
}
