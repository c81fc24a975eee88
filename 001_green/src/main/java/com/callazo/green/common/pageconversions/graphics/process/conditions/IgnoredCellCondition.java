package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Determines whether the given content is a table cell with a width that contains only a non-breaking space as text.
 */
public class IgnoredCellCondition extends AbstractConversionCondition {
    /**
     * Gets a value indicating whether the condition is met.
     *
     * @param sourceContent
     * 		the content to evaluate
     *
     * @return true if the condition is met; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        if (sourceContent instanceof Element) {
            Element element = (Element) sourceContent;

            // The cell text must be exactly one non-breaking space, character 160, with nothing
            // around it, and the cell needs a width attribute.
            return "td".equals(InputElementUtilities.getExtendedElementName(element)) &&
                    element.getText().equals(String.valueOf((char) 160)) &&
                    element.getAttribute("width") != null;
        }

        return false;
    }
}
