/*
 * Converts a source text-area element into a cjv "text-area" element. Wrapping, scrolling, rows
 * and columns are copied verbatim under new names. The element also gets a preview-text child
 * holding one variant in the memory's default locale.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

public class TextAreaResponse extends GqlResponse
{
    @Override
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
      Element textArea = createCjvElement("text-area");
      parentElement.addContent(textArea);
      
      textArea.setAttribute("id", OutputElementUtilities.generateId("text-area"));
      processCommonAttributes(sourceElement, textArea, memory);
      
      // Each attribute is optional, and values are copied as text without checking them, so "rows"
      // is not parsed as a number.
      Attribute wrap = sourceElement.getAttribute("wrap");
      Attribute scroll = sourceElement.getAttribute("scroll");
      Attribute rows = sourceElement.getAttribute("rows");
      Attribute cols = sourceElement.getAttribute("cols");
      
      if(wrap != null) {
        textArea.setAttribute("wrapping", wrap.getValue());
      }
      if(scroll != null) {
        textArea.setAttribute("scrolling", scroll.getValue());
      }
      if(rows != null) {
        textArea.setAttribute("rows", rows.getValue());
      }
      if(cols != null) {
        textArea.setAttribute("columns", cols.getValue());
      }
      
      // The preview always holds the fixed text "?", tagged with the default locale's string form,
      // for example "en_US".
      Element previewText = createCjvElement("preview-text");
      Element variant = createCjvElement("variant");
      variant.setAttribute("lang", memory.getDefaultLocale().toString());
      variant.addContent("?");
      previewText.addContent(variant);
      textArea.addContent(previewText);
      
    }
}
