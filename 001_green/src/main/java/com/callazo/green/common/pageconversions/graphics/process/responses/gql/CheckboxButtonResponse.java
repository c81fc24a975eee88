/*
 * Converts a GQL checkbox button into a checkbox-button element under the parent context. After
 * the common attributes, it converts icon height and width with StyleUtilities.convertUnits,
 * audits offset and action as ignored, and attaches one image child per button state through
 * addImageChild. The truewhendown attribute decides how the source images map to states: when it
 * is "false" each up and down pair is swapped, otherwise each image maps straight across.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Handle the conversion of checkbox buttons.
 *
 */
public class CheckboxButtonResponse extends GqlResponse {

    /**
     * @inheritDoc
     */
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element checkBox = createCjvElement("checkbox-button");
        parentElement.addContent(checkBox);
        checkBox.setAttribute("id", OutputElementUtilities.generateId("checkbox-button"));
        
        // handle the common attributes
        processCommonAttributes(sourceElement, checkBox, memory);

        Attribute height = sourceElement.getAttribute("iconheight");
        Attribute width = sourceElement.getAttribute("iconwidth");
        // Each dimension is set only when given, so a missing one leaves the output element
        // without that attribute.
        if(height != null){
            checkBox.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue())));
        }
        if(width != null){
            checkBox.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue())));
        }

        // Offset and action have no output form; they are only reported, at audit level 2, against
        // the new element's id.
        if(sourceElement.getAttribute("offset") != null){
            AuditManager.getInstance().addMessage(2, checkBox.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Offset"});
        }
        if(sourceElement.getAttribute("action") != null){
            AuditManager.getInstance().addMessage(2, checkBox.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Action"});
        }

        Attribute isTrueWhenDown = sourceElement.getAttribute("truewhendown");

        // Only the text "false", in any case, swaps the states; a missing attribute or any other
        // value keeps the direct mapping, so here dnimg becomes up-image, while in the else branch
        // upimg does.
        if(isTrueWhenDown != null && isTrueWhenDown.getValue().equalsIgnoreCase("false")) {
            addImageChild(checkBox, sourceElement.getAttributeValue("dnimg"), "up-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("upimg"), "down-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("pressupimg"), "press-down-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("pressdnimg"), "press-up-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("disimg"), "disabled-down-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("disdnimg"), "disabled-up-image", memory);
        }
        else {
            addImageChild(checkBox, sourceElement.getAttributeValue("upimg"), "up-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("dnimg"), "down-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("pressdnimg"), "press-down-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("pressupimg"), "press-up-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("disdnimg"), "disabled-down-image", memory);
            addImageChild(checkBox, sourceElement.getAttributeValue("disimg"), "disabled-up-image", memory);
        }

        // The hover image does not depend on truewhendown and is added after the state images.
        addImageChild(checkBox, sourceElement.getAttributeValue("overimg"), "over-image", memory);

    }



}
