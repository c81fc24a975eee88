package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetContainer;
import com.callazo.green.comm.cmnet.service.CMnetServerService;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.ArrayList;
import java.util.List;

import gnu.io.SerialPort;

/**
 * This connection supports communication with controllers via a serial port.
 *
 * @see com.callazo.green.core.comm.connection.ConnectionManager
 * @see com.callazo.green.core.comm.connection.Connection
 */
public class CMnetSerialConnection extends Connection implements CMnetConnectionInterface
{
	private static final CJTrace trace = new CJTrace(CMnetSerialConnection.class);
	
	/* Required for CMnetConnectionInterface */
	private CMnetClientService clientService;
    private CMnetServerService serverService;
    private CMnetEventConsumer ec;

    private CMnetProtocol protocol;
    private boolean monitored = true;
    /**
     * Tenths of a second: 100 gives 10 seconds. loadConfiguration can replace it from the product
     * property.
     */
    private int serviceTimeout = 100; // message timeout in 1/10ths of a second or 10 seconds
    
    /* Data for serial port configuration */
	private String portName = "COM1";
	/**
	 * Defaults for the serial port; loadConfiguration overrides each one from the node when a
	 * value is set there.
	 */
	private int baudRate = 19200;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = 0;
	
	private SerialPort  serialPort;

    private int connSite;			// The expected site number
    private String connSystem;		// The expected system name
    /**
     * In seconds; getPollingInterval multiplies by 1000, so 60 gives 60000 ms.
     */
    private int pollInterval = 60;	// Polling interval
    private boolean overrideConnect = false;

    
    /**
     * Constructor for a concrete implementation of a Connection object for serial connections.
     *
     * @param node CoreNode from the tree that has all of the configuration information for this connection.
     */
    public CMnetSerialConnection(CoreNode node)
    {
        super(node);

        if (trace.general)
            trace.info("Created CMnetSerialConnection object :" + this);

    }
    
    /* Implementation of CMnetConnectionInterface */
    
    /**
     * Get the CMnet client service object for the connection.  This is an abstraction layer
     * around the protocol stack used to send messages to this connection.
     *
     * @return Client service.
     */
    @Override
	public CJService getClientService(){	return clientService;	}

	@Override
    public CJService getServerService(){	return serverService;	}
    
    /**
     * Returns a list of statistics on this protocol.
     */
    @Override
	public List getStatistics()
    {
    	// Before initializeServices has built the protocol, the base class statistics are returned
    	// instead.
    	if(protocol == null)
    		return super.getStatistics();
    	
    	return protocol.getStatistics();
    }

    /**
	 * Given CmnetSerial connections are expected to be single, the results of this method are hard coded to false
	 * @return false always for now.
	 */
	@Override
	public boolean needsTimeSyncOnConnect()
	{
		return false;
	}
    
    /**
     * Set up the stuff that the protocol stack needs on connect.
     *
     * @param user the user doing the connection
     * @throws com.callazo.green.core.comm.connection.ConnectionException
     */
    @Override
	@SuppressWarnings({"WeakerAccess"})
    protected void protocolConnect(UserSession user) throws ConnectionException
    {
        // The direct-network query goes through the client service, so initializeServices must
        // have run before this.
        boolean directNetwork = determineDirectNetwork();
    
        // Only a gateway that is not direct network is checked for system and site and registered
        // for events and trends; a failed check throws before registration.
        if(!directNetwork)
        {
        	// Validate against the expected system name and site number...
        	validateConnection();
        	// If getting past here, register for events and trends
            ec.registerForEventsAndTrends();
        }
        // else directNetwork...don't want events and trends to be registered
    }
    
    /**
     * Teardown of protocol stack is a no-op for cmnet serial connection, so nothing to do here
     */
    @Override
	protected void protocolDisconnect()
    {
    }

    /**
     * Physical connect method for CmnetSerial connections does not do anything.
     * Always returns one.
     *
     * @param user the user who is doing the connection
     * @throws ConnectionException if a connection error occurs.
     */
    @Override
	protected int physicalConnect(UserSession user) throws ConnectionException
    {
        return 1;
    }
    
    /**
     * Physical disconnect is a no-op for serial connections.
     */
    @Override
	protected void physicalDisconnect()
    {
    }

    /**
     * Searches the CoreTrees for all CNet gateways with this connection's site number.
     *
     * @return a list of CmnetAddressInfo objects
     */
	public List findPollableGateways()
    {
        // The empty list is replaced at once by the utility result, which can be null if the
        // database fails.
        List gateways = new ArrayList();
        // the conn must have network access if I'm running this
        gateways = CMnetPollUtility.findPollableGateways(connSite);
        return gateways;
    }

    /**
     * Whether polling is done in a separate thread.
     *
     * @return true since polling is always done.
     */
	public boolean isPollingContinuous()
    {
        return true;
    }

    /**
     * Get the interval at which field data should be polled, in milliseconds.
     *
     * @return poll interval in milliseconds
     */
	public int getPollingInterval()
    {
        return pollInterval * 1000;
    }

    /**
     * @return true if trends are enabled on this connection.
     */
	public boolean areTrendsEnabled()
    {
        return !getDisableFieldEvents();
    }

    /**
     * @return true if events are enabled on this connection.
     */
	public boolean areEventsEnabled()
    {
        return !getDisableFieldEvents();
    }

    /**
     * @return the site associated with this connection
     */
	public int getSite()
    {
        return connSite;
    }

    /**
     * Sends a message to the field device to begin retransmitting alarms and trend entries.
     */
	public void registerForEventsAndTrends()
    {
        ec.registerForEventsAndTrends();
    }

    /**
     * Sends a message to the field device to stop retransmitting alarms and trend entries
     */
	public void unregisterForEventsAndTrends()
    {
        ec.unregisterForEventsAndTrends();
    }
    
    /**
     * This returns true...CmnetSerial connections must be single
     */
    @Override
	public boolean mustBeSingle()
    {
        return true;
    }

    @Override
	protected boolean isMonitored()
    {
        return monitored;
    }
    
    /**
     * Get the client and server services going, including building the protocol stack.
     *
     * @see com.callazo.green.comm.cmnet.service.CMnetClientService
     */
    @Override
	protected void initializeServices() throws ConnectionInitializationException
    {
        // Makes the call idempotent: a non-null clientService means services were already started
        // and not shut down.
        if (clientService != null)
            return;

        clientService = new CMnetClientService(false, serviceTimeout);
        ec = new CMnetEventConsumer(this);
        // The event consumer must exist before the server service, which hands incoming messages
        // to it.
        serverService = new CMnetServerService(ec, serviceTimeout);
        // The server service is started before the protocol stack, which is started with it and
        // delivers incoming traffic to it.
        startService("Server", serverService);

        try
        {
        	initializeSerialPort();

            // The serial port must be opened before the data link is built on it;
            // initializeSerialPort throws if it cannot be.
            CMnetDataLinkSerial dataLink = new CMnetDataLinkSerial(serialPort);
            protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                    getTuningParameter(TuningParameter.RETRIES),
                    getTuningParameter(TuningParameter.CMNET_GRABNET));
            protocol.start(getName(), dataLink, serverService, 0);
            // clientService will go for the latest one...
            clientService.setProtocol(protocol);
        }
        catch (CommException ce)
        {
        	String msg = "Could not start protocol stack.  Reason: ";
        	if (trace.general)
        		trace.error(msg, ce);
            // Rethrown unchecked, so the declared ConnectionInitializationException is not what
            // callers see here.
            throw new CJRuntimeException(msg + ce.getMessage());
        }

		try
		{
			// Bindings are set up while the protocol is running but before the client service
			// starts, so clients cannot send before bindings exist.
			CMnetBindingUtility.establishBindings(this);
		}
		catch(CJException e)
		{
			String msg = "Binding table could not be established for this connection "+ this +". Reason: ";
			if (trace.general)
				trace.error(msg, e);
			throw new CJRuntimeException(msg + e.getMessage());
		}        
        
        startService("Client", clientService);
    }

	private boolean determineDirectNetwork() throws ConnectionInitializationException
	{
		boolean directNetwork = false;

		try
		{
			// Request parameters are taken as given; a null result is treated as not direct
			// network.
			CMnetContainer cc = new CMnetContainer(-1, 0, -1, -1, 0, 0);
			CMnetServiceRequest r = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DIRECT_NETWORK, CJServiceRequest.PRIORITY_NORMAL, cc, null);
			// send request
			getClientService().doSyncServiceRequest(r, getTuningParameter(TuningParameter.DOSYNC));
			Object test = r.getResults();
			// The result is cast to Boolean; any other non-null type would throw
			// ClassCastException.
			if(test != null)
				directNetwork = (Boolean)test;
				
			return directNetwork;
		}
		catch(CJException e)
		{
			throw new ConnectionInitializationException("Direct network could not be determined. " + e.getMessage());
		}
	}
    /**
     * This method validates the connection currently being made with the current connection's site information in the database.
     * If the site information does not match and override connect is off, an exception will be thrown,
     * which propagates out of protocolConnect.
     *
     */
    private void validateConnection() throws ConnectionException
    {
        try
        {
            CMnetWRUContainer wruc = CMnetPollUtility.getInfoFromDevice(this);
            int site = wruc.getWruSite();
            String system = wruc.getSystemName();
            // compare against the values read from the database
            if(site != connSite || !system.equalsIgnoreCase(connSystem))
            {
                String msg = "Gateway system (" + system + ") and site (" + site + ") " +
                        " do not match connection system (" + connSystem + ") and site (" + connSite + ").";
                // With override on, the mismatch is only logged and the connection goes ahead.
                if (!overrideConnect)
                {
                	String errormsg = "Connection failed: " + msg + " Change the connection to use 'override connect' if you need to connect anyway.";
                	if (trace.general)
                		trace.error(errormsg);
                    throw new ConnectionInitializationException(errormsg);
                }
                else
                {
                    if (trace.general)
                    	trace.error(msg);
                    if(trace.general)
                    	trace.error("Override enabled...Connecting to gateway with site "+site+" and system "+system);
                }
            }
        }
        catch(ConnectionInitializationException ex)
        {
        	// Rethrown as is so the mismatch message is not replaced by the generic one below,
        	// since it is also a ConnectionException.
        	throw ex;
        }
        catch (ConnectionException e)
        {
        	System.out.println("Cannot validate " + getName() + ". Shutting down connection..");
        	String msg = "Site could not be obtained from connected gateway.";
        	if (trace.general)
        		trace.error(msg);
            throw new ConnectionInitializationException(msg);
        }
    }

    @Override
	protected void shutdownServices()
    {
        // Closing the event consumer first stops event handling before the services under it go
        // away.
        if (ec != null) ec.close();
        // clientService being non-null marks that initializeServices ran, so teardown happens at
        // most once and a later initializeServices can rebuild everything.
        if (clientService != null)
        {
            // Order: stop the client, then the protocol, then close the port, then stop the server
            // that the protocol delivered to.
            stopService("Client");
			if(protocol != null)
				protocol.stop();
			
			protocol = null;

			if(serialPort != null)
				serialPort.close();

			serialPort = null;
			
			stopService("Server");
			clientService = null;
			serverService = null;
		}
	}

    @Override
	protected void loadConfiguration(CoreNode node) throws ConnectionException
    {
        monitored = ConnectionUtility.getMonitored(node, monitored);
        disableFieldEvents = ConnectionUtility.getDisableFieldEvents(node, disableFieldEvents);

        portName = ConnectionUtility.getPortName(node, portName);
        baudRate = ConnectionUtility.getBaudRate(node, baudRate);
        dataBits = ConnectionUtility.getDataBits(node, dataBits);
        stopBits = ConnectionUtility.getStopBits(node, stopBits);
        parity = ConnectionUtility.getParity(node, parity);
        pollInterval = ConnectionUtility.getPollInterval(node, pollInterval);

        overrideConnect = ConnectionUtility.getOverrideConnect(node, overrideConnect);

        // now get the info from the node...notice that connSystem is always coming from the database
        connSystem = ConnectionUtility.getSystemName(node, "CHK");
        // Throws unless exactly one connection point uses this connection, so configuration fails
        // for shared or unused connections.
        connSite = CMnetPollUtility.getSiteFromConnection(this, node.getSession());
        
        // Timeout is in tenths of a second
        serviceTimeout = CJProduct.getIntProperty("connection.cmnetserial.timeout", serviceTimeout);
    }


    @Override
	public String getParamDescription()
    {
        StringBuffer buf = new StringBuffer();
        String DN="Disabled";
        
        if (clientService == null)
            buf.append("No Client Service running. ");
        else
        {
            buf.append(clientService.toString());
            // Direct network status can only be read from a running client service; without one it
            // shows Disabled.
            DN = clientService.accessPortEnabled() ? "Enabled" : "Disabled";
        }
        buf.append(" DisableFieldEvents=" + disableFieldEvents + " monitored=" + monitored +
                " pollInterval=" + pollInterval +
                " override=" + overrideConnect + 
                " System Name=" + connSystem + " Site=" + connSite + " Direct Network=" + DN);
        return buf.toString();
    }

    private void initializeSerialPort()
    {
		try
		{			
			serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
			
		} catch (SerialPortException e)
		{
			if (trace.general)
				trace.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			
    		// Error code is passed as given; the message is logged, printed and rethrown unchecked
    		// so the connection does not start without a port.
    		ErrorManager.logError(ErrorNumber.SERIAL_PORT_ERROR, e.getMessage());
			
			// Shut this connection down
			throw new CJRuntimeException(e.getMessage());			
		}   	
    }
}
