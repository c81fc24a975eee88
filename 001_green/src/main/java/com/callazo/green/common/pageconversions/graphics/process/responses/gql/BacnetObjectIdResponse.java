/*
 * Converts a GQL BACnet object id control into a bacnet-object-id element appended to the parent
 * context. The element gets a generated id and the shared attributes from processCommonAttributes,
 * and instanceonly is copied as instance-only when the source has it.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

/** Maps BacnetObjectId controls
 *
 */
public class BacnetObjectIdResponse extends GqlResponse {

    /**
     * @inheritDoc
     */
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element bacnetObject = createCjvElement("bacnet-object-id");
        parentElement.addContent(bacnetObject);
        // The id is set before processCommonAttributes because that method reads it for its audit
        // messages.
        bacnetObject.setAttribute("id", OutputElementUtilities.generateId("bacnet-object-id"));

        // handle the common attributes
        processCommonAttributes(sourceElement, bacnetObject, memory);

        Attribute instanceonly = sourceElement.getAttribute("instanceonly");
        if(instanceonly != null){
            bacnetObject.setAttribute("instance-only", instanceonly.getValue());
        }

    }

}
