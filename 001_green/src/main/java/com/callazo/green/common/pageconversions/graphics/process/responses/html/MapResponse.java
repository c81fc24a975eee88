package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import org.jdom.Content;
import org.jdom.Element;

/** Warns if the name of the map differs from the map in use, then processes the map's children.
 */
public class MapResponse extends AbstractConversionResponse
{
    protected Element determineParent(Content sourceElement, ProcessMemory memory)
    {
        return memory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element)sourceContent;

        //warn if the name doesn't match the map in use, then process normally
        String name = sourceElement.getAttributeValue("name");
        // The names are compared case-insensitively, and there is no warning if either name is
        // absent. The warning goes only to the audit and never stops processing.
        String useMap = memory.getColorMapManager().getUseMap();

        if (name != null && useMap != null && !name.equalsIgnoreCase(useMap))
            AuditManager.getInstance().addMessage(2, memory.getColorMapManager().getColorMapId(), "The_map_names_on_the_map", null);

        //just process all the children here
        processAllChildren(sourceElement, ruleManager, memory);
    }
}
