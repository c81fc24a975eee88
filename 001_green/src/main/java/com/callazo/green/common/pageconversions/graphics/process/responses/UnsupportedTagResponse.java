/*
 * Handles a source tag that has no conversion: it writes nothing to the output and only records a
 * level-2 audit message, keyed "unsupported_tag_used", that names the tag through
 * InputElementUtilities.getExtendedElementName.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Add an unsupported tag used audit message.
 *
 */
public class UnsupportedTagResponse extends AbstractConversionResponse {



    /**
     * No parent is chosen because process adds nothing to the output tree.
     */
    protected Element determineParent(Content sourceContent, ProcessMemory memory) {
        return null;
    }

    protected void process(Content sourceContent, Element outputElement, IRuleManager ruleManager, ProcessMemory memory) {
        Element sourceElement = (Element) sourceContent;
        AuditManager.getInstance().addMessage(2, "unsupported_tag_used",
                new Object[]{InputElementUtilities.getExtendedElementName(sourceElement)});
    }
}
