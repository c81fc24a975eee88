package com.callazo.green.core.comm.connection;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.cmnet.CMnetProtocol;
import com.callazo.green.comm.cmnet.protocol.CMnetDataLinkSerial;
import com.callazo.green.comm.cmnet.service.CMnetClientService;
import com.callazo.green.comm.cmnet.service.CMnetServerService;
import com.callazo.green.comm.cmnet.service.CMnetWRUContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.CMnetBindingUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.ui.UserSession;

import java.util.List;

/**
 * Dial-out variant: borrows a modem from ModemManager for each connection and polls the gateway
 * continuously at pollInterval.
 */
public class CMnetInternalDialOutConnection extends Connection
                                            implements CMnetConnectionInterface {

   private static final CJTrace trace = new CJTrace(CMnetInternalDialOutConnection.class);

   private int establishmentTimeout = 30;
   private String dialNumber = "5551234";
   private int serviceTimeout = 100;  //CMnet-specific timeout for client service

   private CMnetClientService clientService;
   private CMnetServerService serverService;
   private Modem modem;

   private Thread statusChecker;
   private int connSite;
   private String connSystem;
   private int pollInterval = 60;   // default
   private boolean overrideConnect = false;
   
   private CMnetDataLinkSerial dataLink;
   private CMnetProtocol protocol;
   private CMnetEventConsumer ec;

   /**
    * Construct a CMnet internal dialout connection
    *
    * @param connNode the connection we are building
    */
   public CMnetInternalDialOutConnection(CoreNode connNode) {
      super(connNode);
      // initialize ModemManager
      ModemManager.initialize();
   }

   /**
    * Lookup any connection/tuning parameters that apply to this type of connection.
    *
    * @throws ConnectionException
    *
    */
   protected void loadConfiguration(CoreNode connNode) throws ConnectionException {

      // Phone number to dial-out to
      this.dialNumber = ConnectionUtility.getDialNumber(connNode, dialNumber);
      // Number of seconds to wait for connection establishment
      this.establishmentTimeout = ConnectionUtility.getEstablishmentTimeout(connNode, establishmentTimeout);
      // service timeout that can be overridden via a product property
      this.serviceTimeout = CJProduct.getIntProperty("connection.cmnetdialout.timeout", this.serviceTimeout);
      // Number of seconds to wait between successive polls
      this.pollInterval = ConnectionUtility.getPollInterval(connNode, pollInterval);

      // Override connection?  Default is 'no', don't connect if site or system name don't match
      this.overrideConnect = ConnectionUtility.getOverrideConnect(connNode, overrideConnect);
      this.connSystem = ConnectionUtility.getSystemName(connNode, "CHK");
      // The expected site comes from the connection node; validateConnection compares the
      // gateway's reported site against it.
      this.connSite = CMnetPollUtility.getSiteFromConnection(this, connNode.getSession());
   }

   public boolean mustBeSingle() {
      // only ONE internal dialout connection per Central
      return true;
   }

   public boolean needsTimeSyncOnConnect() {
      return true;
   }

   protected synchronized int physicalConnect(UserSession user) throws ConnectionException {

      // A user is required because progress is reported through user.notifyUser; scheduled
      // connects without a user fail with 2.
      if (user == null) {
         CJProduct.logFault("User can not be null when establishing a physical connection. " + this);
          return 2;
      }
      // Get a modem to use for a dial-out connection.
      try{
          modem = ModemManager.getModemForDialOut();
      } catch (ModemNotAvailableException e) {
          // No free modem is a soft failure, returning 2 instead of throwing.
          return 2;
      }

      // Establish connection--pass dial-out number to modem along with the
      // amount of time to wait for connection establishment.
      try {
          user.notifyUser(4100, "Dialing remote network (" + dialNumber + ") through modem on serial port " + modem.getPortName());
          modem.establishConnection(dialNumber, establishmentTimeout);
      } catch (ConnectionException e) {
          e.addInfo("Could not establish modem connection to " + this.getName());
          if (trace.general) trace.error(e.getMessage(), e);
          // Release the port back into the pool
          physicalDisconnect();
          modem = null; // prevent reuse below
          throw e;
      }

      // Check, just in case the modem did not end up connected
      if (modem.getState() != Modem.CONNECTED) {
          String msg = "Could not establish connection to remote modem at (" + dialNumber + ") through modem on serial port " + modem.getPortName();
          physicalDisconnect();
          throw new ConnectionNotEstablishedException(ErrorNumber.MODEM_ERROR, msg);
      }
      modem.setConnection(this);
      // Lets the modem send the CMnet hang-up string itself when it disconnects;
      // physicalDisconnect resets it to null.
      modem.setHangupString("{0A=}");
      try {
          dataLink.init(modem.getSerialPort());
      } catch (CommException ce) {
          String msg = "Could not establish connection to remote modem at (" + dialNumber + ") through modem on serial port " + modem.getPortName();
          physicalDisconnect();
          throw new ConnectionNotEstablishedException(ErrorNumber.MODEM_ERROR, msg);

      }

      // validate case
      try {
          // Throws on site or system mismatch unless override connect is set; the connection is
          // torn down before the error is rethrown.
          validateConnection();
      } catch (ConnectionException e) {
          if (trace.general) trace.error("Error validating the connection ", e);
          e.setErrorNumber(ErrorNumber.MODEM_ERROR);
          physicalDisconnect();
          throw e;
      }

      // if we get this far, create event+trend list
      ec.registerForEventsAndTrends();

      user.notifyUser(4102, "Connection established.");

      // Started last so the carrier watcher sees a fully set-up connection; it ends on its own
      // when state leaves CONNECTING/CONNECTED or carrier drops.
      startStatusChecker();
      return 1;
   }

   /**
    * Checks that the gateway's site and system name match this connection's,
    * unless override connect is enabled.
    */
   private void validateConnection() throws ConnectionException {
      // Get status of our remote device
      CMnetWRUContainer wruc = CMnetPollUtility.getInfoFromDevice(this);
      int site = wruc.getWruSite();
      String system = wruc.getSystemName();
      // A mismatch in either site or system name counts; with override enabled it is only traced
      // and the connection proceeds.
      if (site != connSite || !system.equalsIgnoreCase(connSystem)){ //Case insensitive, better not be different case
         String msg = "Gateway system (" + system + ") and site " +
                      "(" + site + ") " +
                      " do not match connection system (" + connSystem + ") and site " +
                      "(" + connSite + ").";
         if (!overrideConnect)  {
            String errormsg = "Connection failed: "+ msg
                    + " Change the connection to use 'override connect' if you need to connect anyway.";
            throw new ConnectionException(errormsg);
         } else {
            if (trace.general) trace.error(msg);
            if (trace.general) trace.error("Override enabled...Connecting to gateway with"
               + " site " + site
               + " and system " + system);
         }
      }
   }

   protected synchronized void physicalDisconnect() {

      if (modem != null) {
         // Event registration is undone first, while the data link is still up, then the link is
         // released and the modem hung up and returned.
         ec.unregisterForEventsAndTrends();
         dataLink.uninitializeDataLink();
         modem.setConnection(null);
         modem.disconnect();
         modem.setHangupString(null);
         modem = null;
      }
   }

   protected void protocolConnect(UserSession user) throws ConnectionException  {
   }

   protected void protocolDisconnect() {
   }

   protected boolean isMonitored() {
      return false;
   }

   protected void shutdownServices() {
      physicalDisconnect();
      if (ec != null) ec.close();

      if (clientService != null) {
        
         // Services are stopped by name built from connNodePath, matching the names given to
         // startService.
         Core.unregisterAndStopService(connNodePath+" Client");

           if (protocol != null) protocol.stop();
           protocol = null;

         // The modem has already been hung up and released through ModemManager by
         // physicalDisconnect above.
         if (modem != null && modem.getSerialPort() != null) modem.getSerialPort().close();
         modem = null;
         Core.unregisterAndStopService(connNodePath+" Server");
         clientService = null;
         serverService = null;
      }
   }

   public CJService getClientService() {
      return clientService;
   }

   public CJService getServerService() {
      return serverService;
   }

   /**
    * This method is for informational purposes only.
    *
    * @return a non-null description string
    */
   public String getParamDescription() {
      String service;
      if (clientService != null) {
          service = clientService.toString();
      } else {
          service = "Service not running.";
      }
      return service
         + " DisableFieldEvents="+disableFieldEvents
         + " pollInterval="+pollInterval
         + " override="+overrideConnect
         + " System Name="+connSystem
         + " Site="+connSite;
   }

   public List findPollableGateways() {
      List gateways = CMnetPollUtility.findPollableGateways(connSite);
      return gateways;
   }

   public boolean isPollingContinuous() { return true; }

   /**
    * Configured in seconds, reported in milliseconds: the default 60 becomes 60000.
    */
   public int getPollingInterval() { return pollInterval * 1000; } // ms

   public boolean areTrendsEnabled() { return !getDisableFieldEvents(); }
   
   public boolean areEventsEnabled() { return !getDisableFieldEvents(); }

   public int getSite() { return connSite; }

   public void registerForEventsAndTrends() { ec.registerForEventsAndTrends(); }
   public void unregisterForEventsAndTrends() { ec.unregisterForEventsAndTrends(); }

   /**
    * Initialize connection's services and establish bindings.
    *
    * @throws ConnectionInitializationException
    *
    */
   protected void initializeServices() throws ConnectionInitializationException {

      if (clientService != null) return;

      clientService = new CMnetClientService(false, serviceTimeout);
      ec = new CMnetEventConsumer(this);
      serverService = new CMnetServerService(ec, serviceTimeout);

      startService("Server", serverService);

      try {
          dataLink = new CMnetDataLinkSerial();

          protocol = new CMnetProtocol(getTuningParameter(TuningParameter.TIMEOUT),
                  getTuningParameter(TuningParameter.RETRIES),
                  getTuningParameter(TuningParameter.CMNET_GRABNET));

          protocol.start(getName(), dataLink, serverService, 0);
          clientService.setProtocol(protocol);
      } catch (CommException ce) {
          String msg = "Could not start protocol stack.  Reason: ";
          if (trace.general) trace.error(msg, ce);
          throw new CJRuntimeException(msg + ce.getMessage());
      }

      //  Also  build the binding table for this connection
      try{
         CMnetBindingUtility.establishBindings(this);
      }catch (CJException e){
          String msg = "Binding table could not be established for this connection " + this + ". Reason: ";
          if (trace.general) trace.error(msg, e);
          throw new CJRuntimeException(msg + e.getMessage());
      }

      // comm plumbing is in place: start client service
      startService("Client", clientService);

   }

    //Start separate thread to check to see if the carrier detect goes away on the physical dial-out connection
    // if so, disconnect
    private void startStatusChecker(){
       statusChecker = new Thread(){
          public void run(){
              if (trace.general) trace.info("Current thread is :" + Thread.currentThread().getName());
              // Polls carrier detect every 2 seconds; reads modem each pass, so it depends on
              // modem staying non-null while connected.
              while ( (getConnState() == CONNECTING || getConnState() == CONNECTED) && modem.getSerialPort().isCD()) {
                  try {
                      sleep(2000);
                  } catch (InterruptedException e) { /* ignore */ }
              }

              // Connection has gone down!
              if (getConnState() == CONNECTED) {
                  if (trace.general) trace.info("Dial-out connection was dropped! Cleaning up connection resources..");
                  handleDroppedConnection();
              }
              if (trace.detail) trace.info("CMnetInternalDialOutConnection status checker thread ending..");
          }

          private Connection.State getConnState(){
              return CMnetInternalDialOutConnection.this.getState();
          }
       };
       if (trace.detail) trace.info("Starting CMnetInternalDialOutConnection status checker thread..");
       statusChecker.start();
    }

    // pause for 5 seconds after the least recently used connection is disconnected
    protected void disconnectLRUConnection(UserSession user) throws OutOfConnectionResources {

        super.disconnectLRUConnection(user);
        try {
            // The 5-second pause gives the released modem time to hang up before it is dialed
            // again; interruption just cuts the wait short.
            Thread.sleep(5000);
        } catch (InterruptedException e) {
              //ignore
        }
    }

    protected boolean isDialup() {
        return true;
    }
}
