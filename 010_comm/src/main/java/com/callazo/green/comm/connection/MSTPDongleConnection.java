/*
 * Runs a BACnet MS/TP link through a serial dongle and exposes it as a managed connection. connect
 * opens the serial port, builds the MS/TP data link and the BACnetProtocol, starts the protocol,
 * and registers a client service with ServiceManager. It then starts a timed watcher that calls
 * verifyConnection every two seconds and updates the connection state. disconnect stops the
 * watcher first, then the service, the protocol and the port, in that order. The static main is a
 * command-line harness that connects, reads a device's object name and waits for Enter before
 * disconnecting.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkMstpDongle;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.common.CJProduct;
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
import java.util.Date;

public class MSTPDongleConnection extends ConnectionBase
{
        private static final CJTrace trace = new CJTrace(MSTPDongleConnection.class);

        /**
         * Null whenever no watcher is scheduled, and the start and stop helpers rely on this.
         */
        private VerifyConnectionEvent watchConn = null;

        /**
         * Opened by initializeSerialPort, then closed and set back to null both on teardown and on
         * a failed start.
         */
        private SerialPort serialPort;

        private MSTPConnectionParameters myConnPars;

        /**
         * Only stores the parameters; nothing is opened until connect.
         */
        public MSTPDongleConnection(MSTPConnectionParameters mconn)
        {
                myConnPars = mconn;
                if (trace.general) trace.info("Created MSTPConnection object :" + this);
        }

        public String getName()
        {                
                // This is the port name, which also prefixes the registered service names.
                return myConnPars.getName();
        }

        /**
         * Attempt connecting to the device
         */
        @Override
        public void connect() throws ConnectionException
        {
                try
                {
                        // State becomes CONNECTING before setup and CONNECTED only after
                        // verifyConnection returns, and the watcher starts after that. A
                        // CommException sets UNABLE_TO_CONNECT, tears down, and rethrows with only
                        // the message kept.
                        setState(ConnectionBase.State.CONNECTING);
                        initializeServices();
                        verifyConnection();
                        setState(ConnectionBase.State.CONNECTED);
                        // The 2000 ms are divided by 1000 in VerifyConnectionEvent, so schedule
                        // receives 2.
                        startConnectionWatcher(2000);
                }
                catch (CommException e)
                {
                        setState(ConnectionBase.State.UNABLE_TO_CONNECT);
                        shutdownServices();
                        throw new ConnectionException(e.getMessage());
                }
        }

        /**
         * Disconnect from the device
         */
        @Override
        public void disconnect()
        {
                // The watcher is stopped first so that a run cannot set the state back to
                // CONNECTED after teardown.
                stopConnectionWatcher();
                shutdownServices();
                setState(ConnectionBase.State.STOPPED);
        }

        /**
         * Verify that the device is still reachable
         * @throws CommException
         */
        public void verifyConnection() throws CommException
        {
        }

        ////////////////////////////////////
        // Verify Connection periodics
        private void startConnectionWatcher(int interval)
        {
                // The null check keeps a single watcher even if connect is called again.
                if (watchConn == null)
                {
                        watchConn = new VerifyConnectionEvent(this, interval);
                        watchConn.start();
                }
        }
        private void stopConnectionWatcher()
        {
                if (watchConn != null)
                {
                        watchConn.stop();
                        // Clearing the field lets a later connect create and start a fresh event.
                        watchConn = null;
                }
        }
        /**
         * Holds the connection explicitly because the class is static, and re-arms itself after
         * each run.
         */
        private static class VerifyConnectionEvent extends TimedEvent
        {
                int interval = 0;
                MSTPDongleConnection conn = null;

                public VerifyConnectionEvent(MSTPDongleConnection conn, int interval)
                {
                        this.interval = interval;
                        this.conn = conn;
                }
                /**
                 * Integer division means any interval below 1000 ms becomes 0.
                 */
                public void start(){ schedule(interval/1000);}
                public void stop(){ unschedule();}
                public void run()
                {
                        try{
                                conn.verifyConnection();
                                // The state is set only when it differs, so a steady connection
                                // does not set the same value again.
                                if ( conn.getStateObservable().getValue() != ConnectionBase.State.CONNECTED)
                                {
                                        conn.setState(State.CONNECTED);
                                }
                        }
                        catch(CommException e)
                        {
                                // This is reached only when verifyConnection throws.
                                conn.setState(State.NOT_CONNECTED);
                        }
                        if (trace.general) trace.info("Connection State = " + conn.getStateObservable().getValue());
                        // Rescheduled whatever the outcome, so checks repeat until stop
                        // unschedules the event.
                        reschedule(interval/1000);
                }
                public String getName(){return "Verify Connection";}
        }
        // Verify Connection periodics
        ////////////////////////////////////

        //Helper functions to start/shutdown the serial port
        private void initializeServices() throws CommException 
        {
                // getClient is inherited; the stack is built only while no client exists, so a
                // second call does nothing.
                if (getClient() == null)
                {
                        // The same timeout and retry settings are given to both the data link and
                        // the protocol.
                        TuningParameter timeout = new TuningParameter("timeout", 3000);
                        TuningParameter retries = new TuningParameter("retries", 3);

                        try
                        {
                                initializeSerialPort();

                                boolean logBindingConflicts = false;
                                
                                // Reads baud rate, network number and station id directly from the
                                // parameter fields; the baud rate was already defaulted by
                                // initializeSerialPort.
                                BACnetDataLinkMstpDongle dataLink = new BACnetDataLinkMstpDongle(serialPort, retries, timeout, myConnPars.baudRate, myConnPars.networkNumber, myConnPars.stationid);
                                protocol = new BACnetProtocol(timeout, retries);
                                AddressBindingTable addrBinding = new AddressBindingTable(0, null);
                                // The device is created once and reused across later connects.
                                if (myDevice == null)
                                        myDevice = new NonActiveDevice(instance, "non-active-device", addrBinding);
                                
                                protocol.start(myDevice, myConnPars.getName(),  dataLink, getName() + " Server", this.instance,myConnPars.getNetworkNumber(), logBindingConflicts);
                                
                                // Uses one worker, and the name it registers with must match the
                                // name that shutdownServices passes to ServiceManager.stop.
                                BACnetClientServiceFactory csf = new BACnetClientServiceFactory(getName() + " Client", 1, protocol);
                                ServiceManager.addService(csf);
                                
                        }
                        catch(CommException ce)
                        {
                                // A CommException from the stack is logged and rethrown, so the
                                // CommException catch in connect handles it. The protocol and port
                                // are released here, since shutdownServices does nothing without a
                                // client.
                                String msg = "Could not start protocol stack.  Reason: ";
                                if (trace.general) trace.error(msg, ce);
                                if (protocol != null) protocol.stop();
                                protocol = null;
                                if (serialPort != null) serialPort.close();
                                serialPort = null;
                                throw ce;
                        }

                }
        }
        private void shutdownServices()
        {
                // Teardown runs only when a client exists. If startup failed before the service
                // was registered, initializeServices has already released the port and protocol.
                if (getClient() != null)
                {
                        // Stops the service registered under the same name in initializeServices.
                        ServiceManager.stop(getName()+" Client");

                        // The protocol runs over the data link built on the port, so it is stopped
                        // before the port is closed.
                        if (protocol != null) protocol.stop();
                        protocol = null;
                        if (serialPort != null) serialPort.close();
                        serialPort = null;
                }
        }
        private void initializeSerialPort()
        {
                // A baud rate of -1 becomes 115200. The parameter object starts at 76800, so this
                // applies only when -1 was set explicitly.
                if (myConnPars.getBaudRate() == -1) myConnPars.setBaudRate(115200);
                try{
                        // Data bits, stop bits and parity come from the parameters, which always
                        // hold 8, 1 and 0.
                        serialPort = SerialPortManager.initializeSerialPort("USBSimple", myConnPars.getPortName(), myConnPars.getBaudRate(), myConnPars.getDataBits(), myConnPars.getStopBits(), myConnPars.getParity());
                }
                catch(SerialPortException e)
                {
                        if (trace.general) trace.error(e.getMessage(),e);
                        // The error is wrapped as an unchecked CJRuntimeException, so it passes
                        // through the CommException handlers in initializeServices and connect.
                        throw new CJRuntimeException(e.getMessage());
                }
        }

        /**
         * Options are -p port, -i device instance, -s station id, -n network number, -w MS/TP
         * capture and -b baud rate. A bad number for -i, -s or -n prints a message and exits with
         * status 1.
         */
        public static void main(String[] args)
        {
                trace.setLevel(CJTrace.DETAIL);
                CJTrace.init();

                CJTrace.addListener(new CJTrace.Listener()
                {
                        public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
                        {
                                // Output goes to stdout only while this class's trace is on.
                                if( trace.on)
                                {
                                        System.out.println(traceFor.getClassName() + " " + msg);
                                        if (t != null) t.printStackTrace();
                                }
                        }
                });

                // The port comes from the comm.port system property, defaults to COM9, and can be
                // overridden by -p.
                String port = System.getProperty("comm.port", "COM9");
                int device_instance = 481641;
                byte stationid = (byte) 80;
                int networkNumber = 58163;
                boolean captureToWireshark = false;
                int baudRate = -1;

                for(int carg=0; carg<args.length; carg++)
                {
                        if ( args[carg].equals("-p"))
                        {
                                // ++carg consumes the following argument as the value; a flag
                                // given last throws ArrayIndexOutOfBoundsException.
                                port = args[++carg];
                        }
                        else if ( args[carg].equals("-i"))
                        {
                                try {
                                        device_instance = Integer.parseInt(args[++carg]);
                                }
                                catch (NumberFormatException e) {
                                        System.out.println("-i argument must be followed by a number.  The instance of the device you wish to talk to.");
                                        System.exit(1);
                                }
                        }
                        else if ( args[carg].equals("-s"))
                        {
                                try {
                                        // Byte.parseByte accepts only -128 to 127, so a station id
                                        // such as 200 takes the exit path.
                                        stationid = Byte.parseByte(args[++carg]);
                                }
                                catch (NumberFormatException e) {
                                        System.out.println("-s argument must be followed by a byte.  This is the mstp dongle node id.");
                                        System.exit(1);
                                }                                
                        }
                        else if ( args[carg].equals("-n"))
                        {
                                try{
                                        networkNumber = Integer.parseInt(args[++carg]);
                                }
                                catch (NumberFormatException e) {
                                        System.out.println("-n argument must be followed by an int.  This is the network number on which the mstp dongle is connected.");
                                        System.exit(1);
                                }
                        }
                        else if ( args[carg].equals("-w"))
                        {
                                captureToWireshark = true;
                        }
                        else if ( args[carg].equals("-b"))
                        {
                                // baud rate of the port (a pty takes only the standard rates)
                                baudRate = Integer.parseInt(args[++carg]);
                        }
                }
                trace.info("Initializing Test for port (" + port +") and device (DEV:" + device_instance +")");

                // Sets a product-wide property that enables MS/TP capture.
                if (captureToWireshark) CJProduct.setProperty("capture_mstp_enable", "true");
                MSTPConnectionParameters connPars = new MSTPConnectionParameters(port, networkNumber, stationid);
                // Without -b, the parameters keep their 76800 default.
                if (baudRate != -1) connPars.setBaudRate(baudRate);

                MSTPDongleConnection conn = new MSTPDongleConnection(connPars);
                try{
                        System.out.println(conn.getStateObservable().toString());
                        conn.connect();
                        System.out.println(conn.getStateObservable().toString());

                        BACnetClientHelper helper = conn.getHelper();
                        String sdevid = "DEV:" + device_instance;
                        int devid = BACnet.stringToInt(sdevid);
                        // Both ids come from the same string, so the property is read from the
                        // device object itself.
                        int objid = BACnet.stringToInt(sdevid);
                        try {
                                // 77 is the BACnet object-name property
                                ASNBuffer buf = (ASNBuffer)helper.readProperty(devid, objid, BACnet.PROPID_OBJECT_NAME, -1);
                                System.out.println("Value = " + buf.decodeAnySequenceIntoString(-1));
                        }
                        catch(CommException e){
                                System.out.println("Error occurred: " + e.toString());
                        }
                        System.out.println("Press enter to stop.");
                        try{
                                InputStreamReader isr = new InputStreamReader(System.in);
                                BufferedReader br = new BufferedReader(isr);
                                // Blocks until a line is read from stdin, and an IOException is
                                // ignored.
                                br.readLine();
                        }catch(IOException e){}
                        conn.disconnect();
                        System.out.println(conn.getStateObservable().toString());
                }
                catch(ConnectionException e){e.printStackTrace();}
                // Reached both after a normal disconnect and after a ConnectionException, which is
                // printed first.
                System.exit(0);
        }

        /**
         * Serial and MS/TP settings for one dongle. After construction only the baud rate can be
         * changed, and the framing is fixed at 8 data bits, 1 stop bit and parity 0.
         */
        public static class MSTPConnectionParameters
        {
                private int serviceTimeout = 100;
                private String portName = "COM1";
                private int baudRate = 76800;
                private int networkNumber = 58163;

                /**
                 * 0x50 is 80, the same as main's default station id.
                 */
                private byte stationid = 0x50;

                private int dataBits = 8;
                private int stopBits = 1;
                private int parity = 0;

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

                public int getNetworkNumber() {
                        return networkNumber;
                }
                public byte getStationid(){ return stationid;}

                /**
                 * Sets port, network number and station, while every other field keeps its
                 * default.
                 */
                public MSTPConnectionParameters(String portName, int netnum, byte station){
                        this.portName = portName;
                        networkNumber = netnum;
                        stationid = station;
                }
                public void setBaudRate(int baudRate)
                {
                        this.baudRate = baudRate;
                }
                /**
                 * Returns the port name, which then serves as the connection's name.
                 */
                public String getName() {
                        return portName;
                }
                public int getServiceTimeout() {
                        return serviceTimeout;
                }
        }
        /**
         * Each request processor it creates shares the one protocol passed in.
         */
        private class BACnetClientServiceFactory extends ServiceFactory
        {
                protected BACnetProtocol myProtocol = null;
                public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol myProtocol)
                {
                        super(serviceName, workerPoolSize);
                        this.myProtocol = myProtocol;
                }

                public RequestProcessor createRequestProcessor()
                {
                        // A new processor is built on each call, and every one wraps myProtocol.
                        return new BACnetClientRequestProcessor(myProtocol);
                }
        }
}
