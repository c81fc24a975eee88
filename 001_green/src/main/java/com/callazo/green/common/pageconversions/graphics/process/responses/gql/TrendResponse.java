/*
 * Converts a source trend element into a cjv "trend" element. It applies any conditionals
 * registered under the source id and copies the font sizes, dimensions and location string
 * verbatim under new attribute names.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

public class TrendResponse extends GqlResponse
{
    @Override
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
        Element trend = createCjvElement("trend");
        parentElement.addContent(trend);
        
        //check for conditionals associated with this element
        String id = sourceElement.getAttributeValue("id");
        // Conditionals are looked up by the source element's id, and the output then gets a
        // freshly generated id, so the source id is not carried over.
        if (id != null) memory.applyConditional(id, trend);
        
        trend.setAttribute("id", OutputElementUtilities.generateId("trend"));
        
        Attribute fontsize = sourceElement.getAttribute("fontsize");
        // The source attribute "titlefont" feeds the output's title-font-size.
        Attribute titlefontsize = sourceElement.getAttribute("titlefont");
        Attribute width = sourceElement.getAttribute("width");
        Attribute height = sourceElement.getAttribute("height");
        Attribute locationstring = sourceElement.getAttribute("locationstring");

        if(fontsize != null) {
            trend.setAttribute("font-size", fontsize.getValue());
          }
        if(titlefontsize != null) {
            trend.setAttribute("title-font-size", titlefontsize.getValue());
          }
        if(width != null) {
            trend.setAttribute("width", width.getValue());
          }
        if(height != null) {
            trend.setAttribute("height", height.getValue());
          }
        // The location string becomes the trend's expression, unchanged.
        if(locationstring != null) {
            trend.setAttribute("expression", locationstring.getValue());
          }
    }
}
