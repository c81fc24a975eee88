package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Text;

/**
 * Determines whether the given content is text.
 */
public class DefaultTextCondition extends AbstractConversionCondition {
    /**
     * Checks whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     *
     * @return true if the given content is text; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        // Matches only Text nodes; comments, CDATA handled elsewhere and elements are rejected.
        return sourceContent instanceof Text;
    }
}
