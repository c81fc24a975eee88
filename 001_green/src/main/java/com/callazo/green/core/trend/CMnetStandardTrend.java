/*
 * Reads the CMnet trend settings kept under a trend node's "~parameters" child, where a node named
 * "trnd_1" uses one set of parameter names and any other trend node uses a second set.
 * getTrendSource finds the trended point by walking the sibling "legacy_fb/status" subtree for an
 * access string that ends in this trend's offset. It caches that point, and isDigital reads it.
 * processForTrends uses the digital flag and the first-trend flag to build a
 * CMnetOldTrendContainer, runs it on the node's connection and parses the reply into trend data
 * for CMnetTrend to turn into records.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetOldTrendContainer;
import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.Locale;

public class CMnetStandardTrend extends CMnetTrend
{
    private static final CJTrace trace = new CJTrace(CMnetStandardTrend.class);
    /**
     * Set by the first successful getTrendSource call and reused after that, so a later change to
     * the offset parameter is not picked up by this instance.
     */
    private CoreNode cachedTrendSource = null;

    protected CMnetStandardTrend(CoreNode node) {
        super(node);
    }

    public boolean isEnabled()
    {
        try
        {
            CoreNode enabledNode = getEnabledNode();
            // The first trend's enable parameter is an unsigned node, where any non-zero value
            // means enabled; the other trend's parameter is a boolean node.
            if (isFirstTrend())
                return ((CoreUnsignedNode)enabledNode).getValue() != 0;
            return ((CoreBooleanNode)enabledNode).getValue();
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Couldn't find if log enabled for trend node " + getNode(), e);
        }
        return false;
    }

    public CoreNode getEnabledNode() throws CoreNotFoundException
    {
        CoreNode node = getNode();

        try
        {
            if (isFirstTrend())
                return node.evalToNode("~parameters/chn1");
            else
                return node.evalToNode("~parameters/tre2");
        }
        catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Could not find the trend enable node: "+e.getMessage());
        }
    }

    public boolean isHistorical()
    {
        try
        {
            return ((CoreBooleanNode) getNode().getChild("enable_historical_trends")).getValue();
        }
        catch (CJException e)
        {
            if (trace.general)
                trace.error("Couldn't find if historical log enabled for trend node " + getNode(), e);
        }
        return false;
    }

    public CoreNode getTrendSource() throws CJException
    {
        if (cachedTrendSource == null) {
            // The walk starts at the "status" child of the parent's "legacy_fb" child; if either
            // child is missing, the CJException is thrown from here and nothing is cached.
            CoreNode statusNode = getNode().getParent().getChild("legacy_fb").getChild("status");
            CoreNode resultNode = null;

            try
            {
                MyTreeWalker treewalker = new MyTreeWalker(getOffset());
                treewalker.start(statusNode);

                resultNode = treewalker.getFoundNode();
            }
            catch (TreeWalkerException tex)
            {
                if (trace.general)
                    trace.error("TreeWalker failed: ", tex);
            }

            // A walk that stops early, finds no match, or fails inside the walker all leave
            // resultNode null and end here.
            if (resultNode == null)
                throw new CoreNotFoundException("Could not find the trend source by looking for its address offset: " + getOffset());

            cachedTrendSource = resultNode;
        }

        return cachedTrendSource;
    }

    protected boolean isDigital() throws CJException
    {
        CoreNode resultNode = getTrendSource();
        // The source counts as digital if either check matches; it is analog only when both fail.
        if (resultNode.getNodeType() != 505 && resultNode.getBaseDataType() != 1 ) {
            if (trace.general)
                trace.info("ResultNodeType is : " + resultNode.getNodeType());
            return false;
        }

        return true;
    }


    /**
     * Walks the sorted status tree looking for the node whose access string ends with the given offset.
     */
    class MyTreeWalker extends TreeWalker {
        private CoreNode node = null;
        private int offset =  -1;
        private boolean isDone = false;

        MyTreeWalker(int offset) {
            this.offset = offset;
        }

        public CoreNode getFoundNode() {
            return node;
        }

        public void process(CoreNode node) throws CJException
        {
            String accessStr = node.getAccessString();

            // Nodes with an empty access string only group other nodes, so the walker passes
            // through them to their children.
            if (accessStr.length() == 0) {
                walkChildrenList(node.getSortedChildren());
                return;
            }

            if (node.isSubAccess())
                return;

            // The offset is the number after the last comma, so "2,17" gives 17; a string with no
            // comma is parsed whole.
            int start = accessStr.lastIndexOf(",")+1;
            int end = accessStr.length();

            String offsetStr = accessStr.substring(start, end);
            int myOffset = Integer.parseInt(offsetStr);

            if (myOffset == offset) {
                isDone = true;
                this.node = node;
                return;
            }

            // A smaller offset may still have the target further down, so its children are
            // searched before the walk moves on to the next sibling.
            if (myOffset < offset)
                walkChildrenList(node.getSortedChildren());

            // Because siblings are sorted, a larger offset means no later node can match, and
            // done() ends the walk with no node found.
            if (myOffset > offset) {
                isDone = true;
                return;
            }
        }

        protected boolean done() {
            return isDone;
        }
    }

    public long getInterval() throws TrendHistorianServiceException
    {
        try {
            long interval = ((CoreUnsignedNode)getNode().evalToNode("~parameters/invl")).getValue();
            // Converts the interval from minutes to milliseconds, so 15 becomes 15*60*1000 =
            // 900000.
            return interval*60*1000;
        } catch (CJException e) {
            String strErr =  "Could not get log interval time: ";
            if (trace.general)
                trace.error( strErr, e);

            throw new TrendHistorianServiceException( strErr + e);
        }
    }

    protected boolean isFirstTrend()
    {
        // This test picks between the "…1" and "…2" parameter names in every lookup in this class.
        return getNode().getReferenceName().equals("trnd_1");
    }

    protected int getOffset() throws CJException
    {
        // A missing VALUE attribute gives offset 0.
        if (isFirstTrend())
            return getNode().evalToNode("~parameters/chn1").getIntAttribute(CoreNode.VALUE, 0);
        else
            return getNode().evalToNode("~parameters/chn2").getIntAttribute(CoreNode.VALUE, 0);
    }

    protected String getSourceProperty(ServiceUserSession notUsed) throws TrendHistorianServiceException
    {
        if(trace.general)
            trace.info("Building the CMnet source property value...");

        return "";
    }

    protected ITrendData processForTrends(CmnetAddressInfo addr) throws CJException
    {
        boolean firstTrend = isFirstTrend();
        boolean digital = isDigital();
        try
        {
            Connection connection = getConnection();
            // The site, gateway, module and program come from the address that processCMnet filled
            // in from the trend node.
            CMnetOldTrendContainer container = new CMnetOldTrendContainer(addr.site, addr.gateway, addr.module, addr.program, digital, firstTrend);
            CMnetBuffer buffer = container.execute(connection.getClientService(), connection.getTuningParameter(TuningParameter.DOSYNC));
            ITrendData data = container.parse(buffer);
            return data;
        }
        catch (CJException e)
        {
            // Adds context and rethrows the same exception, so callers still see its original
            // type.
            e.addInfo("Error trying to collect Standard trends for: " + getNode());
            throw e;
        }
    }

    public String getReportDisplayName(Locale notUsed)
    {
        String name = getNode().getReferenceName();

        try
        {
            CoreNode source = getDisplayNameSource();
            name =  source.getValueString();
            return name;
        }
        catch (CJException e)
        {
            // Falls back to the node's reference name when the text parameter can't be read.
            return name;
        }
    }

    public CoreNode getDisplayNameSource() throws CJException
    {
        CoreNode parsource = getNode().getChild("~parameters");
        if (isFirstTrend())
            return parsource.getChild("txt1");
        else
            return parsource.getChild("txt2");
    }
}
