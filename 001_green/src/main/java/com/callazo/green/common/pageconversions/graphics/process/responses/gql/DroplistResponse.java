/*
 * Converts a GQL droplist control into a droplist element under the parent context. After the
 * common attributes, it copies the attribute-name key and display settings and audits each icon
 * and press-image attribute that is present as ignored. It then adds a preview-text child whose
 * locale-tagged variant holds a run of X characters as wide as displaywidth.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

/** Maps Droplist controls from GQL to graphics
 *
 */
public class DroplistResponse extends GqlResponse {

    /**
     * @inheritDoc
     */
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element droplist = createCjvElement("droplist");
        parentElement.addContent(droplist);
        droplist.setAttribute("id", OutputElementUtilities.generateId("droplist"));

        // handle the common attributes
        processCommonAttributes(sourceElement, droplist, memory);

        Element previewElement = createCjvElement("preview-text");

        Element variant = createCjvElement("variant");
        variant.setAttribute("lang", memory.getDefaultLocale().toString());

        Attribute attribNameKey = sourceElement.getAttribute("attribnamekey");
        if(attribNameKey != null){
            droplist.setAttribute("attribute-name-key", attribNameKey.getValue());
        }
        Attribute attribNameDisplay = sourceElement.getAttribute("attribnamedisplay");
        if(attribNameDisplay != null){
            droplist.setAttribute("attribute-name-display", attribNameDisplay.getValue());
        }

        // Each of these six source attributes is reported separately at level 2 against the
        // droplist id; none of them changes the output.
        if(sourceElement.getAttribute("iconlist") != null){
            AuditManager.getInstance().addMessage(2, droplist.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Iconlist"});
        }
        if(sourceElement.getAttribute("iconcolnum") != null){
            AuditManager.getInstance().addMessage(2, droplist.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Iconcolnum"});
        }
        if(sourceElement.getAttribute("iconwidth") != null){
            AuditManager.getInstance().addMessage(2, droplist.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Iconwidth"});
        }
        if(sourceElement.getAttribute("iconheight") != null){
            AuditManager.getInstance().addMessage(2, droplist.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Iconheight"});
        }
        if(sourceElement.getAttribute("pressimg") != null){
            AuditManager.getInstance().addMessage(2, droplist.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Pressimg"});
        }
        if(sourceElement.getAttribute("unpressimg") != null){
            AuditManager.getInstance().addMessage(2, droplist.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Unpressimg"});
        }

        String displayWidth = sourceElement.getAttributeValue("displaywidth");
        // A missing displaywidth gives "XXXX" and 7 gives seven X's; 0 makes the substring cut the
        // starting X to an empty preview, a negative value makes substring throw, and a
        // non-numeric one makes parseInt throw NumberFormatException.
        int realDisplayWidth = (displayWidth == null) ? 4 : Integer.parseInt(displayWidth);
        StringBuffer text = new StringBuffer("X");
        while (text.length() < realDisplayWidth) text.append("X");
        variant.addContent(text.substring(0,realDisplayWidth));
        previewElement.addContent(variant);

        // The preview is attached only after its variant is filled, as the last child of the
        // droplist.
        droplist.addContent(previewElement);
    }

    public static final String X = "X";
}
