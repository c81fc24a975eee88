/*
 * Converts a gql radio button into a cjv radio-button with a generated id and the common
 * attributes. The icon size and index are passed through StyleUtilities.convertUnits, and offset
 * and action are audited as ignored. Seven state images (up, down, pressed, disabled and hover
 * variants) are each added as a named image child through addImageChild.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import org.jdom.Attribute;
import org.jdom.Element;

public class RadioButtonResponse extends GqlResponse {
    @Override
    protected void process(final Element sourceElement, final Element parentElement, IRuleManager ruleManager, final ProcessMemory memory) {

        Element radioButton = createCjvElement("radio-button");
        parentElement.addContent(radioButton);

        radioButton.setAttribute("id", OutputElementUtilities.generateId("radio-button"));

        processCommonAttributes(sourceElement, radioButton, memory);

        // The icon dimensions become the button's height and width in the output.
        Attribute height = sourceElement.getAttribute("iconheight");
        Attribute width = sourceElement.getAttribute("iconwidth");
        Attribute index = sourceElement.getAttribute("index");

        if (height != null) {
            radioButton.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue())));
        }

        if (width != null) {
            radioButton.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue())));
        }

        // The index goes through the same unit conversion as the sizes before it is stored as
        // radio-index.
        if (index != null) {
            radioButton.setAttribute("radio-index", String.valueOf(StyleUtilities.convertUnits(index.getValue())));
        }

        // Offset and action have no output counterpart; each present one produces an audit entry
        // naming it.
        if (sourceElement.getAttribute("offset") != null) {
            AuditManager.getInstance().addMessage(2, radioButton.getAttributeValue("id"), "attribute_ignored", new String[] {"Offset"});
        }

        if (sourceElement.getAttribute("action") != null) {
            AuditManager.getInstance().addMessage(2, radioButton.getAttributeValue("id"), "attribute_ignored", new String[] {"Action"});
        }


        // addImageChild is called for all seven states whether or not the source attribute exists,
        // and the source names are mapped to output names here: dnimg to down-image, disimg to
        // disabled-up-image, and so on.
        addImageChild(radioButton, sourceElement.getAttributeValue("upimg"), "up-image", memory);
        addImageChild(radioButton, sourceElement.getAttributeValue("dnimg"), "down-image", memory);
        addImageChild(radioButton, sourceElement.getAttributeValue("pressdnimg"), "press-down-image", memory);
        addImageChild(radioButton, sourceElement.getAttributeValue("pressupimg"), "press-up-image", memory);
        addImageChild(radioButton, sourceElement.getAttributeValue("disdnimg"), "disabled-down-image", memory);
        addImageChild(radioButton, sourceElement.getAttributeValue("disimg"), "disabled-up-image", memory);
        addImageChild(radioButton, sourceElement.getAttributeValue("overimg"), "over-image", memory);
    }
}
