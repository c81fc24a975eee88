package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.config.RulePartConfigInfo;
import com.callazo.green.common.pageconversions.graphics.jdom.ElementAndTextFilter;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.ConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.Iterator;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

/**
 * <p/>
 * The AbstractConversionResponse class represents a common structure for
 * the majority of responses needed for the GQL-to-CJV conversion,
 * such as how every response MUST implement a process method.
 */
public abstract class AbstractConversionResponse implements ConversionResponse
{

    /**
     * The invoke method provides a common mechanism for
     * handling conversion responses.  It determines the parent
     * element of the conversion response output and passes
     * that information to the process method which will
     * actually handle the output.
     *
     * @param content - the source content to be processed
     * @param ruleManager - the IRuleManager implementation
     * that provides access to the required resources
     * @param memory - the memory associated with the processing of
     * this particular response
     */
    public void invoke(Content content, IRuleManager ruleManager, ProcessMemory memory)
    {
        // The parent is resolved before process runs, so a subclass sees the parent as it was when
        // this response was invoked, not after its own children change the context.
        Element parent = determineParent(content, memory);
        // Every subclass gets the same order, parent first and then process, so process never has
        // to look up its own parent.
        process(content, parent, ruleManager, memory);
    }

    /**
     * <p/>
     * determineParent() acquires the Element serving as the parent
     * of the child stored in the Content parameter.  This is
     * a pure virtual method and should be treated as such
     * in the subclasses.
     *
     * @param content - Content object to be processed
     * @param memory - ProcessMemory instance containing the information necessary to
     * perform the processing
     * @return Element containing the parent of the
     * child Content
     */
    protected abstract Element determineParent(Content content, ProcessMemory memory);

    /**
     * <p/>
     * The process method of AbstractConversionResponse represents
     * the way by which any and all response objects must be processed
     * within the system.  This is a pure virtual method and
     * should be treated as such in the subclasses.
     *
     * @param sourcecontent - the source content instance to be converted
     * @param parent - the parent Element of the content
     * @param ruleManager - the IRuleManager implementation
     * @param memory - the memory associated with the processing of
     * this particular response
     */
    protected abstract void process(Content sourcecontent, Element parent, IRuleManager ruleManager, ProcessMemory memory);

    /**
     * <p/>
     * Creates an element in the CircuitVision namespace.
     *
     * @param elementName the name of the element to create
     * @return Element with the specified name and namespace
     */
    protected Element createCjvElement(String elementName)
    {
        // Kept as a thin wrapper so responses build output elements through one place.
        return OutputElementUtilities.generateCjvElement(elementName);
    }

    /**
     * <p/>
     * Hook for responses that need information from their rule part
     * configuration.  This method is not pure virtual because not all
     * responses require it; by default it does nothing.
     *
     * @param response the container holding the response
     */
    public void init(RulePartConfigInfo response)
    {
        // do nothing
        // this is only used by some responses that extend this abstract class
    }

        /**
         * Adds the image only when a path is given; a null path adds nothing and raises nothing.
         */
        public void addImageChild(Element parentElement, String path, String imageElementName, ProcessMemory memory) 
    {
        try
        {
            if(path != null)
            {
                Element image = OutputElementUtilities.generateCjvElement(imageElementName);
                // The resource is handled before the image is attached, so a ConversionException
                // leaves the parent without a half-built image.
                memory.handleResource(path, image);
                parentElement.addContent(image);
            }
        }
        catch (ConversionException e)
        {
            // Only type 0 errors are downgraded to an audit message; any other type stops the
            // conversion as a runtime exception.
            if(e.getType() != ConversionException.RESOURCE_NOT_FOUND)
                throw new CJRuntimeException(e.getMessage());
            // The audit entry carries the parent's id, which may be null if the parent has no id
            // attribute.
            AuditManager.getInstance().addMessage(2, parentElement.getAttributeValue("id"), "error_processing_image", new Object[] {imageElementName, e});
        }
    }

                /**
                 * Hands each element and text child to the rule manager in document order; other
                 * content such as comments is skipped by the filter.
                 */
                protected void processAllChildren(Element sourceElement, IRuleManager ruleManager, ProcessMemory processMemory) 
    {
        List children = sourceElement.getContent(new ElementAndTextFilter());
        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            Content child = (Content)iterator.next();
            ruleManager.handle(child, processMemory);
        }
    }

}
