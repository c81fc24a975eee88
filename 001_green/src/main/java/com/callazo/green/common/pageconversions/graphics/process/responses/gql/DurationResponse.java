/*
 * Converts a GQL duration control into a duration element under the parent context, with a
 * generated id and the common attributes, and copies showhours and showseconds as show-hours and
 * show-seconds when present.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

/** Maps Duration elements from GQL to Graphics
 *
 */
public class DurationResponse extends GqlResponse {

    /**
     * @inheritDoc
     */
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element duration = createCjvElement("duration");
        parentElement.addContent(duration);
        duration.setAttribute("id", OutputElementUtilities.generateId("duration"));

        // handle the common attributes
        processCommonAttributes(sourceElement, duration, memory);

        Attribute showhours = sourceElement.getAttribute("showhours");
        Attribute showseconds = sourceElement.getAttribute("showseconds");

        // Values are copied as written, and an absent source attribute leaves its output attribute
        // unset rather than giving it a default.
        if(showhours != null){
            duration.setAttribute("show-hours", showhours.getValue());
        }
        if(showseconds != null){
            duration.setAttribute("show-seconds", showseconds.getValue());
        }
    }
}
