/*
 * Places a block-like HTML text container among its siblings by padding it with up to two
 * line-break elements on each side. Styling and content are delegated to the simple text style
 * response. Leading breaks are added only when the element is not the first element-or-text
 * sibling, and fewer are added when the output already ends in breaks. A center or right alignment
 * may open a flow layout, which is pushed as parent context and popped at the end.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.jdom.ElementAndTextFilter;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

public class LinePaddedHtmlTextContainerResponse extends SimpleHtmlTextStyleTagResponse
{
    protected Element determineParent(Content sourceContent, ProcessMemory memory)
    {
        return memory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element) sourceContent;
        Element sourceParent = (Element) sourceElement.getParent();

        // Position is counted among element and text children only, so comments and other content
        // do not make an element look non-first or non-last.
        List viewableContent = sourceParent.getContent(new ElementAndTextFilter());
        int elementIndex = viewableContent.indexOf(sourceElement);

        Attribute align = sourceElement.getAttribute("align");

        boolean requiresFlow = false;
        int prependLineBreakCount = 0;

        // The two leading breaks are reduced by what the output already ends with. No output gives
        // 0. One trailing break after a non-break gives 1. Two trailing breaks give 0, and a lone
        // break as the only child also gives 0.
        if (elementIndex > 0) //0 indexed, so this is check "is not first"
        {
            prependLineBreakCount = 2;

            int currentOutputPeerCount = parentElement.getContentSize();
            if (currentOutputPeerCount == 0)
                prependLineBreakCount = 0;
            else
            {
                //get the last of what has been created in the parent
                //and if it is a line break, then decrement
                Element lastOutputChild = (Element) parentElement.getContent(currentOutputPeerCount - 1);
                if (isOutputElementLineBreak(lastOutputChild))
                {
                    prependLineBreakCount = 1;
                    if (currentOutputPeerCount > 1)
                    {
                        lastOutputChild = (Element) parentElement.getContent(currentOutputPeerCount - 2);
                        if (isOutputElementLineBreak(lastOutputChild))
                            prependLineBreakCount = 0;
                    }
                    else
                        prependLineBreakCount = 0; //nothing there...so nothing to do
                }
            }
        }

        if (align != null)
        {
            String alignment = align.getValue().toLowerCase();
            Element oldParent = parentElement;
            // The break count was worked out from the original parent, but the breaks below go
            // into whichever parent this returns, such as a fresh flow layout.
            parentElement = determineAlignmentParent(parentElement, alignment, memory);
            // A different element means a flow was created and pushed as parent context. That
            // context must be popped once processing ends.
            requiresFlow = !oldParent.equals(parentElement);
        }

        handleAppendingLineBreaks(prependLineBreakCount, parentElement);
        super.process(sourceContent, parentElement, ruleManager, memory);

        //tail handling
        if (elementIndex < (viewableContent.size() - 1)) //0 indexed, so this is "is not last"
            handleAppendingLineBreaks(2, parentElement);

        if (requiresFlow)
            memory.removeParentContext();
    }

    private boolean isOutputElementLineBreak(Element element)
    {
        return "line-break".equals(element.getName());
    }

    private void handleAppendingLineBreaks(int appendLineBreakCount, Element parentElement)
    {
        for (int i = 0; i < appendLineBreakCount; i++)
        {
            parentElement.addContent(createCjvElement("line-break"));
        }
    }
}
