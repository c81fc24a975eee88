package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Converts nothing for an unrecognized element itself, but still passes its children on so they
 * can match other rules.
 */
public class PassthroughResponse extends AbstractConversionResponse {

    /**
     * Indicates the parent element to be used in processing content handled by this rule.
     * This element must exist in the current output tree.  In this case, since we are not
     * dealing with this element at all, we will ignore this.
     *
     * @param sourceContent the jDOM element to be checked
     * @param pMemory       the memory used in processing the document - always ignored, result tree
     *                      is not modified
     * @return the parent to use when handling this element
     */
    @Override
    protected Element determineParent(Content sourceContent, ProcessMemory pMemory) {
        return null;
    }


    /**
     * Processes the source element by recording it as an unknown element and passing its
     * children on for processing; the element itself is not converted.
     *
     * @param sourceContent The element to be processed
     * @param parentElement the parent of the element being processed - will always be null for this instance
     * @param ruleManager   the RuleManager that is processing this response
     * @param memory        the process memory to be transferred to all processing
     */
    @Override
    protected void process(Content sourceContent, Element parentElement,
                           IRuleManager ruleManager, ProcessMemory memory) {

        Element sourceElement = (Element) sourceContent;
        // A level 3 audit entry records the element name, and the children are then processed.
        AuditManager.getInstance().addMessage(3,
                "graphics_conversion_unknown_element_processed", new Object[]{InputElementUtilities.getExtendedElementName(sourceElement)});

        // we want to process the children of this element, as they may have rules associated with them
        processAllChildren(sourceElement, ruleManager, memory);
    }

}
