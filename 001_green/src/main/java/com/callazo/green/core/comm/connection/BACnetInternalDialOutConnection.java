/*
 * Runs a BACnet point-to-point link by dialing a configured number through a modem taken from
 * ModemManager. initializeServices starts the server service, the protocol stack on a PTP data
 * link and the client service, and registers this object as a stack listener. physicalConnect
 * dials and attaches the data link to the modem's serial port, then protocolConnect brings up the
 * BACnet session. stackEvent moves the connection state as the stack reports connects and drops,
 * and physicalDisconnect hangs up and releases the modem.
 */
package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.StackListener;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkPTP;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.UserSession;

/**
 * Returns true from isDialup, unlike the dial-in connection.
 */
public class BACnetInternalDialOutConnection extends Connection implements StackListener
{
    private static final CJTrace trace = new CJTrace(BACnetInternalDialOutConnection.class);


	private BACnetClientService clientService;
	private BACnetServerService serverService;
	private BACnetEventConsumer ec;
    private Modem modem;

	private int deviceInstance = 249999;
	private int networkNumber = 1234;
	private String password;
	private String dialNumber = "5551234";
	private int serviceTimeout = 100;
	private int establishmentTimeout = 60;
	private byte[] myMac = {0x01};
	private BACnetAddress myAddress;



	private BACnetDataLinkPTP dataLink;
    private BACnetProtocol protocol;

	public BACnetInternalDialOutConnection(CoreNode connNode) {
		super(connNode);
		ModemManager.initialize();
	}

	@Override
	protected void loadConfiguration(CoreNode connNode)
			throws ConnectionException {
		dialNumber = ConnectionUtility.getDialNumber(connNode, dialNumber);
		serviceTimeout = CJProduct.getIntProperty("connection.bacnetdialout.timeout", serviceTimeout);
		establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);
		deviceInstance = ConnectionUtility.getDeviceInstance(connNode, deviceInstance);
		networkNumber = ConnectionUtility.getNetworkNumber(connNode, networkNumber);
		password = ConnectionUtility.getPassword(connNode, password);
        // Address of this end of the link: network number plus the fixed one-byte MAC 0x01; the
        // data link is built from it in initializeServices.
        myAddress = new BACnetAddress(networkNumber, myMac);
	}

	@Override
	synchronized protected int physicalConnect(UserSession user)
			throws ConnectionException {
		// A null user returns 2 with a logged fault rather than an exception, and so does having
		// no free modem.
		if (user == null) {
			CJProduct.logFault("User can not be null when establishing a physical connection. " + this);
			return 2;
		}
		try {
			modem = ModemManager.getModemForDialOut();
		}
        catch (ModemNotAvailableException e)
        {
			return 2;
		}
		try {
			user.notifyUser(4100,
					"Dialing remote network (" + dialNumber + ") through modem on serial port " +
					modem.getPortName());
			// Dials with establishmentTimeout; a ConnectionException hangs up, drops the modem
			// reference and is rethrown to the caller.
			modem.establishConnection(dialNumber, establishmentTimeout);

		}
        catch (ConnectionException e)
        {
			if(trace.general) trace.error(e.getMessage(),e);
			physicalDisconnect();
			modem = null;
			throw e;
		}
		// Dialing can return without throwing and still leave the modem unconnected, so the state
		// is checked before the data link is attached.
		if (modem.getState() != Modem.CONNECTED)
        {
			String msg = "Could not establish connection to remote modem at (" + dialNumber +
				") through modem on serial port " + modem.getPortName();
			physicalDisconnect();
			throw new ConnectionNotEstablishedException(ErrorNumber.MODEM_ERROR, msg);
		}
		// The modem keeps a reference to this connection until physicalDisconnect clears it.
		modem.setConnection(this);

		try {
                // A data-link failure here is reported as ConnectionNotEstablishedException with
                // the CommException message appended, after hanging up.
                dataLink.init(modem.getSerialPort());
            }
		catch (CommException ce) {		        
		    String msg = "Could not establish connection to remote modem at (" + dialNumber +
				") through modem on serial port " + modem.getPortName();
			physicalDisconnect();
			throw new ConnectionNotEstablishedException(ErrorNumber.MODEM_ERROR, msg +
				". " + ce.getMessage());
		}
		user.notifyUser(4102, "Modem Connected.");
		return 1;
	}

	@Override
	synchronized protected void physicalDisconnect() {
		// With a null modem nothing happens, so repeated calls are harmless. Otherwise the data
		// link is released before the modem is detached, hung up and forgotten.
		if (modem != null) {
            dataLink.uninitializeDataLink();
			modem.setConnection(null);
			modem.disconnect();
			modem.setHangupString(null);
			modem = null;
		}
	}

	@Override
	protected void protocolConnect(UserSession user) throws ConnectionException
    {
        // The BACnet session is opened only after physicalConnect has a live modem link, and it
        // shares the same establishment timeout.
        BACnetConnection.BACnetProtocolConnect( this, protocol, establishmentTimeout);
    }

	@Override
	public int getBACnetSystemNetworkNumber() {
		return networkNumber;
	}

    @Override
	protected void protocolDisconnect() {
        BACnetConnection.BACnetProtocolDisconnect( this, protocol, establishmentTimeout);

    }

	@Override
	public boolean needsTimeSyncOnConnect() {
		return true;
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
	public String getParamDescription() {
		return "WebCTRL Network=" + networkNumber +
			   ", Phone Number=" + dialNumber +
			   ", Establishment Timeout=" + establishmentTimeout +
			   ", Idle Disconnect Time=" + idleDisconnectTime;
	}

	@Override
	protected boolean isMonitored() {
		return false;
	}

	@Override
	protected void initializeServices() throws ConnectionInitializationException {
        // A non-null clientService means the stack is already running, so a repeated call does
        // nothing.
        if (clientService == null)
        {
            clientService = new BACnetClientService(serviceTimeout);
            ec = new BACnetEventConsumer(this);
            serverService = new BACnetServerService(ec, serviceTimeout, disableFieldEvents);
            boolean useStaticBindings = StaticBindingUtility.isEnabled();
            boolean logBindingConflicts = StaticBindingUtility.isLogBindingConflictsEnabled();
            startService("Server", serverService);

            try
            {
                dataLink = new BACnetDataLinkPTP(myAddress);
                protocol = new BACnetProtocol(getTuningParameter(TuningParameter.TIMEOUT), getTuningParameter(TuningParameter.RETRIES), false, 0, 255, BACnetConnection.createPTConsumers());
                protocol.start(getName(), dataLink, serverService, deviceInstance, networkNumber, useStaticBindings, logBindingConflicts);

                clientService.setProtocol(protocol);
            }
            catch (CommException ce)
            {
                String msg = "Could not start protocol stack.  Reason: ";
                if(trace.general) trace.error(msg,ce);
                // Failure becomes an unchecked CJRuntimeException, although the server service has
                // already been started.
                throw new CJRuntimeException(msg + ce.getMessage());
            }
            startService("Client",clientService);
            protocol.getNetLayer().registerStackListener(this);

        }		
	}

	@Override
	protected void shutdownServices() {
		// Hangs up first, so the later modem checks see a null modem.
		physicalDisconnect();
		if (ec != null)
			ec.close();
		if (clientService != null) {
			if (protocol != null) {
				// Unregistered before the client service is stopped and nulled, because stackEvent
				// dereferences the client service.
				protocol.getNetLayer().unregisterStackListener(this);
			}
			stopService("Client");
			if (protocol != null)
				protocol.stop();
			protocol = null;
			// The modem has already been hung up and released through ModemManager by
			// physicalDisconnect above.
			if (modem != null && modem.getSerialPort() != null)
				modem.getSerialPort().close();
			modem = null;
			stopService("Server");
			clientService = null;
			serverService = null;
		}
	}

    public void stackEvent(int type, Object argument) {
        switch (type)
		{
            case StackListener.I_AM_ROUTER:
                BACnetRouterAddress address = (BACnetRouterAddress)argument;
                getClient().getDevice().addNetBinding(address, false);
                if (trace.detail) trace.info("I_AM_ROUTER");
                break;
            case StackListener.SL_CONNECTED:
				if (trace.general) trace.info("SL_CONNECTED received");
                // The connection counts as connected only once the stack reports it, and an I-Am
                // is broadcast to all networks.
                setState(Connection.CONNECTED);
                getClient().sendIAmBroadcast(-1);
                break;
            case StackListener.SL_DISCONNECTED:
				Boolean webCTRLInitiated = (Boolean)argument;
				if (trace.general) trace.info("SL_DISCONNECTED received with " + webCTRLInitiated);

				// Internal drops go to NOT_CONNECTED. A remote drop while connected clears
				// bindings and runs drop handling, and one during connecting marks
				// CONNECTION_FAILED; in any other state nothing changes.
				if (webCTRLInitiated)
					setState(Connection.NOT_CONNECTED);
				else if (getState() == Connection.CONNECTED) {
					// we did not initiate it
                    BACnetConnection.removeBindings(this);
                    handleDroppedConnection();
                }
              else if (getState() == Connection.CONNECTING)
					setState(Connection.CONNECTION_FAILED);
				break;
            default:
                break;
        }
    }

    private BACnetClientHelper getClient()
    {
        return ((BACnetClientService)getClientService()).getClientHelper();
    }

	@Override
    protected boolean isDialup() {
        return true;
    }
}
