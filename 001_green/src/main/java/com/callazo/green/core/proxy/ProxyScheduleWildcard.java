/*
 * Holds a wildcard schedule as a date in text form plus a week-of-month number. copyFrom takes
 * both from a source node, and applyValues parses the date back into a CJDateContent before it
 * calls setWildcard on the target. toXmlElement and fromXmlElement carry the same two values as
 * DATE and WEEK-OF-MONTH children.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleWildcardNode;

import org.jdom.Element;

public class ProxyScheduleWildcard
    extends ProxyScheduleNode
{
    private String dateString;
    private int week;

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
        throws CopyException
    {
        super.copyFrom(context, targetNode);

        CoreScheduleWildcardNode coreNode = (CoreScheduleWildcardNode)targetNode;
        week = coreNode.getWeekOfMonth();
        // The date is kept as its toString text. applyValues must be able to parse that text back,
        // or the paste fails.
        dateString = coreNode.getDate().toString();
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
        throws PasteException
    {
        super.applyValues(context, targetNode);

        CoreScheduleWildcardNode coreNode = (CoreScheduleWildcardNode)targetNode;

        CJDateContent date = new CJDateContent();

        try
        {
            // If parse rejects the text, the paste stops with a PasteException whose message
            // quotes the rejected text. The parse exception itself is not passed along.
            date.parse(dateString);
        } catch (CJDataValueException ex)
        {
           throw new PasteException("Invalid schedule wildcard date \""+dateString+"\"");
        }

        // The target is changed only after the date has parsed, so a bad date leaves the node
        // untouched by this method.
        coreNode.setWildcard(date, week);
    }

    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/wildcard";
    }

    final static String[] xmlElementNames = new String[] {"SCHEDULE-WILDCARD"};
    public String getXmlElementName() { return xmlElementNames[0]; }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "DATE", dateString);
        JDomHelper.addChildWithText(baseElem, "WEEK-OF-MONTH", String.valueOf(week));
    }

    public void fromXmlElement(Element baseElem, Element paramElem)
        throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        dateString = JDomHelper.getExpectedChildTextTrim(baseElem, "DATE");

        String weekText = JDomHelper.getExpectedChildTextTrim(baseElem, "WEEK-OF-MONTH");
        // If the text is null, week keeps its current value, which is 0 on a freshly built
        // instance.
        if (weekText != null)
        {
            try
            {
                // A value such as "2" parses. Text such as "two" becomes an XMLInputException
                // naming that text.
                week = Integer.parseInt(weekText);
            } catch (NumberFormatException e)
            {
                throw new XMLInputException("body of WEEK-OF-MONTH tag must be an integer, was: "+weekText);
            }
        }

        // Clears all children of baseElem once both values and the superclass's values have been
        // read.
        baseElem.removeContent();

    }
}
