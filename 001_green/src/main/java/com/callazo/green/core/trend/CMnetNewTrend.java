/*
 * Implements a CMnet trend whose settings all live under the node's ~parameters child. cfg0
 * enables it, trep marks historical logging, cfg1 and xad1 give the interval, chan gives the
 * channel, xad0 gives the expander, and the optional gain and offs give the scaling.
 * processForTrends gathers these values, runs a CMnetTrendContainer read over the node's
 * connection and parses the reply. The I/O type comes from the first hex digit of chan, except
 * that expander 0x5e marks a calculated wire point. Digital status is judged from the type of the
 * value node under ~status.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetTrendContainer;
import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreUnsignedNode;
import com.callazo.green.core.data.ServiceUserSession;

import java.util.Locale;

public class CMnetNewTrend extends CMnetTrend
{
    private static final CJTrace trace = new CJTrace(CMnetNewTrend.class);

    protected CMnetNewTrend(CoreNode node)
    {
        super(node);
    }

    /**
     * An expander of 0x5e marks a wire, and a trend with no xad0 found is treated as not a wire.
     */
    private boolean isWire()
    {
        try
        {
            return getExpander() == 0x5e;
        } catch (CoreNotFoundException e )
        {
            return false;
        }

    }
    public boolean isEnabled()
    {
        try 
        {
            // A CJException while finding or reading cfg0 is logged and reported as disabled.
            return ((CoreBooleanNode) getEnabledNode()).getValue();
        } 
        catch(CJException e) 
        {
            if ( trace.general ) trace.error("Couldn't find if log enabled for trend node " + getNode(), e);
        }
        return false;
    }

    public CoreNode getEnabledNode() throws CoreNotFoundException
    {
        try
        {
            return getNode().evalToNode("~parameters/cfg0");

        }
        catch (CoreExpressionException e)
        {
            throw new CoreNotFoundException("Could not find the trend enable node: " + e.getMessage());
        }
    }

    /**
     * Wires report CALCULATED before chan is read. Otherwise a leading hex digit of 1 or 4 means
     * OUTPUT, 2 or 3 means INPUT, and anything else, including a lookup failure, means UNKNOWN.
     * For example, chan 31 has a leading digit of 3, so it is INPUT.
     */
    public int getIOType()
    {
        try
        {
        	if ( isWire()) {
           	    return CALCULATED;
        	}

            CoreNode channelNode = getNode().evalToNode("~parameters/chan");

            // the type is the first hex digit of the channel
            int type = Integer.parseInt(channelNode.getValueString().substring(0,1), 16);
            switch (type)
            {
                    case 1:
                    case 4:
                        return OUTPUT;

                    case 2:
                    case 3:
                        return INPUT;
            }

            return UNKNOWN;
        }
        catch (CJException e)
        {
            if ( trace.general ) trace.error("Couldn't get the channel for this trend "+ getNode(), e);
        }

        return UNKNOWN;
    }

    /**
     * The historical flag is trep; a lookup failure is logged and reported as false.
     */
    public boolean isHistorical()
    {
        try
        {
            CoreBooleanNode histEnabledNode = (CoreBooleanNode)getNode().evalToNode("~parameters/trep");
            return histEnabledNode.getValue();
        }
        catch(CJException e)
        {
            if ( trace.general ) trace.error("Couldn't find if historical log enabled for trend node " + getNode(), e);
        }
        return false;
    }


    /**
     * When cfg1 is true, xad1 counts seconds, otherwise minutes, and the result is in
     * milliseconds. So xad1 of 10 gives 10000 with cfg1 set, or 600000 without it.
     */
    public long getInterval() throws TrendHistorianServiceException
    {
        long interval;
        try
        {
            CoreBooleanNode secondConfigNode = (CoreBooleanNode)getNode().evalToNode("~parameters/cfg1");
            boolean inSecs = secondConfigNode.getValue();
            CoreUnsignedNode interNode = (CoreUnsignedNode)getNode().evalToNode("~parameters/xad1");
            interval = interNode.getValue();
            if ( inSecs )
                return interval * 1000;
        }
        catch (CJException ex)
        {
            String strErr = "Could not get log interval time: ";
            if (trace.general) trace.error(strErr, ex);
            throw new TrendHistorianServiceException(strErr + ex);
        }

        return interval * 60000;
    }

    @Override
	protected boolean isDigital() throws CJException
    {
        // Prefers a val child, then an onof child. Failing both, the status node itself is judged
        // by its own type.
        final CoreNode statusNode = getNode().evalToNode("~status");
        CoreNode valueNode = null;
        try
        {
            valueNode = statusNode.getChild("val");
        }
        catch (CoreNotFoundException e)
        {
            try
            {
                valueNode = statusNode.getChild("onof");
            }
            catch (CoreNotFoundException ex)
            {
            }
        }

        if (valueNode == null)  { // could just be an object not a status node
            // A type-500 status node with neither child gives no answer, so an exception is thrown
            // instead of a guess.
            if (statusNode.getNodeType() == 500)
                throw new CJException("Couldn't determine whether " + getNode() + " is digital");
            else
               return (statusNode instanceof CoreBooleanNode); 
        }

        return (valueNode instanceof CoreBooleanNode);
    }

    /**
     * Returns an empty source property and ignores the session.
     */
    @Override
	protected String getSourceProperty(final ServiceUserSession notUsed) throws TrendHistorianServiceException {

        if (trace.general) trace.info("Building the CMnet source property value...");   
        return "";
    }

    /**
     * Takes the first byte of the chan octet string as the channel number passed to the trend
     * read.
     */
    protected int getChannel() throws CoreNotFoundException, CJDataValueException
    {
        final CoreNode pars = getNode().getChild("~parameters");
        final byte[] tmpchannel = ((CoreOctetStringNode) pars.getChild("chan")).getValue();
        return tmpchannel[0];
    }


    /**
     * Reads the VALUE attribute of xad0 as an integer; isWire catches the not-found case when xad0
     * is absent.
     */
    protected int getExpander() throws CoreNotFoundException
    {
        final CoreNode pars = getNode().getChild("~parameters");
        return pars.getChild("xad0").getIntAttribute(CoreNode.VALUE);
    }

    /**
     * Gain defaults to 1.0 when the optional gain parameter is absent, and offset, below, defaults
     * to 0.0 in the same way.
     */
    protected float getGain() throws CoreNotFoundException, CJDataValueException
    {
        final CoreNode pars = getNode().getChild("~parameters");

        float gain = 1.0f;
        if (pars.hasChild("gain"))
            gain = ((CoreRealNode)pars.getChild("gain")).getValue();
        return gain;
    }

    protected float getOffset() throws CoreNotFoundException, CJDataValueException

    {
        final CoreNode pars = getNode().getChild("~parameters");
        float offset = 0.0f;
        if (pars.hasChild("offs"))
            offset = ((CoreRealNode)pars.getChild("offs")).getValue();

        return offset;
    }

    /**
     * Collects expander, channel, gain and offset, runs the trend container on the node's
     * connection with its DOSYNC tuning value, and parses the reply. Connection and communication
     * errors are logged and rethrown as they are, while other CJExceptions also get the node path
     * added as info.
     */
    protected ITrendData processForTrends(CmnetAddressInfo addr) throws CJException
    {
        try
        {
            final int expander = getExpander();
            final int channel = getChannel();
            final float gain = getGain();
            final float offset = getOffset();
            final Connection connection = getConnection();
           
            final CMnetTrendContainer container = new CMnetTrendContainer(addr.site, addr.gateway, addr.module, addr.program, expander, channel, offset, gain);
            final CMnetBuffer buffer = container.execute(connection.getClientService(), connection.getTuningParameter(TuningParameter.DOSYNC));
            final ITrendData data = container.parse(buffer);

            return data; 
        }
        catch(ConnectionException ce)
        {
            if (trace.on) trace.error("Connection could not be found for " + addr, ce); 
            throw ce;
        }
        catch(CommException ex)
        {
            if (trace.on) trace.error("Reading trends failed for "+ addr, ex);
            throw ex;
        } 
        catch (CJException e)
        {
        	String tmpString = "Can not determine channel/expander information for node " + getFullPath();
        	if (trace.on) trace.error(tmpString , e); 
        	e.addInfo( tmpString );
        	throw e;
        }
    }


    @Override
    public String getReportDisplayName(final Locale locale)
	{
		// Starts from the trend node, so the name is built from the node itself when ~parameters
		// can't be resolved.
		CoreNode parNode = getNode();
		try
		{
			parNode = getNode().evalToNode("~parameters");
		}
		catch (CoreExpressionException e)
		{
		}

		try
		{
			// When the parent's reference name is parameters, only the node's own name is used.
			// Otherwise the parent's name is prefixed, giving for example "AHU1 / Supply Temp".
			if ( parNode.getParent().getReferenceName().equals("parameters") ) {
				return parNode.getChild("name").getValueString();
			}

			String displayName = parNode.getParent().getChild("name").getValueString() + " / ";
			displayName += parNode.getChild("name").getValueString();
			return displayName;
		}
		catch (CoreNotFoundException e)
		{
			// A missing name at either level yields an empty display name.
			return "";
		}
	}

    public CoreNode getTrendSource() throws CJException
    {
        return getNode().getChild("~parameters");
    }

    public CoreNode getDisplayNameSource() throws CJException
    {
        return getNode().getChild("~parameters").getChild("name");
    }

    /**
     * Prints the type digit that getIOType would derive for sample channels: 31 gives 3, 11 gives
     * 1, 21 gives 2 and A1 gives 10.
     */
    public static void main(String []str) {
        String strN[] = { "31", "11", "21", "A1"};
        for (int n=0; n < strN.length;n++){
            final int type = Integer.parseInt(strN[n].substring(0,1), 16);
            System.out.println("For channel number " + strN[n] + " type is "+ type);
        }
    }
}
