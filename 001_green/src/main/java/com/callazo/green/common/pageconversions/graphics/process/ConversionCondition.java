/*
 * Contract for a rule's test: init configures it from a rule part's settings, and isMet checks one
 * source node.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;

import org.jdom.Content;

public interface  ConversionCondition {
    boolean isMet(Content sourceContent);
    void init(RulePartConfigInfo configInfo);
}
