package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.process.ConversionCondition;

import org.jdom.Content;

/**
 * The abstract implementation of a conversion rule condition.
 */
public abstract class AbstractConversionCondition implements ConversionCondition {
    /**
     * Initializes the condition.
     *
     * @param conditionPart
     * 		the configuration part associated with this condition
     */
    public void init(RulePartConfigInfo conditionPart) {
    }

    /**
     * Gets a value indicating the whether the condition is met.
     *
     * @param sourceContent
     * 		the source content to evaluate against
     * @return true if the condition is met; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        // Returning false by default means a subclass that does not override this method never
        // matches anything.
        return false;
    }
}
