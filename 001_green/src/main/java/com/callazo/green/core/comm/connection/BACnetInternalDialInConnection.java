/*
 * Runs a BACnet point-to-point link over a serial modem port that waits for remote callers instead
 * of dialing out. initializeServices starts the server service, the protocol stack on a PTP data
 * link and the client service, then calls listenForDialIn to open the port and start a
 * DialInSerialPortThread. When a call arrives, physicalConnect binds the data link to that port,
 * and stackEvent reacts to router announcements, connects and drops. One lock object is shared by
 * listenForDialIn, stealPort, physicalDisconnect and shutdownServices, so the port and thread are
 * opened, replaced and closed one at a time.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkPTP;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.ErrorManager;

import gnu.io.SerialPort;

public class BACnetInternalDialInConnection extends Connection implements IDialInConnection, StackListener
{
    private static final CJTrace trace = new CJTrace(BACnetInternalDialInConnection.class);

	/**
	 * Guards serialPort, serialPortThread and the clientService check against concurrent opening,
	 * stealing and shutdown.
	 */
	private Object lock = new Object();

	private BACnetClientService clientService;
	private BACnetServerService serverService;
	private BACnetEventConsumer ec;
	private SerialPort serialPort;
	private DialInSerialPortThread serialPortThread;

	private boolean dialInOnly;
	private String portName = "COM1";
	private String password;
	private int deviceInstance = 249999;
	private int networkNumber = 1234;
	private int establishmentTimeout = 60;
	private int serviceTimeout = 100;
	private int modemResetInterval = 600000;
	private byte[] myMac = {0x01};
	/**
	 * Built in loadConfiguration from networkNumber and the one-byte myMac, e.g. the defaults give
	 * network 1234 with MAC 0x01; the data link and removeAllBindings both use it, so it must be
	 * set before initializeServices runs.
	 */
	private BACnetAddress myAddress;

	/**
	 * Network learned from the first I_AM_ROUTER of a call; -1 means none yet, and it is reset on
	 * every disconnect.
	 */
	private int netNumber = -1;
	/**
	 * Last known remote network, kept past a disconnect so auditMe can still name the network;
	 * SL_CONNECTED clears it to -1.
	 */
	private int previousNetNumber = -1;

    private boolean useStaticBindings;

	private BACnetDataLinkPTP dataLink;
    private BACnetProtocol protocol;


	public BACnetInternalDialInConnection(CoreNode connNode) {
		super(connNode);
		ModemManager.initialize();
	}

	@Override
	public CJService getClientService() {
		return clientService;
	}

	@Override
	public CJService getServerService() {
		return serverService;
	}

	@Override
	protected boolean isMonitored() {
		return false;
	}

	@Override
	public boolean needsTimeSyncOnConnect() {
		return true;
	}

	@Override
	protected void initializeServices() throws ConnectionInitializationException {
        // A non-null clientService means the stack is already up, so a repeated call does nothing.
        if (clientService == null)
        {
		    clientService = new BACnetClientService(serviceTimeout);
		    ec = new BACnetEventConsumer(this);
            serverService = new BACnetServerService(ec, serviceTimeout, disableFieldEvents); 
            useStaticBindings = StaticBindingUtility.isEnabled();
            boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
            startService("Server", serverService);

            try
            {
                dataLink = new BACnetDataLinkPTP(myAddress);
                protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), false, 0, 255, BACnetConnection.createPTConsumers());
                // The stack is started with this connection's own device instance and network
                // number; a CommException here becomes an unchecked CJRuntimeException after the
                // server service has already been started.
                protocol.start(getName(), dataLink, serverService, deviceInstance, networkNumber, useStaticBindings, logBindingConflicts);

                clientService.setProtocol(protocol);
            }
            catch (CommException ce)
            {
                String msg = "Could not start protocol stack.  Reason: ";
                if(trace.general) trace.error(msg,ce);
                throw new CJRuntimeException(msg + ce.getMessage());
            }
            startService("Client",clientService);
			// Registered only after the client service has started, because stackEvent reaches the
			// device through the client service.
			protocol.getNetLayer().registerStackListener(this);

			// Must follow the clientService assignment: listenForDialIn does nothing while
			// clientService is null.
			listenForDialIn();    
            
        }
	}

	@Override
	protected void shutdownServices() {
		if (ec != null)
			ec.close();
		// Teardown order: client, protocol stack, listening thread, port, then server. Nulling the
		// services lets a later initializeServices rebuild everything.
		if (clientService != null) {
			synchronized(lock) {

				stopService("Client");
				if (protocol != null)
					protocol.stop();
				protocol = null;
                if (serialPortThread!= null)
				    serialPortThread.stopThread();
  
                if (serialPort != null)
                {
                    serialPort.close();
                    serialPort = null;
                }
                stopService("Server");

				clientService = null;
				serverService = null;
				

			}
		}
	}

	@Override
	protected void validateStartConditions(CoreNode node) throws ConnectionInitializationException
    {
        if (node.getBooleanAttribute(CoreNode.DISABLED, false))
            throw new ConnectionInitializationException("Connection has been disabled.");
    }

	@Override
	protected void loadConfiguration(CoreNode connNode)
			throws ConnectionException {
		serviceTimeout = Core.getIntProperty("connection.bacnetdialin.timeout", serviceTimeout);
		modemResetInterval = Core.getIntProperty("modem.reset.interval", modemResetInterval);
		deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
		establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);
		portName = ConnectionUtility.getPortName(connNode, portName);
		dialInOnly = ConnectionUtility.getDialInOnly(connNode, false);
		networkNumber = ConnectionUtility.getNetworkNumber(connNode, networkNumber);
		password = ConnectionUtility.getPassword(connNode, password);
        myAddress = new BACnetAddress(networkNumber, myMac);
    }

	@Override
	protected void protocolConnect(UserSession user) throws ConnectionException
    {
        // Only waits half a second; no protocol exchange is started here, and an interrupt is
        // ignored.
        try{Thread.sleep(500);}catch(InterruptedException e) {}
	}

	@Override
	protected void protocolDisconnect() {

        BACnetConnection.BACnetProtocolDisconnect( this, protocol, establishmentTimeout);

    }

	@Override
	synchronized protected int physicalConnect(UserSession user)
			throws ConnectionException {

		// Hands this connection to the thread that owns the port before the data link takes the
		// port over.
		serialPortThread.setModemConnection(this);
		
		try
		{
            dataLink.init(serialPort);
		}
		catch (CommException ce)
		{
            // On failure the data link is released again and 2 is returned instead of throwing;
            // success returns 1.
            dataLink.uninitializeDataLink();
			return 2;
		}

		return 1;
	}

	@Override
	synchronized protected void physicalDisconnect() {
		synchronized(lock) {
			// Skipped once stealPort or shutdown has closed the port. Otherwise the port stays
			// open and the thread keeps listening; only the call's link is released.
			if (serialPort != null)
			{
				serialPortThread.setModemConnection(null);
                dataLink.uninitializeDataLink();
			}
		}
	}

	@Override
	public String getParamDescription() {
		return " Port=" + portName +
			   ", WebCTRL Network=" + networkNumber +
			   " Exclusive=" + dialInOnly;
	}

	/**
	 * Each call opens the port through ModemManager, registers it under this connection and starts
	 * a new listening thread, replacing the references held before.
	 */
	public void listenForDialIn() {
		synchronized(lock) {
			if (clientService != null) {
				ConnectionManager.addToCheckTimerList(this);
				serialPort = ModemManager.initializeSerialPort(portName, this.getName());
				ModemManager.addToConnectionMap(this, portName);
				ModemManager.getModemAtPort(serialPort);

				if (trace.detail) trace.info("Starting InternalDialInConnection thread...");
				serialPortThread = new DialInSerialPortThread(this, serialPort, portName, dialInOnly, modemResetInterval);
				serialPortThread.start();
			}
		}
	}
	
	@Override
	protected void setState(State newState)
	{
		State saved = getState();
		super.setState(newState);
		// For example, going from CONNECTION_FAILED to NOT_CONNECTED re-arms the port so another
		// caller can dial in; other transitions only change the state.
		if (saved == Connection.CONNECTION_FAILED && newState == Connection.NOT_CONNECTED) 
			listenForDialIn();
	}
    
    /**
     * Gives up the port: stops the listening thread and closes the port, leaving serialPort null
     * so physicalDisconnect does nothing afterward.
     */
    public void stealPort() {
		synchronized(lock) {
			serialPortThread.stopThread();
			serialPort.close();
			serialPort = null;
		}
	}

	private void removeAllBindings()
	{
		BACnetDevice device = getClient().getDevice();
		device.resetNetworkBindings();
		device.resetAddressBindings();

		// After all bindings are cleared, the local device object is bound back to its own
		// address.
		device.addAddressBinding(new BACnetAddressBinding(device.getObjid(), myAddress), false);
	}

	@Override
	protected void auditMe(UserSession user, String msg)
	{
		Operator me = null;
		if (user != null)
			me = user.getOperator();

		// Copies the current network into previousNetNumber when one is known; otherwise the value
		// kept from before the disconnect is used.
		if (netNumber != -1)
			previousNetNumber = netNumber;

		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open();
			CoreNode net = CoreNetwork.getNetworkNodeFromNumber(session, (short) 202, previousNetNumber);
			AuditLog.logComment(me, net, msg, "");
		}
		catch (CoreDatabaseException e)
		{
			// If the database lookup fails, the comment is still logged, only without a network
			// node.
			AuditLog.logComment(me, null, msg, "");
		}
		finally
		{
			if (session != null)
				session.close();
		}

	}

    public void stackEvent(int type, Object argument)
	{
        switch (type)
		{
            case StackListener.I_AM_ROUTER:
            {
                BACnetRouterAddress address = (BACnetRouterAddress)argument;
                getClient().getDevice().addNetBinding(address, false);

                // Only the first router announced in a call sets the network; later ones add
                // bindings without changing netNumber.
                if (netNumber == -1)
				{
                    netNumber = address.getNetwork();
					previousNetNumber = netNumber;
				}

                // if using static bindings, do it.
                if (useStaticBindings)
				{
                    try
					{
                        StaticBindingUtility.establishDeviceBindings( this, address.getNetwork());
                    }
					catch( Exception e)
					{
                        String msg = "Can't statically bind. ";
                        if(trace.general) trace.error(msg ,e);
						ErrorManager.logError(ErrorNumber.BIND_DEVICE_ERROR, msg+e);
                    }
                }

                if(trace.detail) trace.info("Received I_AM_ROUTER for "+address.getNetwork());
                break;
            }
			case StackListener.SL_CONNECTED:
				previousNetNumber = -1;
                getClient().sendIAmBroadcast(-1 /*global*/);
			    break;
            case StackListener.SL_DISCONNECTED:
			{
				Boolean webCTRLInitiated = (Boolean)argument;
				removeAllBindings();
				netNumber = -1;
				// For a drop triggered inside the application, bindings are cleared but the port
				// is not released and no drop handling runs.
				if (webCTRLInitiated) // then dropping connection was triggered internally
					break;
				// For a drop from the remote side, the link is released first and then the
				// dropped-connection handling runs.
				physicalDisconnect();
				handleDroppedConnection();
                break;
			}
            default:
                break;
        }
    }

    @Override
	public int getBACnetSystemNetworkNumber() {
		return networkNumber;
	}

    private BACnetClientHelper getClient()
    {
        return ((BACnetClientService)getClientService()).getClientHelper();
    }
}
