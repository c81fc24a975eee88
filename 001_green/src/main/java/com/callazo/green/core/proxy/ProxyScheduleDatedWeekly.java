/*
 * Carries a dated weekly schedule (the weekdays it covers plus a start and end date) between a
 * CoreScheduleDatedWeeklyNode, a node cloned from the datedweekly template, and a
 * SCHEDULE-DATEDWEEKLY element. The weekdays travel as space-separated names from
 * CJDateContent.daysOfWeek. copyFrom builds that text from the node's per-day flags, and
 * applyValues turns it back into a bit string with one character per day.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleDatedWeeklyNode;

import java.util.StringTokenizer;

import org.jdom.Element;

public class ProxyScheduleDatedWeekly extends ProxyScheduleNode
{
    /**
     * Day names in daysOfWeek order, each followed by a space; for example, entries 1 and 3 give
     * the name of entry 1, a space, the name of entry 3 and a trailing space.
     */
    private String days;
    private String start;
    private String end;

    public ProxyScheduleDatedWeekly()
    {
    }

    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/datedweekly";
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException
    {
        super.copyFrom(context, targetNode);

        CoreScheduleDatedWeeklyNode coreNode = (CoreScheduleDatedWeeklyNode) targetNode;

        try
        {
            CJDateContent dcStart = coreNode.getStartDate();
            CJDateContent dcEnd = coreNode.getEndDate();

            if (dcStart == null || dcEnd == null)
                throw new CopyException("Dated Weekly schedule for \"" + targetNode + "\" has bad data: Start Date or End Date is null");

            start = dcStart.toString();
            end = dcEnd.toString();

            StringBuffer buf = new StringBuffer();
            // Index i into daysOfWeek is also the day index passed to isDayRepresented, so the
            // names come out in daysOfWeek order.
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
        catch (CJDataValueException e)
        {
            // Date read errors from the node become a CopyException carrying the message.
            throw new CopyException("Error reading schedule information from database: " + e.getMessage());
        }
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
            throws PasteException
    {
        super.applyValues(context, targetNode);

        CoreScheduleDatedWeeklyNode coreNode = (CoreScheduleDatedWeeklyNode) targetNode;

        // set whether the days are represented
        StringTokenizer strTok = new StringTokenizer(days, " ");
        // Holds at most one unmatched token while walking daysOfWeek, and consumes a token only
        // when it equals the current day, so the names must appear in daysOfWeek order. With days
        // naming entries 1 and 3: i=0 gives 0, i=1 matches and gives 1, i=2 reads the next token
        // and gives 0, i=3 gives 1, and each later day gives 0, so the string starts 0101. A name
        // that is out of order or unknown is never consumed, and every day after it gets 0.
        String dayTok = null;
        StringBuffer bits = new StringBuffer(CJDateContent.daysOfWeek.length - 1);
        for (int i = 0; i < CJDateContent.daysOfWeek.length; i++)
        {
            String day = CJDateContent.daysOfWeek[i];
            if (dayTok == null && strTok.hasMoreElements())
                dayTok = strTok.nextToken();
            if (day.equals(dayTok))
            {
                bits.append("1");
                dayTok = null;  // don't check the same token again
            }
            else
                bits.append("0");
        }
        // The bit string has exactly one character per daysOfWeek entry.
        coreNode.setBitString(bits.toString());

        // set the start date
        CJDateContent startDateContent = new CJDateContent();
        try
        {
            // A start date that cannot be parsed stops the paste; the end date is then not
            // touched.
            startDateContent.parse(start);
            coreNode.setStartDate(startDateContent);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid dated weekly schedule start date \"" + start + "\"");
        }

        // set the end date
        CJDateContent endDateContent = new CJDateContent();
        try
        {
            endDateContent.parse(end);
            coreNode.setEndDate(endDateContent);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid dated weekly schedule end date \"" + end + "\"");
        }
    }

    static final String[] xmlElementNames = {
        "SCHEDULE-DATEDWEEKLY"
    };

    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
    {
        // Both arguments are baseElem, so the superclass data and these three elements are
        // siblings.
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "DAYS", days);
        JDomHelper.addChildWithText(baseElem, "START-DATE", start);
        JDomHelper.addChildWithText(baseElem, "END-DATE", end);
    }

    public void fromXmlElement(Element baseElem, Element paramElem)
        throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        // Trimming drops the trailing space that copyFrom writes; StringTokenizer in applyValues
        // would skip it anyway.
        days = JDomHelper.getExpectedChildTextTrim(baseElem, "DAYS");
        start = JDomHelper.getExpectedChildTextTrim(baseElem, "START-DATE");
        end = JDomHelper.getExpectedChildTextTrim(baseElem, "END-DATE");
        baseElem.removeContent();
    }
}
