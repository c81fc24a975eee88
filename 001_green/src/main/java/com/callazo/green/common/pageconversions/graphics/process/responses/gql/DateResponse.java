/*
 * Converts a GQL date control into a date element under the parent context, with a generated id
 * and the common attributes, copies hasdayofweek as has-day-of-week, and audits allowwildcards as
 * ignored.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import org.jdom.Attribute;
import org.jdom.Element;

/** Maps Date controls from GQL to Graphics
 *
 */
public class DateResponse extends GqlResponse {

    /**
     * @inheritDoc
     */
    protected void process(Element sourceElement, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {

        Element date = createCjvElement("date");
        parentElement.addContent(date);
        date.setAttribute("id", OutputElementUtilities.generateId("date"));

        // handle the common attributes
        processCommonAttributes(sourceElement, date, memory);

        Attribute hasdayofweek = sourceElement.getAttribute("hasdayofweek");

        if(hasdayofweek != null){
            date.setAttribute("has-day-of-week", hasdayofweek.getValue());
        }

        // Only a value of "true", in any case, is reported; a false or missing allowwildcards
        // gives no audit message, unlike the presence checks used for other ignored attributes.
        if(Boolean.valueOf(sourceElement.getAttributeValue("allowwildcards")).booleanValue()){
            AuditManager.getInstance().addMessage(2, date.getAttributeValue("id"),
                    "attribute_ignored", new String[]{"Allowwildcards"});
        }

    }

}
