/*
 * Processes a no-break tag like any simple text style tag. When its content produced more than one
 * output child, it records an audit message with each new child's id.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

public class NoBreakTagResponse extends SimpleHtmlTextStyleTagResponse
{
    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        // JDOM returns the live content list, so its size after processing includes the children
        // just added.
        List outputChildren = parentElement.getContent();
        int originalSize = outputChildren.size();

        super.process(sourceContent, parentElement, ruleManager, memory);

        int afterProcessing = outputChildren.size();

        if (afterProcessing - originalSize > 1)
        {
            for (int i = originalSize; i < afterProcessing; i++)
            {
                AuditManager.getInstance().addMessage(2, ((Element) outputChildren.get(i)).getAttributeValue("id"), "no_break_wrapping_message", null);
            }
        }
    }
}
