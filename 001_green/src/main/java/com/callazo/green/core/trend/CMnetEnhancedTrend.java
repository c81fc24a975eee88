/*
 * Implements a CMnet trend whose channel is the hex suffix of the node's reference name and whose
 * expander is -1. Its source point is found by walking the owning hardware device in a separate
 * data session until a type-342 node with the same channel turns up. That node's path is cached in
 * the trend node's TARGET attribute, and isCacheFresh checks that the attribute still points at a
 * matching channel before reusing it. The source supplies gain and offset for analog channels,
 * which processForTrends passes with the CMnet address to a CMnetTrendContainer that runs and
 * parses the trend read. The source also supplies the report display name.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetTrendContainer;
import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;

import java.util.List;
import java.util.Locale;

public class CMnetEnhancedTrend extends CMnetTrend
{
    private static final CJTrace trace = new CJTrace(CMnetEnhancedTrend.class);

    public CMnetEnhancedTrend(CoreNode node)
    {
        super(node);
    }

    /**
     * Parses the text after the first underscore as hex, so a reference name like trnd_3A gives
     * 58. With no underscore, indexOf returns -1 and the whole name is parsed instead.
     */
    protected int getChannel()
    {
        final String refName = getNode().getReferenceName();
        final int pos = refName.indexOf("_");
        final String channel = refName.substring(pos+1);

        return Integer.parseInt(channel, 16);
    }


    /**
     * Returns -1, which processForTrends passes to CMnetTrendContainer as the expander.
     */
    protected int getExpander()
    {
        return -1;
    }

    /**
     * A CJException while finding or reading the flag is logged and reported as disabled instead
     * of thrown.
     */
    public boolean isEnabled()
    {
        try
        {
            return ((CoreBooleanNode) getEnabledNode()).getValue();
        }
        catch(CJException e)
        {
            if ( trace.general ) trace.error("Couldn't find if log enabled for trend node " + getNode(), e);
        }
        return false;
    }

    /**
     * The enable flag is the ~parameters node itself, which isEnabled casts to a boolean node;
     * expression errors are rethrown as not-found.
     */
    public CoreNode getEnabledNode() throws CoreNotFoundException
    {
        try
        {
            return getNode().evalToNode("~parameters");

        }
        catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Could not find the trend enable node: " + e.getMessage());
        }
    }

    /**
     * Historical logging is always reported as off for this trend kind.
     */
    public boolean isHistorical()
    {
       return false;

    }


    /**
     * Reads samp as minutes, or as seconds when the optional secf flag is true, and returns
     * milliseconds. For example, samp 5 gives 300000, or 5000 with secf set.
     */
    public long getInterval() throws TrendHistorianServiceException
    {
        long interval;
        try
        {
            // The samp and secf settings sit on the grandparent of the ~parameters node, not on
            // the trend node itself.
            final CoreNode parNode = getNode().evalToNode("~parameters").getParent().getParent();
            interval = ((CoreUnsignedNode)parNode.getChild("samp")).getValue();

            boolean inSeconds = false;
            if (parNode.hasChild("secf"))
                inSeconds = ((CoreBooleanNode)parNode.getChild("secf")).getValue();

            if (inSeconds)
                return interval * 1000;
        }
        catch (CJException e)
        {
            String strErr = "Could not get log interval time: ";
            if (trace.general) trace.error(strErr, e);
            throw new TrendHistorianServiceException(strErr + e);
        }

        return interval * 60000;
    }

    /**
     * Returns an empty source property and ignores the session.
     */
    protected String getSourceProperty(final ServiceUserSession notUsed) throws TrendHistorianServiceException
    {
        if (trace.general) trace.info("Building the CMnet source property value...");   
        return "";
    }


    /**
     * Digital channels get gain 1 and offset 0 without touching the source node. Analog channels
     * read gain or offs from the trend source, which may trigger the device search in
     * getTrendSource.
     */
    private float getOffsetOrGain(boolean doGain) throws CoreNotFoundException, CJDataValueException     // digital trends use the default gain and offset
    {
        float gain = 1.0f;
        float offset = 0.0f;

        if (isDigital() && doGain)
            return gain;
        else if (isDigital())
            return offset;

        CoreNode sourceNode = getTrendSource();

        if (doGain)
            return  ((CoreRealNode)sourceNode.getChild("gain")).getValue();
        else
            return ((CoreRealNode)sourceNode.getChild("offs")).getValue();
    }

    /**
     * Collects expander, channel, gain and offset, then runs a CMnetTrendContainer on the node's
     * connection with its DOSYNC tuning value. It parses the reply, telling the parser whether the
     * channel is digital. Any CJException gets the node path added as info before it is rethrown.
     */
    protected ITrendData processForTrends(CmnetAddressInfo addr) throws CJException
{
    try
    {
        final int expander = getExpander();
        final int channel = getChannel();
        final float gain = getOffsetOrGain(true);
        final float offset = getOffsetOrGain(false);
        final Connection connection = getConnection();

        final CMnetTrendContainer container = new CMnetTrendContainer(addr.site, addr.gateway, addr.module,
                                                                addr.program, expander, channel, offset, gain);
        final CMnetBuffer buffer = container.execute(connection.getClientService(), connection.getTuningParameter(TuningParameter.DOSYNC));
        final ITrendData data = container.parse(buffer, isDigital());
        return data;
    }
    catch (CJException e)
    {
        String tmpString = "Can not determine channel/expander information for node " + getFullPath();
        e.addInfo(tmpString);
        throw e;
    }
}

    /**
     * Channels below 0x30 count as digital, so 0x2F is digital and 0x30 is analog.
     */
    protected boolean isDigital()
    {
        int chan = getChannel();
        if(chan < 0x30)
            return true;

        return false;
    }

    /**
     * Walks a device subtree looking for the type-342 node whose ~parameters/chan hex value equals
     * this trend's channel. On a match it writes the path of that chan node's parent into the
     * given trend node's TARGET attribute and signals the walk to stop.
     */
    private class MyTreeWalker extends TreeWalker
    {
        private boolean isDone = false;
        private CoreNode trendNode = null;

        private MyTreeWalker(CoreNode trendNode)
        {
            super(false);
           this.trendNode = trendNode; 
        }

        protected void process(final CoreNode node) throws Exception
        {
            // A type-342 node is only compared; the method returns without walking its children
            // here.
            if ( node.getNodeType() == 342) {
                final CoreNode chanNode = node.evalToNode("~parameters/chan");
                if (trace.verbose) trace.info("chanNode="+chanNode + " Channel=" +chanNode.getValueString() + " looking for "+ getChannel());
                // Both sides are compared as numbers, so a stored chan of "3a" matches a reference
                // suffix of "3A".
                if(Integer.parseInt(chanNode.getValueString(), 16) == getChannel()) {
                    // Writes to the session's copy of the trend node, so getTrendSource commits
                    // the session to keep the cached target.
                    trendNode.setAttribute(CoreNodeConstants.TARGET,chanNode.getParent().getFullPath());
                    isDone = true;
                }
    
                return;
            } else if ( node.getNodeType() == 301 ) {
                // equipment could be attached under the module
                final List eqList = ((CoreHWDevice)node).getEquipment();
                // Equipment under a type-301 device is held in a separate list, which is walked so
                // that sources attached under the module are found.
                walkChildrenList(eqList);
            } else if ( node.isInCategory(8192)) {
                // Nodes in category 8192 are searched only through their type-342 children.
                walkChildrenList(node.getChildrenByType((short) 342));
            }
    
        }

        /**
         * Lets the walker stop as soon as a match has been recorded.
         */
        protected boolean done()
        {
            return isDone;
        }
    }

    /**
     * True only when TARGET exists, resolves, and has a chan child that still parses to this
     * trend's channel. A CJException during lookup counts as stale, so the device search runs
     * again.
     */
    private boolean isCacheFresh()
    {
        final CoreNode trend = getNode();
        try {
            if(!trend.hasAttribute(CoreNodeConstants.TARGET)) 
                    return false;

            final CoreNode chanNode = trend.evalToNode(trend.getAttribute(CoreNode.TARGET)).getChild("chan");
            if(Integer.parseInt(chanNode.getValueString(), 16) != getChannel()) 
                return false;
            
        } catch(CJException e) { 
        	return false;
        }
        return true;
    }

    /**
     * When the cache is stale, opens a data session, walks the session's copy of the device, and
     * commits so the TARGET write is kept; the session is closed in every case. It then re-checks
     * the cache and resolves TARGET. If the walk found nothing, the check fails and a
     * CoreNotFoundException naming the channel is thrown.
     */
    public CoreNode getTrendSource() throws CoreNotFoundException
    {
        CoreNode sourceNode = null;
        if (!isCacheFresh()) {
            CoreDataSession session = null;
            try {
                session = CoreDataSession.open(5);
                final CoreHWDevice tmpdevice = (CoreHWDevice) getNode().findMyDevice();
                // The walk works on the session's copies of both the device and the trend node, so
                // the TARGET attribute is set through that session.
                final CoreHWDevice device = (CoreHWDevice)session.getCorrespondingCoreNode(tmpdevice);
                final CoreNode trendNode = session.getCorrespondingCoreNode(getNode());

                final MyTreeWalker walker = new MyTreeWalker(trendNode);
                try {
                    walker.start(device);
                    // Commits only after a walk that finished without error. A walker failure is
                    // logged and skips the commit, leaving the cache stale.
                    session.commit();
                } catch (TreeWalkerException e) {
                    // Prefers the underlying cause for the log message, falling back to the
                    // wrapper exception itself.
                    Throwable realEx = e.getCause();
                    if ( realEx == null )
                        realEx = e;
                    if ( trace.general ) trace.error(" Failed to find trend source by searching for offset " + getNode() +  " : " + realEx);
                }
            }
            catch (CoreDatabaseException e) {
                throw new CoreIntegrityException("Could not open data session in order to search for trend source", e);
            }
            finally {
                if (session != null) {
                    session.close();
                }
            }
        }

    	final CoreNode trend = getNode();
        try {
            // Checked again because the walk may not have found or stored a target.
            if(isCacheFresh()) 
                sourceNode = trend.evalToNode(trend.getAttribute(CoreNode.TARGET));
            
        } catch (CoreExpressionException e) {
            if ( trace.general ) trace.error("Failed to find trend source by searching for offset. " + e);
        }

    	if (sourceNode == null) {
			throw new CoreNotFoundException("Could not find the source for this trend of channel " + getChannel());
		}

    	return sourceNode;    	
    }

    /**
     * The display name comes from the name child of the resolved source node.
     */
    public CoreNode getDisplayNameSource() throws CJException
    {
    	return getTrendSource().getChild("name");
    }

    /**
     * Falls back to the reference name when the source or its name can't be found; the locale is
     * ignored.
     */
    public String getReportDisplayName(final Locale notUsed)
	{
        String name = getNode().getReferenceName();
        try
        {
        	final CoreNode source = getDisplayNameSource();
        	if (trace.detail) trace.info("Source for display name is " + source);
        	name = source.getValueString();
        }
		catch (CJException e)
		{
			if (trace.on) trace.error("Could not find trend source for " + getNode(), e);
		}

        return name;
	}
}
