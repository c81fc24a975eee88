/*
 * Walks the node tree below the report location and emits one "alarm-message" row for each child
 * of any node's event-notes child, passing the note child itself to the getters as the target
 * object. The walk goes depth-first through an anonymous TreeWalker. From each node it descends
 * only into children in category 6, and it stops below nodes in category 8192 or 1048576. The
 * getters, whose names match the fields registered in the constructor, branch on the message's
 * node type: 55 yields prefix data and 54 yields end-of-alarm and end-of-return texts.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.I18NListField;
import com.callazo.green.report.engine.MaxCountExceededException;
import com.callazo.green.report.engine.Request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Implementation of the Alarm Message report request. Category names are output both in the
 * current locale and in the system locale, the latter being used for testing.
 */
public class AlarmMessageRequest extends Request
{
    /**
     * Text returned by getType as the "type" field value, for node type 55 and node type 54
     * respectively.
     */
    public static final String EVPREFIX_STRING = "Message Prefix";
    public static final String EVDETAIL_STRING = "Message Details";

    /**
     * All six fields have medium cost; category-list is an I18N list so each category can carry
     * both a current-locale and a system-locale name.
     */
    public AlarmMessageRequest()
    {
        createField("type", STRING, EvaluationCost.MEDIUM);
        createField("prefix", STRING, EvaluationCost.MEDIUM);
        createField("end-of-alarm", STRING, EvaluationCost.MEDIUM);
        createField("end-of-return", STRING, EvaluationCost.MEDIUM);
        createField("source-list", STRING_LIST, EvaluationCost.MEDIUM);
        createField("category-list", I18N_STRING_LIST, EvaluationCost.MEDIUM);
    }

    @Override
    public void doOutput(final Context context, final CoreNode location, final Object targetObject) throws SAXException, MaxCountExceededException, Exception
    {
        // The walker captures context, so each processed node can report through testAndOutput
        // without extra state.
        TreeWalker walker = new TreeWalker()
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                // Messages are emitted before the descend decision below, so a node's own notes
                // are still output even when its children are not walked.
                if (node.hasChild(RefName.EVENT_NOTES))
                {
                    CoreNode note = node.getChild(RefName.EVENT_NOTES);
                    // Sorted children give a stable output order for the messages of one node.
                    Iterator it = note.getSortedChildren().iterator();
                    while(it.hasNext())
                    {
                        CoreNode message = (CoreNode)it.next();
                        // The owning node is passed as the location and the note child as the
                        // target object, which is what every getter below receives.
                        testAndOutput(context, "alarm-message", node, message);
                    }
                }

                // Nodes in category 8192 or 1048576 end the descent; other nodes walk only their
                // category-6 children, sorted, in the same process method.
                if (!node.isInCategory(8192) && ! node.isInCategory(1048576))
                    walkChildrenList(CoreNode.sort(node.getChildrenByCategory(6, true)));
            }
        };

        walker.start(location);
    }

    /**
     * CoreNode matches the note child passed as target object in doOutput.
     */
    @Override
    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }

    /**
     * Any node type other than 55 or 54 yields null, so the "type" field is empty for it.
     */
    public String getType(final CoreNode message)
    {
        short nodeType = message.getNodeType();
        if ( nodeType == 55 )
            return EVPREFIX_STRING;
        if ( nodeType == 54 )
            return EVDETAIL_STRING;
        return null;
    }

    /**
     * Only type-55 messages have a prefix; every other type gives null rather than reading a
     * child.
     */
    public String getPrefix(final CoreNode message) throws Exception
    {
        if ( message.getNodeType() == 55 )
        {
            CoreNode prefix = message.getChild(RefName.EVENT_NOTE_PREFIX);
            return prefix.getValueString();
        }
        return null;
    }

    /**
     * Only type-54 messages carry end-of-alarm text; other types give null.
     */
    public String getEndOfAlarm(final CoreNode message) throws Exception
    {
        if ( message.getNodeType() == 54 )
        {
            CoreNode alarmText = message.getChild(RefName.EVENT_NOTE_ALARM);
            return alarmText.getValueString();
        }
        return null;
    }

    /**
     * Same type-54 rule as getEndOfAlarm, reading the return text child instead.
     */
    public String getEndOfReturn(final CoreNode message) throws Exception
    {
        if ( message.getNodeType() == 54 )
        {
            CoreNode returnText = message.getChild(RefName.EVENT_NOTE_RETURN);
            return returnText.getValueString();
        }
        return null;
    }

    /**
     * When the use-limit flag is false the result is an empty list, not null; otherwise it holds
     * one value string per limit child in sorted order, e.g. three limit children give a
     * three-element list.
     */
    public List getSourceList(final CoreNode message) throws Exception
    {
        boolean useLimit = message.getChild(RefName.USE_LIMIT_TO_SOURCES).getBooleanAttribute(CoreNode.VALUE);
        if (!useLimit)
            return Collections.emptyList();

        List limits = message.getChild(RefName.LIMIT_TO_SOURCES).getSortedChildren();
        List result = new ArrayList(limits.size());
        Iterator it = limits.iterator();
        while(it.hasNext())
        {
            CoreNode limitNode = (CoreNode)it.next();
            result.add(limitNode.getValueString());
        }
        return result;
    }

   /**
    * The two lists are parallel: index i of value holds the current-locale name and index i of
    * testValue the system-locale name of the same category, reached through each limit child's
    * TARGET attribute; with the use-limit flag off both lists are empty.
    */
   public I18NListField.Values getCategoryList(final CoreNode message) throws Exception
    {
        I18NListField.Values holder = new I18NListField.Values();
        boolean useLimit  =  message.getChild(RefName.USE_LIMIT_TO_TYPES).getBooleanAttribute(CoreNode.VALUE);
        if (!useLimit)
        {
            holder.value = Collections.emptyList();
            holder.testValue = Collections.emptyList();
            return holder;
        }
        List limits = message.getChild(RefName.LIMIT_TO_TYPES).getSortedChildren();
        holder.value = new ArrayList(limits.size());
        holder.testValue = new ArrayList(limits.size());
        Iterator it = limits.iterator();
        while(it.hasNext())
        {
            CoreNode limitNode = (CoreNode)it.next();
            CoreNode catNode =  limitNode.getCoreNodeAttribute(CoreNode.TARGET);
            holder.value.add(catNode.getDisplayName());
            holder.testValue.add(catNode.getDisplayName(LanguageManager.getSystemLocale()));
        }
        return holder;
    }
}
