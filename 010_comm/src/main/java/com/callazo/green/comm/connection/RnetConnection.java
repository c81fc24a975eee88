/*
 * Connects to a BACnet protocol stack over a serial Rnet link and tracks which host device sits at
 * the other end. connect and connectNoVerify both open the serial port, start a BACnetProtocol on
 * a BACnetDataLinkRnet, and register a client service factory with ServiceManager. Only connect
 * also asks the host for its id through verifyConnection. It reaches CONNECTED only when a device
 * comes back, and then starts a timed watcher that repeats that check. verifyConnection keeps
 * currentDevice current and notifies device-change listeners whenever it changes, and unconfigured
 * listeners when the host reports itself unconfigured. disconnect stops the watcher before
 * releasing the service, the protocol and the port.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommRnetLocalAccessDeniedException;
import com.callazo.green.comm.CommRnetUnconfiguredException;
import com.callazo.green.comm.IDLNotify;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import gnu.io.SerialPort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * RnetConnection encapsulates the connection to the underlying
 * BACnet protocol stack over an Rnet serial link and provides management
 * for connection-specific services.
 *
 */
public class RnetConnection extends ConnectionBase {

    /**
     * Informational and error logging below is gated on trace.general, so nothing is logged unless
     * that flag is on.
     */
    private final static CJTrace trace = new CJTrace(RnetConnection.class);

    /**
     * Host reported by the last successful askHostId, or null when none is verified; the watcher
     * reads it directly to decide the connection state.
     */
    private RnetHost currentDevice = null;

    /**
     * Notified in registration order; the same listener added twice is called twice.
     */
    private List<IDLNotify> UnconfiguredListeners = new ArrayList<IDLNotify>();
    private List<IDeviceChangeListener> DeviceChangeListeners = new ArrayList<IDeviceChangeListener>();
    /**
     * Non-null only between startConnectionWatcher and stopConnectionWatcher, which keeps a second
     * watcher from being scheduled.
     */
    private VerifyConnectionEvent watchConn = null;

    ///// Rnet specific settings /////
    private RnetConnectionParameters myConnPars;

    /**
     * Opened by initializeSerialPort; closed and set to null by shutdownServices or by a failed
     * initializeServices.
     */
    private SerialPort serialPort;

    /**
     * Only the port name and baud rate can be chosen; the port is always opened with 8 data bits,
     * 1 stop bit and no parity.
     */
    public static class RnetConnectionParameters {

        private int serviceTimeout = 100;
        private String portName = "COM1";
        private int baudRate = 115200;
        private int dataBits = 8;
        private int stopBits = 1;
        private int parity = SerialPort.PARITY_NONE;

        public String getPortName() {
            return portName;
        }

        public int getBaudRate() {
            return baudRate;
        }

        public int getDataBits() {
            return dataBits;
        }

        public int getStopBits() {
            return stopBits;
        }

        public int getParity() {
            return parity;
        }

        /**
         * Leaves the baud rate at its default of 115200.
         */
        public RnetConnectionParameters(String comport) {
            this.portName = comport;
        }

        public RnetConnectionParameters(String comport, int baudRate) {
            this.portName = comport;
            setBaudRate(baudRate);
        }

        /**
         * Any value is stored; -1 is replaced by 115200 when the port is opened.
         */
        public void setBaudRate(int br) {
            this.baudRate = br;
        }

        /**
         * Same value as getPortName; it also names the connection, the protocol server and the
         * client service.
         */
        public String getName() {
            return portName;
        }

        public int getServiceTimeout() {
            return serviceTimeout;
        }
    }

    /**
     * Only stores the parameters; no port or protocol is opened until connect or connectNoVerify.
     */
    public RnetConnection(RnetConnectionParameters rnetconn) {
        this.myConnPars = rnetconn;

        if (trace.general) {
            trace.info("Created RnetConnection object :" + this);
        }
    }

    public String getName() {
        return myConnPars.getName();
    }

    public RnetHost getRnetHost() {
        return currentDevice;
    }

    /**
     * Needs a running client; the request processor and data link are cast, so a data link that is
     * not a BACnetDataLinkRnet raises ClassCastException.
     */
    public void setRnetHere(int network, byte[] destAddr, boolean forceSendUnicast, boolean suppressBroadcast) throws ConnectionException {
        if (getClient() == null) {
            throw new ConnectionException("Rnet must be connected before calling Rnet Here.");
        } else {
            BACnetClientRequestProcessor rp = (BACnetClientRequestProcessor) getClient().getRequestProcessor();
            ((BACnetDataLinkRnet) rp.getProtocol().getDataLink()).setNetwork(network);
            ((BACnetDataLinkRnet) rp.getProtocol().getDataLink()).setDestination(destAddr);
            ((BACnetDataLinkRnet) rp.getProtocol().getDataLink()).setIgnoreRealAddress(forceSendUnicast);
            ((BACnetDataLinkRnet) rp.getProtocol().getDataLink()).setSuppressBroadcasts(suppressBroadcast);
        }
    }

    /**
     *              Rnet connection will simply be connected if possible,
     *              without verifying the HostId.
     *
     * @throws ConnectionException For any reason that connecting fails
     */
    public void connectNoVerify() throws ConnectionException {

        // Goes straight from CONNECTING to CONNECTED without asking for the host id and without
        // starting the watcher.
        try {
            setState(State.CONNECTING);
            initializeServices();
            setState(State.CONNECTED);
        }

        catch (CommException e) {
            setState(State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }
    }

    /**
     * Rnet connection will not be connected unless HostId is found and validated.
     *
     * @throws ConnectionException For any reason that connecting fails
     */
    public void connect() throws ConnectionException {

        try {
            setState(State.CONNECTING);
            initializeServices();
            // If the host reports itself unconfigured, this returns after setting UNCONFIGURED
            // without changing currentDevice, so the null check below decides the outcome.
            verifyConnection();

            // If no Current Device then throw an exception
            if(currentDevice == null)
            {
                throw new ConnectionException("Unable to verify the HostId");
            }

			// Otherwise, set the state of the connection to connected and start the connection watcher
			else
            {
                setState(State.CONNECTED);
                // The watcher gets 2000, which it divides by 1000 and passes as 2 to schedule.
                startConnectionWatcher(2000);
            }
        }

        // Thrown by verifyConnection()
        catch (CommRnetLocalAccessDeniedException e) {
            // Access denied is reported as ACCESS_DENIED rather than UNABLE_TO_CONNECT, and the
            // services are still released.
            setState(State.ACCESS_DENIED);
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }

        // All others
        catch (CommException e) {
            setState(State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw new ConnectionException(e.getMessage());
        }

        // Thrown by checking the state of currentDevice
        catch(ConnectionException ce)
        {
            // Reached when no host id was found; the services started above are released before
            // the exception is rethrown.
            setState(State.UNABLE_TO_CONNECT);
            shutdownServices();
            throw ce;
        }
    }

    public void disconnect() {
        // The watcher stops first, so no scheduled verify runs while the client service and port
        // are being torn down; currentDevice is kept.
        stopConnectionWatcher();
        shutdownServices();
        setState(State.STOPPED);
    }

	public void registerUnconfiguredNotifications(IDLNotify me) {
  		UnconfiguredListeners.add(me);
	}

	public void registerDeviceChange(IDeviceChangeListener me) {
  		DeviceChangeListeners.add(me);
	}

	/**
	 * Forwards the given results to every unconfigured listener.
	 */
	public void setResults(Object results) { notifyUnconfigured(results);}

    /**
     * Example: with currentDevice A, a reply of B sets B and notifies; another reply of A changes
     * nothing; any other CommException sets null and notifies.
     */
    public void verifyConnection() throws CommRnetLocalAccessDeniedException {
        RnetHost myDevice;
        try {
            myDevice = getHelper().askHostId();
        } catch (CommRnetLocalAccessDeniedException e) {
            // Access denied clears the device without notifying device-change listeners.
            currentDevice = null;
            throw e;
        }
        catch (CommRnetUnconfiguredException ex) {
        	// Unconfigured listeners receive null, the state becomes UNCONFIGURED, and
        	// currentDevice keeps its previous value.
        	myDevice = null;
			if (trace.general)
				trace.info("The device you are connected to is Unconfigured.");
        	  notifyUnconfigured(null);
		      setState(State.UNCONFIGURED);
		   	return;
		}
        catch (CommException e) {
            // Any other failure counts as the host being gone.
            myDevice = null;
        }

        if (trace.general)
            trace.info("Found local device " + (myDevice == null ? "UNKNOWN" : myDevice.toString()));

        if (currentDevice == null)  // we're not connected already
        {
            currentDevice = myDevice;  // just use them
            if (myDevice != null) {
                notifyDeviceChange();  // we had no valid device before, now we do
            }
        }
        else if(!currentDevice.equals(myDevice))  // the host has changed or is gone
        {
            currentDevice = myDevice;
            notifyDeviceChange();
        }
    }

    private void startConnectionWatcher(int interval) {
        if (watchConn == null) {
            watchConn = new VerifyConnectionEvent(this, interval);
            watchConn.start();
        }
    }

    private void stopConnectionWatcher() {
        if (watchConn != null) {
            watchConn.stop();
            watchConn = null;
        }
    }

    /**
     * Timed job that repeats verifyConnection, maps the result to a connection state and then
     * reschedules itself, so it keeps running until stop unschedules it.
     */
    private static class VerifyConnectionEvent extends TimedEvent {

        int interval = 0;
        RnetConnection conn = null;

        public VerifyConnectionEvent(RnetConnection conn, int interval) {
            this.interval = interval;
            this.conn = conn;
        }

        public void start() {
            // Integer division: 2000 gives 2, and any interval under 1000 gives 0.
            schedule(interval / 1000);
        }

        public void stop() {
            unschedule();
        }

        public void run() {
            try {
                conn.verifyConnection();
                // No host after the check means NOT_CONNECTED.
                if (conn.currentDevice == null)
                    conn.setState(State.NOT_CONNECTED);
                else
                if (conn.getStateObservable().getValue() != State.CONNECTED)
                    conn.setState(State.CONNECTED);
            } catch (CommRnetLocalAccessDeniedException e) {
                conn.setState(State.ACCESS_DENIED);
            }
            if (trace.general)
                trace.info("Connection State = " + conn.getStateObservable().getValue());
            // Rescheduled after every outcome, including access denied, so polling continues.
            reschedule(interval / 1000);
        }

        public String getName() {
            return "Verify Connection";
        }
    }


    /**
     * Does nothing while a client exists. Otherwise it opens the port, wraps it in the Rnet data
     * link, starts the protocol with a non-active local device, and registers a single-worker
     * client service factory.
     */
    private void initializeServices() throws CommException {

            if (getClient() == null)
            {

                // The same timeout and retry settings are handed to both the data link and the
                // protocol.
                TuningParameter timeout = new TuningParameter("timeout", 3000);
                TuningParameter retries = new TuningParameter("retries", 3);

                try {
                    //start serial port
                    initializeSerialPort();
                    boolean logBindingConflicts = false;

                    // The port has to be open first because the data link is built on it.
                    BACnetDataLinkRnet dataLink = new BACnetDataLinkRnet(serialPort, false, this, retries, timeout);

                    protocol = new BACnetProtocol(timeout, retries, false,
							-64,
							-1);

					AddressBindingTable addrBinding = new AddressBindingTable(0, null);
                    NonActiveDevice myDevice = new NonActiveDevice(0, "non-active-device", addrBinding);

                    protocol.start(myDevice, myConnPars.getName(), dataLink, getName() + " Server", instance, -1, logBindingConflicts);

                    BACnetClientServiceFactory csf;
                    csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);

                    // Registered under the connection name plus " Client", the name
                    // shutdownServices stops.
                    ServiceManager.addService(csf);
                }
                catch (CommException ce) {
                    String msg = "Could not start protocol stack.  Reason: ";

                    if (trace.general)
                        trace.error(msg, ce);

                    // The protocol and port are released here, since shutdownServices does
                    // nothing without a client, and the CommException is passed on to the caller.
                    if (protocol != null)
                        protocol.stop();
                    protocol = null;

                    if (serialPort != null)
                        serialPort.close();
                    serialPort = null;

                    throw ce;
                }
        }
    }

    /**
     * Does nothing without a client. Otherwise it stops the client service first, then the
     * protocol, then the port, and clears both fields so a later connect starts afresh.
     */
    private void shutdownServices() {
        if (getClient() != null) {
            ServiceManager.stop(getName() + " Client");

            if(protocol != null)
                protocol.stop();
            protocol = null;

            if (serialPort != null)
                serialPort.close();
            serialPort = null;
        }
    }

    /**
     * Opens the port under the label "RnetSimple" with the configured settings.
     */
    private void initializeSerialPort() {

        // make sure we have a valid baud rate
        if (myConnPars.getBaudRate() == -1)
            myConnPars.setBaudRate(115200);

        try {
            serialPort = SerialPortManager.initializeSerialPort("RnetSimple",
                    myConnPars.getPortName(),
                    myConnPars.getBaudRate(),
                    myConnPars.getDataBits(),
                    myConnPars.getStopBits(),
                    myConnPars.getParity());

        } catch (SerialPortException e) {
            if (trace.general) trace.error(e.getMessage(), e);
            // The method declares no checked exceptions, so CJRuntimeException is unchecked and a
            // port failure leaves here without going through initializeServices' throws clause.
            throw new CJRuntimeException(e.getMessage());
        }
    }

    private void notifyAccessDenied() {
        // Changes the state only; currentDevice and the listeners are untouched.
        setState(State.ACCESS_DENIED);
    }

    private void notifyUnconfigured(Object results) {
		 for (IDLNotify x : UnconfiguredListeners)
		 	x.setResults(results);
		 if (trace.general)
        	trace.info("Rnet Unconfigured!");
    }

    /**
     * currentDevice may be null here, and the log then shows "None".
     */
    private void notifyDeviceChange() {
		 for (IDeviceChangeListener x : DeviceChangeListeners)
		 	x.deviceChanged(currentDevice);
		 if (trace.general)
        	trace.info("Rnet host device changed (" + ( (currentDevice == null) ? "None" : BACnet.intToDisplayString(currentDevice.getDeviceId())) + ")");
    }

	/**
	 * Manual test: connects on the port named by the comm.port system property (default COM5),
	 * reads the object name of device DEV:481641, waits for Enter, then disconnects.
	 */
	public static void main(String args[]) {
		trace.setLevel(CJTrace.DETAIL);

		// Register CJTrace listener
        CJTrace.init();
        // Prints every trace message with its class name, and any stack trace, only while trace.on
        // is set.
        CJTrace.addListener(new CJTrace.Listener() {
            public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
                if( trace.on )
                {
                    System.out.println(traceFor.getClassName() + " " + msg);
                    if( t != null )
                        t.printStackTrace();
                }
            }
        });

        trace.info("This is a test");
		RnetConnectionParameters connPars = new RnetConnectionParameters(System.getProperty("comm.port", "COM5"));
		RnetConnection conn = new RnetConnection(connPars);

		try {
			System.out.println(conn.getStateObservable().toString());
			conn.connect();
			System.out.println(conn.getStateObservable().toString());

			BACnetClientHelper helper = conn.getHelper();
			int devid = BACnet.stringToInt("DEV:481641");
			// The same id is used as both device and object, so the property is read from the
			// device object itself.
			int objid = BACnet.stringToInt("DEV:481641");

			try {

					// property 77 = object-name
					ASNBuffer buf = (ASNBuffer) helper.readProperty(devid, objid, BACnet.PROPID_OBJECT_NAME, -1);
					System.out.println("Value = " + buf.decodeAnySequenceIntoString(-1));


			} catch (CommException e) {
				// A failed read is printed and the test carries on to the wait and disconnect.
				System.out.println("Error occurred: " + e.toString());
			}

			System.out.println("Press enter to stop.");
			// An IOException while waiting is ignored, so disconnect still runs.
			try {
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader br = new BufferedReader(isr);
				br.readLine();
			} catch (IOException ioe) {
				// Ignore
			}
			conn.disconnect();
			System.out.println(conn.getStateObservable().toString());
		} catch (ConnectionException e) {
			e.printStackTrace();
		}
		// System.exit ends the JVM regardless of any threads still running.
		System.exit(0);
	}

    //---------------------------------------------------------------------
    // BACnetClientServiceFactory
    //---------------------------------------------------------------------

    private class BACnetClientServiceFactory extends ServiceFactory  {

        protected BACnetProtocol myProtocol = null;


        public BACnetClientServiceFactory(String serviceName, int workerPoolSize,
                                          BACnetProtocol myProtocol) {
            super(serviceName, workerPoolSize);
            this.myProtocol = myProtocol;
        }

        public RequestProcessor createRequestProcessor()  {
            // A new processor is created on each call, bound to the same protocol.
            return new BACnetClientRequestProcessor(myProtocol);
        }

    }
}
