package com.callazo.green.common.pageconversions.graphics.process.responses.html.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.tables.TableUtilities;

import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.Parent;

/**
 * Default response for converting HTML tables to tables (cj-views).
 */
public class DefaultTableResponse extends AbstractConversionResponse
{
    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    protected Element determineParent(Content content, ProcessMemory memory)
    {
        return memory.retrieveParentContext();
    }

    /**
     * Creates the output table and makes it the new context while the children are processed,
     * then removes that context from the stored hierarchy again.
     * If the parent is not a region, the table is placed in a new region copied from the enclosing one.
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    @SuppressWarnings("unchecked")
    protected void process(Content content, Element parent, IRuleManager manager, ProcessMemory memory)
    {
        final Element inputTable = (Element) content;
        final Element outputTable = createCjvElement("table");
        outputTable.setAttribute("id", OutputElementUtilities.generateId("table"));
        outputTable.setAttribute("use-column-spacers", String.valueOf(false));
        
        final String borderWidth = inputTable.getAttributeValue("border-width", InputElementUtilities.TRANSFORMATION);
        final String borderColor = inputTable.getAttributeValue("border-color", InputElementUtilities.TRANSFORMATION);
        if(borderWidth != null && borderColor != null)
        {
            outputTable.setAttribute("border-width", borderWidth);
            outputTable.setAttribute("border-color", borderColor);
        }
        
        final String htmlId = inputTable.getAttributeValue("id");
        if(htmlId != null)
            memory.applyConditional(htmlId, outputTable);
        
        // This records whether an extra region context was pushed, so the same number of contexts
        // is popped at the end.
        boolean useModifiedParent = false; //used to indicate the use of a newly created region
        // A table that is not directly inside a region gets a new sibling region. That region
        // copies every attribute of the enclosing region except its id, which keeps ids unique.
        if(!"region".equals(parent.getName()))
        {
            /*
             * The table gets its own region, a sibling of the enclosing region
             * with the same attributes except the id.
             */
            final Element currentRegionParent = memory.findParentContext("region");
            
            final Parent parentOfInputRegion = currentRegionParent.getParent();
            final Element newRegionParent = createCjvElement("region");
            for(final Iterator<Attribute> iterator = currentRegionParent.getAttributes().iterator(); iterator.hasNext();)
            {
                final Attribute attribute = iterator.next();
                if(!attribute.getName().equals("id"))
                    newRegionParent.setAttribute((Attribute) attribute.clone());
            }
            ((Element) parentOfInputRegion).addContent(newRegionParent);
            parent = newRegionParent;
            
            memory.addParentContext(parent);
            useModifiedParent = true;
        } 
        parent.addContent(outputTable);
        
        memory.addParentContext(outputTable);
        
        processAllChildren(inputTable, manager, memory);
        
        // Each direct child of the output table counts as one row, so row-count equals the number
        // of rows kept after conversion.
        final List outputChildren = outputTable.getContent(); 
        
        outputTable.setAttribute("row-count", String.valueOf(outputChildren.size()));
        
        final TableUtilities tableUtilities = new TableUtilities();
        final int maxColumns = tableUtilities.computeMaxOutputTableColCount(outputChildren);
        outputTable.setAttribute("column-count", String.valueOf(maxColumns));
        
        // The table context is popped before the empty check. An empty table is removed, but its
        // new region, if one was made, stays in the tree.
        memory.removeParentContext();
        if(outputTable.getContent().isEmpty())
            outputTable.getParent().removeContent(outputTable);
        
        // The region context is popped last because it was pushed before the table context.
        if(useModifiedParent)
        {
            memory.removeParentContext();
        }
    }
}
