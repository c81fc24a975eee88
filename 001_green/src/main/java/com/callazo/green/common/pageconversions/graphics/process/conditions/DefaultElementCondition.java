package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Determines whether the given content is an element.
 */
public class DefaultElementCondition extends AbstractConversionCondition {
    /**
     * Checks whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     *
     * @return true if the given content is an element; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        // Matches any element regardless of name, so it suits a catch-all rule placed after more
        // specific ones.
        return sourceContent instanceof Element;
    }
}
