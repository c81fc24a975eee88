/*
 * Proxy for a date-list schedule. It adds the schedule's dates, kept as strings, to the category,
 * priority and transitions that ProxyScheduleNode handles. copyFrom reads each date node's value
 * string. applyValues parses all of them back into CJDateContent and sets them in one call. In XML
 * each date is one DATE element.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDateNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleListNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

public class ProxyScheduleList extends ProxyScheduleNode {
    /**
     * Date value strings in the order getDates returns them; copyFrom and fromXmlElement always
     * replace it with a list, which may be empty.
     */
    private List dates;

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode) throws CopyException {
        super.copyFrom(context, targetNode);
        CoreScheduleListNode coreNode = (CoreScheduleListNode) targetNode;
        List nodeList = coreNode.getDates();
        dates = new ArrayList(nodeList.size());
        for (int i = 0; i < nodeList.size(); i++) {
            CoreDateNode dateNode = (CoreDateNode) nodeList.get(i);
            dates.add(dateNode.getValueString());
        }
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode) throws PasteException {
        super.applyValues(context, targetNode);
        CoreScheduleListNode coreNode = (CoreScheduleListNode) targetNode;
        // Every date is parsed before anything is written, so one unparsable string aborts the
        // paste with a PasteException naming it and setDates is never called.
        CJDateContent[] dateContents = new CJDateContent[dates.size()];
        for (int i = 0; i < dates.size(); i++) {
            String dateString = (String) dates.get(i);
            CJDateContent date = new CJDateContent();
            try {
                date.parse(dateString);
                dateContents[i] = date;
            } catch (CJDataValueException ex) {
                throw new PasteException("Invalid schedule date \""
                        + dateString + "\"");
            }
        }
        try {
            // A database failure while storing the list is wrapped in a PasteException naming the
            // node.
            coreNode.setDates(dateContents);
        } catch (CoreDatabaseException ex) {
            throw new PasteException("Cannot set date list for \"" + targetNode
                    + "\": " + ex);
        }
    }

    @Override
    protected String getCloneSource() {
        return "/defs/core/scheduleclones/list";
    }

    static final String[] xmlElementNames = { "SCHEDULE-DATELIST" };

    public String getXmlElementName() {
        return xmlElementNames[0];
    }

    @Override
    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, baseElem);

        // The DATE elements follow the inherited fields, one per stored string, in list order.
        Iterator it = dates.iterator();
        while (it.hasNext()) {
            String dateString = (String) it.next();
            JDomHelper.addChildWithText(baseElem, "DATE", dateString);
        }
    }

    @Override
    public void fromXmlElement(Element baseElem, Element paramElem)
            throws XMLInputException {
        super.fromXmlElement(baseElem, baseElem);
        // DATE texts are trimmed; once all are read, removeContent clears every child of baseElem.
        List dateElems = baseElem.getChildren("DATE");
        dates = new ArrayList(dateElems.size());
        Iterator it = dateElems.iterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            dates.add(element.getTextTrim());
        }
        baseElem.removeContent();
    }
}
