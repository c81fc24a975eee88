package com.callazo.green.common.pageconversions.graphics.process.responses.html.tables;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Element;

/**
 * Response for table cells that are ignored; nothing is added to the output.
 */
public class IgnoredCellResponse extends AbstractConversionResponse
{
    /**
     * @see com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse
     */
    protected Element determineParent(Content content, ProcessMemory memory)
    {
        // A null parent signals that this content has no place in the output.
        return null;
    }

    @SuppressWarnings("unchecked")
    protected void process(Content content, Element parent, IRuleManager manager, ProcessMemory memory)
    {
        final Element td = (Element) content;
        try
        {
            // The parsed width is discarded. A width attribute that is missing
            // is skipped.
            if (td.getAttribute("width") != null)
            {
                td.getAttribute("width").getIntValue();
            }
        }
        catch(DataConversionException ignored)
        {}
    }
}
