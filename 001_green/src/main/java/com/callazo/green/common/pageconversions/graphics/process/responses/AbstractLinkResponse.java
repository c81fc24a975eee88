package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Link responses write into the current parent context rather than a parent of their own making.
 */
public abstract class AbstractLinkResponse extends AbstractConversionResponse
{

    protected Element determineParent(Content content, ProcessMemory memory)
    {
        return memory.retrieveParentContext();
    }

    /**
     * <p/>
     * Creates the link, converts the children of the source element and
     * makes every newly created output child refer to the link.
     *
     * @param sourcecontent - the source content instance to be converted
     * @param parent - the parent Element of the content
     * @param ruleManager - the IRuleManager implementation
     * @param memory - the memory associated with the processing of
     * this particular response
     */
    protected void process(Content sourcecontent, Element parent, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element) sourcecontent;

        try
        {
            // The link is built before any child is converted, so a failing link falls back to
            // plain child processing below.
            Element link = createLink(sourceElement, memory);
            String linkId = link.getAttributeValue("id");

            // This is the live content list of the parent, so its size grows as children are
            // converted and the two sizes mark exactly the new children.
            List outputChildren = parent.getContent();
            int beforeInputChildProcessing = outputChildren.size();
            processStyleAndChildren(sourcecontent, parent, ruleManager, memory);

            int afterInputChildProcessing = outputChildren.size();

            if (afterInputChildProcessing > beforeInputChildProcessing)
            {
                // Underlining is decided only for a single new child; with several, is-underlined
                // is never set.
                if (afterInputChildProcessing - beforeInputChildProcessing == 1) // only 1 child
                {
                    // The new child is the last one, at index size minus one; for 3 before and 4
                    // after, index 3.
                    Element transformedChild = (Element) outputChildren.get(afterInputChildProcessing - 1);
                    String styleId = transformedChild.getAttributeValue("style-idref");
                    String isUnderlined = "false";
                    if (styleId != null) // style found to check for underlined
                    {
                        // Assumes any style-idref names a known static trait; a missing one would
                        // fail on the next line.
                        Element outputStyle = memory.getStaticTraitElement(styleId);

                        String textDecorationValue = outputStyle.getAttributeValue("text-decoration");
                        if ("underline".equals(textDecorationValue))
                        {
                            isUnderlined = "true";
                        }
                    }

                    link.setAttribute("is-underlined", isUnderlined);
                }

                // The link is stored only when the children produced output, so an empty link
                // never reaches the output.
                memory.appendStaticTrait(link);
                addLinkIdReferenceToChildren(linkId, outputChildren.subList(beforeInputChildProcessing, afterInputChildProcessing));
            }
        }
        catch (ConversionException e)
        {
            AuditManager.getInstance().addMessage(2, e.getTypeKey(), new Object[] {e.getMessage()});
            // Children are still converted on failure, so their output appears without a link.
            processAllChildren(sourceElement, ruleManager, memory); // if the link fails, then simply process the children instead
        }
    }

    /**
     * <p/>
     * processStyleAndChildren() is responsible for gathering the style of the gql-hyperlink
     * and applying that style to all pertinent children, and then converting
     * all children of the gql-hyperlink.  These steps must be performed differently
     * for different link types, so each subclass implements this method.
     * @param content the Content to process
     * @param parent the parent Element of the Content
     * @param ruleManager the IRuleManager implementation
     * responsible for handling the children of the link
     * @param memory the ProcessMemory
     */
    protected abstract void processStyleAndChildren(Content content, Element parent, IRuleManager ruleManager, ProcessMemory memory);

    /**
     * <p/>
     * createLink() creates a link element to which the necessary attributes
     * are set.
     * @param sourceElement the source element
     * @param memory the ProcessMemory
     * @return Element containing a link with
     * any necessary attributes already applied
     * @throws com.callazo.green.common.pageconversions.graphics.ConversionException - if anything at all
     * goes wrong with the link creation
     */
    protected abstract Element createLink(Element sourceElement, ProcessMemory memory) throws ConversionException;

    /**
     * Descends into flow-layout elements and tags their content instead, so the link reaches the
     * real items; every child is assumed to be an Element.
     */
    private void addLinkIdReferenceToChildren(String linkId, List children)
    {
        Iterator iterator = children.iterator();
        while (iterator.hasNext())
        {
            Element childElement = (Element) iterator.next();

            if (childElement.getName().equals("flow-layout"))
            {
                addLinkIdReferenceToChildren(linkId, childElement.getContent());
            }
            else
            {
                childElement.setAttribute("link-idref", linkId);
            }

        }

    }

    /**
     * Gives a link element with a fresh generated id, which children later refer to through
     * link-idref.
     */
    protected Element createLinkShell()
    {
        Element link = createCjvElement("link");
        String linkId = OutputElementUtilities.generateId("link");
        link.setAttribute("id", linkId);
        return link;
    }
}
