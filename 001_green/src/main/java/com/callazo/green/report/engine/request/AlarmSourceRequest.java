/*
 * Finds alarm sources under the report location and emits one "alarm-source" row per source, with
 * an EventAdapter wrapping the node as the target object. AlarmSourceFinder walks the tree and, on
 * nodes in category 1024, outputs and stops descending. Node types 302 and 306 descend into
 * type-309 children, and other nodes into category-48 children. Most getters read flags or names
 * straight from the adapter. Category and template names resolve through a definition node's keyed
 * children into current-locale and system-locale names. The in-alarm value is split in two:
 * makeFreshInAlarm picks and refreshes a live status node, and getInAlarm reads the VALUE
 * attribute of the node it is given.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MakeFreshConstants;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NField;
import com.callazo.green.report.engine.Request;

/**
 * Implementation of the Alarm Source report request.
 */
public class AlarmSourceRequest extends Request
{

    /**
     * Every field is medium cost except in-alarm, the only HIGH-cost field, whose value comes from
     * a refreshed status node via makeFreshInAlarm.
     */
    public AlarmSourceRequest()
    {
        createField("source-name", STRING, EvaluationCost.MEDIUM);
        createField("alarm-category", I18N_STRING, EvaluationCost.MEDIUM);
        createField("alarm-template", I18N_STRING, EvaluationCost.MEDIUM);
        createField("potential-alarm-source", BOOLEAN, EvaluationCost.MEDIUM);
        createField("alarm-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("alarm-requires-ack", BOOLEAN, EvaluationCost.MEDIUM);
        createField("return-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("return-requires-ack", BOOLEAN, EvaluationCost.MEDIUM);
        createField("fault-enabled", BOOLEAN, EvaluationCost.MEDIUM);
        createField("critical", BOOLEAN, EvaluationCost.MEDIUM);


        createField("in-alarm", BOOLEAN, EvaluationCost.HIGH, true);
    }

    @Override
    public void doOutput(Context context, final CoreNode location, final Object targetObject) throws Exception
    {
        // A new finder per call carries this call's context into process.
        TreeWalker finder = new AlarmSourceFinder(context);
        finder.start(location);
    }

    //walk the tree looking for alarm sources.
    private class AlarmSourceFinder extends TreeWalker
    {
        /**
         * Kept so process can pass the context to testAndOutput for every source found.
         */
        private Context myContext;

        public AlarmSourceFinder(Context context)
        {
            super(true);
            myContext = context;
        }

        @Override
        protected void process(final CoreNode node) throws Exception
        {
            // A node in category 1024 is output and not descended into, so alarm sources nested
            // inside another source are not reported.
            if (node.isInCategory(1024))
            {
                EventAdapter adapter = EventAdapter.createAdapter(node);
                testAndOutput(myContext, "alarm-source", node, adapter);
            }
            //for node types 302 and 306 only the children of type 309 are walked.
            else if (node.getNodeType() == 302 || node.getNodeType() == 306)
                walkChildrenList(CoreNode.sort(node.getChildrenByType((short) 309)));
            else
                walkChildrenList(CoreNode.sort(node.getChildrenByCategory(48, true)));
        }
    }

    /**
     * The adapter, not the raw node, is the target object, so every getter below takes an
     * EventAdapter.
     */
    @Override
    protected Class getTargetObjectClass()
    {
        return EventAdapter.class;
    }

    /**
     * CoreNode matches the node returned by makeFreshInAlarm and received by getInAlarm as
     * comResponseNode.
     */
    @Override
    protected Class getComResponseClass()
    {
        return CoreNode.class;
    }

    public String getSourceName(final EventAdapter adapter)
    {
        return adapter.getReportDisplayName();
    }

    public Boolean getAlarmEnabled(final EventAdapter adapter) throws CJDataValueException
    {
        return adapter.isAlarmEnabled();
    }

    public Boolean getPotentialAlarmSource(final EventAdapter adapter) throws CJDataValueException
    {
         return adapter.isPotentialAlarmSource();
    }

    public Boolean getReturnEnabled(final EventAdapter adapter) throws CJDataValueException
    {
        return adapter.isReturnEnabled();
    }

    public Boolean getCritical(final EventAdapter adapter)
    {
        return adapter.isCritical();
    }

    public Boolean getAlarmRequiresAck(final EventAdapter adapter)
    {
        return adapter.doesAlarmNeedAck();
    }

    public Boolean getReturnRequiresAck(final EventAdapter adapter)
    {
        return adapter.doesReturnNeedAck();
    }

    /**
     * Any CoreNotFoundException along the lookup chain makes the field null instead of a partial
     * holder. On success the holder pairs the current-locale and system-locale display names of
     * the category child whose KEY equals the property's value, e.g. a property value "3" selects
     * the child keyed "3".
     */
    public I18NField.Values getAlarmCategory(final EventAdapter adapter)
    {
        CoreNode alarmSource = adapter.getAlarmSource();
        try
        {
            //
            // get the alarm-category node
            //
            CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_CATEGORY);
            //
            // get the node referred to by its definition attribute
            //
            CoreNode nodeCatParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);
            //
            // get the event category child with a KEY attribute equal to nodePropChild's value
            //
            CoreNode nodeEventCategory = nodeCatParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);
            I18NField.Values holder = new I18NField.Values();
            holder.value = nodeEventCategory.getDisplayName();
            holder.testValue = nodeEventCategory.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Same lookup chain as getAlarmCategory, starting from the event-template property; a missing
     * link also yields null.
     */
    public I18NField.Values getAlarmTemplate(final EventAdapter adapter)
    {
        CoreNode alarmSource = adapter.getAlarmSource();
        try
        {
            CoreNode nodePropChild = alarmSource.getChild(RefName.EQ_EVENT_TEMPLATE);
            CoreNode nodeETParent = nodePropChild.getCoreNodeAttribute(CoreNode.DEFINITION);
            CoreNode nodeEventTemplate = nodeETParent.getChildByAttribute(CoreNode.KEY, nodePropChild.getValueString(), true);
            I18NField.Values holder = new I18NField.Values();
            holder.value = nodeEventTemplate.getDisplayName();
            holder.testValue = nodeEventTemplate.getDisplayName(LanguageManager.getSystemLocale());
            return holder;
        }
        catch (CoreNotFoundException e)
        {
            return null;
        }
    }

    /**
     * Sources that do not support fault-enabled report false rather than null, so the field is
     * always filled.
     */
    public Boolean getFaultEnabled(final EventAdapter adapter)
    {
        if (adapter.doesSupportFaultEnabled())
            return adapter.getFaultEnabled();
        else
            return false;
    }

    /**
     * Returns null when alarms are disabled or no status node applies. A category-256 source with
     * a status_flags child uses status_flags/in_alarm. A type-309 source uses ~status/act, and an
     * expression failure there leaves the node null. Any other source gets null.
     */
    public CoreNode makeFreshInAlarm(final EventAdapter adapter) throws Exception
    {
        if (!adapter.isAlarmEnabled())
            return null;

        CoreNode alarmSource = adapter.getAlarmSource();
        CoreNode alarmStatusNode = null;
        if (alarmSource.isInCategory(256) && alarmSource.hasChild("status_flags"))
            alarmStatusNode = alarmSource.evalToNode("status_flags/in_alarm");
        else if ( alarmSource.getNodeType() == 309 )
        {
            try
            {
                // CoreExpressionException is swallowed so this source simply has no in-alarm
                // value.
                alarmStatusNode = alarmSource.evalToNode("~status/act");
            }
            catch(CoreExpressionException gee) { /* we'll get null */ }
        }
        if (alarmStatusNode != null)
        {
            // The refresh is requested before the node is returned to be read by getInAlarm.
            alarmStatusNode.makeFresh(MakeFreshConstants.DEFAULT); // don't bother waiting before trying to fetch this data...
            return alarmStatusNode;
        }
        else
            return null;
    }

    /**
     * A null status node leaves in-alarm empty rather than false, so "unknown" stays distinct from
     * "not in alarm".
     */
    public Boolean getInAlarm(final EventAdapter adapter, final CoreNode comResponseNode)
    {
        if (comResponseNode != null)
        {
            return comResponseNode.getBooleanAttribute(CoreNode.VALUE);
        }
        else
            return null;
    }
}
