/*
 * Applies a GQL color map to the element currently on top of the parent context, which it treats
 * as the map's source image instead of creating a new element. It pins that image to position 0,0
 * and copies the converted height and width. It records the image's file name and registers the
 * image as a resource through ProcessMemory.handleResource. Last, it passes mapinfo, usemap and
 * usecolor to the memory's color map manager.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

/**
 * Color map responses.
 *
 */
public class ColorMapResponse extends AbstractConversionResponse {

    /**
     * @inheritDoc
     */
    protected Element determineParent(Content sourceElement, ProcessMemory memory) {
        // determineParent and process both read the parent context, so the element written to is
        // the one that is current when this response runs.
        return memory.retrieveParentContext();
    }

    /**
     * @inheritDoc
     */
    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element mapSourceImage = memory.retrieveParentContext();
        IColorMapManager colorMapManager = memory.getColorMapManager();
        mapSourceImage.setAttribute("x-position", "0");
        mapSourceImage.setAttribute("y-position", "0");

        Element sourceElement = (Element) sourceContent;

        Attribute theimg = sourceElement.getAttribute("theimg");
        Attribute height = sourceElement.getAttribute("height");
        Attribute width = sourceElement.getAttribute("width");

        String mapInfo = sourceElement.getAttributeValue("mapinfo");
        String useMap = sourceElement.getAttributeValue("usemap");
        // Boolean.valueOf yields false for a missing attribute, so setUseColor is still called,
        // with false, when usecolor is absent.
        boolean useColor = Boolean.valueOf(sourceElement.getAttributeValue("usecolor")).booleanValue();

        if(sourceElement.getAttribute("controlid") != null){
            AuditManager.getInstance().addMessage(2, memory.retrieveParentContext().getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Controlid"});
        }
        if(height != null){
            mapSourceImage.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue())));
        }
        if(width != null){
            mapSourceImage.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue())));
        }

        if(theimg != null){
            String path = theimg.getValue();

            if(path != null){
                // The original name is the part after the last slash, so "img/maps/floor.png"
                // gives "floor.png"; a path with no slash is used whole.
                int nameStartPosition = path.lastIndexOf("/");
                if(nameStartPosition > -1)
                    mapSourceImage.setAttribute("original-image-name", path.substring(nameStartPosition+1));
                else
                    mapSourceImage.setAttribute("original-image-name", path);
            }

            try{
                memory.handleResource(theimg.getValue(), mapSourceImage);
            }
            catch (ConversionException e){
                // A missing image is audited at level 3 before the runtime exception stops the
                // conversion; other conversion failures are rethrown carrying only their message.
                if(e.getType() == ConversionException.RESOURCE_NOT_FOUND) {
                    AuditManager.getInstance().addMessage(3,"Color_Map_source_image",new Object[]{e});
                    throw new CJRuntimeException("Image not found");
                }
                else {
                    throw new CJRuntimeException(e.getMessage());
                }
            }
        }
        if(mapInfo != null)
            colorMapManager.setMapInfo(mapInfo);

        if(useMap != null)
            colorMapManager.setUseMap(useMap);

        colorMapManager.setUseColor(useColor);

    }

}
