/*
 * Abstract base proxy for schedule nodes; it carries the category name, the priority and a flat
 * list of time/value transition pairs. copyFrom reads these from a CoreScheduleNode and ensures
 * that its category is copied as well. create places the new node under the parent's schedules
 * node. applyValues looks up the category by name in the target session, sets the definition and
 * priority, then inserts each transition. The static helpers convert transitions between time
 * nodes, the flat list and XML, and paste them under any parent, so other proxies can reuse them.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.sched.ScheduleCategory;
import com.callazo.green.core.sched.ScheduleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

abstract public class ProxyScheduleNode extends ProxyBaseNode {
    private List transitions;     // Pairs of Strings: [Time,valueRef,Time,ValueRef...]
    /**
     * Copied from the node's PRIORITY integer attribute and written back unchanged.
     */
    private int priority;
    /**
     * Reference name of the category node; paste finds the category again by this name.
     */
    private String categoryName;

    @Override
    public int getTreeType() {
        return 0;
    }

    @Override
    protected void copyFrom(CopyContextImpl context, CoreNode targetNode)
            throws CopyException {
        super.copyFrom(context, targetNode);

        CoreScheduleNode schedNode = (CoreScheduleNode) targetNode;
        try {
            // A missing category is fatal here and surfaces as an unchecked CJRuntimeException
            // rather than a CopyException.
            categoryName = schedNode.getCategoryNode().getReferenceName();
            context.ensure(this, schedNode.getCategoryNode(), "scheduleCategory", categoryName);
        } catch (CoreNotFoundException ex) {
            throw new CJRuntimeException("Cannot find schedule category for "
                    + schedNode);
        }
        priority = schedNode.getIntAttribute(CoreNode.PRIORITY);
        // Null when the schedule has no transition nodes.
        transitions = copyTransitions(schedNode.getTransitionNodes());
    }

    @Override
    protected CoreNode create(PasteContextImpl context, CoreNode parentNode,
                              String newRef) throws PasteException {
        // Schedules are created under the parent's schedules node.
        CoreNode schedules = null;
        try {
            schedules = ScheduleUtility.getSchedulesNode(parentNode, true);
        } catch (CoreNotFoundException ex) {
            throw new PasteException("Cannot create schedules at "
                    + parentNode.getFullPath() + ex.getMessage());
        }
        return super.create(context, schedules, newRef);
    }

    @Override
    protected void applyValues(PasteContextImpl context, CoreNode targetNode)
            throws PasteException {
        super.applyValues(context, targetNode);

        ScheduleCategory cat = null;
        try {
            // Any CJException while building the category counts as a missing category. The
            // message names the grandparent path, which is the paste parent, because create put
            // the node under its schedules node.
            cat = new ScheduleCategory(targetNode.getSession(), categoryName);
        } catch (CJException ex) {
            throw new PasteException("Cannot add schedule at "
                    + targetNode.getParent().getParent().getFullPath()
                    + " because schedule category \""
                    + categoryName + "\" does not exist.");
        }

        CoreScheduleNode schedNode = (CoreScheduleNode) targetNode;
        // DEFINITION points at the category's base node, so the node's category follows the name
        // copied at copy time.
        schedNode.setCoreNodeAttribute(CoreNode.DEFINITION,
                cat.getBaseNode());
        schedNode.setIntAttribute(CoreNode.PRIORITY, priority);

        // transitions is null when the schedule has none
        for (int i = 0; transitions != null && i < transitions.size(); ) {
            String time = (String) transitions.get(i++);
            String valueRef = (String) transitions.get(i++);
            try {
                CJTimeContent tc = new CJTimeContent();
                tc.parse(time);
                CoreNode valueNode = cat.getAllowedValueRefNode(valueRef);
                schedNode.insertTransitionNode(valueNode, tc);
            } catch (CJDataValueException ex) {
                throw new PasteException("Invalid schedule time value \"" + time
                        + "\": " + ex);
            } catch (CoreNotFoundException ex) {
                throw new PasteException(
                        "Bad schedule transition data: " + ex);
            }
        }
    }

    public void toXmlElement(Element baseElem, Element paramElem) {
        super.toXmlElement(baseElem, baseElem);

        JDomHelper.addChildWithText(baseElem, "CATEGORY", categoryName);
        JDomHelper.addChildWithText(baseElem, "PRIORITY", String
                .valueOf(priority));
        toXmlTransitions(baseElem, transitions);
    }

    public void fromXmlElement(Element baseElem, Element paramElem) throws XMLInputException {
        super.fromXmlElement(baseElem, baseElem);

        // A PRIORITY text that is not an integer raises XMLInputException; a null text leaves
        // priority unchanged.
        categoryName = JDomHelper.getExpectedChildTextTrim(baseElem, "CATEGORY");

        String priorityText = JDomHelper.getExpectedChildTextTrim(baseElem, "PRIORITY");
        if (priorityText != null) {
            try {
                priority = Integer.parseInt(priorityText);
            } catch (NumberFormatException e) {
                throw new XMLInputException("body of PRIORITY tag must be an integer, was: " + priorityText);
            }
        }

        transitions = fromXmlTransitions(baseElem);
    }

    /**
     * Returns null for an empty input, otherwise 2n entries for n time nodes: the time value
     * string, then the DEFINITION reference name, or null when that attribute cannot be found.
     */
    public static List copyTransitions(List transitionNodes) {
        if(transitionNodes.isEmpty()) return null;

        List transitions = new ArrayList(transitionNodes.size() * 2);
        for(int i = 0; i < transitionNodes.size(); i++){
            CoreTimeNode n = (CoreTimeNode)transitionNodes.get(i);
            String time = n.getValueString();
            CoreNode def = null;
            try {
                def = n.getCoreNodeAttribute(CoreNode.DEFINITION);
            } catch (CoreNotFoundException ex) {
            }
            transitions.add(time);
            transitions.add(def == null ? null : def.getReferenceName());
        }

        return transitions;
    }

    /**
     * Unlike the loop in applyValues, it needs a non-null list, and it inserts through the static
     * CoreScheduleNode helper under the given parent.
     */
    public static void applyTransitions(ScheduleCategory cat,
                                        CoreNode parent,
                                        List transitions) throws PasteException {
        for (int i = 0; i < transitions.size(); ) {
            String time = (String) transitions.get(i++);
            String valueRef = (String) transitions.get(i++);
            try {
                CJTimeContent tc = new CJTimeContent();
                tc.parse(time);
                CoreNode valueNode = cat.getAllowedValueRefNode(valueRef);
                CoreScheduleNode.insertTransitionNodeIntoSchedule(parent,
                        valueNode, tc);
            } catch (CJDataValueException ex) {
                throw new PasteException("Invalid schedule time value \"" + time
                        + "\": " + ex);
            }
        }
    }

    /**
     * Writes one TRANSITION per pair with a TIME child; VALUE is written only when the value
     * reference is non-null.
     */
    public static void toXmlTransitions(Element baseElem, List transitions) {
        if (transitions == null)
            return;
        for (int i = 0; i < transitions.size(); ) {
            String time = (String) transitions.get(i++);
            String valueRef = (String) transitions.get(i++);
            Element transition = JDomHelper.addChild(baseElem, "TRANSITION");
            JDomHelper.addChildWithText(transition, "TIME", time);
            if (valueRef != null) {
                JDomHelper.addChildWithText(transition, "VALUE", valueRef);
            }
        }
    }

    /**
     * Returns null when there are no TRANSITION elements, as copyTransitions does for no nodes. A
     * missing VALUE child reads back as null, so a null value reference survives the XML round
     * trip.
     */
    public static List fromXmlTransitions(Element baseElem) {
        List transitionElems = baseElem.getChildren("TRANSITION");
        if (transitionElems.isEmpty())
            return null;
        List transitions = new ArrayList(transitionElems.size() * 2);

        Iterator it = transitionElems.iterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            String time = element.getChildTextTrim("TIME");
            String valueRef = element.getChildTextTrim("VALUE");
            transitions.add(time);
            transitions.add(valueRef);
        }
        return transitions;
    }

}
