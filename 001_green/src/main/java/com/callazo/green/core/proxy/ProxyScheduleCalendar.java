/*
 * Carries the calendar reference of a schedule calendar node, on top of the schedule state handled
 * by ProxyScheduleNode. copyFrom reads the reference from a CoreScheduleCalendarNode. applyValues
 * writes it back after the superclass values, turning a rejected value into a PasteException. XML
 * stores it as a CALENDAR child of the SCHEDULE-CALENDAR element, and getCloneSource names the
 * template that new nodes are cloned from.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleCalendarNode;

import org.jdom.Element;

/**
 * Proxy for schedule calendar nodes.
 */
public class ProxyScheduleCalendar extends ProxyScheduleNode
{
    private String calendarRef;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException
    {
        super.copyFrom(context, targetNode);
        // The target must be a CoreScheduleCalendarNode, or the cast throws ClassCastException.
        CoreScheduleCalendarNode sn = (CoreScheduleCalendarNode)targetNode;
        calendarRef = sn.getCalendar();
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException
    {
        super.applyValues(context, targetNode);
        CoreScheduleCalendarNode sn = (CoreScheduleCalendarNode)targetNode;
        try
        {
            sn.setCalendar(calendarRef);
        } catch (CJDataValueException ex)
        {
            throw new PasteException("Invalid calendar \"" + calendarRef + "\"");
        }
    }

    @Override
    protected String getCloneSource()
    {
        return "/defs/core/scheduleclones/calendar";
    }

    static final String[] xmlElementNames = new String[] {"SCHEDULE-CALENDAR"};

    @Override
    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElem)
    {
        // baseElem is passed as both arguments, so the superclass content and CALENDAR share one
        // element and paramElem is ignored.
        super.toXmlElement(baseElem, baseElem);
        JDomHelper.addChildWithText(baseElem, "CALENDAR", calendarRef);
    }

    @Override
    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException
    {
        super.fromXmlElement(baseElem, baseElem);
        calendarRef = JDomHelper.getExpectedChildTextTrim(baseElem, "CALENDAR");
        // Once the calendar has been read, every child of baseElem is removed.
        baseElem.removeContent();
    }
}
