package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.html.divs.RootDivResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.EmptyStackException;
import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

/**
 * <p/>
 * DivImageAreaLabelResponse ensures that any gql-imagearealabel
 * encountered during the conversion is processed accordingly,
 * such as to be a child of a color-map or to at least be
 * in the area that may contain a color-map.
 */
public class DivImageAreaLabelResponse extends DivResponse
{

    /**
     * {@inheritDoc}
     */
    protected void process(Content sourcecontent, Element parent, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element) sourcecontent;

        // Without any parent context there is no color map to attach to, so the label is handled
        // as a root div.
        if (!memory.hasParentContext())
        {
            // temporary error! 
            AuditManager.getInstance().addMessage(2, "ImageAreaLabel_found_in_an_unexpected_location");
            // kludge to keep from blowing up while processing!
            new RootDivResponse().invoke(sourcecontent, ruleManager, memory);
            return;
        }

        Map styleAttribute = StyleUtilities.parsePropertyString(sourceElement.getAttributeValue("style"));
        // if style information is not found then we have to have an error
        if (styleAttribute == null)
        {
            AuditManager.getInstance().addMessage(2, "ImageAreaLabel_style_information_is_not_found");
           return;
        }
        Object height = styleAttribute.get("height");
        Object width = styleAttribute.get("width");
        Object yIndex = styleAttribute.get(DivColorMapResponse.TOP);
        Object xIndex = styleAttribute.get("left");
        // All four of height, width, top and left are needed to place the map link; missing any
        // skips the label.
        if ((height == null) || (width == null) || (yIndex == null) || (xIndex == null))
        {
            AuditManager.getInstance().addMessage(2, "ImageAreaLabel_style_information_is_not_found");
            return;
        }

        // The current context is expected to be the map source image, whose parent is the color
        // map.
        Element expectedColorMapAncestor = (Element) memory.retrieveParentContext().getParent();

        if (!"color-map".equals(expectedColorMapAncestor.getName()))
        {
            // the map link is only added when it is contained in a color map
            AuditManager.getInstance().addMessage(2, "ImageAreaLabel_found_in_an_unexpected_location");
            // kludge to keep from blowing up during processing!
            new RootDivResponse().invoke(sourcecontent, ruleManager, memory);
            return;
        }


        Element mapLink = createCjvElement("map-link");
        expectedColorMapAncestor.addContent(mapLink);
        // Pushed so the label's children are placed inside the map link; popped at the end on
        // every path past this point.
        memory.addParentContext(mapLink);

        int heightValue = StyleUtilities.convertUnits(height.toString());
        int widthValue = StyleUtilities.convertUnits(width.toString());
        int yOffsetValue = StyleUtilities.convertUnits(yIndex.toString());
        int xOffsetValue = StyleUtilities.convertUnits(xIndex.toString());

        // set attribute values
        mapLink.setAttribute("height", String.valueOf(heightValue));
        mapLink.setAttribute("width", String.valueOf(widthValue));
        mapLink.setAttribute("y-position", String.valueOf(yOffsetValue));
        mapLink.setAttribute("x-position", String.valueOf(xOffsetValue));

        // must ensure that any exceptions during processing
        // do not keep this map link from being added
        try
        {
            // Children are converted only when a parent context exists.
            memory.retrieveParentContext(); // throws EmptyStackException when there is no parent context
            
            processAllChildren(sourceElement, ruleManager, memory);
        }
        catch (EmptyStackException e)
        {
            String labelText = null;
            Element ial = sourceElement.getChild("imagearealabel", InputElementUtilities.GQL);
            if(ial != null)
                labelText = ial.getAttributeValue("labeltext");
            if(labelText != null)
                AuditManager.getInstance().addMessage(2, "Image_area_label_found_outside_the_bounds_of_a_colormap", new String[]{labelText});
            else
                AuditManager.getInstance().addMessage(2, "Image_area_label_found_outside_the_bounds_of_a_colormap2");
        }
        catch (Exception e)
        {
            AuditManager.getInstance().addMessage(2,
                    memory.retrieveParentContext().getAttributeValue("id"),
                    "Error_converting_image_area_label_for_colormap", new String[] {e.getMessage()});
        }
        // Balances the map link push whether or not the children converted.
        memory.removeParentContext();
    }

}
