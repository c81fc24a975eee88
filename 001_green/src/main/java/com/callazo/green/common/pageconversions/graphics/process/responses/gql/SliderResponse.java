/*
 * Converts a source slider element into a cjv "slider" element. The orientation is copied as it
 * stands. The range, tick and snap values go through StyleUtilities.convertUnits, and the five
 * image attributes become child image elements. Sizing and offset attributes are not carried over,
 * and each one present only produces an audit message against the slider's generated id.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import org.jdom.Attribute;
import org.jdom.Element;

public class SliderResponse extends GqlResponse
{
    @Override
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element slider = createCjvElement("slider");
        // The slider is attached and given an id before anything else, so the audit messages below
        // can cite that id.
        parentElement.addContent(slider);
        slider.setAttribute("id", OutputElementUtilities.generateId("slider"));
        processCommonAttributes(sourceElement, slider, memory);
        
        // Each of these attributes is optional, and an absent one leaves the matching output
        // attribute unset.
        Attribute vert = sourceElement.getAttribute("vert");
        Attribute min = sourceElement.getAttribute("min");
        Attribute max = sourceElement.getAttribute("max");
        Attribute tickInterval = sourceElement.getAttribute("tickinterval");
        Attribute snapDelta = sourceElement.getAttribute("snapdelta");
        
        if(vert != null) {
        // The vertical flag is copied verbatim, with no unit conversion or validation.
        slider.setAttribute("vertical", vert.getValue());
        }
        if(min != null) {
        // The converted number is turned back into text with String.valueOf. The same is done for
        // the maximum, tick interval and snap delta.
        slider.setAttribute("desired-minimum", String.valueOf(StyleUtilities.convertUnits(min.getValue())));
        }
        if(max != null) {
        slider.setAttribute("desired-maximum", String.valueOf(StyleUtilities.convertUnits(max.getValue())));
        }
        if(tickInterval != null) {
        slider.setAttribute("tick-interval", String.valueOf(StyleUtilities.convertUnits(tickInterval.getValue())));
        }
        if(snapDelta != null) {
        slider.setAttribute("snap-delta", String.valueOf(StyleUtilities.convertUnits(snapDelta.getValue())));
        }
        
        // Each call passes the raw source value, which is null when the attribute is absent,
        // together with the name of the child it should become.
        addImageChild(slider, sourceElement.getAttributeValue("sbar"), "bar-image", memory);
        addImageChild(slider, sourceElement.getAttributeValue("sctl"), "control-image", memory);
        addImageChild(slider, sourceElement.getAttributeValue("tick"), "tick-image", memory);
        addImageChild(slider, sourceElement.getAttributeValue("sbarmincap"), "minimum-end-image", memory);
        addImageChild(slider, sourceElement.getAttributeValue("sbarmaxcap"), "maximum-end-image", memory);
        
        // The twelve sizing and offset attributes below are dropped. Each one that is present adds
        // a level-2 "attribute_ignored" message with the attribute name capitalised as its
        // argument.
        if(sourceElement.getAttribute("sbarwidth") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Sbarwidth"});
        }
        if(sourceElement.getAttribute("sbarheight") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Sbarheight"});
        }
        if(sourceElement.getAttribute("sctlwidth") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Sctlwidth"});
        }
        if(sourceElement.getAttribute("sctlheight") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Sctlheight"});
        }
        // Tick sizes are dropped as well, so the tick image keeps whatever size the output gives
        // it.
        if(sourceElement.getAttribute("tickwidth") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Tickwidth"});
        }
        if(sourceElement.getAttribute("tickheight") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Tickheight"});
        }
        // Slider and container offsets are not carried over. Each one present is only reported.
        if(sourceElement.getAttribute("minslideroffset") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Minslideroffset"});
        }
        if(sourceElement.getAttribute("maxslideroffset") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Maxslideroffset"});
        }
        if(sourceElement.getAttribute("mincontaineroffset") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Mincontaineroffset"});
        }
        if(sourceElement.getAttribute("maxcontaineroffset") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Maxcontaineroffset"});
        }
        // End cap sizes are reported in the same way, and the cap images themselves were already
        // added above.
        if(sourceElement.getAttribute("capwidth") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Capwidth"});
        }
        if(sourceElement.getAttribute("capheight") != null) {
          AuditManager.getInstance().addMessage(2, slider.getAttributeValue("id"), "attribute_ignored", new String[]{"Capheight"});
        }
    }
}
