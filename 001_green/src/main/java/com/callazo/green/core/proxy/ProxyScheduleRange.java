/*
 * Proxy for a date-range schedule. It adds start and end dates, kept as strings, to the fields
 * that ProxyScheduleNode handles. copyFrom needs both dates to be present, applyValues parses and
 * sets the start and then the end, and in XML they appear as START-DATE and END-DATE.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleRangeNode;

import org.jdom.Element;

public class ProxyScheduleRange extends ProxyScheduleNode {
    private String startString;
    private String endString;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException {
        super.copyFrom(context, targetNode);
        CoreScheduleRangeNode coreNode = (CoreScheduleRangeNode) targetNode;
        try {
            CJDateContent startDC = coreNode.getStartDate();
            CJDateContent endDC = coreNode.getEndDate();
            // A null start or end date stops the copy with a CopyException instead of storing an
            // incomplete range.
            if (startDC == null || endDC == null) {
                throw new CopyException("Date Range schedule for \""
                        + targetNode
                        + "\" has bad data: Start Date or End Date is null");
            }
            startString = startDC.toString();
            endString = endDC.toString();
        } catch (CJDataValueException ex) {
            throw new CopyException("Date Range schedule for \"" + targetNode
                    + "\" has bad data: " + ex);
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
            throws PasteException {
        super.applyValues(context, targetNode);
        CoreScheduleRangeNode coreNode = (CoreScheduleRangeNode) targetNode;
        CJDateContent startDate = new CJDateContent();
        try {
            // The start date is set before the end date is parsed, so a bad end string raises
            // PasteException after the start has already been written.
            startDate.parse(startString);
            coreNode.setStartDate(startDate);
        } catch (CJDataValueException ex) {
            throw new PasteException("Invalid schedule range start date \""
                    + startString + "\"");
        }
        CJDateContent endDate = new CJDateContent();
        try {
            endDate.parse(endString);
            coreNode.setEndDate(endDate);
        } catch (CJDataValueException ex) {
            throw new PasteException("Invalid schedule range end date \""
                    + endString + "\"");
        }
    }

    @Override
    protected String getCloneSource() {
        return "/defs/core/scheduleclones/range";
    }

    static final String[] xmlElementNames = { "SCHEDULE-DATERANGE" };

    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, baseElem);

        JDomHelper.addChildWithText(baseElem, "START-DATE", startString);
        JDomHelper.addChildWithText(baseElem, "END-DATE", endString);
    }

    @Override
    public void fromXmlElement(Element baseElem, Element paramElem)
            throws XMLInputException {
        super.fromXmlElement(baseElem, baseElem);

        startString = JDomHelper.getExpectedChildTextTrim(baseElem,
                "START-DATE");
        // Both dates are read through getExpectedChildTextTrim; removeContent then clears every
        // child of baseElem.
        endString = JDomHelper.getExpectedChildTextTrim(baseElem, "END-DATE");

        baseElem.removeContent();
    }
}
