/*
 * Handles a text container whose content may need an alignment-specific parent. It uses the
 * alignment name from its configuration, or "left" by default. determineAlignmentParent picks that
 * parent from the current context. Only when that choice differs from the current parent is one
 * parent context removed after the children are processed.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Enumeration;

import org.jdom.Content;
import org.jdom.Element;

public class AlignmentTextContainerResponse extends SimpleHtmlTextStyleTagResponse {
    /**
     * Held per response instance, so every element handled by this instance shares the configured
     * value.
     */
    private String alignment = "left";

    protected Element determineParent(Content sourceContent, ProcessMemory memory) {
        return memory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
        Element sourceElement = (Element) sourceContent;
        Element oldParent = parentElement;
        parentElement = determineAlignmentParent(parentElement, alignment, memory);

        // This is decided before processing because the decision must be made against the parent
        // that was current when processing started.
        boolean requiresFlow = !oldParent.equals(parentElement);
        super.process(sourceContent, parentElement, ruleManager, memory);

        if (requiresFlow)
            memory.removeParentContext();
    }

    @Override
    public void init(RulePartConfigInfo responsePart) {
        Enumeration paramNames  = responsePart.getInitParameterNames();

        while (paramNames.hasMoreElements())
        {
            String paramName = (String)paramNames.nextElement();
            // Only the first parameter named "alignment" is read and the loop stops there. Other
            // parameters are ignored, and without one the default stays.
            if ("alignment".equals(paramName)) {
                alignment = responsePart.getInitParameter(paramName);
                break;
            }
        }

    }
      
}
