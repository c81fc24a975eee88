/*
 * Stores the trimmed text of an embedded style element as rules in the style manager, so later
 * style lookups can use them. No output element is created, so it asks for no parent and ignores
 * the one passed in.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import org.jdom.Content;
import org.jdom.Element;

public class StyleResponse extends AbstractConversionResponse
{
    protected Element determineParent(Content sourceContent, ProcessMemory pMemory)
    {
        return null;
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory pMemory)
    {
        Element sourceElement = (Element)sourceContent;

        String styleContent = sourceElement.getTextTrim();

        // An element holding only whitespace passes an empty string.
        pMemory.getStyleManager().storeRules(styleContent);
    }
}
