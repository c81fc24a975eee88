/*
 * Carries a single-date schedule as its date text between a CoreScheduleDateNode, a node cloned
 * from the date template, and a SCHEDULE-DATE element; each method handles the ProxyScheduleNode
 * part through its superclass call first.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDateNode;

import org.jdom.Element;

public class ProxyScheduleDate extends ProxyScheduleNode
{
    private String dateString;

    public ProxyScheduleDate()
    {
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        CoreScheduleDateNode coreNode = (CoreScheduleDateNode) targetNode;
        dateString = coreNode.getDate().toString();
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(context, targetNode);

        CoreScheduleDateNode coreNode = (CoreScheduleDateNode) targetNode;

        CJDateContent date = new CJDateContent();
        try
        {
            // A string that CJDateContent cannot parse becomes a PasteException that quotes the
            // string.
            date.parse(dateString);
            coreNode.setDate(date);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid schedule date \"" + dateString + "\"");
        }
    }

    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/date";
    }

    static final String[] xmlElementNames = {
        "SCHEDULE-DATE"
    };

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        // The same element serves as both arguments, so the superclass data and DATE end up side
        // by side in baseElem.
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "DATE", dateString);
    }

    public void fromXmlElement(Element baseElem, Element paramElem)
        throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        dateString = JDomHelper.getExpectedChildTextTrim(baseElem, "DATE");
        // Clears baseElem's content once DATE has been read.
        baseElem.removeContent();
    }
}
