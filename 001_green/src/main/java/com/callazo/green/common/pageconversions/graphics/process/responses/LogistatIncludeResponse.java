package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Content;
import org.jdom.Element;

/**
 * This handles a standalone logistat include by recording an audit message.
 */
public class LogistatIncludeResponse
        extends AbstractConversionResponse {

    /**
     * Indicates the parent element to be used in processing content handled by this rule.
     * In this case the result tree is not modified, so this will always be null.
     *
     * @param sourceContent the jDOM element to be checked
     * @param pMemory       the memory used in processing the document - always ignored, result tree
     *                      is not modified
     * @return the parent to use when handling this element
     */
    @Override
    protected Element determineParent(Content sourceContent, ProcessMemory pMemory) {
        // Returns null because this response leaves the result tree unchanged.
        return null;
    }

    @Override
    protected void process(Content sourceContent, Element parentElement,
                           IRuleManager ruleManager, ProcessMemory memory) {
        // Only a level 2 audit message is logged; the element is neither expanded nor converted.
        AuditManager.getInstance().addMessage(2, "Standalone_logistat_include_found");
    }

}
