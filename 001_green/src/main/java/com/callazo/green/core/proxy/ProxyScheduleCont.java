/*
 * Carries a continuous schedule's start date, end date, start time and end time as text between a
 * CoreScheduleContNode, a pasted node cloned from the cont template, and a SCHEDULE-CONTINUOUS
 * element. Each override calls the ProxyScheduleNode version first and then handles the four
 * fields. copyFrom renders them with toString, applyValues parses them back, and the XML methods
 * write or read one child element each.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleContNode;

import org.jdom.Element;

public class ProxyScheduleCont extends ProxyScheduleNode
{
    /**
     * All four values are held in the text form produced by the content classes' toString and
     * accepted by their parse methods.
     */
    private String startDate;
    private String endDate;
    private String startTime;
    private String endTime;

    public ProxyScheduleCont()
    {
    }

    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/cont";
    }

    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
             throws CopyException
     {
         super.copyFrom(context, targetNode);

        CoreScheduleContNode coreNode = (CoreScheduleContNode) targetNode;
        try
        {
            CJDateContent startDC = coreNode.getStartDate();
            CJDateContent endDC = coreNode.getEndDate();
            // A missing start or end date stops the copy with a CopyException instead of being
            // stored.
            if (startDC == null || endDC == null)
                throw new CopyException("Continuous schedule for \"" + targetNode + "\" has bad data: Start Date or End Date is null");

            startDate = startDC.toString();
            endDate = endDC.toString();
            startTime = coreNode.getStartTime().toString();
            endTime = coreNode.getEndTime().toString();
        }
        catch (CJDataValueException ex)
        {
            // A data value error while reading the node is reported as a CopyException that
            // includes the exception text.
            throw new CopyException("Continuous schedule for \"" + targetNode + "\" has bad data: " + ex);
        }
    }

    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
             throws PasteException
     {
         super.applyValues(context, targetNode);

        CoreScheduleContNode coreNode = (CoreScheduleContNode) targetNode;
        // Each value is parsed into a fresh content object and set only if the parse succeeds. The
        // first bad value stops the paste, and the values already set on the node stay set.
        CJDateContent startDateContent = new CJDateContent();
        try
        {
            startDateContent.parse(startDate);
            coreNode.setStartDate(startDateContent);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid continuous schedule start date \"" + startDate + "\"");
        }

        CJDateContent endDateContent = new CJDateContent();
        try
        {
            endDateContent.parse(endDate);
            coreNode.setEndDate(endDateContent);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid continuous schedule end date \"" + endDate + "\"");
        }

        CJTimeContent startTimeContent = new CJTimeContent();
        try
        {
            startTimeContent.parse(startTime);
            coreNode.setStartTime(startTimeContent);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid continuous schedule start time \"" + startTime + "\"");
        }

        CJTimeContent endTimeContent = new CJTimeContent();
        try
        {
            endTimeContent.parse(endTime);
            coreNode.setEndTime(endTimeContent);
        }
        catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid continuous schedule end time \"" + endTime + "\"");
        }
    }

        static final String[] xmlElementNames = {
        "SCHEDULE-CONTINUOUS"
    };

    protected String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    public void toXmlElement(Element baseElem, Element paramElem)
                {
                    // The same element is passed as both arguments, so the superclass also writes
                    // its part into baseElem.
                    super.toXmlElement(baseElem, baseElem);

                    JDomHelper.addChildWithText(baseElem, "START-DATE", startDate);
                    JDomHelper.addChildWithText(baseElem, "END-DATE", endDate);
                    JDomHelper.addChildWithText(baseElem, "START-TIME", startTime);
                    JDomHelper.addChildWithText(baseElem, "END-TIME", endTime);
                }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);

        startDate = JDomHelper.getExpectedChildTextTrim(baseElem, "START-DATE");
        endDate = JDomHelper.getExpectedChildTextTrim(baseElem, "END-DATE");
        startTime = JDomHelper.getExpectedChildTextTrim(baseElem, "START-TIME");
        endTime = JDomHelper.getExpectedChildTextTrim(baseElem, "END-TIME");

        // Removes all content of baseElem, so the four elements read above are gone from it after
        // this call.
        baseElem.removeContent();
    }
}
