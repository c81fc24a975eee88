/*
 * Base for reading trend samples from a device node; the factory getMyAdapter picks the concrete
 * subclass from the node's type. The public getAll, getByRange, getByInterval and getByCount calls
 * wrap their arguments in an IntervalContainer or CountContainer. They hand it to the subclass's
 * processByInterval or processByCount, which can collect results in the container's list and
 * running count. Subclasses reach the device through getConnection, which refuses a no-connect,
 * disconnected or out-of-service one. The node's access specifier and full path are looked up once
 * and cached.
 */
package com.callazo.green.core.trend;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.BACnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.CMnetInternalDialInConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.NoConnectConnection;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.ServiceUserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class TrendAdapter
{
    private static final CJTrace trace = new CJTrace(TrendAdapter.class);

    private CoreNode node;
    private AccessSpecifier access;
    private String fullPath;
    private Connection conn;

    public static final int CALCULATED = 0;
    public static final int OUTPUT = 1;
    public static final int INPUT = 2;
    public static final int UNKNOWN = 3;

    protected TrendAdapter(CoreNode node)
    {
        this.node = node;
        this.access = null;
        this.fullPath = null;
    }

	/**
	 * Shared state for one retrieval request: the list results go into and a running total that
	 * updateCurrentItemCount adds to, starting at 0.
	 */
	abstract class BaseContainer
	{

        private List resultList;
		public BaseContainer()
        {
            this.resultList = new ArrayList();
        }

        public List getResultList()
        {
            return resultList;
        }

        private int currentItemCount;
        {
            currentItemCount = 0;
        }

        public int getCurrentItemCount()
        {
            return currentItemCount;
        }

        public void updateCurrentItemCount(int count)
        {
            currentItemCount += count;
        }
	}

	/**
	 * Request for a fixed number of samples, optionally anchored at a record and flagged for
	 * reading direction.
	 */
	class CountContainer extends BaseContainer
	{
		private CoreTrendRecord record;
		private int sampleCount;
		private boolean backwardDirection; //If true we are reading backwards from the start of the date range

		private CountContainer()
        {
        }   
		public CountContainer(CoreTrendRecord record, int count, boolean backward)
		{
			this.record = record;
			this.sampleCount = count;
			backwardDirection = backward;
		}

		public int getSampleCount()
		{
			return sampleCount;
		}

		public CoreTrendRecord getRecord()
		{
			return record;
		}

		public boolean isBackward()
		{
			return backwardDirection;
		}

		@Override
		public String toString()
		{
			return "count=" + sampleCount + " backwards=" + backwardDirection;
		}
	}

	/**
	 * Time window for a request; whenever both dates are set the constructors leave startDate no
	 * later than endDate.
	 */
	class IntervalContainer extends BaseContainer
	{
		private Date startDate;
		private Date endDate;

        private IntervalContainer(){}

		/**
		 * Window ending now: a delta of 3600000 gives now minus one hour up to now.
		 */
		public IntervalContainer(long deltaIntervalMillis)
		{
			this(new Date(), -deltaIntervalMillis);
		}

		public IntervalContainer(Date startDate, long deltaIntervalMillis)
		{
			this.startDate = (startDate) == null ? new Date() : startDate; 

			// A positive delta extends forward from startDate, while zero or negative extends
			// backward so the given date becomes the end. Start T with delta -60000 yields T-60000
			// to T, and zero yields an empty window at T.
			if(deltaIntervalMillis > 0)
				this.endDate = new Date(this.startDate.getTime()+deltaIntervalMillis);
            else
            {
                this.endDate = this.startDate;
                this.startDate = new Date(endDate.getTime()+deltaIntervalMillis);
            }

			if(trace.general)
				trace.info("startDate="+this.startDate+" endDate="+this.endDate);
		}

		/**
		 * Null dates are stored as given, and reversed dates are swapped rather than rejected.
		 */
		public IntervalContainer(Date startDate, Date endDate)
		{
			if(startDate==null || endDate == null)
			{
				//This is bad
				this.startDate = startDate;
				this.endDate = endDate;
			}
			else
			{
				//check to see if the dates are incorrectly defined
				//if this is the case then swap them....
				if(startDate.getTime() > endDate.getTime())
				{
					this.endDate = startDate;
					this.startDate = endDate;
				}
				else
				{
					this.startDate = startDate;
					this.endDate = endDate;
				}

				if(trace.general)
					trace.info("startDate="+this.startDate+" endDate="+this.endDate);
			}
		}

		public Date getStartDate()
		{
			return startDate;
		}

		public Date getEndDate()
		{
			return endDate;
		}

		@Override
		public String toString()
		{
			return "Start="+startDate+" End="+endDate;
		}
	}

    /**
     * For the first two types the newer BACnet adapter is used only when the node both supports
     * and has enabled 2001b trends; unlisted types raise CJException naming the node and type.
     */
    public static TrendAdapter getMyAdapter(CoreNode node) throws CJException
    {
        switch (node.getNodeType())
        {
            case 230:
            case 252:
                if (BACnetTrend.supports2001bTrends(node) && BACnetTrend.enabled2001bTrends(node))
                    return new BACnetNewTrend(node);
                else
                    return new BACnetTrend(node);
            case 342:
                return new CMnetNewTrend(node);
            case 343:
                return new CMnetStandardTrend(node);
            case 344:
                return new CMnetExtendedTrend(node);
            case 345:
                return new CMnetEnhancedTrend(node);
            default:
                String msg = "Can't create TrendAdapter for node " + node.getFullPath() +
                        ". Reason: no case for node type " + node.getNodeType();
                throw new CJException(msg);
        }
    }

    /**
     * Accepts exactly the six node types getMyAdapter handles, so a node passing this check can
     * get an adapter.
     */
    public static boolean isTrendNode(CoreNode node)
    {
        switch(node.getNodeType())
        {
            case 230:
            case 252:
            case 342:
            case 343:
            case 344:
            case 345:
                return true;
            default:
                return false;
        }
    }

    /**
     * Looked up on first call and kept for the adapter's life, as getFullPath does with the full
     * path.
     */
    protected AccessSpecifier getAccess()
    {
        if (access == null)
            access = getNode().getAccess();
        return access;
    }

    public CoreNode getNode()
    {
        return node;
    }

    protected String getFullPath()
    {
        if (fullPath == null)
            fullPath = node.getFullPath();
        return fullPath;
    }

    public float getVerticalMinimum() throws CoreExpressionException, CJDataValueException
    {
        // Both bounds are read from fixed paths below the node; a node there that isn't a
        // CoreRealNode fails the cast with ClassCastException.
        CoreRealNode minNode = (CoreRealNode)node.evalToNode("~trend/sub_graphs/newsubgraph/y_minimum");
        return minNode.getValue();
    }

    public float getVerticalMaximum() throws CoreExpressionException, CJDataValueException
    {
        CoreRealNode maxNode = (CoreRealNode)node.evalToNode("~trend/sub_graphs/newsubgraph/y_maximum");
        return maxNode.getValue();
    }

    public abstract String getReportDisplayName(Locale locale);

    public CoreNode getDisplayNameSource() throws CJException
    {
        return node;
    }

    public CoreNode getReportIdentityNode()
    {
        return node;
    }

    void setConnection(Connection aConn)
    {
        conn = aConn;
    }

    /**
     * Checks run in a fixed order: connection kind, connection state, then the device's service
     * state.
     */
    Connection getConnection() throws CJException
    {
        // With no connection held, one is fetched from ConnectionManager for this node.
        if(conn == null)
    	{
        	conn = ConnectionManager.connectTo(getNode()).getConnection();
    	}
        else if(!(conn instanceof BACnetInternalDialInConnection)&&!(conn instanceof CMnetInternalDialInConnection))
        {
        	//Only internal dial-in connections are reused; any other connection is looked up again.
            conn = ConnectionManager.connectTo(getNode()).getConnection();
        }

        // Each failing check throws rather than returns, so callers never receive a no-connect or
        // disconnected connection.
        if (conn instanceof NoConnectConnection)
            throw new ConnectionException("Field access disabled since this device uses a No Connect connection");
        else if (conn.getState() != Connection.CONNECTED)
            throw new ConnectionException("Connection is not connected, can not retrieve trends.");

        // if device is out of service then we must not do anything with it.
        CoreHWDevice node = (CoreHWDevice)getNode().findMyDevice();
        // findMyDevice's result is cast to CoreHWDevice to read its out-of-service flag.
        if (node.isOutOfService())
            throw new CJException("Can not gather trends because device is out of service.");

        return conn;
    }

    public List getAll() throws CJException
    {
        // Passes null for both dates, which IntervalContainer stores unchanged for the subclass to
        // interpret.
        return getByRange(null, null);
    }

    public List getByRange(Date startDate, Date endDate) throws CJException
    {
        final IntervalContainer container = new IntervalContainer(startDate, endDate);
        return processByInterval(container);
    }

    public List getByInterval(long deltaMillis) throws CJException
    {
        final IntervalContainer container = new IntervalContainer(deltaMillis);
        return processByInterval(container);
    }

    public List getByCount(int count) throws CJException
    {
        // Requests count samples with no anchor record, flagged to read backwards.
        final CountContainer container = new CountContainer(null, count, true);
        return processByCount(container);
    }

    public abstract int getIOType();

    protected abstract List processByCount(BaseContainer container)
            throws CJException;

    protected abstract List processByInterval(BaseContainer container)
            throws CJException;

    public abstract boolean isEnabled();

    public abstract CoreNode getEnabledNode() throws CoreNotFoundException;

    public abstract boolean isHistorical();

    public abstract boolean canGetFieldTrends() throws CJException;

    protected abstract String getSourceProperty(ServiceUserSession session)
            throws TrendHistorianServiceException;

    public abstract short getTrendType();    
}
