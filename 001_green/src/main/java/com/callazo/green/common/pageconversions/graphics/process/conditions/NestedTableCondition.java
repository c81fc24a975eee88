package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public abstract class NestedTableCondition extends AbstractConversionCondition {
    /**
     * Determines whether the given content is met.
     *
     * @param sourceContent
     *            the content to evaluate
     * @return true if the given content is a table with a nested table in one of its cells; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        if (sourceContent instanceof Element) {
            Element sourceElement = (Element) sourceContent;

            if ("table".equals(InputElementUtilities.getExtendedElementName(sourceElement))) {
                try {
                    // The path only covers tables placed directly in tr/td; rows inside tbody or
                    // thead are not seen.
                    List innerTables = XPath.selectNodes(sourceElement, "tr/td/table");

                    return innerTables.size() > 0;
                } catch (JDOMException e) {
                    // we purposely ignore the error
                }
            }
        }
        // Also reached after an XPath error, which then yields false.
        return super.isMet(sourceContent);
    }
}
