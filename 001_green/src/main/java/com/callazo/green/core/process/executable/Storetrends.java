/*
 * Walks the node tree below a starting node and asks TrendHistorianService to store trend history
 * for each matching node it finds. builtinMain starts the walk at the current node. It turns a
 * service failure into a stderr message, a logged fault and EXEC_ERROR. logTrends wraps a
 * TreeWalker whose process callback decides, for each node, whether to store that node, follow its
 * target, or descend into its children. A walker failure is rethrown as a
 * TrendHistorianServiceException, so callers only handle one exception type.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;

public class Storetrends extends CoreBuiltinBase {
    public static final CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.description = "Stores latest trends in database";
        info.usage = "storetrends .............. Stores trends from module to the database for trend\r\n" +
                     "                           logs under current location that have archived data.";
    }
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {
        try
        {
            logTrends(getCurrentNode());

            return(CoreProcess.EXEC_OK);
        }
        catch (TrendHistorianServiceException e)
        {
            stderr.println(e.getMessage());
            CJProduct.logFault(e.getMessage(),e);
            return CoreProcess.EXEC_ERROR;
        }
    }

    /**
     * A TreeWalkerException from start is rethrown as a TrendHistorianServiceException, keeping
     * its message and its cause.
     */
    public static void logTrends(CoreNode node) throws TrendHistorianServiceException
    {
        TreeWalker trendLogger = new TreeWalker()
        {
            // The checks run in order, so a node in the first category is stored itself even when
            // its type is 2 or 71. Children are walked only when neither of the first two cases
            // applies, so this branch does not descend below a stored or targeted node.
            protected void process(CoreNode node) throws Exception
            {
                // if we hit a trend log node, store its history directly.
                if (node.isInCategory(2105344))
                    TrendHistorianService.logTrendsForEquipment(node);
                else
                // For these node types, log the trends of the equipment they target.
                if (node.getNodeType()==2 || node.getNodeType()==71)
                {
                    // The equipment whose trends are stored is the node's TARGET attribute, not
                    // the node itself.
                    CoreNode eqNode = node.getCoreNodeAttribute(CoreNode.TARGET);
                    TrendHistorianService.logTrendsForEquipment(eqNode);
                }
                else
                // Otherwise, recurse down the tree unless the node is in the excluded category
                if (!node.isInCategory(3145728))
                    walkChildrenList(node.getChildrenByCategory(48, true));
            }
        };
        try
        {
            trendLogger.start(node);
        }
        catch (TreeWalkerException e)
        {
            throw new TrendHistorianServiceException(e.getMessage(), e);
        }
    }
}
