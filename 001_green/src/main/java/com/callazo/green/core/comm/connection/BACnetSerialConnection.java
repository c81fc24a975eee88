/*
 * Runs a BACnet point-to-point stack over a serial port as a Connection with both client and
 * server services. loadConfiguration must fill the fields first. initializeServices then starts
 * the server service, opens the port, builds the PTP data link and protocol on the configured
 * network number, starts the client service and registers for stack events. protocolConnect and
 * protocolDisconnect hand the stack to the shared BACnetConnection helpers. stackEvent then drives
 * the connection state from router, connect and disconnect notices. shutdownServices reverses the
 * startup steps and clears the fields even if a step fails.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkPTP;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.List;

import gnu.io.SerialPort;

public class BACnetSerialConnection extends Connection implements StackListener
{
	private static final CJTrace trace = new CJTrace(BACnetSerialConnection.class);

	private BACnetClientService clientService;
	private BACnetServerService serverService;
	private BACnetProtocol protocol;
	private BACnetEventConsumer ec;

	// Core Params

	private int deviceInstance = 249999;
	/**
	 * Used for the local BACnet address, as the network passed to protocol.start, and returned by
	 * getBACnetSystemNetworkNumber.
	 */
	private int networkNumber = 1234;
	private boolean monitored = true;

	// Tuning Params
	private int serviceTimeout = 100;

	// Core Params
	private String portName = "COM1";
	private int baudRate = 19200;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = 0;

	// Hidden Params
	private SerialPort serialPort;
	private String password;
	private final byte[] myMac = {0x01};
	/**
	 * This field initializer uses the default network 1234. initializeServices rebuilds the
	 * address after loadConfiguration may have changed networkNumber.
	 */
	private BACnetAddress myAddress = new BACnetAddress(networkNumber, myMac);
	/**
	 * Passed to both BACnetConnection connect helpers and never read from configuration.
	 */
	private int establishmentTimeout = 60;

	public BACnetSerialConnection(CoreNode connNode)
	{
		super(connNode);
		if (trace.general) trace.info("Created BACnetSerialConnection object :" + this);
	}

	public CJService getClientService()
	{
		return clientService;
	}

	public CJService getServerService()
	{
		return serverService;
	}

	public boolean mustBeSingle()
	{
		return true;
	}

	protected boolean isMonitored()
	{
		return monitored;
	}

	public boolean needsTimeSyncOnConnect()
	{
		return false;
	}

	protected void initializeServices() throws ConnectionInitializationException
	{
		if (clientService == null)
		{
			clientService = new BACnetClientService(serviceTimeout);
			ec = new BACnetEventConsumer(this);
			// disableFieldEvents is read at this point, so loadConfiguration must run first for
			// the setting to reach the server service.
			serverService = new BACnetServerService(ec, serviceTimeout, disableFieldEvents);
			final boolean useStaticBindings = StaticBindingUtility.isEnabled();
			final boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();

			// The server service is started before the stack, and the stack receives it in
			// protocol.start.
			startService("Server", serverService);

			try
			{
				initializeSerialPort();

				// The address is rebuilt here with the current networkNumber; the field
				// initializer's value may be stale.
				myAddress = new BACnetAddress(networkNumber, myMac);

				final BACnetDataLinkPTP dataLink = new BACnetDataLinkPTP(serialPort, myAddress, password);
				protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), false, 0x00, 0xff, BACnetConnection.createPTConsumers());
				protocol.start(getName(), dataLink, serverService, deviceInstance, networkNumber, useStaticBindings, logBindingConflicts);

				clientService.setProtocol(protocol);
			}
			catch (CommException ce)
			{
				final String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general) trace.error(msg, ce);
				throw new CJRuntimeException(msg + ce.getMessage());
			}

			startService("Client", clientService);
			// stackEvent receives calls only after this registration, and shutdownServices removes
			// it first.
			protocol.getNetLayer().registerStackListener(this);
		}
	}

	protected void shutdownServices()
	{
		try
		{
			if (ec != null) ec.close();

			if (clientService != null)
			{
				// Unregistering first stops stackEvent calls before the client and the stack are
				// stopped.
				if (protocol != null) protocol.getNetLayer().unregisterStackListener(this);

				stopService("Client");

				if (protocol != null) protocol.stop();
				protocol = null;

				if (serialPort != null) serialPort.close();
				serialPort = null;

				stopService("Server");
			}
		}
		finally
		{
			// The finally block clears the fields even when one of the stop calls throws. That
			// includes serialPort when the close above was never reached.
			clientService = null;
			serverService = null;
			serialPort = null;
		}
	}

	protected void loadConfiguration(final CoreNode connNode) throws ConnectionException
	{
		monitored = ConnectionUtility.getMonitored(connNode, monitored);
		disableFieldEvents = ConnectionUtility.getDisableFieldEvents(connNode, disableFieldEvents);

		deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);

		portName = ConnectionUtility.getPortName(connNode, portName);
		baudRate = ConnectionUtility.getBaudRate(connNode, baudRate);
		dataBits = ConnectionUtility.getDataBits(connNode, dataBits);
		stopBits = ConnectionUtility.getStopBits(connNode, stopBits);
		parity = ConnectionUtility.getParity(connNode, parity);
		networkNumber = ConnectionUtility.getNetworkNumber(connNode, networkNumber);
		password = ConnectionUtility.getPassword(connNode, password);

		// The timeout uses the key "connection.cmnetserial.timeout", not a BACnet-specific key.
		serviceTimeout = Core.getIntProperty("connection.cmnetserial.timeout", serviceTimeout);
	}

	public String getParamDescription()
	{
		final StringBuffer buf = new StringBuffer();
		buf.append("Port=" + portName);
		buf.append(", WebCTRL Network=" + networkNumber);
		buf.append(", DisableFieldEvents=" + disableFieldEvents);
		buf.append(", Monitored=" + monitored);
		return buf.toString();
	}

	private void initializeSerialPort()
	{
		try
		{
			serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
		}
		catch (SerialPortException e)
		{
			if (trace.general) trace.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			ErrorManager.logError(ErrorNumber.SERIAL_PORT_ERROR, e.getMessage());
			throw new CJRuntimeException(e.getMessage());
		}
	}

	protected void protocolConnect(UserSession user) throws ConnectionException
	{
		BACnetConnection.BACnetProtocolConnect(this, protocol, establishmentTimeout);
	}

	protected void protocolDisconnect()
	{
		BACnetConnection.BACnetProtocolDisconnect(this, protocol, establishmentTimeout);
	}

	protected int physicalConnect(UserSession user) throws ConnectionException
	{
		return 1;
	}

	protected void physicalDisconnect()
	{
	}

	public int getBACnetSystemNetworkNumber()
	{
		return networkNumber;
	}

	/**
	 * Only the three listed event types are handled; any other type is ignored.
	 */
	public void stackEvent(int type, Object argument)
	{
		switch (type)
		{
			case StackListener.I_AM_ROUTER:
				final BACnetRouterAddress address = (BACnetRouterAddress) argument;
				// The router's address is added as a net binding on this connection's device.
				BACnetConnection.getDevice(this).addNetBinding(address, false);
				if (trace.detail) trace.info("I_AM_ROUTER");
				break;
			case StackListener.SL_CONNECTED:
				final Boolean val = (Boolean) argument;
				// A null argument would fail when unboxed. On true, no bindings are built, and the
				// state change and I-Am below still run.
				if (!val) // peer initiated connection: establish the cache and bindings
				{
					final boolean useStatic = BACnetConnection.getDevice(this).getStaticBindingSetting();
					try
					{
						StaticBindingUtility.establishCacheAndBindings(this, useStatic, false);

						final ServiceUserSession user = new ServiceUserSession("system-serial");
						// Serial connection will always be created by system serial
						auditMe(user, "Connected to \"" + this.getName() + "\" connection.");
					}
					catch (Exception e)
					{
						// A binding failure is only logged, so the connection is still marked
						// CONNECTED.
						CJProduct.logFault("Can not establish bindings on peer initiated connection. ", e);
						if (trace.on) trace.error("Can not establish bindings on a peer initiated connection. ", e);
					}
				}

				setState(Connection.CONNECTED);
				if (trace.detail) trace.info("CONNECTED");
				// An I-Am broadcast is sent on every connect, after the state becomes CONNECTED.
				BACnetConnection.getClient(this).sendIAmBroadcast(-1);
				break;
			case StackListener.SL_DISCONNECTED:
				final Boolean v = (Boolean) argument;
				// On true the state simply becomes NOT_CONNECTED. On false the bindings are
				// removed and the drop is handled as unexpected.
				if (v)
					setState(NOT_CONNECTED);
				else
				{
					BACnetConnection.removeBindings(this);
					handleDroppedConnection();
				}
				if (trace.detail) trace.info("DISCONNECTED");
				break;
		}
	}

	@SuppressWarnings("unchecked")
	public List getStatistics()
	{
		if (protocol == null)
		{
			return super.getStatistics();
		}

		return protocol.getStatistics();
	}

}
