package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.maps.ColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

/**
 * <p/>
 * DivColorMapResponse is responsible for converting the various elements enclosed within
 * the color-map tag, including any gql-imagearealabel tags.
 */
public class DivColorMapResponse extends DivResponse
{

    public static final String TOP = "top";

    /**
     * {@inheritDoc}
     */
    protected void process(Content sourcecontent, Element parent, IRuleManager ruleManager, ProcessMemory memory)
    {
        // A fresh manager per color map, so map state from an earlier color map never carries
        // over.
        IColorMapManager colorMapManager = new ColorMapManager();
        memory.setColorMapManager(colorMapManager);
        Element sourceElement = (Element) sourcecontent;

        // contains code to fix the case where we have a div with no top or left
        // this is a case where there is a container with absolute location on the page
        // but the internal container is a color map that set all its children to absolute positions
        //  hence we must modify the container so that the internal container has valid positions.
        Map styleAttribute = StyleUtilities.parsePropertyString(sourceElement.getAttributeValue("style"));
        if(styleAttribute != null)
        {
            Object yIndex = styleAttribute.get(TOP);
            Object xIndex = styleAttribute.get("left");
            if((yIndex == null) && (xIndex == null))
            {
                // find the enclosing region; the div has no location so give it the region's position
                Element parentRegion = memory.findParentContext("region");
                // Without a region there is no position to borrow, so the whole color map is
                // skipped.
                if(parentRegion == null)
                {
                    AuditManager.getInstance().addMessage(2,"A_Div_element_that_has_no_top_and_left");
                    return;
                }
                String style = sourceElement.getAttributeValue("style");
                StringBuffer buf = new StringBuffer();
                buf.append("left");
                buf.append(":");
                buf.append(parentRegion.getAttributeValue("x-position"));
                buf.append("; ");

                buf.append(TOP);
                buf.append(":");
                buf.append(parentRegion.getAttributeValue("y-position"));
                buf.append("; ");

                // The borrowed left and top come first and the original style follows; for style
                // "width:10" the result reads "left:X; top:Y; width:10".
                buf.append(style);
                sourceElement.setAttribute("style", buf.toString());
            }
        }

        Element region = createOuterRegion(sourceElement, memory);
        parent.addContent(region);
        // Three contexts are pushed in order, region, color map and source image, and must be
        // popped in reverse below.
        memory.addParentContext(region);

        Element colorMap = createCjvElement("color-map");
        String id = OutputElementUtilities.generateId("image");
        colorMap.setAttribute("id", id);
        region.addContent(colorMap);

        colorMapManager.setColorMapId(id);

        memory.addParentContext(colorMap); // save off parent, which is the color map
        Element mapSourceImage = createCjvElement("map-source-image");
        colorMap.addContent(mapSourceImage);

        memory.addParentContext(mapSourceImage);

        try
        {
            processAllChildren(sourceElement, ruleManager, memory); // handles children, including any gql-imagearealabel tags
        }
        catch (Exception e)
        {
            // something went wrong with the colormap, don't put it into the output file
            AuditManager.getInstance().addMessage(3, colorMap.getAttributeValue("id"), "Error_converting_color_map", new String[] {e.getMessage()});
            // A failing child drops only the color map; the region stays in the output.
            region.removeContent(colorMap);
        }

        // now that we have all the Color Map elements. We must translate the mapInfo info into mapassociation rules.
        if(!colorMapManager.createMapAssocForMapInfoAttributeItems(memory.retrieveParentContext()))
        {
            AuditManager.getInstance().addMessage(2, colorMap.getAttributeValue("id"), "An_expression_in_the_mapinfo_attribute_is_invalid",null);
        }

        // Pops the map source image, so the color map is the current parent when the map image is
        // added.
        memory.removeParentContext(); // removes the map source image element off the stack

        // create the map image when the color map manager has script block text
        if(colorMapManager.getScriptBlockText() != null)
        {
            Element mapImage = createCjvElement("map-image");
            memory.retrieveParentContext().addContent(mapImage);
            colorMapManager.createMapColorRegion(mapImage);
        }
        // These two pops balance the region and color map pushes; return paths above push nothing.
        memory.removeParentContext(); // remove colormap element
        memory.removeParentContext(); // remove region element
    }

}
