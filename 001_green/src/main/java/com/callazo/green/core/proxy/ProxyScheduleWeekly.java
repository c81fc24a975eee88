/*
 * Holds a weekly schedule's chosen days as a space-separated string of day names. copyFrom builds
 * that string from a source node's represented days, and applyValues turns it back into a bit
 * string on the target node, with one character per entry of CJDateContent.daysOfWeek. The same
 * string is written to and read from a DAYS child element, so a copied schedule can pass through
 * XML before it is pasted.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleWeeklyNode;

import java.util.StringTokenizer;

import org.jdom.Element;

public class ProxyScheduleWeekly
    extends ProxyScheduleNode
{
    private String days;

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
        throws CopyException
    {
        super.copyFrom(context, targetNode);

        CoreScheduleWeeklyNode coreNode = (CoreScheduleWeeklyNode)targetNode;
        // Every represented day is followed by a space, so the result keeps a trailing space. If
        // no day is represented, the result is an empty string.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < CJDateContent.daysOfWeek.length; i++)
          {
            if (coreNode.isDayRepresented(i))
              {
                buf.append(CJDateContent.daysOfWeek[i]);
                buf.append(" ");
              }
          }
        days = buf.toString();
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
        throws PasteException
    {
        super.applyValues(context, targetNode);

        CoreScheduleWeeklyNode coreNode = (CoreScheduleWeeklyNode)targetNode;
        // Matching relies on the tokens coming in daysOfWeek order. A token is held until the
        // current day equals it, so an out-of-order token never matches and every later day gets
        // "0". For example, with tokens for days 1 and 3 the bits are 0,1,0,1 followed by zeros.
        StringTokenizer strTok = new StringTokenizer(days, " ");
        String dayTok = null;
        StringBuffer bits = new StringBuffer(CJDateContent.daysOfWeek.length - 1);

        for(int i = 0; i < CJDateContent.daysOfWeek.length; i++)
        {
            String day = CJDateContent.daysOfWeek[i];
            if (dayTok == null && strTok.hasMoreElements())
                dayTok = strTok.nextToken();

            if (day.equals(dayTok))
            {
                bits.append("1");
                dayTok = null;
            } else
            {
                bits.append("0");
            }
        }

        // The bit string always has exactly daysOfWeek.length characters, whatever the tokens
        // were.
        coreNode.setBitString(bits.toString());
    }

    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/weekly";
    }

    final static String[] xmlElementNames = new String[] {"SCHEDULE-WEEKLY"};
    public String getXmlElementName() { return xmlElementNames[0]; }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
       // The superclass gets baseElem for both arguments, so its values land in the same element
       // as DAYS.
       super.toXmlElement(baseElem, baseElem);
       JDomHelper.addChildWithText(baseElem, "DAYS", days);
    }

    public void fromXmlElement(Element baseElem, Element paramElem)
        throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        days = JDomHelper.getExpectedChildTextTrim(baseElem, "DAYS");
        // Clears every child of baseElem after reading, including any children the superclass
        // read.
        baseElem.removeContent();
    }
}
