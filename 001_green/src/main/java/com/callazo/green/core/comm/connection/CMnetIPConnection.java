/*
 * Connects to CMnet over IP and answers the polling questions from CMnetConnectionInterface.
 * loadConfiguration turns the configured IP address and port into myAddress. initializeServices
 * uses myAddress to start the server service and the CMnet stack on the IP data link.
 * protocolConnect then establishes bindings, starts the client service and registers the event
 * consumer for events and trends. The polling methods derive their answers from the station, the
 * poll interval and disableFieldEvents.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IStatGroup;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetAddress;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkIP;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetServerService;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.List;

public class CMnetIPConnection extends Connection implements CMnetConnectionInterface, IPSocketConnection
{
	private static final CJTrace trace = new CJTrace(CMnetIPConnection.class);

	private CMnetClientService clientService;
	private CMnetServerService serverService;
	private CMnetEventConsumer ec;

	// Core Params
	private int deviceInstance = 249999;
	/**
	 * Appended to the IP address to form myAddress, and given to the IP data link.
	 */
	private int port = 47806;
	/**
	 * Passed to protocol.start. Events are reported only for stations 1 to 6.
	 */
	private int station = 0;

	// Hidden Params
	private byte[] subnetMask;
	private byte[] ipAddress;
	private CMnetAddress myAddress;
	private CMnetProtocol protocol;

	// Tuning Params
	private int serviceTimeout = 100;
	/**
	 * Given in seconds; getPollingInterval returns milliseconds.
	 */
	private int pollInterval = 60;


	public CMnetIPConnection(CoreNode connNode)
	{
		super(connNode);
	}


	//--------------------------------------------------------
	// Abstract method implementations

	public CJService getClientService()
	{
		return clientService;
	}

	public CJService getServerService()
	{
		return serverService;
	}

	// Return our desired monitored state
	protected boolean isMonitored()
	{
		return true;
	}

	// Return the desired state for time sync
	public boolean needsTimeSyncOnConnect()
	{
		return false;
	}

	@SuppressWarnings({"unchecked"})
	public List getStatistics()
	{
		// Adds the event consumer's stat group, if present, to the protocol's list. ec is always
		// set whenever protocol is, since initializeServices assigns both.
		if (protocol == null) return super.getStatistics();

		List tmp = protocol.getStatistics();
		IStatGroup statGroup = ec.getStatGroup();
		if (statGroup != null) tmp.add(statGroup);
		return tmp;
	}

	protected void protocolConnect(UserSession user) throws ConnectionException
	{
		// Bindings come first; if they fail, neither the client service nor event registration
		// starts.
		try { CMnetBindingUtility.establishBindings(this); }
		catch (CJException e)
		{
			String msg = "Binding table could not be established. Reason: ";
			if (trace.general) trace.error(msg, e);
			throw new ConnectionInitializationException(msg + e.getMessage());
		}

		// This connection starts the client service on connect instead of in initializeServices.
		// So initializeServices must have run, or clientService and ec are null.
		startService("Client", clientService);
		ec.registerForEventsAndTrends();
	}

	protected void protocolDisconnect()
	{
	}

	protected int physicalConnect(UserSession user) throws ConnectionException
	{
		return 1;
	}

	protected void physicalDisconnect()
	{
		// Nothing to do
	}

	protected void initializeServices() throws ConnectionInitializationException
	{
		if (clientService == null)
		{
			// The worker thread count comes from the "cmnet.ip.threads" property, defaulting to
			// 10.
			final int numThreads = CJProduct.getIntProperty("cmnet.ip.threads", 10);
			final boolean isIP = true;
			clientService = new CMnetClientService(isIP, serviceTimeout, numThreads);
			ec = new CMnetEventConsumer(this);
			serverService = new CMnetServerService(ec, serviceTimeout);

			startService("Server", serverService);

			try
			{
				// myAddress comes from loadConfiguration, which must run first.
				final CMnetDataLinkIP dataLink = new CMnetDataLinkIP(port, myAddress);
				protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), getTuningParameter(TuningParameter.CMNET_GRABNET));
				protocol.start(getName(), dataLink, serverService, station);

				clientService.setProtocol(protocol);
			}
			catch (CommException ce)
			{
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general) trace.error(msg, ce);
				throw new CJRuntimeException(msg + ce.getMessage());
			}
		}
	}

	protected void shutdownServices()
	{
		// The event consumer is closed before the services and stack stop; after that the order is
		// client, protocol, server.
		if (ec != null) ec.close();

		if (clientService != null)
		{
			stopService("Client");

			if (protocol != null) protocol.stop();
			protocol = null;

			stopService("Server");

			clientService = null;
			serverService = null;
		}
	}

	protected void loadConfiguration(final CoreNode connNode) throws ConnectionException
	{
		deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
		port = ConnectionUtility.getPort(connNode, port);
		station = ConnectionUtility.getStation(connNode, station);
		subnetMask = ConnectionUtility.getSubnetMask(connNode);

		ipAddress = ConnectionUtility.getIpAddress(connNode);
		// Without an IP address no address can be built, so configuration fails here. An address
		// that is present is validated before the port is appended.
		if (ipAddress == null) throw new ConnectionInitializationException("IP address for this connection could not be determined.");
		ConnectionUtility.validateIPAddress(ipAddress);
		byte newAddress[] = CJCommUtility.addPortToIPAddress(ipAddress, port);

		myAddress = new CMnetAddress("", newAddress, subnetMask);

		disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);
		pollInterval = ConnectionUtility.getPollInterval(connNode, pollInterval);

		serviceTimeout = CJProduct.getIntProperty("connection.cmnetip.timeout", serviceTimeout);
	}

	public String getParamDescription()
	{
		// Valid only after initializeServices, because clientService is used here without a null
		// check.
		return clientService.toString() + " DisableFieldEvents=" + disableFieldEvents + " pollInterval=" + pollInterval;
	}


	/////////////////////////////////////////////////////////////////////////////////
	// IPSocketConnection implementation

	public int getDeviceInstance()
	{
		return deviceInstance;
	}

	public int getPort()
	{
		return port;
	}

	public int getStation()
	{
		return station;
	}

	public byte[] getSubnetMask()
	{
		return subnetMask;
	}

	public byte[] getIpAddress()
	{
		return ipAddress;
	}

	public CMnetAddress getMyAddress()
	{
		return myAddress;
	}

	//////////////////////////////////////////////////////////////////////////////////////
	// CM polling advice
	public List findPollableGateways()
	{
		List gateways = new ArrayList();
		gateways = CMnetPollUtility.findPollableIPGateways(this);
		return gateways;
	}

	public boolean isPollingContinuous()
	{
		return true;
	}

	public int getPollingInterval()
	{
		// Converts seconds to milliseconds, for example 60 becomes 60000.
		return pollInterval * 1000;
	}

	public boolean areTrendsEnabled()
	{
		// Trends follow the field-event setting alone, whatever the station.
		return !getDisableFieldEvents();
	}

	public boolean areEventsEnabled()
	{
		// Example: the default station 0 gives false even with field events on, while station 3
		// with field events on gives true.
		if (getStation() >= 1 && getStation() <= 6) return !getDisableFieldEvents();
		else return false;
	}

	public int getSite()
	{
		// Always -1 for this connection.
		return -1;
	}

	public void registerForEventsAndTrends()
	{
		// Both register and unregister use ec, which exists only after initializeServices.
		ec.registerForEventsAndTrends();
	}

	public void unregisterForEventsAndTrends()
	{
		ec.unregisterForEventsAndTrends();
	}
}
