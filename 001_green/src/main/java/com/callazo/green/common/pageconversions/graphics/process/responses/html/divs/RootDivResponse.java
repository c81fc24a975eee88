package com.callazo.green.common.pageconversions.graphics.process.responses.html.divs;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.DivResponse;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Represents an initial handler for the root div element that will be created in the graphic.
 * This is strictly for providing a region for the div child elements to be added to.
 */
public class RootDivResponse extends DivResponse
{
    /**
     * Adds a region to the hierarchy and processes the div's children with that region as their parent context.
     * <br/><br/>
     * @param content   the (DIV) Content being processed
     * @param parent    the parent Element to add converted content to
     * @param manager   the current IRuleManager to be used for resolving tag responses
     * @param memory    the ProcessMemory for this conversion
     */
    protected void process(final Content content, final Element parent, final IRuleManager manager, final ProcessMemory memory)
    {
        final Element rootDiv = (Element) content;
        final Element outerRegion = createOuterRegion(rootDiv, memory);
        parent.addContent(outerRegion);

        // The region becomes the parent context for the children, so that nested content is added
        // inside it and not beside it.
        memory.addParentContext(outerRegion);
        processDivChildren(rootDiv, manager, memory);
        // This pops the context pushed above, and it must stay paired with that push or later
        // siblings would be placed inside this region.
        memory.removeParentContext();
    }
}
