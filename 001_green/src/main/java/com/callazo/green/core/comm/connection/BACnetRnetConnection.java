/*
 * Runs a BACnet protocol stack over an RNet serial link and exposes it as a Connection with only a
 * client service. All the work happens in initializeServices: it opens the serial port, builds the
 * RNet data link and the protocol, starts the client service and then loads the bindings. The
 * connect and disconnect hooks do nothing, and shutdownServices takes the same pieces down again.
 * setDestination and askHost act on the live data link. Callbacks through IDLNotify are turned
 * into a message to every user session.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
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
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import gnu.io.SerialPort;

/**
 * setResults, from IDLNotify, ignores its argument and only warns the sessions through
 * notifyUnconfigured.
 */
public class BACnetRnetConnection extends Connection implements IDLNotify
{
	private static final CJTrace trace = new CJTrace(BACnetRnetConnection.class);

	private BACnetClientService clientService;
	private BACnetServerService serverService;
	private BACnetProtocol protocol;

	// Tuning Params
	private int serviceTimeout = 100;

	// Core Params
	private String portName = "COM1";
	/**
	 * loadConfiguration overwrites only portName and baudRate, so data bits, stop bits and parity
	 * always stay 8, 1 and 0.
	 */
	private int baudRate = 115200;
	private int dataBits = 8;
	private int stopBits = 1;
	private int parity = 0;

	private SerialPort serialPort;

	/**
	 * Read by loadConfiguration and passed to protocol.start as the device instance.
	 */
	private int instance = 0;

	public BACnetRnetConnection(CoreNode connNode)
	{
		super(connNode);
		if (trace.general) trace.info("Created BACnetRnetConnection object :" + this);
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
		return true;
	}

	public boolean needsTimeSyncOnConnect()
	{
		return false;
	}

	/**
	 * This hook does nothing because the stack is already started in initializeServices.
	 */
	protected void protocolConnect(UserSession user) throws ConnectionException
	{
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
	}

	@SuppressWarnings({"unchecked"})
	protected void initializeServices() throws ConnectionInitializationException
	{
		// shutdownServices sets clientService back to null, and only that lets this block build
		// the stack again.
		if (clientService == null)
		{
			// clientService is assigned before the port and stack start, so the field is set even
			// if a step below throws.
			clientService = new BACnetClientService(serviceTimeout);

			try
			{
				// A serial failure throws CJRuntimeException, which the CommException catch below
				// does not take, so it goes straight to the caller.
				initializeSerialPort();
				boolean useStaticBindings = StaticBindingUtility.isEnabled();
				boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();

				TuningParameter timeout = getTuningParameter(TuningParameter.TIMEOUT);
				TuningParameter retries = getTuningParameter(TuningParameter.RETRIES);

				// The data link gets the same timeout and retries tuning parameters as the
				// protocol, and this connection as its IDLNotify.
				BACnetDataLinkRnet dataLink = new BACnetDataLinkRnet(serialPort, useStaticBindings, this, retries, timeout);
				protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), false,
						-64, -1, BACnetConnection.createPTConsumers());
				protocol.start(getName(), dataLink, serverService, instance, -1, useStaticBindings, logBindingConflicts);
				// -1: no network of its own, the net layer takes the data link's (-1, or rnet here's). The
				// device's bindings keep 0 as the local network, as the other stacks on -1 are started:
				// on -1 they stored the host's address as network 0 and its replies, from -1, never matched.
				protocol.getDevice().getAddressBindingTable().setLocalNetworkNumber(0);

				// The client service gets the protocol only after start has succeeded.
				clientService.setProtocol(protocol);
			}
			catch (CommException ce)
			{
				String msg = "Could not start protocol stack.  Reason: ";
				if (trace.general) trace.error(msg, ce);
				throw new CJRuntimeException(msg + ce.getMessage());
			}

			// The client service starts only once the protocol is wired in, and the bindings below
			// need it running.
			startService("Client", clientService);

			try
			{
				StaticBindingUtility.establishBindings(this);
			}
			catch (Exception e)
			{
				// Every exception from establishing bindings is rewrapped as an unchecked
				// CJRuntimeException that keeps its message.
				String msg = "Binding table could not be established for this connection " + this + ". Reason: ";
				if (trace.general) trace.error(msg, e);
				throw new CJRuntimeException(msg + e.getMessage());
			}
		}
	}

	/**
	 * Shared single-byte destination that setDestination uses when it gets no MAC.
	 */
	private static byte emptyAddress[] = new byte[]{0};

	public void setDestination(int net, byte[] mac, boolean ignoreRealAddress) throws CommException, ConnectionException
	{
		// Before initializeServices or after shutdownServices there is no stack, so the call does
		// nothing.
		if (protocol == null) return;
		BACnetDataLinkRnet myProtocol;
		myProtocol = (BACnetDataLinkRnet) protocol.getDataLink();
		if (mac == null)
		{
			// no MAC address supplied: use the empty address
			myProtocol.setNetwork(net);
			myProtocol.setDestination(emptyAddress);
			// With a null MAC the caller's ignoreRealAddress is dropped and false is used.
			myProtocol.setIgnoreRealAddress(false);
		}
		else
		{
			myProtocol.setNetwork(net);
			myProtocol.setDestination(mac);
			myProtocol.setIgnoreRealAddress(ignoreRealAddress);
		}
	}

	public RnetHost askHost() throws CommException
	{
		// Must be called while the stack is running, because protocol is used here without a null
		// check.
		BACnetDataLinkRnet myProtocol = (BACnetDataLinkRnet) protocol.getDataLink();
		return myProtocol.askHostId();
	}

	public void notifyUnconfigured()
	{
		// Each entry is cast to ConnectionSession. An empty collection sends no message.
		Collection usersessions = getSessions();
		Iterator iter = usersessions.iterator();
		while (iter.hasNext())
		{
			ConnectionSession session = (ConnectionSession) iter.next();
			session.getUser().notifyUser(4025, "Until the host is downloaded you can not communicate with other devices on the RNet.");
		}

	}

	protected void shutdownServices()
	{
		if (clientService != null)
		{
			// Teardown order is client service, then protocol, then serial port, then the server
			// slot. Both service fields are cleared last.
			stopService("Client");

			if (protocol != null) protocol.stop();
			protocol = null;

			if (serialPort != null) serialPort.close();
			serialPort = null;

			stopService("Server");

			clientService = null;
			serverService = null;
		}
	}

	protected void loadConfiguration(final CoreNode connNode) throws ConnectionException
	{
		disableFieldEvents = true;   // Always true for this connection.
		portName = ConnectionUtility.getPortName(connNode, portName);
		// The RNet baud getter may give -1, which means AUTO. initializeSerialPort turns it into
		// 115200.
		baudRate = ConnectionUtility.getRnetBaudRate(connNode, baudRate);
		instance = ConnectionUtility.getDeviceInstance(connNode, instance);
		serviceTimeout = CJProduct.getIntProperty("connection.bacnetrnet.timeout", serviceTimeout);
	}

	public String getParamDescription()
	{
		StringBuffer buf = new StringBuffer();

		if (clientService == null) buf.append("No Client Service running. ");
		else buf.append(clientService.toString() + " Baudrate=" + (baudRate == -1 ? "AUTO" : ("" + baudRate)));

		return buf.toString();
	}

	private void initializeSerialPort()
	{
		if (baudRate == -1) baudRate = 115200;
		try
		{
			serialPort = SerialPortManager.initializeSerialPort(portName, baudRate, dataBits, stopBits, parity);
		}
		catch (SerialPortException e)
		{
			// The error goes to the trace, stdout and ErrorManager, then is rethrown unchecked.
			if (trace.general) trace.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			ErrorManager.logError(ErrorNumber.SERIAL_PORT_ERROR, e.getMessage());
			throw new CJRuntimeException(e.getMessage());
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List getStatistics()
	{
		if (protocol == null)
		{
			// With no stack running, the base class statistics are returned.
			return super.getStatistics();
		}

		return protocol.getStatistics();
	}

	public void setResults(Object resultData)
	{
		notifyUnconfigured();
	}

}
