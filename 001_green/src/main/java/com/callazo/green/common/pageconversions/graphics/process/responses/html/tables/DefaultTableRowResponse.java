/*
 * Converts an HTML TR into a "row" element, but only when the current parent context is a "table".
 * It makes the row the parent context while the TR's children are processed, so that cell
 * responses attach to it. It then removes the row again if no content was added to it.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html.tables;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Default response for converting HTML table rows (TRs) to rows (cj-views).
 */
public class DefaultTableRowResponse extends AbstractConversionResponse
{
    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    protected Element determineParent(Content content, ProcessMemory memory)
    {
        // Returns the context pushed by DefaultTableResponse, which is the output table while its
        // children are processed.
        return memory.retrieveParentContext();
    }

    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    protected void process(final Content content, final Element parent, final IRuleManager manager, final ProcessMemory memory)
    {
        final Element tr = (Element) content;
        // A TR under any other parent is skipped together with its cells.
        if(parent.getName().equals("table"))
        {
            final Element row = createCjvElement("row");
            row.setAttribute("id", OutputElementUtilities.generateId("row"));
            
            final String htmlId = tr.getAttributeValue("id");
            if(htmlId != null)
                memory.applyConditional(htmlId, row);
            
            parent.addContent(row);

            // Push and remove must stay paired, so that the table is the context again for the
            // next TR.
            memory.addParentContext(row);
            processAllChildren(tr, manager, memory);
            memory.removeParentContext();
            
            // Removing empty rows means the table's "row-count", which is computed from its
            // content after the children are processed, counts only rows that received content.
            if(row.getContent().isEmpty())
                row.getParent().removeContent(row);
        }
    }
}
