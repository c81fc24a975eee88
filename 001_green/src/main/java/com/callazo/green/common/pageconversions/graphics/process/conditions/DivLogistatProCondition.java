package com.callazo.green.common.pageconversions.graphics.process.conditions;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Determines whether the given content contains a logistat include and exactly two scriptlets.
 */
public class DivLogistatProCondition extends AbstractConversionCondition {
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
            List scriptlets = XPath.selectNodes(sourceElement, "descendant::*[local-name()='scriptlet']");

            // Exactly two scriptlets are required; one or three fail, even with a logistat include
            // present.
            if (scriptlets.size() != 2) {
                return false;
            }

            // The include may sit at any depth and in any namespace, since only the local name is
            // compared.
            Element include = (Element) XPath.selectSingleNode(sourceElement, "descendant::*[local-name()='logistat_include']");
            if (include == null) {
                return false;
            }

            return true;
        }
        catch (JDOMException e) {
            return false;
        }
    }
}
