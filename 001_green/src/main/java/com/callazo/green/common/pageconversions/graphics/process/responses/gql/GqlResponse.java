/*
 * Base for responses that turn a GQL control element into output. determineParent supplies the
 * current parent context, and the Content overload of process casts to Element and delegates to
 * the subclass's Element overload. The shown subclasses create and identify their element, then
 * call processCommonAttributes. That method assigns a control style id unless the element's name
 * is in the skip set, maps blockname, editable and primname to expression, editable and property,
 * hands any controlid to ProcessMemory.applyConditional, and audits ignored attributes.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import java.util.HashMap;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

/** Parent class for GQL command handlers
 *
 */
public abstract class GqlResponse extends AbstractConversionResponse {

    protected Element determineParent(Content sourceElement, ProcessMemory pMemory) {
        return pMemory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
        // Content that is not an Element fails this cast, so only element content reaches the
        // subclass methods.
        process((Element) sourceContent, parentElement, ruleManager, memory);
    }

    protected abstract void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory);

    /** By default, all controls except some get a style assigned.
     * This hash identifies ones that have to be skipped
     */
    private static HashMap skipStyleForElement = new HashMap();

    static {
        skipStyleForElement.put("setpoint", null);
        skipStyleForElement.put("slider", null);
        skipStyleForElement.put("colormap", null);
        skipStyleForElement.put("trend", null);
    }

    protected void processCommonAttributes(Element sourceElement, Element targetElement, ProcessMemory pMemory){

        // The test uses the output element's name, so a subclass that names its element colormap
        // or trend skips the style; the source tag name plays no part.
        if(!skipStyleForElement.containsKey(targetElement.getName())) {
            try {
                targetElement.setAttribute("style-idref", pMemory.getStyleManager().retrieveStyleIdForControl(sourceElement));
            }
            catch (Exception e){
                AuditManager.getInstance().addMessage(2, targetElement.getAttributeValue("id"),
                    "Style_information_is_incomplete", null);
            }
        }
        Attribute blockname = sourceElement.getAttribute("blockname");
        Attribute editable = sourceElement.getAttribute("editable");
        Attribute primname = sourceElement.getAttribute("primname");

        if(blockname != null){
            targetElement.setAttribute("expression", blockname.getValue());
        }
        if(editable != null){
            targetElement.setAttribute("editable", editable.getValue());
        }
        if(primname != null){
            targetElement.setAttribute("property", primname.getValue());
        }

        Attribute disabled = sourceElement.getAttribute("disabled");
        // Disabled is reported only when it reads "true" in any case, while the other ignored
        // attributes below are reported whenever present.
        if(disabled != null && disabled.getValue().equalsIgnoreCase("true")) {
            AuditManager.getInstance().addMessage(2, targetElement.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Disabled"});
        }
        if(sourceElement.getAttribute("tabindex") != null){
            AuditManager.getInstance().addMessage(2, targetElement.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Tabindex"});
        }
        if(sourceElement.getAttribute("controlid") != null){
            // The conditional is applied to the output element before controlid itself is reported
            // as ignored, since its value is not copied to the output.
            pMemory.applyConditional(sourceElement.getAttributeValue("controlid"),targetElement);
            AuditManager.getInstance().addMessage(2, targetElement.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Controlid"});
        }
        if(sourceElement.getAttribute("primid") != null){
            AuditManager.getInstance().addMessage(2, targetElement.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Primid"});
        }
    }

}
