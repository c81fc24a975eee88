/*
 * Produces no output element for a button. It records only a level-2 audit message that names the
 * button's type.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

public class UnsupportedButtonResponse extends GqlResponse
{
    @Override
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
        Attribute typeAttr = sourceElement.getAttribute("type");
        // A button with no type attribute is reported with the type "Unknown".
        String type = typeAttr == null ? "Unknown" : typeAttr.getValue();
        AuditManager.getInstance().addMessage(2,
                "Found_button_tag_of_type", new String[] {type});
    }
}
