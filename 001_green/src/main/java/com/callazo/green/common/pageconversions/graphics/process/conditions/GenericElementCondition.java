package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ConversionCondition;

import java.util.Enumeration;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Determines whether the given content is an element of a certain element type.
 */
public class GenericElementCondition implements ConversionCondition {
    // the element type to compare
    private String type = null;

    // the namespace to compare the element type with
    private Namespace namespace = Namespace.NO_NAMESPACE;

    /**
     * Gets a value indicating whether the condition is met.
     *
     * @param sourceElement
     * 		the content to evaluate
     * @return true if the condition is met; otherwise, false
     */
    public boolean isMet(Content sourceElement) {
        // Compares extended names, so the same element name under a different namespace does not
        // match. With no name parameter, type stays null.
        return (sourceElement instanceof Element) &&
                InputElementUtilities.getExtendedElementName((Element) sourceElement)
                        .equals(InputElementUtilities.getExtendedElementName(namespace, type));
    }

    /**
     * Initializes the condition.
     *
     * @param conditionPart
     * 		the configuration part associated with this condition
     */
    public void init(RulePartConfigInfo conditionPart) {
        Enumeration parametersNames = conditionPart.getInitParameterNames();

        while (parametersNames.hasMoreElements()) {
            String paramName = (String) parametersNames.nextElement();

            if (paramName.equals("name")) {
                this.type = conditionPart.getInitParameter(paramName);
            }
            else if (paramName.equals("namespace-prefix")) {
                // Without a namespace-prefix parameter, the element is compared with no namespace.
                this.namespace = InputElementUtilities.getNamespace(conditionPart.getInitParameter(paramName));
            }
        }
    }
}
