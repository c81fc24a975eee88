/*
 * Base for responses that turn a source div into an output region element attached under the
 * screen element held in ProcessMemory. createRegion reads the div's inline height, width, top and
 * left, converts them with StyleUtilities and writes them as region attributes. createOuterRegion
 * then shifts that position by the enclosing region found in the parent context, and applies any
 * conditional registered under the div's id. processDivChildren places the processing of the div's
 * children between pushes of the div's element, style and class info to the style manager and the
 * matching removals.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Element;

// Super class for conversion of divs.
public abstract class DivResponse extends AbstractConversionResponse {

    /**
     * Every div output is attached to the screen element from memory, whatever the source
     * element's own parent is.
     */
    @Override
    protected Element determineParent(Content sourceContent, ProcessMemory pMemory) {
        return pMemory.getScreenElement();
    }

    /**
     * Builds a region with a generated id and reflow layout. When the style attribute parses to a
     * map, a missing height or width defaults to 50 and a missing top or left defaults to 0, and
     * each value is passed through convertUnits. A div lacking both top and left is rejected with
     * a NullPointerException. When parsing yields null, no size or position attributes are set.
     */
    private Element createRegion(Element div) {
        Element region = createCjvElement("region");
        region.setAttribute("id", OutputElementUtilities.generateId("region"));
        region.setAttribute("layout", "reflow");
        Map styleAttribute = StyleUtilities.parsePropertyString(div.getAttributeValue("style"));
        if(styleAttribute != null){
            Object height = styleAttribute.get("height");
            Object width = styleAttribute.get("width");
            Object yIndex = styleAttribute.get("top");
            Object xIndex = styleAttribute.get("left");

            if(height == null){
                height = "50";
            }
            if(width == null){
                width = "50";
            }
            if(xIndex == null && yIndex == null){
                throw new NullPointerException("A DIV element does not have valid values for top and left attributes.");
            }
            if(xIndex == null){
                xIndex = "0";
            }
            if(yIndex == null){
                yIndex = "0";
            }
            region.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.toString())));
            region.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.toString())));
            region.setAttribute("y-position", String.valueOf(StyleUtilities.convertUnits(yIndex.toString())));
            region.setAttribute("x-position", String.valueOf(StyleUtilities.convertUnits(xIndex.toString())));
        }
        return region;
    }

    /**
     * The positions set by createRegion are relative to the enclosing region. When a region parent
     * context exists, that region's x and y are added, so a top of 10 inside a region at y 100
     * gives a y-position of 110.
     */
    protected Element createOuterRegion(Element div, ProcessMemory pMemory) {
        Element region = createRegion(div);
        if (pMemory.hasParentContext()) {  
            Element currentOutputParent = pMemory.findParentContext("region");
            if (currentOutputParent != null){
                adjustForRelativePosition(region, currentOutputParent);
            }
        }
        // Only divs with an id can have a conditional applied to their region.
        String originalIdAttribute = div.getAttributeValue("id");
        if (originalIdAttribute !=null){
            pMemory.applyConditional(originalIdAttribute, region);
        }
        return region;
    }

    /**
     * Both regions must carry integer x-position and y-position attributes. A non-integer value
     * makes getIntValue throw, and that error is rethrown as an IllegalArgumentException.
     */
    private void adjustForRelativePosition(Element region, Element currentOutputParent) {
        try {
            region.setAttribute("y-position", String.valueOf(
                    region.getAttribute("y-position").getIntValue() +
                    currentOutputParent.getAttribute("y-position").getIntValue()
            ));
            region.setAttribute("x-position", String.valueOf(
                    region.getAttribute("x-position").getIntValue() +
                    currentOutputParent.getAttribute("x-position").getIntValue()
            ));
        } catch (DataConversionException e) {
            throw new IllegalArgumentException("Invalid regions supplied to adjustForRelativePosition");
        }
    }

    /**
     * Pushes the div's element info, then its style and class when present, and processes all
     * children under that context. It then calls removeComboInfo once for each push, in reverse
     * order, so pushes and removals stay balanced even when style or class is absent.
     */
    protected void processDivChildren(Element sourceElement, IRuleManager ruleManager, ProcessMemory processMemory) {
        IStyleManager styleManager = processMemory.getStyleManager();
        

        styleManager.pushElementInfo(sourceElement);

        String styleAttr = sourceElement.getAttributeValue("style");
        String classAttr = sourceElement.getAttributeValue("class");

        if(styleAttr != null) styleManager.pushStyleProperties(styleAttr);
        if(classAttr != null) styleManager.pushClassInfo(classAttr);
        
        processAllChildren(sourceElement, ruleManager, processMemory);
        
        if(classAttr != null) styleManager.removeComboInfo();
        if(styleAttr != null) styleManager.removeComboInfo();
        styleManager.removeComboInfo();
    }
}
