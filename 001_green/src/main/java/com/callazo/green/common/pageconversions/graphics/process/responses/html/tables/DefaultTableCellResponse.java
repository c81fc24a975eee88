/*
 * Converts an HTML TD into a "cell" element, but only when the current parent context is a "row";
 * any other parent drops the TD and all its children. It copies the span, size, alignment and
 * border attributes, then makes the cell the parent context and pushes style information before
 * processing the TD's children. Afterwards it pops those entries in reverse order, so the row
 * becomes the context again for the next TD.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableUtilities;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Default response for converting HTML table cells (TDs) to cells (cj-views).
 */
public class DefaultTableCellResponse extends AbstractConversionResponse
{
    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    protected Element determineParent(Content content, ProcessMemory memory)
    {
        // Returns the current context, which is the row pushed by DefaultTableRowResponse while it
        // processes the TR's children.
        return memory.retrieveParentContext();
    }

    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    @SuppressWarnings("unchecked")
    protected void process(Content content, Element parent, IRuleManager manager, ProcessMemory memory)
    {
        final TableUtilities util = new TableUtilities();
        
        final Element td = (Element) content;
        // Only a row parent is handled; in any other case nothing is added and the children are
        // not processed.
        if(parent.getName().equals("row"))
        {
            final Element cell = createCjvElement("cell");
            cell.setAttribute("id", OutputElementUtilities.generateId("cell"));
            cell.setAttribute("valign", "bottom");
            
            final String colspan = td.getAttributeValue("colspan");
            // A missing or invalid colspan, as judged by TableUtilities.isSpanValid, becomes "1".
            cell.setAttribute("column-span", util.isSpanValid(colspan) ? colspan : "1");
            
            final String rowspan = td.getAttributeValue("rowspan");
            if(rowspan != null && !"1".equals(rowspan))
            {}
            
            String height = td.getAttributeValue("height");
            if(height != null)
            {
                if(height.indexOf("%") > -1)
                {
                    final Element currentRegion = memory.findParentContext("region");
                    // A percentage is resolved against the region's height attribute, as found by
                    // memory.findParentContext("region"). If that value is not an integer, the
                    // region's raw value is used instead.
                    height = retrieveApproximatedProportionalDimensionAttribute(height, currentRegion.getAttribute("height"));
                }
                // A height without "%" is copied unchanged, so "40" stays "40".
                cell.setAttribute("minimum-height", height);
            }
            
            String width = td.getAttributeValue("width");
            if(width != null)
            {
                if(width.indexOf("%") > -1)
                {
                    final Element currentRegion = memory.findParentContext("region");
                    width = retrieveApproximatedProportionalDimensionAttribute(width, currentRegion.getAttribute("width"));
                }
                cell.setAttribute("minimum-width", width);
            }
            final String alignment = td.getAttributeValue("align");
            // With no align attribute, the cell is aligned left.
            cell.setAttribute("align", alignment == null ? "left" : alignment);
            
            final String borderWidth = td.getAttributeValue("border-width", InputElementUtilities.TRANSFORMATION);
            final String borderColor = td.getAttributeValue("border-color", InputElementUtilities.TRANSFORMATION);
            // Border attributes are copied only as a pair; if either transformation attribute is
            // missing, neither is set.
            if(borderWidth != null && borderColor != null)
            {
                cell.setAttribute("border-width", borderWidth);
                cell.setAttribute("border-color", borderColor);
            }
            
            parent.addContent(cell);        
        
            // Children that ask for the current parent context now receive this cell.
            memory.addParentContext(cell);
            
            final IStyleManager styleManager = memory.getStyleManager();
            styleManager.pushIgnoreAbove();
            styleManager.pushElementInfo(td);
            final String styleAttr = td.getAttributeValue("style");
            final String classAttr = td.getAttributeValue("class");
            if(styleAttr != null)
                styleManager.pushStyleProperties(styleAttr);
            if(classAttr != null)
                styleManager.pushClassInfo(classAttr);
            
            processAllChildren(td, manager, memory);
            
            // The class entry was pushed last, so it is removed first.
            if(classAttr != null)
                styleManager.removeComboInfo();
            
            if(styleAttr != null)
                styleManager.removeComboInfo();
            
            styleManager.removeComboInfo(); //element
            styleManager.removeComboInfo(); //ignore above
            // Pops the cell, so the row is the context again.
            memory.removeParentContext();
        }
    }
    
    @SuppressWarnings("unchecked")
    private String retrieveApproximatedProportionalDimensionAttribute(String dimension, Attribute parentDimension)
    {
        // The number before "%" may be a decimal, so "33.3%" is accepted. The result
        // is rounded, so 33% of 100 gives "33".
        final double percentage = Double.parseDouble(dimension.substring(0, dimension.indexOf("%"))) / 100.0;
        // For example, "50%" with a parent width of "300" gives 0.5 * 300 = 150, which is returned
        // as "150".
        try
        {
            return String.valueOf(Math.round(percentage * parentDimension.getIntValue()));
        }
        catch(DataConversionException e)
        {
            // If the parent value is not an integer, it is returned as it stands, and the
            // percentage is not applied.
            return parentDimension.getValue();
        }
    }
}
