/*
 * Converts a source time element into a cjv "time" element. It maps the displaywhat value to a
 * numeric time-format code through a static table, and reports the image attributes it does not
 * carry over.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.util.HashMap;

import org.jdom.Attribute;
import org.jdom.Element;

public class TimeResponse extends GqlResponse
{
    /**
     * A shared table, filled once by the static initializer and only read afterwards. Each
     * combined code equals the sum of its single-letter codes, for example HMS is 1+2+4 = 7 and
     * HMSD is 15.
     */
    private static HashMap formats = new HashMap();
    static
    {
        formats.put("ControlTimeInput.HMSD", "15");
        formats.put("ControlTimeInput.HMS", "7");
        formats.put("ControlTimeInput.MSD", "14");
        formats.put("ControlTimeInput.HM", "3");
        formats.put("ControlTimeInput.SD", "12");
        formats.put("ControlTimeInput.MS", "6");
        formats.put("ControlTimeInput.H", "1");
        formats.put("ControlTimeInput.M", "2");
        formats.put("ControlTimeInput.S", "4");
        formats.put("ControlTimeInput.D", "8");
    }

    @Override
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
        Element time = createCjvElement("time");
        parentElement.addContent(time);
        
        time.setAttribute("id", OutputElementUtilities.generateId("time"));
        processCommonAttributes(sourceElement, time, memory);
        
        Attribute displaywhat = sourceElement.getAttribute("displaywhat");
        
        
        if(displaywhat != null) {
            // An unrecognised displaywhat yields null from the map, in which case no
            // time-format value is set.
            String v = (String) formats.get(displaywhat.getValue());
            if(v != null) {
              time.setAttribute("time-format", v);
            }
          }
        
            // Boolean.valueOf is true only for the text "true" in any case, and null gives false.
            // So each image attribute is reported only when its value is "true".
            if(Boolean.valueOf(sourceElement.getAttributeValue("amimg")) == true) {
              AuditManager.getInstance().addMessage(2, time.getAttributeValue("id"), "attribute_ignored", new String[]{"Amimg"});
            }
            if(Boolean.valueOf(sourceElement.getAttributeValue("pmimg")) == true) {
              AuditManager.getInstance().addMessage(2, time.getAttributeValue("id"), "attribute_ignored", new String[]{"Pmimg"});
            }
            if(Boolean.valueOf(sourceElement.getAttributeValue("disimg")) == true) {
              AuditManager.getInstance().addMessage(2, time.getAttributeValue("id"), "attribute_ignored", new String[]{"Disimg"});
            }
            // The same test applies to the size attributes: a value such as "20" gives false and
            // produces no message.
            if(Boolean.valueOf(sourceElement.getAttributeValue("imgwidth")) == true) {
              AuditManager.getInstance().addMessage(2, time.getAttributeValue("id"), "attribute_ignored", new String[]{"Imgwidth"});
            }
            if(Boolean.valueOf(sourceElement.getAttributeValue("imgheight")) == true) {
              AuditManager.getInstance().addMessage(2, time.getAttributeValue("id"), "attribute_ignored", new String[]{"Imgheight"});
            }
    }
}
