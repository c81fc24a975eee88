/*
 * Handles an unsupported style tag by first running the unsupported-tag handling, then still
 * applying the tag as a simple text style on the same output element, so its content and styles
 * reach the output.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.UnsupportedTagResponse;

import org.jdom.Content;
import org.jdom.Element;

public class UnsupportedStyleTagResponse extends UnsupportedTagResponse
{
    /**
     * A separate instance kept only to reuse its process method.
     */
    private SimpleHtmlTextStyleTagResponse response = new SimpleHtmlTextStyleTagResponse();

    protected void process(Content sourceContent, Element outputElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        super.process(sourceContent, outputElement, ruleManager, memory);
        response.process(sourceContent, outputElement, ruleManager, memory);
    }
}
