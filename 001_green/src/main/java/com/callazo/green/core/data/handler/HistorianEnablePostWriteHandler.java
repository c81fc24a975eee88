package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.trend.TrendHistorianService;

/**
 * PostWriteHandler for HISTORIAN_ENABLE attributes
 *
 */
public class HistorianEnablePostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(HistorianEnablePostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        // Other keys mapped to this class are ignored.
        if (handlerKey.equalsIgnoreCase("historian_enable"))
        {
            // Trend start or stop is done before the to_normal update; both catch their own
            // errors, so one failing does not stop the other.
            logTrendRecord(node);
            alterToNormalEvent(node);
        }
    }

    /**
     * Posts a start or stop trend request for the trend log that owns the given historian field.
     */
    private void logTrendRecord(CoreNode node)
    {
        if (node.getTreeType() == 0)
        {
            return; // don't need to do anything for historian entry in tree type 0.
        }

        try
        {
            CoreNode nodeParent = node.getParent();
            CoreNode nodeTrendLog  = null;

            // node types 230, 343, 344 and 252 are their own trend logs
            if (nodeParent.getNodeType() == 230
                || nodeParent.getNodeType() == 343
                || nodeParent.getNodeType() == 344
                || nodeParent.getNodeType() == 252)
            {
                nodeTrendLog = nodeParent;
            }
            else
            {
                // CMNet case
                String strRefName = nodeParent.getReferenceName();

                CoreNode nodeCMEquip = nodeParent.findMyEquipment();
                nodeTrendLog = nodeCMEquip.getChild(strRefName);
                // A lookup that yields a node other than type 342 is treated as not found, and no
                // request is posted.
                if (nodeTrendLog.getNodeType() != 342)
                {
                    // If the lookup did not work properly, nodeTrendLog will not be the correct type,
                    // so don't start the trend log.
                    if (trace .general) trace.error("Could not find CMnet trend log node: " + strRefName);
                    return;
                }
            }

            CoreBooleanNode nodeBool = (CoreBooleanNode) node.asBoolean();
            // The node already holds the new value, so true posts a start request and false posts
            // a stop.
            if (nodeBool.getValue()) // value is new value of boolean field
            {
                TrendHistorianService.postStartTrendRequest(nodeTrendLog);
            }
            else
            {
                TrendHistorianService.postStopTrendRequest(nodeTrendLog);
            }
        }
        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not log enable/disable trend log record: ", ex);
        }
    }

    /**
     * For points which have a child entitled "Event_enable", the value of its child "to_normal"
     * is set to match the new historian value string.
     * @param nodeHistorian Historian field for which HISTORIAN_ENABLE attribute was just changed (written).
     *
     */
    private void alterToNormalEvent(CoreNode nodeHistorian)
    {
        try
        {
            CoreNode nodeParent = nodeHistorian.getParent();
            if (nodeParent.hasChild("Event_enable"))
            {
                 // get the historian enable value, which is being changed during this commit
                CoreNode nodeHist = nodeHistorian;
                // A null historian value leaves to_normal unchanged.
                if (nodeHist.getValueString() != null)
                {   // set the To_normal field
                    nodeHist = nodeParent.getChild("Event_enable");
                    nodeHist = nodeHist.getChild("to_normal");
                    // The raw string is copied as-is, so to_normal tracks the historian enable
                    // value exactly.
                    nodeHist.setRawValueString(nodeHistorian.getValueString());
                }
            }
        }
        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not enable to normal event: ", ex);
        }
    }
}
