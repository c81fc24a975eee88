/*
 * Turns a source image element into an output image element under the current parent context. It
 * copies the size, resolves src into a resource, adds any mouse-over image, and applies a
 * conditional tied to the HTML id. The image is attached to the parent before src is resolved. An
 * unfound resource or a missing src therefore detaches it again and records an audit message
 * instead of failing the conversion. Any other conversion error stops processing.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

public class ImageResponse extends AbstractConversionResponse
{
    protected Element determineParent(Content sourceContent, ProcessMemory pMemory)
    {
        return pMemory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory pMemory)
    {
        Element image = createCjvElement("image");
        // Attaching first means each failure path below has to detach the image again, which
        // warnAndRemoveImage does.
        parentElement.addContent(image);
        image.setAttribute("original-image-name", ""); // set but left blank
        //next fix the id attribute....
        image.setAttribute("id", OutputElementUtilities.generateId("image"));

        //copy over the size
        Element sourceElement = (Element)sourceContent;
        Attribute height = sourceElement.getAttribute("height");
        Attribute width = sourceElement.getAttribute("width");

        // When the parent has a matching dimension, the value is converted against it. Otherwise
        // the single-argument conversion is used. Height and width are handled independently, so
        // an image may get one without the other.
        if (height != null)
        {
            Attribute parentHeightAttr = parentElement.getAttribute("height");
            if (parentHeightAttr != null)
                image.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue(), parentHeightAttr.getValue())));
            else
                image.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue())));
        }

        if (width != null)
        {
            Attribute parentWidthAttr = parentElement.getAttribute("width");
            if (parentWidthAttr != null)
                image.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue(), parentWidthAttr.getValue())));
            else
                image.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue())));
        }

        // Records whether the image was detached, so the conditional at the end is not applied to
        // an element that is no longer in the output tree.
        boolean imageRemoved = false;
        Attribute src = sourceElement.getAttribute("src");
        if (src != null)
        {
            try
            {
                pMemory.handleResource(src.getValue(), image);
            }
            catch (ConversionException e)
            {
                // Other error types are rethrown unchecked with only the message, so the exception
                // type and cause are not carried on.
                if (e.getType() != ConversionException.RESOURCE_NOT_FOUND)
                    throw new CJRuntimeException(e.getMessage());
                imageRemoved = warnAndRemoveImage(parentElement, image, e);
            }
        }
        else
        {
            // A missing src is treated like an unfound resource. The image is removed, and the
            // audit message carries a missing-attribute exception naming src.
            imageRemoved = warnAndRemoveImage(parentElement, image, new ConversionException(ConversionException.MISSING_ATTRIBUTE, "src"));
        }

        //handle the onmouseover attribute....
        String mouseOver = sourceElement.getAttributeValue("onmouseover");
        if (mouseOver != null)
        {
            final String DEF_DEF = "this.src='";
            int start = mouseOver.indexOf(DEF_DEF);
            // Takes the URL out of a script such as "this.src='a.gif'": the text starts after the
            // 10-character prefix and ends at the next quote, so substring(10, 15) gives "a.gif".
            // Without the prefix, the whole attribute value is used.
            if (start > -1)
            {
                int end = mouseOver.indexOf("'", start + DEF_DEF.length());
                if (end > -1)
                    mouseOver = mouseOver.substring(start + DEF_DEF.length(), end);
                else
                    mouseOver = mouseOver.substring(start + DEF_DEF.length());
            }

            // Whichever text remains, either the extracted URL or the whole attribute value,
            // becomes the over-image child of this image.
            addImageChild(image, mouseOver, "over-image", pMemory);
        }

        String htmlId = sourceElement.getAttributeValue("id");

        if (!imageRemoved && htmlId != null)
            pMemory.applyConditional(htmlId, image);
    }

    /**
     * Detaches the image and records an audit message carrying the exception. It returns true in
     * every case, so callers can assign the result straight to their removed flag.
     */
    private boolean warnAndRemoveImage(Element parentElement, Element image, ConversionException e)
    {
        parentElement.removeContent(image);

        AuditManager.getInstance().addMessage(2, "could_not_output_image", new Object[]{e});
        return true;
    }
}
