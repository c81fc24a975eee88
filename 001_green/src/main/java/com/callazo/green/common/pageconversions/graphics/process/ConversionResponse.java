/*
 * Contract for a rule's action: after init configures it, invoke handles one source node using the
 * rule manager and the shared process memory.
 */
package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;

import org.jdom.Content;

public interface ConversionResponse  {
    void invoke(Content input, IRuleManager ruleManager, ProcessMemory memory);
    void init(RulePartConfigInfo configInfo);
}
