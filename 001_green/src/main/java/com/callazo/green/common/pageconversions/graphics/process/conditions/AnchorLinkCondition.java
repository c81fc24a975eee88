package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.Enumeration;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

/**
 * Determines whether the given content is an anchor link.
 */
public class AnchorLinkCondition extends AbstractConversionCondition {
    // whether to check if the href is scripted
    private boolean checkScripted = false;

    /**
     * Checks whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     *
     * @return true if the given content is anchor link; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        if (sourceContent instanceof Element) {
            Element sourceElement = (Element) sourceContent;
            Attribute href = sourceElement.getAttribute("href");

            // we know that we have an HTML anchor tag based on whether there's a valid href
            return "a".equals(InputElementUtilities.getExtendedElementName(sourceElement)) &&
                    href != null &&
                    (!checkScripted || isHrefScripted(href));
        }
        return false;
    }

    /**
     * Determines whether a given href attribute is scripted.
     *
     * @param href
     *          the href attribute to check
     *
     * @return true if href is scripted; otherwise, false
     */
    private boolean isHrefScripted(Attribute href) {
        String hrefValue = href.getValue();
        return hrefValue.toLowerCase().startsWith("javascript:");
    }

    /**
     * Initializes the condition.
     *
     * @param conditionPart
     *          the rule part config info for the condition
     */
    public void init(RulePartConfigInfo conditionPart) {
        // Only the check-scripted parameter is read; other names are ignored, and any value except
        // "true" in any case turns the check off.
        Enumeration parametersNames = conditionPart.getInitParameterNames();

        while (parametersNames.hasMoreElements()) {
            String paramName = (String) parametersNames.nextElement();
            if ("check-scripted".equals(paramName)) {
                this.checkScripted = "true".equalsIgnoreCase(conditionPart.getInitParameter(paramName));
            }
        }
    }
}
