package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventPointCache;

/**
 * This PostWriteHandler is used on attributes in Equipment->Event category tree used for event parameters.
 * This will invoke Cache refresh asynchronously through OnCommitHandler on operator commit.
 *
 */
public class EventParameterChangePostWriteHandler implements PostWriteHandler
{

    public static final String EVENT_PARAMETER_CHANGE_POST_WRITE_HANLDER_KEY = "eventparameterchange";

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        // don't enqueue tasks for caching the alarm sources when we are not on the real Core server.
        if (CoreDatabaseServer.getDatabaseMode() != CoreDatabaseServer.SERVER_MODE)
            return;

        // the following must be true for event equipment (3 is the equipment tree)
        if (!node.isInTree(3)) return;

        // determine the parameter which is changed and
        // force the event point cache refresh
        CoreNode alarmSource;

        String refName = node.getReferenceName();
        // Branches are tested in order, so a node matching several conditions takes only the
        // first.
        if (refName.equalsIgnoreCase(RefName.EQ_EVENT_CATEGORY.toString()))
        {
            alarmSource = node.getParent();
            EventPointCache.refreshCacheOnCommit("alarm_src_update", alarmSource);
        }
        else if (refName.equalsIgnoreCase("idal"))
        {
            // Handle CMnet alarm source
            try
            {
                String alertRefName = node.getParent().getReferenceName();
                alarmSource = node.evalToNode("~equipment/" + alertRefName);
                EventPointCache.refreshCacheOnCommit("alarm_src_update", alarmSource);
            }
            catch (CoreExpressionException e)
            {
               CJProduct.logFault("Cannot find the equipment for CMnet alarm source :" + node.getFullPath(), e);
            }
        }
        else if (node.isInCategory(1024))
        {
            // Handle Alarm source point
            alarmSource = node;
            EventPointCache.refreshCacheOnCommit("alarm_src_update", alarmSource);
        }
        else if (refName.equalsIgnoreCase(RefName.NETWORK_VISIBLE.toString()))
        {
            alarmSource = node.getParent();

            if (alarmSource.getNodeType() == 500
                    && alarmSource.getBooleanAttribute(CoreNode.IS_TRANSPARENT))
            {
                // if the parent is a transparent node,
                // the parent of the parent is the alarm source.
                alarmSource = alarmSource.getParent();
            }

            // Only the visible-to-invisible direction is handled; making a source visible leaves
            // the alarm source flag as it is.
            if (!node.getBooleanAttribute(CoreNode.VALUE))
            {
                // alarm source becomes invisible

                // disable the alarm source flag silently.
                alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, false);
            }
        }
        else if (refName.equalsIgnoreCase(RefName.EQ_EVENT_IS_ALARM_SRC.toString()))
        {
            // use the event adapter to keep the other event flags consistent with the alarm source flag.
            alarmSource = node.getParent();

            try 
            {
                EventAdapter adapter = EventAdapter.createAdapter(alarmSource);

                if(node.getBooleanAttribute(CoreNode.VALUE))
                {
                    // Only when the alarm source flag is changed to true, we consider network visibility.
                    adapter.setNetworkVisible(true);

                    // the alarm source is added after its network is configured to be visible
                    EventPointCache.refreshCacheOnCommit("alarm_src_add", alarmSource);
                }
                else
                {
                    // when it is no longer an alarm source, also reset alarm enable, return enable
                    // and fault enable since they can no longer be considered.
                    adapter.setAlarmEnabled(false);
                    adapter.setReturnEnabled(false);
                    // Fault enable is cleared only for adapters that support it.
                    if (adapter.doesSupportFaultEnabled())
                    {
                        adapter.setFaultEnabled(false);
                    }
                    EventPointCache.refreshCacheOnCommit("alarm_src_delete", alarmSource);
                }
            }
            catch (CoreEventManagerException e)
            {
                CJProduct.logFault("Cannot create event adapter for :" + alarmSource.getFullPath(), e);
            }

        }
        else if (refName.equalsIgnoreCase("to_offnormal") ||
                refName.equalsIgnoreCase("to_normal") ||
                  refName.equalsIgnoreCase("to_fault"))
        {
            // if any of the To OffNormal, To Normal, To Fault is set to true
            // we automatically make the source to be aware of alarm events.
            // the reverse is not true, i.e. you don't want to make all these fields auto-togglable.
            if (node.getBooleanAttribute(CoreNode.VALUE))
            {
                // the grandparent is the equipment
                alarmSource = node.getParent().getParent();

                // Forcing the alarm source flag to true fires this handler again for that flag,
                // which adds the source to the cache.
                alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, true);
            }
        }
        else if (refName.equalsIgnoreCase("nabl") || refName.equalsIgnoreCase("retn"))
        {
            // if the Alarm Enable or Return Enable is set to true,
            // we also turn on "Is Alarm Source".
            // the reverse is not true, i.e. you don't want to make this auto-togglabe. 

            try {
                if(node.getBooleanAttribute(CoreNode.VALUE))
                {
                    // the grandparent is the equipment
                    String alarmSourceRefName = node.getParent().getParent().getReferenceName();
                    // The alarm source is resolved by name under ~equipment rather than taken as
                    // the grandparent node directly.
                    alarmSource = node.evalToNode("~equipment/" + alarmSourceRefName);
                    alarmSource.getExpectedChild(RefName.EQ_EVENT_IS_ALARM_SRC).setBooleanAttribute(CoreNode.VALUE, true);
                }
            } catch (CoreExpressionException e) {
                CJProduct.logFault("Error when setting event paramters", e);
            }
        }
        else
        {
            // Any other attribute using this key is a configuration error; it is logged but not
            // rejected.
            CJProduct.logFault("EventParameterPostWriteHandler cannot handle changes to " + node.getFullPath());
        }
    }
}
