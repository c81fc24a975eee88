/*
 * Captures one notification as its definition's reference name plus what the instance changes from
 * that definition, writes that state to XML and reads it back, and rebuilds the notification
 * elsewhere. copy reads the limit criteria, then RunConditions records the changed run settings,
 * then OverridesWalker walks the definition and instance parameter trees side by side; it fills
 * overrides with expression/value pairs and popupToList with popup destinations. paste clones the
 * definition and then applies limit criteria, run conditions, overrides and popup destinations, in
 * that order. copy or fromXmlElement must run first, because paste and toXmlElement read
 * definition and limitCriteria.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.LinkTable;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.event.EventConfigManager;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class ProxyNotifications extends ProxyObject
{
    public int getTreeType()
    {
        return 0;
    }

    private String definition; // Ref of the notification definition
    private LimitCriteria limitCriteria;
    /**
     * Each expression is a path relative to the "parameters" node, with ".attribute" added when
     * the attribute is not VALUE; a value may be null; addOverride and fromXmlElement always add
     * one expression and one value together.
     */
    private List overrides = new ArrayList(); // alternating pairs of expressions and values

    /**
     * One popup destination: operGroup holds the target's reference name when isGroup is true,
     * otherwise the target's KEY attribute; isGroup is true whenever the target's node type is not
     * 16.
     */
    private static class PopupToItem {
        String operGroup;
        boolean isGroup;
        boolean mustNotify;
    }
    /**
     * Filled by processList during copy or by fromXmlElement, and used in paste only when the
     * definition is "popupra".
     */
    private List popupToList = new ArrayList();


    private RunConditions runConditions = new RunConditions();

    /**
     * Any CJException from these steps, including the run-condition comparison, becomes a
     * CopyException whose message holds the cause's text.
     */
    protected void copy(CopyContextImpl context, CoreNode target)
        throws CopyException
    {
        try
        {
            CoreNode definitionNode = target.getCoreNodeAttribute(CoreNode.DEFINITION);

            limitCriteria = LimitCriteria.copy(context, target);

            runConditions.copy(context, definitionNode, target);

            definition = definitionNode.getReferenceName();

            CoreNode parametersNode = target.getChild("parameters");
            CoreNode defParamsNode = definitionNode.getChild("parameters");

            // The source tree is the definition's parameters and the target tree is the
            // instance's; a null prefix leaves expressions as plain relative paths.
            OverridesWalker walker = new OverridesWalker(context, parametersNode, defParamsNode, null);
            CoreNodeUtility.walkTwoTrees(walker, defParamsNode, parametersNode);
        }
        catch(CJException e)
        {
            throw new CopyException("Failed to copy parameters: " + e);
        }
    }

    /**
     * Turns every difference between paired definition and instance parameter nodes into an
     * override; relative paths are taken from templateNode, which holds the instance's parameters
     * node.
     */
    private class OverridesWalker extends CoreNodeUtility.TwoTreeWalker
    {
        CoreNode templateNode, definitionNode;
        String prefix;
        CopyContextImpl context;

        OverridesWalker(CopyContextImpl context, CoreNode reportNode, CoreNode definitionNode, String prefix)
        {
            this.context = context;
            this.templateNode = reportNode;
            this.definitionNode = definitionNode;
            this.prefix = prefix;
        }

        /**
         * The prefix is joined with no separator, so prefix "a." and expression "b" give "a.b".
         */
        private void addOverrideHelper(String expr, String value)
        {
            if ( prefix != null && prefix.length() > 0 )
                addOverride(prefix + expr, value);
            else
                addOverride(expr, value);
        }

        /**
         * Nodes found only in the definition add nothing, because paste clones the definition and
         * so already has them.
         */
        public void onlyInSource(CoreNode defParent, CoreNode instParent, CoreNode defNode)
        {
        }

        public void onlyInTarget(CoreNode defParent, CoreNode instParent, CoreNode defNode)
        {
            throw new CJRuntimeException("onlyInTarget not implemented");
        }

        /**
         * A node of type 503 is handled whole by processList and yields null; any other node
         * yields instNode once its attribute differences are recorded.
         */
        public CoreNode nodeInBoth(CoreNode srcParent, CoreNode defNode, CoreNode instParent, CoreNode instNode)
        {
            if ( instNode.getNodeType() == 503)
            {
                // Recognize the POPUPRA_TO list
                processList(instNode);
                return null;
            }

            // Build list of all attributes
            Set attrs = new HashSet();
            attrs.addAll(defNode.getAttributes());
            attrs.addAll(instNode.getAttributes());

            String instNodeRelativePath = null;

            for ( Iterator it = attrs.iterator(); it.hasNext(); )
            {
                NodeAttribute na = (NodeAttribute)it.next();

                // Attributes flagged by isDb are never recorded as overrides.
                if ( na.isDb() )
                    continue;

                String defVal = defNode.getAttribute(na);
                String instVal = instNode.getAttribute(na);

                // Null-safe comparison: two nulls count as equal, and a null on only one side
                // counts as a difference.
                if ( defVal != null ? defVal.equals(instVal) : instVal == null ) // if the two are the same, great!
                    continue;

                // The relative path is worked out once per node, and only when the first
                // difference is found.
                if ( instNodeRelativePath == null ) // Lazy evaluation
                    instNodeRelativePath = instNode.getRelativePath(templateNode);

                // For an instance at relative path P, a difference in VALUE gives the expression
                // "P", and a difference in any other attribute gives "P.<attribute>".
                String gqlExpr = instNodeRelativePath;
                if ( na != CoreNode.VALUE )
                    gqlExpr += "." + na;

                // Link values are made relocatable here so that paste can turn them back with
                // context.resolvePath in the target tree; a null value stays null.
                if (LinkTable.hasLinkAttribute(instNode, na) && instVal != null)
                    instVal = context.makeRelocatablePath(instNode, instVal);

                addOverrideHelper(gqlExpr, instVal);
            }
            return instNode;
        }

        /**
         * Each list child needs "user_group" and "must_notify" children; an entry whose target
         * lookup or boolean read fails with CoreNotFoundException or CJDataValueException is
         * dropped, and the rest are still read.
         */
        private void processList(CoreNode instNode) {
            Iterator iterator = instNode.getChildren().iterator();
            while (iterator.hasNext()) {
                CoreNode listElement = (CoreNode)iterator.next();
                CoreNode userGroupRef = listElement.getExpectedChild("user_group");
                CoreNode mustNotify = listElement.getExpectedChild("must_notify");

                try {
                    PopupToItem item = new PopupToItem();
                    CoreNode operGroup = userGroupRef.getCoreNodeAttribute(CoreNode.TARGET);
                    item.isGroup = operGroup.getNodeType() != 16;
                    if (item.isGroup)
                        item.operGroup = operGroup.getReferenceName();
                    else
                        item.operGroup = operGroup.getAttribute(CoreNode.KEY);
                    item.mustNotify = ((CoreBooleanNode)mustNotify).getValue();

                    addPopupToItem(item);
                }
                catch (CoreNotFoundException e) {
                    // continue without adding the item
                }
                catch (CJDataValueException e) {
                    // continue without adding the item
                }
            }
        }

        /**
         * Pairs from different families add no override.
         */
        public CoreNode nodeInBothDiffFamily(CoreNode srcParent, CoreNode defNode, CoreNode eqParent, CoreNode eqNode)
        {
            return null;
        }
    }


    /**
     * The notification is placed under the event notifications node of parent, which is created if
     * missing, and the definition is looked up by name among the children of the node that
     * NOTIFICATION_CLONES evaluates to.
     */
    protected void paste(PasteContextImpl context, CoreNode parent)
        throws PasteException
    {
        parent = EventConfigManager.getOrCreateEventNotifications(parent);
        CoreNode definitionNode = null;
        try
        {
            CoreNode clonesSource = parent.evalToNode(RefName.NOTIFICATION_CLONES.toString());
            definitionNode = clonesSource.getChild(definition);
        }
        catch (CJException e)
        {
            throw new PasteException("Unable to create notification for " + parent + ".  Reason: " + e.getMessage(), e);
        }

        // The clone gets a name made unique under parent, starting from the definition's reference
        // name.
        CoreNode target = definitionNode.clone(parent, parent.makeUniqueRefName(definition));

        limitCriteria.paste(context, target);

        runConditions.paste(target);

        // Apply the overrides
        CoreNode parametersNode = target.getExpectedChild("parameters");
        // Index i holds the expression and i+1 its value.
        for ( int i = 0; i < overrides.size(); i+=2 )
        {
            String expr = (String)overrides.get(i);
            String value = (String)overrides.get(i+1);

            try
            {
                // The expression is resolved against the cloned parameters node to a node and an
                // optional attribute; a null attribute means VALUE.
                CoreNode.ExpInfo expInfo = parametersNode.evalToExpInfo(expr);

                NodeAttribute na = (expInfo.attribute != null) ? expInfo.attribute : CoreNode.VALUE;

                if (LinkTable.hasLinkAttribute(expInfo.node, na) )
                    value = context.resolvePath(expInfo.node, value);

                // When the target node's VALUE_POST_WRITE attribute is "dbpassword" and the value
                // itself is being set, the stored string is written raw through setRawValueString
                // instead of through expInfo.set.
                if ( "dbpassword".equals(expInfo.node.getAttribute(CoreNode.VALUE_POST_WRITE))
                  && (expInfo.attribute == null || expInfo.attribute == CoreNode.VALUE) )
                {
                    expInfo.node.setRawValueString(value);
                }
                else
                    expInfo.set(value);
            }
            catch (CoreExpressionException e1)
            {
            }
            catch (CJDataValueException e1)
            {
            }
        }

        createPopupToList(context, parametersNode);
    }

    /**
     * Does nothing when there are no items; otherwise the definition must be "popupra". Groups are
     * found by child reference name under /trees/config/operator_groups and operators by KEY under
     * the operator list. A missing group or operator is reported to context as
     * OPERATOR_OR_GROUP_NOT_FOUND and skipped. Each item that is found becomes a new entry under
     * "to" with its target and must-notify flag, and a missing "to" or entry child becomes a
     * PasteException.
     */
    private void createPopupToList(PasteContextImpl context, CoreNode parametersNode) throws PasteException {
        if ( popupToList.size() > 0 ) {
            if ( !definition.equals("popupra") )
                throw new PasteException("Found list of popup destinations, but not a PopupRA type");

            CoreNode groupList = parametersNode.getSession().getExpectedNode("/trees/config/operator_groups");
            CoreNode operatorList = parametersNode.getSession().getExpectedNode("/trees/config/operators/operatorlist");

            try {
                CoreNode toList = parametersNode.getChild("to");
                Iterator iterator = popupToList.iterator();
                while ( iterator.hasNext() ) {
                    PopupToItem item = (PopupToItem) iterator.next();
                    CoreNode userNode;
                    try {
                        if ( item.isGroup )
                            userNode = groupList.getChild(item.operGroup);
                        else
                            userNode = operatorList.getChildByAttribute(CoreNode.KEY, item.operGroup);
                    }
                    catch (CoreNotFoundException e) {
                        String msg ="Can't configure Popup to: ";
                        if ( item.isGroup )
                            msg += "Operator Group with reference-name " + item.operGroup + " doesn't exist.";
                        else
                            msg += "Operator with login " + item.operGroup + " doesn't exist.";
                        context.problemFound(ProxyConflictConstant.OPERATOR_OR_GROUP_NOT_FOUND, parametersNode.getParent(), msg);
                        continue;
                    }
                    CoreNode toEntry = toList.createNewChild();
                    CoreBooleanNode mustNotifyNode = (CoreBooleanNode)toEntry.getChild("must_notify");
                    CoreNode refNode = toEntry.getChild("user_group");
                    refNode.setCoreNodeAttribute(CoreNode.TARGET, userNode);
                    mustNotifyNode.setValue(item.mustNotify);
                }
            }
            catch (CoreNotFoundException e) {
                throw new PasteException("Cannot create a \"POPUP TO\" entry: " + e.getMessage(), e);
            }
        }
    }

    private void addOverride(String expr, String value)
    {
        overrides.add(expr);
        overrides.add(value);
    }

    private void addPopupToItem(PopupToItem item) {
        popupToList.add(item);
    }

    /**
     * Holds only the run settings in which the instance differs from its definition; -1, or null
     * for scheduleGroup, means "same as the definition" and is never written out or applied.
     */
    private class RunConditions
    {
        private int alarmType = -1;
        private int delayTime = -1;
        private int delayType = -1;
        private String scheduleGroup = null;
        private int scheduleState = -1;

        /**
         * Compares alarm_type, delay_time, delay_type, schedule_state and the schedule_group
         * TARGET. A schedule group is recorded only when the instance has one that differs; its
         * node is also passed to context.ensure as "schedgroup" under its reference name. An
         * instance with no schedule group records nothing, even if the definition has one.
         */
        public void copy(CopyContextImpl context, CoreNode definition, CoreNode instance)
            throws CJException
        {
            int defAlarmType = definition.getChild("alarm_type").getIntAttribute(CoreNode.VALUE);
            int instAlarmType = instance.getChild("alarm_type").getIntAttribute(CoreNode.VALUE);

            if (defAlarmType != instAlarmType)
                alarmType = instAlarmType;

            int defDelayTime = definition.getChild("delay_time").getIntAttribute(CoreNode.VALUE);
            int instDelayTime = instance.getChild("delay_time").getIntAttribute(CoreNode.VALUE);

            if (defDelayTime != instDelayTime)
                delayTime = instDelayTime;

            int defDelayType = definition.getChild("delay_type").getIntAttribute(CoreNode.VALUE);
            int instDelayType = instance.getChild("delay_type").getIntAttribute(CoreNode.VALUE);

            if (defDelayType != instDelayType)
                delayType = instDelayType;

            String defSchedGroup = definition.getChild("schedule_group").getAttribute(CoreNode.TARGET);
            String instSchedGroup = instance.getChild("schedule_group").getAttribute(CoreNode.TARGET);

            if (instSchedGroup != null && !instSchedGroup.equals(defSchedGroup))
            {
                CoreNode instSchedGroupNode = instance.getChild("schedule_group").getCoreNodeAttribute(CoreNode.TARGET);
                context.ensure(ProxyNotifications.this, instSchedGroupNode, "schedgroup", instSchedGroupNode.getReferenceName());
                scheduleGroup = instSchedGroup;
            }

            int defSchedState = definition.getChild("schedule_state").getIntAttribute(CoreNode.VALUE);
            int instSchedState = instance.getChild("schedule_state").getIntAttribute(CoreNode.VALUE);

            if (defSchedState != instSchedState)
                scheduleState = instSchedState;
        }

        /**
         * delayType is applied only when delayTime is set, and scheduleState only when
         * scheduleGroup is set. A missing child stops the remaining writes without notice, while a
         * rejected schedule group is logged and the rest still runs.
         */
        public void paste(CoreNode instance)
        {
            try {
                if (alarmType != -1)
                    instance.getChild("alarm_type").setIntAttribute(CoreNode.VALUE, alarmType);

                if (delayTime != -1) {
                    instance.getChild("delay_time").setIntAttribute(CoreNode.VALUE, delayTime);
                    if (delayType != -1) {
                        instance.getChild("delay_type").setIntAttribute(CoreNode.VALUE, delayType);
                    }
                }

                if (scheduleGroup != null) {
                    try {
                        instance.getChild("schedule_group").setAttribute(CoreNode.TARGET, scheduleGroup);
                    } catch (CJDataValueException e) {
                        CoreProduct.logFault("Unexpected exception when pasting alarm actions", e);
                    }
                    if (scheduleState != -1)
                        instance.getChild("schedule_state").setIntAttribute(CoreNode.VALUE, scheduleState);
                }
            }
            catch (CoreNotFoundException e) {    }
        }

        /**
         * RUN-CONDITIONS is created on the first recorded setting and left out when nothing
         * differs; DELAY-TYPE and SCHEDULE-STATE are written only next to DELAY-TIME and
         * SCHEDULE-GROUP, the same pairing paste uses.
         */
        protected void toXmlElement(Element elem)
        {
            Element rcElem = null;
            if (alarmType != -1) {
                rcElem = JDomHelper.addChild(elem, "RUN-CONDITIONS");
                Element alarmTypeElem = JDomHelper.addChild(rcElem, "ALARM-TYPE");
                alarmTypeElem.setText(String.valueOf(alarmType));
            }
            if (delayTime != -1) {
                if (rcElem==null)
                    rcElem = JDomHelper.addChild(elem, "RUN-CONDITIONS");
                Element delayTimeElem = JDomHelper.addChild(rcElem, "DELAY-TIME");
                delayTimeElem.setText(String.valueOf(delayTime));
                if (delayType != -1) {
                    Element delayTypeElem = JDomHelper.addChild(rcElem, "DELAY-TYPE");
                    delayTypeElem.setText(String.valueOf(delayType));
                }
            }
            if (scheduleGroup != null) {
                if (rcElem==null)
                    rcElem = JDomHelper.addChild(elem, "RUN-CONDITIONS");
                Element schedGroupElem = JDomHelper.addChild(rcElem, "SCHEDULE-GROUP");
                schedGroupElem.setText(String.valueOf(scheduleGroup));
                if (scheduleState != -1) {
                    Element schedStateElem = JDomHelper.addChild(rcElem, "SCHEDULE-STATE");
                    schedStateElem.setText(String.valueOf(scheduleState));
                }
            }
        }

        /**
         * A missing RUN-CONDITIONS keeps every setting at "unchanged". An unknown child throws
         * IllegalArgumentException, and non-numeric text throws NumberFormatException from
         * Integer.parseInt; neither is wrapped in XMLInputException.
         */
        protected void fromXmlElement(Element elem)
            throws XMLInputException
        {
            Element runCondEl = elem.getChild("RUN-CONDITIONS");

            if (runCondEl == null)
                return; // do nothing in this case

            java.util.List runConditions = runCondEl.getChildren();
            for (Iterator it = runConditions.iterator(); it.hasNext();) {
                Element rc = (Element)it.next();
                if (rc.getName().equals("ALARM-TYPE"))
                    alarmType = Integer.parseInt(rc.getTextTrim());
                else if (rc.getName().equals("DELAY-TIME"))
                    delayTime = Integer.parseInt(rc.getTextTrim());
                else if (rc.getName().equals("DELAY-TYPE"))
                    delayType = Integer.parseInt(rc.getTextTrim());
                else if (rc.getName().equals("SCHEDULE-GROUP"))
                    scheduleGroup = rc.getTextTrim();
                else if (rc.getName().equals("SCHEDULE-STATE"))
                    scheduleState = Integer.parseInt(rc.getTextTrim());
                else
                    throw new IllegalArgumentException("Unexpected element type (" + rc.getName() + ") under alarm action RUN-CONDITIONS");
            }
        }
    }

    /**
     * The first entry is the XML element name for this proxy.
     */
    static final String[] xmlElementNames = new String[] { "NOTIFICATION" };

    public String getXmlElementName()
    {
        return xmlElementNames[0];
    }

    /**
     * The order is: base attributes, the definition name, limit criteria, run conditions, one
     * OVERRIDE per pair, then one POPUPRA_TO_ITEM per popup destination.
     */
    protected void toXmlElement(Element elem)
    {
        super.toXmlElement(elem);

        elem.setAttribute("definition", definition);

        limitCriteria.toXmlElement(elem);

        runConditions.toXmlElement(elem);

        if ( overrides != null )
            for ( int i = 0; i < overrides.size(); i+=2 )
                {
                String expr = (String)overrides.get(i);
                String value = (String)overrides.get(i+1);

                Element overrideElem = JDomHelper.addChild(elem, "OVERRIDE");
                overrideElem.setAttribute("expression", expr);
                // A null value is marked with value-is-null="true" so that fromXmlElement can
                // restore null instead of an empty string.
                if ( value != null )
                    overrideElem.setText(value);
                else
                    overrideElem.setAttribute("value-is-null", "true");
            }
        if ( popupToList.size() > 0 ) {
            Iterator iterator = popupToList.iterator();
            while ( iterator.hasNext() ) {
                PopupToItem popupToItem = (PopupToItem) iterator.next();
                Element toElem = JDomHelper.addChild(elem, "POPUPRA_TO_ITEM");
                Element operElem = JDomHelper.addChild(toElem, "OPERATOR_REFERENCE");
                Element mustNotifyElem = JDomHelper.addChild(toElem, "MUST_NOTIFY");
                operElem.setText(popupToItem.operGroup);
                operElem.setAttribute("is-group", Boolean.toString(popupToItem.isGroup));
                mustNotifyElem.setText(Boolean.toString(popupToItem.mustNotify));
            }
        }
    }

    /**
     * "definition" is required. overrides and popupToList are replaced only when matching elements
     * exist, and otherwise keep their current contents. Override values are read with getTextTrim,
     * so surrounding whitespace is lost.
     */
    protected void fromXmlElement(Element elem)
        throws XMLInputException
    {
        super.fromXmlElement(elem);

        definition = elem.getAttributeValue("definition");
        if ( definition == null )
            throw new XMLInputException("\"definition\" is a required attribute");

        limitCriteria = LimitCriteria.fromXmlElement(elem);

        runConditions.fromXmlElement(elem);

        List overridesList = elem.getChildren("OVERRIDE");
        if ( !overridesList.isEmpty() )
        {
            overrides = new ArrayList(overridesList.size()*2);

            for ( Iterator it = overridesList.iterator(); it.hasNext(); )
            {
                Element el = (Element)it.next();

                String expr = el.getAttributeValue("expression");
                String value = null;
                if ( ! "true".equals(el.getAttributeValue("value-is-null")) )
                    value = el.getTextTrim();

                overrides.add(expr);
                overrides.add(value);
            }
        }
        List popupRaElements = elem.getChildren("POPUPRA_TO_ITEM");
        if ( !popupRaElements.isEmpty() ) {
            popupToList = new ArrayList(popupRaElements.size());
            Iterator iterator = popupRaElements.iterator();
            while ( iterator.hasNext() ) {
                Element element = (Element) iterator.next();
                Element operElem = element.getChild("OPERATOR_REFERENCE");
                Element mustNotifyElem = element.getChild("MUST_NOTIFY");
                PopupToItem item = new PopupToItem();
                // Boolean.valueOf gives false for a missing attribute or for any text other than
                // "true" in any letter case.
                item.isGroup = Boolean.valueOf(operElem.getAttributeValue("is-group"));
                item.operGroup = operElem.getTextTrim();
                item.mustNotify = Boolean.valueOf(mustNotifyElem.getTextTrim());
                popupToList.add(item);
            }
        }
    }
}
