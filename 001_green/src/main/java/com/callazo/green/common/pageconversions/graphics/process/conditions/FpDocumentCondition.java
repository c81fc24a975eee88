package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Document;

/**
 * Determines whether the given content is the root content of a document.
 */
public class FpDocumentCondition extends AbstractConversionCondition {

    /**
     * Checks whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     *
     * @return true if the parent of the given content is a document; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        // True for the root element, whose parent is the Document itself.
        return sourceContent.getParent() instanceof Document;
    }
}
