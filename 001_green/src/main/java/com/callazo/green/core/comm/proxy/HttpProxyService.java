/*
 * Tunnels TCP byte streams, such as browser HTTP traffic, between two BACnet devices by wrapping
 * them in private-transfer requests. On the client side, a listening socket accepts local
 * connections. It announces each one with a CONNECT message and sends the socket's bytes out as
 * numbered DATA messages. On the server side, a thread waits for CONNECT messages and opens a
 * matching socket to the configured web endpoint. Incoming packets reach processRequest as type
 * 101, and BACnetTransportManager.answerHandler sends each one either to the shared connect list
 * or to the per-id queue of a ConnectionThread. Each ConnectionThread pairs a socket-reading
 * thread with a queue-draining loop, a CLOSE message ends a direction, and the shared qdone flag
 * set by endService stops every ConnectionThread loop.
 */
package com.callazo.green.core.comm.proxy;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkArcnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkRnet;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ServerConfiguration;
import com.callazo.green.common.comm.CJCommUtility;
import com.callazo.green.common.comm.MediaType;
import com.callazo.green.common.comm.SerialPortException;
import com.callazo.green.common.comm.SerialPortManager;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.comm.connection.BACnetConnection;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import gnu.io.SerialPort;

/**
 * Runs in one of two modes. Through init it is embedded: it reuses the running BACnetIP connection
 * and acts as the server. Through startForHttpProxy it is standalone: it builds its own protocol
 * stack as server or client. isServer is set only by init, and the console messages below print
 * only while it is false.
 */
public class HttpProxyService
   extends CJServiceImplBase
{
   private static final CJTrace trace = new CJTrace(HttpProxyService.class);
   /**
    * Private-transfer service number placed on every tunnel message that the transport manager
    * sends, by both put and putAsync.
    */
   public static final int SERVICENUMBER = 10;
   /**
    * Name of the connection that embedded mode requires and that the standalone server stack
    * registers its client under.
    */
   private static final String BACNETIP_CONNECTION="BACnetIP";

   /**
    * Transport for the single proxy thread this instance starts; each start path replaces it.
    */
   private BACnetTransportManager tp;
   /**
    * Client service used for all private transfers; endService stops it only when isServer is
    * false, that is, when this instance built it.
    */
   private BACnetClientService myClient;
   private BACnetProtocol myProtocol;
   private boolean isServer;
   private String connectionName;
   /**
    * Opened only for an rnet client link and closed in endService.
    */
   private SerialPort serialport;

   ServerProxyThread server = null;
   ClientProxyThread client = null;
   /**
    * Set once by endService; both ConnectionThread loops check it, so all tunnelled connections
    * stop together.
    */
   boolean qdone = false;
   public static byte cseq = 0;
   /**
    * Running totals across all connections, added to by every connection's threads.
    */
   public int totalSentBytes = 0;
   public int totalReceivedBytes = 0;
   public int totalConnections = 0;

   public void startupService()
      throws CJServiceStartupException
   {
      super.startupService();
   }


   public int shutdownService()
   {
      int retvalue = super.shutdownService();
      System.out.println("Proxy has been shutdown.");
      return retvalue;
   }

   /**
    * In standalone mode this instance created its own client service, protocol and possibly serial
    * port, so it unregisters and stops them here. In server mode they belong to the shared
    * BACnetIP connection and are left running. qdone is set before the proxy threads are closed,
    * so connection loops see the stop while those threads are being joined.
    */
   public void endService()
   {
      super.endService();

      if(!isServer)
      {
         if(myClient!=null)
         {
            Core.unregisterAndStopService(connectionName+" Client");
            if(myProtocol!=null)
               myProtocol.stop();
            myProtocol=null;
            if(serialport!=null)
               serialport.close();
            myClient=null;
         }
      }

      qdone=true;
      if(server!=null)
         server.close();
      if(client!=null)
         client.close();

   }

   /**
    * Returns true only when the enable_httpproxy_tunnel flag is true and the BACnetIP connection
    * exists with a client service. A database error or a missing connection yields false. As a
    * side effect it stores that client service in myClient.
    */
   public boolean isServiceStartable(String propertyKey, Properties p)
   {
      try {
         boolean enabled = CoreDataSession.getBooleanAttribute("/trees/config/system/enable_httpproxy_tunnel", CoreNode.VALUE, false);
         if(!enabled)
            return enabled;
         Connection cs = ConnectionManager.getConnection(BACNETIP_CONNECTION);
         if(cs==null)
         {
            CJProduct.logFault("Error: we could not get a connection.  Defaulting to HTTP Proxy Tunnel NOT enabled.");
            return false;
         }
         myClient = (BACnetClientService)cs.getClientService();
         if(myClient!=null)
            return enabled;
         return false;
      }
      catch(CoreDatabaseException e)
      {
         CJProduct.logFault("Error: we could not get the enable_httpproxy_tunnel flag.  Defaulting to not enabled.",e);
         return false;
      }
   }


   /**
    * Standalone start. It builds a service definition under a fixed property key, then reads its
    * settings from p under the prefix serverspecial or client, with a default for every missing
    * key. The server branch builds a fresh BACnet/IP stack and a ServerProxyThread. The client
    * branch builds a stack of the configured link type and a ClientProxyThread that listens on
    * proxyport.
    */
   public void startForHttpProxy(boolean configureServer, CJProperties p)
   {
      String propertyKey = "service.HTTPPROXYSERVICE";
      Properties fakeServerProps = new Properties();
      fakeServerProps.put(propertyKey + ".name", "HttpProxyService");
      super.init(propertyKey, fakeServerProps, new CJService.ErrorHandler()
      {
         // Each caught throwable costs one try and a 2 s pause; the 100th call returns false with
         // a shut-down message, so at most 99 failures are absorbed, about 198 s of pauses.
         private int tries = 100;
         public boolean throwableCaughtInRun(Throwable t)
         {
            if (trace.general)
               trace.error(getServiceName() + ": Throwable exception occured, thread pausing...", t);
            System.err.println(getServiceName() + " Error: " + t.getMessage() + ", Stack: " + CJIO.traceToString(t));
            try
            { Thread.sleep(2000); }
            catch (InterruptedException ee)
            { }
            if (--tries == 0)
            {
               if (trace.general)
                  trace.error(getServiceName() + ": Too Many Errors - Shutting down service");
               System.err.println(getServiceName() + ": Too Many Errors - Shutting down service");
               return false;
            }
            return true;
         }
      });
      int proxyport = 80;
      String proxyaddress = getLocalHostAddress();
      String type = configureServer ? "serverspecial":"client"; // overload to mean server programmatic connections too in server

      proxyport = p.getIntProperty(type+".proxyport",proxyport);
      if( type.equalsIgnoreCase("serverspecial") )
      {
         // Server mode always uses the name BACnetIP, whatever the properties say.
         connectionName = BACNETIP_CONNECTION;
         proxyaddress = p.getProperty(type+".proxyaddress",proxyaddress);
         int serverInstance = p.getIntProperty(type+".serverinstance",249999);
         int servernet = p.getIntProperty(type+".servernetwork",0);
         String serverAddress = p.getProperty(type+".serveraddress","1.2.3.4");
         // The default routernetwork, 48163, differs from the default servernetwork of 0, so a
         // route through routeraddress is added unless both are set equal.
         int clientnet = p.getIntProperty(type+".routernetwork",48163);
         String routerAddress = p.getProperty(type+".routeraddress","172.16.101.116");
         // timeout in ms and retries become the protocol's tuning parameters.
         int timeout = p.getIntProperty(type+".timeout",2000);
         int retries = p.getIntProperty(type+".retries",5);

         // initialize our client and do the same as if we started a BACnet/IP connection
         initializeServerConnection(serverAddress,servernet, routerAddress,
                               serverInstance,clientnet,timeout,retries);

         // The started protocol's device instance, i.e. serverinstance, identifies this end in the
         // tunnel.
         String serverDevid = "8:"+ myProtocol.getDevice().getInstance();
         tp = new BACnetTransportManager(myClient,serverDevid);
         server = new ServerProxyThread(tp,proxyport,proxyaddress,myClient);
         // launch in new thread
         server.setName("ServerProxyThread");
         server.start();
         System.out.println("Server Proxy running on connection " + connectionName + " <" + myClient.toString() + "> : " + server.getParameterDescription());
      }
      else
      {
         connectionName = p.getProperty(type+".connection","rnet");
         // Lowercased so it matches the bacnetip, arcnet and rnet names that initializeConnection
         // accepts; the per-link keys such as client.rnet.clientport are therefore looked up in
         // lowercase too.
         connectionName = connectionName.toLowerCase();
         int clientnet = p.getIntProperty(type+"."+connectionName+".clientnetwork",0);
         String clientport = p.getProperty(type+"."+connectionName+".clientport","COM1");
         String clientAddress = p.getProperty(type+"."+connectionName+".clientaddress","1.2.3.4");
         int clientbaud = p.getIntProperty(type+"."+connectionName+".clientbaud",115200);
         int clientInstance = p.getIntProperty(type+".clientinstance",12345);
         int serverInstance = p.getIntProperty(type+".serverinstance",249999);
         int servernet = p.getIntProperty(type+".servernetwork",0);
         String serverAddress = p.getProperty(type+".serveraddress","1.2.3.4");
         int timeout = p.getIntProperty(type+".timeout",2000);
         int retries = p.getIntProperty(type+".retries",5);

         // initialize our client and do the same as if we started a BACnet/IP connection from the servers's point of view

         initializeConnection(connectionName,servernet, serverAddress,
                                    serverInstance,clientnet,clientAddress,clientport,clientInstance,timeout,retries,clientbaud);



         // Each end is identified by an "8:instance" string: the client uses its configured
         // instance, and CONNECT and DATA messages go to "8:" plus serverinstance.
         String clientDevid = "8:"+ clientInstance;
         tp = new BACnetTransportManager(myClient,clientDevid);
         client = new ClientProxyThread(tp,proxyport,clientDevid,"8:"+serverInstance);
         // launch in new thread
         client.setName("ClientProxyThread");
         client.start();
         System.out.println("Client Proxy running on connection " + connectionName + " <" + myClient.toString() + "> : " + client.getParameterDescription());
         System.out.println("You may now open your browser and browse to the local host.");
      }
      super.startupService();
   }

   /**
    * Embedded start. It reads the web server's port from ServerConfiguration, taking the SSL port
    * when SSL is on, and reads its bind address as well. It then tunnels to that endpoint over the
    * existing BACnetIP connection. An unreadable configuration, a missing connection or a missing
    * client service throws CJRuntimeException, and no proxy thread is started.
    */
   public void init(String propertyKey, Properties serviceprops, CJService.ErrorHandler errorHandler)
   {
      super.init(propertyKey,serviceprops,errorHandler);

      int proxyport;
      String proxyaddress = getLocalHostAddress();
      ServerConfiguration config = new ServerConfiguration();
      try
      {
         config.loadConfig();
         boolean useSSL = config.getSSLString().equalsIgnoreCase(ServerConfiguration.SSL_ON);
         if (useSSL)
         { proxyport = config.getSSLPortNumber(); }
         else
         { proxyport = config.getPortNumber(); }
         String tmp = config.getAddressString();
         // An absent or empty configured address keeps the local host address.
         if( tmp!=null && tmp.length()!=0 )
            proxyaddress = config.getAddressString();
      }
      catch(ServerConfiguration.CJConfigurationException e)
      {
         throw new CJRuntimeException("HttpProxyService could not read the server configuration file. ",e);
      }
      isServer=true;

      connectionName = BACNETIP_CONNECTION;
      Connection cs = ConnectionManager.getConnection(connectionName);
      if(cs==null)
         throw new CJRuntimeException("HttpProxyService expects to have a BACnet/IP connection running.  Did not start the HttpProxyService.");
      myClient = (BACnetClientService)cs.getClientService();
      if(myClient==null)
         throw new CJRuntimeException("HttpProxyService expects to have a BACnet/IP connection running.  Did not start the HttpProxyService.");
      myProtocol = myClient.getProtocol();

      String serverDevid = "8:"+ myProtocol.getDevice().getInstance();
      tp = new BACnetTransportManager(myClient,serverDevid);
      server = new ServerProxyThread(tp,proxyport,proxyaddress,myClient);
      // launch in new thread
      server.setName("ServerProxyThread");
      server.start();
      System.out.println("Server Proxy running on port <"+proxyport+"> address <"+proxyaddress+">" );
   }


   /**
    * Builds a BACnet/IP client service and protocol stack on serverAddress, starts it as
    * serverInstance on servernet, and registers it as "BACnetIP Client". When the two network
    * numbers differ, it also adds a route to clientnet through routerAddress. A CJException from
    * the stack is rethrown as CJRuntimeException.
    */
   private void initializeServerConnection(String serverAddress,int servernet, String routerAddress,
                                     int serverInstance,int clientnet,int itimeout,int iretries)
   {
      TuningParameter timeout = new TuningParameter("timeout",itimeout);
      TuningParameter retries = new TuningParameter("retries",iretries);

      myClient = new BACnetClientService(serviceTimeout);

      try
      {
         BACnetDataLink dataLink = null;
         // 47808, the standard BACnet/IP UDP port, is passed to the parser; bytes 4 and 5 of the
         // result are read as the port, high byte first, e.g. 0xBA, 0xC0 gives 186*256+192 =
         // 47808.
         byte[] cmac = CJCommUtility.parseMacAddressString(serverAddress,MediaType.BACNET_IP, 47808);
         int serverport = (cmac[4]&0xff) << 8;
         serverport += cmac[5]&0xff;
         BACnetAddress myAddress = new BACnetAddress(servernet, cmac);
         dataLink = new BACnetDataLinkIP(serverport,myAddress);

         myProtocol = new BACnetProtocol(timeout,retries);
         myProtocol.start(BACNETIP_CONNECTION,dataLink,(BACnetServerService)null,serverInstance,servernet,false,false);
         myClient.setProtocol(myProtocol);

         // if servernet!=clientnet, then we are in a routing server situation, default thru the router
         if(servernet!=clientnet)
         {
            // The router entry lets this device reach clientnet through the router's MAC address.
            byte[] rmac = CJCommUtility.parseMacAddressString(routerAddress,MediaType.BACNET_IP, 47808);
            BACnetRouterAddress ra = new BACnetRouterAddress(clientnet,rmac,0,0);
            myProtocol.getDevice().addNetBinding(ra,false);
         }
      }
      catch (CJException ce)
      {
         String msg = "Could not start protocol stack.  Reason: ";
         if(trace.on)
            trace.error(msg,ce);
         throw new CJRuntimeException(msg + ce.getMessage());
      }
      Core.registerAndStartService(BACNETIP_CONNECTION + " Client", BACNETIP_CONNECTION + " Client", myClient);
   }

   /**
    * Client-side stack setup; it does nothing when a client service already exists. It builds the
    * data link for the chosen type and starts the protocol as clientinstance. It then preloads a
    * binding from the server's device id to serverAddress on servernet, plus a route to servernet
    * when the networks differ, so requests to the server use those addresses. Any other type name
    * throws.
    */
   private void initializeConnection(String typeConnection, int servernet, String serverAddress,
                                     int serverInstance,int clientnet,String clientAddress, String clientport,int clientinstance,int itimeout,int iretries,int baudrate)
   {
      if(myClient==null)
      {
         TuningParameter timeout = new TuningParameter("timeout",itimeout);
         TuningParameter retries = new TuningParameter("retries",iretries);

         myClient = new BACnetClientService(serviceTimeout);

         try
         {
            byte[] mac = null;
            BACnetDataLink dataLink = null;
            // serverAddress is always parsed as a BACnet/IP address, whichever link type the
            // client itself uses.
            mac = CJCommUtility.parseMacAddressString(serverAddress,MediaType.BACNET_IP, 47808);
            BACnetAddress baddr = new BACnetAddress(servernet, mac);
            BACnetRouterAddress ra = null;

            if(typeConnection.equals("bacnetip"))
            {
               byte[] cmac = CJCommUtility.parseMacAddressString(clientAddress,MediaType.BACNET_IP, 47808);
               int clientPortNum = (cmac[4]&0xff) << 8;
               clientPortNum+= cmac[5]&0xff;
               BACnetAddress myAddress = new BACnetAddress(clientnet, cmac); //Client Net
               dataLink = new BACnetDataLinkIP(clientPortNum,myAddress);
               myProtocol = new BACnetProtocol(timeout,retries,BACnetConnection.createPTConsumers());
               ra = new BACnetRouterAddress(servernet,cmac,0,0); //self
            }
            else if(typeConnection.equals("arcnet"))
            {
               // For arcnet, clientaddress must be the decimal node number.
               int nodenumber = Integer.parseInt(clientAddress);
               dataLink = new BACnetDataLinkArcnet(nodenumber);
               myProtocol = new BACnetProtocol(timeout,retries,BACnetConnection.createPTConsumers());
               // The route to servernet goes through MAC byte 1 on this link.
               byte[] cmac = {1};
               ra = new BACnetRouterAddress(servernet,cmac,0,0);
            }
            else if(typeConnection.equals("rnet"))
            {
               try
               {
                  String portName = clientport;
                  // Serial port failures are rethrown as CJRuntimeException carrying the port's
                  // error message.
                  serialport = SerialPortManager.initializeSerialPort(portName,baudrate,SerialPort.DATABITS_8,SerialPort.STOPBITS_1,SerialPort.PARITY_NONE);
               }
               catch (SerialPortException e)
               {
                  if(trace.on)
                     trace.error("Serial port initialization problem. ",e);
                  throw new CJRuntimeException(e.getMessage());
               }
               dataLink = new BACnetDataLinkRnet(serialport,false,retries,timeout);
               // Rnet uses -1 as the client network, so unless servernet is also -1 the networks
               // differ and the route through Rnet address 0 is always added below.
               clientnet = -1;
               myProtocol = new BACnetProtocol(timeout,retries,false,-64,-1,BACnetConnection.createPTConsumers());

               byte[] router = {0};
               ra = new BACnetRouterAddress(servernet,router,0,0); //Rnet address of 0
            }
            else
               throw new CJException("Unknown connection type.  Must be: BACnet/IP, Arcnet, or Rnet");

            // Starts the stack as clientinstance on clientnet, which is -1 for rnet.
            myProtocol.start(typeConnection,dataLink,(BACnetServerService)null,clientinstance,clientnet,false,false);
            // on -1 (Rnet) the device's bindings keep 0 as the local network, as BACnetRnetConnection's do
            if(clientnet==-1)
               myProtocol.getDevice().getAddressBindingTable().setLocalNetworkNumber(0);
            myClient.setProtocol(myProtocol);


            // Maps the server's "8:instance" device id to serverAddress on servernet, so tunnel
            // messages sent to that id use this address.
            BACnetAddressBinding ab = new BACnetAddressBinding(BACnet.stringToInt("8:"+serverInstance),baddr);
            myProtocol.getDevice().addAddressBinding(ab,false);

            if( servernet != clientnet  )
            {
               myProtocol.getDevice().addNetBinding(ra,false);
            }
         }
         catch (CJException ce)
         {
            String msg = "Could not start protocol stack.  Reason: ";
            if(trace.on)
               trace.error(msg,ce);
            throw new CJRuntimeException(msg + ce.getMessage());
         }
         // Registered as "<type> Client", the same name that endService builds from connectionName
         // when it unregisters.
         Core.registerAndStartService(typeConnection + " Client", typeConnection + " Client", myClient);
      }
   }



   /**
    * Type 101 carries an incoming tunnel packet. NULL requests succeed with no action, MULTI goes
    * to processMulti, and any other type throws CJException. Every handled type returns 0.
    */
   protected int processRequest(CJServiceRequest r)
      throws CJException
   {
      switch (r.getType())
      {
         case CJServiceRequest.TYPE_NULL:
            if (trace.detail)
               trace.info("NULL service request responds with SC_OK");
            break;
         case CJServiceRequest.TYPE_MULTI:
            processMulti(r);
            break;

         case 101:
            processMessage(r);
            break;
         default:
            if (trace.detail)
               trace.info("Unknown Request Type for this service");
            throw new CJException("Unknown request type for this service. Request was: " + r.getType());
      }
      return 0;
   }


   private void processMessage(CJServiceRequest r)
      throws CommException
   {
      // The request argument is the raw BACnetPacket; decoding and routing are left to the
      // transport manager.
      BACnetPacket p = (BACnetPacket)r.getArgs();
      tp.answerHandler(p);
   }


   /**
    * Tunnel message in an ASN buffer. Context tag 0 is the sender's device id, 1 the connection
    * id, 2 the type, 3 the sequence number, and the optional tag 4 the payload. Both ends use the
    * same connection id for one tunnelled socket.
    */
   public static class Message
   {
      public static final int CONNECT = 0;
      public static final int DATA = 2;
      public static final int CLOSE = 3;

      ASNBuffer buffer;
      int type;
      byte[] data;
      int devid;
      int id;
      int seqNumber;
      BACnetAddress address;

      private Message() {}

      /**
       * Sizes the buffer as payload length plus 20 bytes for the four header fields. With data
       * null, as for CONNECT and CLOSE, tag 4 is left out.
       */
      private static ASNBuffer createMsg(String sdevid, int id, int type, int seqNumber,byte[] data,int length)
         throws CommException
      {
         ASNBuffer buffer = new ASNBuffer(length+20);
         buffer.encodeObjectId(0, BACnet.stringToInt(sdevid));
         buffer.encodeUnsigned(1, id);
         buffer.encodeUnsigned(2, type);
         buffer.encodeUnsigned(3,seqNumber);
         if( data!=null )
            buffer.encodeOctetString(4,data,length);
         return buffer;
      }


      public BACnetAddress getAddress()
      {
         return address;
      }


      public static ASNBuffer createConnect(String sdevid, int id,int seqNumber)
         throws CommException
      {
         return createMsg(sdevid, id, CONNECT,seqNumber,null,0);
      }

      public static ASNBuffer createClose(String sdevid, int id,int seqNumber)
         throws CommException
      {
         return createMsg(sdevid, id, CLOSE,seqNumber,null,0);
      }
      public static ASNBuffer createData(String sdevid, int id,int seqNumber,byte[] bytes,int length)
         throws CommException
      {
         return createMsg(sdevid, id, DATA,seqNumber,bytes,length);
      }
      public String getDevid()
      {
         return BACnet.intToString(devid);
      }
      public boolean isClose()
      {
         return type == CLOSE;
      }
      public boolean isConnect()
      {
         return type == CONNECT;
      }
      public boolean isMsgData()
      {
         return type == DATA;
      }

      /**
       * Decodes tags 0 to 3 in order and tag 4 only when present, so data stays null for CONNECT
       * and CLOSE. Only a CONNECT keeps the packet's source address, which the server later binds
       * to the client's device id.
       */
      public static Message decodeMessage(BACnetPacket p)
         throws CommException
      {
         Message msg = new Message();
         ASNBuffer buffer = p.getAsnBuffer();
         msg.devid = buffer.decodeObjectId(0);
         msg.id = buffer.decodeUnsigned(1);
         msg.type= buffer.decodeUnsigned(2);
         msg.seqNumber = buffer.decodeUnsigned(3);
         if( buffer.isContext(4) )
            msg.data = buffer.decodeOctetString(4);
         if(msg.isConnect())
         {
            msg.address = (BACnetAddress)p.getSourceAddress();
         }
         return msg;
      }
   }


   /**
    * Unbounded FIFO of messages for one connection: answerHandler puts and the connection's
    * QListen loop takes.
    */
   class Queue
   {
      private LinkedList  contents = new LinkedList();

      public Queue()
      {
      }
      public synchronized void put(Message p)
      {
         contents.add(p);
         notify();
      }

      /**
       * When the queue is empty it waits once for up to timeout ms and returns null if it is still
       * empty, so callers must poll; an interrupt counts as a timeout.
       */
      public synchronized Message get(int timeout)
      {
         if (contents.isEmpty())
         {
            try
            { wait(timeout); }
            catch (InterruptedException e)
            { }
            if (contents.isEmpty())
               return null;
         }
         Message msg = (Message)contents.get(0);
         contents.remove(0);
         return msg;
      }
   } /* End of Queue class */

   /**
    * Carries one tunnelled socket in both directions: a ProxyListenThread turns socket reads into
    * DATA messages, while run drains the incoming queue into the socket. Outgoing sequence numbers
    * start at id*1000+1, and incoming ones must exceed lastSeqNumber, which starts at id*1000. For
    * example, id 7 sends 7001, 7002 and so on, and accepts only numbers above 7000.
    */
   private class ConnectionThread extends Thread
   {
      private Socket theConnection;
      private BACnetTransportManager tp;
      private String mydevid;
      private String name;
      private String sendTodevid;
      private int id;
      private int seqNumber;
      /**
       * Highest incoming sequence number accepted; answerHandler updates it while holding the
       * distribution map lock.
       */
      int lastSeqNumber;
      private Queue myIncomingQ;
      private ProxyListenThread plt = null;
      private int totalHttpBytes = 0;
      private int totalSentPackets = 0;
      private int totalQBytes = 0;
      private boolean qlistenDone = false;
      /**
       * Held around each seqNumber increment and its synchronous send, so the listen thread and
       * run never reuse a number or send numbers out of order.
       */
      private final Object sendLock = new Object();

      public ConnectionThread(Socket theConnection,BACnetTransportManager tp, int id,String mydevid,String name,String sendTo)
      {
         this.theConnection = theConnection;
         this.tp = tp;
         this.mydevid = mydevid;
         this.id = id;
         this.name = name;
         this.sendTodevid = sendTo;
         myIncomingQ = new Queue();
         lastSeqNumber = id*1000;
         seqNumber = lastSeqNumber+1;
      }
      public Queue getIncomingQueue()
      {
         return myIncomingQ;
      }

      class ProxyListenThread extends Thread
      {
         InputStream is;
         public ProxyListenThread(InputStream is)
         {
            this.is = is;
            setName("ProxyListen - " + name + " " + mydevid+" id="+id);
         }

         /**
          * Reads up to 400 bytes at a time and sends each chunk as one DATA message, waiting for
          * the peer's acknowledgement before the next read. End of stream, qdone or qlistenDone
          * ends the loop, after which a CLOSE is sent. A socket timeout just retries the read.
          */
         public void run()
         {
            try
            {
               int result;
               byte[] request = new byte[400];
               final int maxSize = request.length;

               while( !qdone && !qlistenDone )
               {
                  try
                  {
                     result = is.read(request);
                     if( result == -1 )
                     {
                        if (trace.detail)
                           trace.info("--- Http close found for " + name + " id=" + mydevid+"+"+id);
                        break;
                     }
                     if( result >0 )
                     {
                        totalHttpBytes +=result;
                        // totalHttpBytes counts this connection only; totalSentBytes is the total
                        // for the whole service.
                        totalSentBytes += result;
                        setStatus("Sending");
                        synchronized(sendLock)
                        {
                           ASNBuffer buf = Message.createData(mydevid,id,seqNumber++,request,result);

                           if(trace.verbose)
                              trace.info("Read browser message.");

                           request = new byte[maxSize];
                           tp.put(sendTodevid, buf);
                        }

                        totalSentPackets++;
                        if(trace.verbose)
                           trace.info("Sent to BACnet.");
                     }
                  }
                  catch(SocketTimeoutException ste)
                  {
                     // no data yet, keep reading
                  }
               }
               if(trace.verbose)
                  trace.info("Putting close on id "+id);
               synchronized(sendLock)
               {
                  tp.put(sendTodevid, Message.createClose(mydevid,id,seqNumber++)); //This signals the other end that we have no more data to send.
               }

            }
            catch (IOException e)
            {
               if(trace.on)
                  trace.error("IOException for "+id+" on PLT: "+e.toString());
            }
            catch (CJException ex)
            {
               if(trace.on)
                  trace.error("Exception: ",ex);
               if(!isServer)
                  System.out.println("Communication error when sending through tunnel.  Exception: "+ex);
            }
            if(trace.general)
               trace.info("*** ID=" + id + " Total Http Bytes read="+totalHttpBytes+" packets="+totalSentPackets);
         }
      }

      /**
       * Writes incoming DATA payloads to the socket until a CLOSE arrives, qdone is set, or a poll
       * comes back empty while the listen thread is gone. A CLOSE only half-closes the socket, so
       * the local side can still send. Setting qlistenDone at the end stops the listen thread at
       * its next loop check.
       */
      void QListen(PrintStream os)
      {
         Message msg = myIncomingQ.get(1000);

         try
         {
            while(!qdone)
            {

               if( msg!=null )
               {
                  if( msg.isClose() )
                  {
                     if(trace.detail)
                        trace.info("-- Incoming close found - "+name+" id="+mydevid+"+"+id);
                     theConnection.shutdownOutput(); //Tell the other side that we have nothing to send, but still can be open
                     break;
                  }
                  else if(msg.isMsgData() )
                  {
                     totalQBytes += msg.data.length;
                     totalReceivedBytes+=msg.data.length;
                     setStatus("Reading");
                     os.write(msg.data);
                     if(msg.data.length<400) //Should make more generic instead of assuming buffer size of 400, but good optimization
                        os.flush(); //Only flush if buffer not full.
                  }
               }
               else
               {
                  // An empty poll ends the loop only once the socket-reading side has finished as
                  // well; otherwise it keeps waiting for the peer.
                  if(plt==null || !plt.isAlive())
                     break;
               }
               msg = myIncomingQ.get(1000);
            }
         }
         catch (IOException e)
         {
            if(trace.on)
               trace.error("IOException for "+id+" on QL: "+e.toString());
         }

         if(trace.general)
            trace.info("*** ID=" + id + " Total Q Bytes=" + totalQBytes);
         // Logged without checking a trace level, unlike the lines above.
         if(totalQBytes==0)
            trace.error("No Q data received on socket "+id);
         qlistenDone = true;
      }

      /**
       * Closes the socket and removes this id from the distribution map; answerHandler then drops
       * later messages for the id.
       */
      public void close()
      {
         if(theConnection!=null)
         {
            try
            {
               theConnection.close();
            }
            catch (IOException e1)
            {
            }
         }
         tp.removeConnection(id);
      }

      /**
       * The order matters. The listen thread starts first, and QListen runs until the incoming
       * side ends. Then a CLOSE is sent and the listen thread is joined. Only after that is the
       * socket closed and the id removed, so the socket is not closed while the listen thread
       * still uses it.
       */
      public void run()
      {
         if(trace.general)
            trace.info("New "+name+" Connection Thread started. id="+mydevid+"+"+id);
         totalConnections++;
         setStatus("  ");

         try
         {
            // With linger on at 10 s, closing the socket blocks for up to 10 s while unsent data
            // is transmitted.
            theConnection.setSoLinger(true,10);
            final InputStream is = theConnection.getInputStream();
            PrintStream os = new PrintStream(theConnection.getOutputStream());

            plt = new ProxyListenThread(is);
            plt.start();
            // go until closed by receiver.
            QListen(os);

            // we are finished when Q returns null or thread is closed with an exception
            try
            {
               if(trace.verbose)
                  trace.info("Putting close on wire.");
               synchronized(sendLock)
               {
                  tp.put(sendTodevid, Message.createClose(mydevid,id,seqNumber++)); //This signals the other end that we have no more data to send.
               }
            }
            catch (CJException e)
            {
               //we should still be able to process the close.
            }
            if(trace.verbose)
               trace.info("Removing " + name + " Connection id " + mydevid+"+"+id);

            if(plt!=null)
            {
               try
               {
                  plt.join();
               }
               catch (InterruptedException e)
               {
               }
            }
            close();
         }
         catch (IOException e)
         {
            if(trace.on)
               trace.error("IOException: ",e);
            if(!isServer)
               System.out.println("Unexpected error while setting up socket streams.  IOException"+e.getMessage());
         }
         if(trace.general)
            trace.info("Closing connection thread with Connection id: " + mydevid+"+"+id);
      }


   }

   /**
    * Accepts local connections on proxyPort. For each one it registers a ConnectionThread under
    * the next id, sends a CONNECT to the server device, pauses 500 ms and starts the thread. Ids
    * run from 1 to 998 and then wrap: after 998 the increment gives 999, which resets to 1.
    */
   private class ClientProxyThread
      extends Thread
   {
      int proxyPort = 80;
      int id = 1;
      String clientDevid;
      String serverDevid;
      ServerSocket ss = null;
      BACnetTransportManager tp;
      boolean stillrunning = true;
      ClientProxyThread(BACnetTransportManager tp,int proxyPort,String clientDevid,String serverDevid)
      {
         this.clientDevid = clientDevid;
         this.serverDevid = serverDevid;
         this.proxyPort = proxyPort;
         this.tp = tp;
      }
      public String getParameterDescription()
      {
         return " port="+proxyPort;
      }

      public void close()
      {
         stillrunning=false;
         if(ss!=null)
         {
            try
            {
               ss.close();
            }
            catch (IOException e)
            {
            } //Closing a ServerSocket should cause the listen thread to exit
            ss = null;
         }
         // Joins the outer client field's thread, which is this thread when called from
         // endService, for up to 10 s, then clears the field.
         try{client.join(10000);}catch(InterruptedException i){}
         client = null;
      }

      public void run()
      {
         ConnectionThread fs;

         try
         {
            ss = new ServerSocket(proxyPort);
            while (stillrunning)
            {
               if(trace.verbose)
                  trace.info("Client accepting connections on port " + ss.getLocalPort()+" id="+id);
               // createConnection hands back any thread already registered under this id instead
               // of making a new one.
               fs = tp.createConnection(clientDevid,id, ss.accept(),"client",serverDevid);

               // Skips the CONNECT when close() ran after accept returned.
               if( stillrunning )
               {
                  try
                  {
                     // The CONNECT carries sequence number id*1000, the same base that both
                     // ConnectionThreads for this id start from.
                     tp.put(serverDevid, Message.createConnect(clientDevid,id,id * 1000));
                     try{
                        // The server's answerHandler drops DATA for an id it has not registered
                        // yet, so starting the thread before the server takes the CONNECT risks
                        // losing the first chunk.
                        Thread.sleep(500);
                     }catch(InterruptedException i){}
                     if(trace.verbose)
                        trace.info("client proxy Connected to server");
                     fs.start();
                  }
                  catch (CJException e)
                  {
                     String msg = "Communication error while trying to create connection, id=" + id + ". ";
                     if(trace.on)
                        trace.error(msg,e);
                     if(!isServer)
                        System.out.println(msg);
                     fs.close();  // close our side.
                  }
                  id++;
                  if (id == 999)
                     id = 1;
               }
            }
         }
         catch (IOException e)
         {
            // A failure after close() has cleared stillrunning is the expected end of accept and
            // is not reported.
            if(stillrunning)
            {
               if(trace.on)
                  trace.error("Could not open port " + proxyPort, e);
               if(!isServer)
                  System.out.println("Server socket failed to open on port " + proxyPort +". "+e.getMessage());
            }
         }
         if(ss!=null)
         {
            try
            {
               ss.close();
            }
            catch (IOException e1)
            {
            }
         }
         // Clearing the transport drops all registered connections and any pending CONNECT
         // messages.
         tp.close();
         if(trace.general)
            trace.info("Closing clientProxy");
      }
   } /* End of client ProxyThread */

   /**
    * Waits for CONNECT messages and binds each client's device id to its source address. It then
    * opens a socket to the configured endpoint and starts a ConnectionThread under the id the
    * client chose, so both ends share the id and the sequence base.
    */
   private class ServerProxyThread
      extends Thread
   {
      private SocketAddress endpoint;
      boolean stillrunning = true;
      BACnetTransportManager tp;
      String sdevid;

      ServerProxyThread(BACnetTransportManager tp
                       ,int proxyPort,
                        String address,
                       BACnetClientService bcs)
      {
         endpoint = new InetSocketAddress(address, proxyPort);
         int instance = bcs.getProtocol().getDevice().getInstance();
         sdevid = "8:"+instance;
         this.tp=tp;
      }
      public String getParameterDescription()
      {
         return " EndPoint="+endpoint;
      }

      public void close()
      {
         // Uses the outer server field, which is this thread when called from endService; the
         // interrupt wakes a wait inside tp.get.
         server.stillrunning=false;
         server.interrupt();
         try{server.join(10000);}catch(InterruptedException i){}
         server = null;
      }

      public void run()
      {
         ConnectionThread serverconnection;
         Socket theServerConnection = null;
         int id = 1;

         while (stillrunning)
         {
            Message msg = tp.get(1000);
            BACnetAddress clientAddress = null;
            while(stillrunning)
            {
               // OK we have something, could be close of id that we don't care about.
               if(msg!=null && msg.isConnect() ) //Look on and on until we get a connect.
               {
                  id = msg.id; //Pick up the asked to use id
                  clientAddress = msg.getAddress();
                  BACnetAddressBinding ab = new BACnetAddressBinding(msg.devid,clientAddress);
                  // Binding the client's device id to the CONNECT's source address lets DATA and
                  // CLOSE messages sent to that devid reach the client.
                  myProtocol.getDevice().addAddressBinding(ab,false);
                  if(trace.verbose)
                     trace.info("connected to client of address="+CJIO.byteArrayToString(clientAddress.getMacAddress()));
                  break;
               }
               msg = tp.get(1000);
            }
            if(stillrunning)
            {
               if(msg!=null)
               {
                  if(trace.verbose)
                     trace.info("Server Connecting to Client id="+id);
                  theServerConnection = new Socket();
                  // The destination devid is filled in from the CONNECT only after the socket
                  // connects. If the id is already registered, the existing thread comes back, and
                  // the isAlive check keeps it from being started twice.
                  serverconnection = tp.createConnection(sdevid,id,theServerConnection, "server","unknown");
                  try
                  {

                     theServerConnection.connect(endpoint);
                     String clientDevid = msg.getDevid();  //Device ID (8:xxxxx)
                     serverconnection.sendTodevid = clientDevid;
                     if(!serverconnection.isAlive())
                        serverconnection.start();
               }
               catch (IOException e)
               {
                  if(trace.on)
                     trace.error("IOException: " ,e);
                  if(!isServer)
                     System.out.println("Failed to connect to " + endpoint+". "+e.getMessage());
                  // On a failed connect the local entry is removed and a CLOSE is sent back, so
                  // the client's ConnectionThread ends its incoming loop.
                  serverconnection.close();
                  try
                  {
                     tp.put(msg.getDevid(), Message.createClose(sdevid,id,serverconnection.seqNumber++));
                  }
                  catch (CJException ce)
                  {
                     if(trace.on)
                        trace.error("Could not send close for id "+id,ce);
                  }
               }
               }
            }
         }
         if(theServerConnection!=null)
         {
            try
            {
               theServerConnection.close();
            }
            catch (IOException e2)
            {
            }
         }
         tp.close();
         if(trace.general)
            trace.info("Server proxy closed.");
      }
   }

   /**
    * Holds the map from connection id to ConnectionThread and the list of CONNECT messages not yet
    * taken, and sends tunnel messages as private transfers. Both collections are null after
    * close().
    */
   private class BACnetTransportManager
   {
      volatile Map distributionMap = new HashMap();
      ArrayList connectList = new ArrayList();
      String mydevid;
      BACnetClientService bcs;

      public BACnetTransportManager(BACnetClientService bcs,String mydevid)
      {
         this.bcs = bcs;
         this.mydevid = mydevid;
      }

      /**
       * Returns the thread registered for id, or null when there is none.
       */
      public ConnectionThread getConnection(int id)
      {
         Integer key = new Integer(id);
         synchronized(distributionMap)
         {
            if(distributionMap.containsKey(key) )
               return (ConnectionThread)distributionMap.get(key);
            else
               return null;
         }
      }

      public void close()
      {
         if(distributionMap != null)
            distributionMap.clear();
         distributionMap = null;
         if(connectList != null)
            connectList.clear();
         connectList = null;
      }

      /**
       * For an id that is already present it returns the existing thread rather than replacing it,
       * so each id maps to at most one thread; a new thread is named name plus devid.
       */
      public ConnectionThread createConnection(String myDevid,int id, Socket socket,String name,String sendTo)
      {
         Integer key = new Integer(id);
         synchronized(distributionMap)
         {
            if(distributionMap.containsKey(key))
            {
               return (ConnectionThread)distributionMap.get(key);
            }
            ConnectionThread conn = new ConnectionThread(socket,this,id,myDevid,name,sendTo);
            conn.setName(name + myDevid);
            distributionMap.put(key,conn);
            return conn;
         }
      }

      /**
       * Always waits up to timeout ms, or until answerHandler notifies, before it looks. It then
       * takes the oldest CONNECT, or returns null when none is queued.
       */
      public Message get(int timeout)
      {
         synchronized(connectList)
         {
            try{connectList.wait(timeout);}catch(InterruptedException i){}
            if(connectList.size()>0)
            {
               Message msg = (Message)connectList.get(0); //FIFO
               connectList.remove(0);
               return msg;
            }
            return null;
         }
      }

      void removeConnection(int id)
      {
         Integer key = new Integer(id);
         if(distributionMap==null)
            return;
         synchronized(distributionMap)
         {
            if( distributionMap.containsKey(key) )
               distributionMap.remove(key);
         }
      }


      /**
       * Queues the private transfer without waiting for an acknowledgement; the container flag is
       * false here and true in put.
       */
      public void putAsync(String sdevid,ASNBuffer msg)
         throws CJException
      {
         try
         {
            BACnetPTContainer args;
            BACnetServiceRequest r;
            args = new BACnetPTContainer(sdevid,SERVICENUMBER,msg,false);
            r = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER,CJServiceRequest.PRIORITY_NORMAL,args,null);
            bcs.putAsyncServiceRequest(r);
            if(trace.verbose)
               trace.info("Sent unconfirmed.");
         }
         catch (CJException e)
         {
            if(trace.on)
               trace.error("Exception occurred on send.",e);
            throw e;
         }
      }


      /**
       * Blocks until the peer acknowledges or 20000 ms pass; a failure is logged and rethrown to
       * the caller.
       */
      public void put(String sdevid,ASNBuffer msg)
         throws CJException
      {
         try
         {
            BACnetPTContainer args;
            BACnetServiceRequest r;
            args = new BACnetPTContainer(sdevid,SERVICENUMBER,msg,true);
            r = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER,CJServiceRequest.PRIORITY_NORMAL,args,null);
            bcs.doSyncServiceRequest(r,new CJNamedIntValue("timeout",20000));
            if(trace.verbose)
               trace.info("Sent and received Ack");
         }
         catch (CJException e)
         {
            if(trace.on)
               trace.error("Sent but did not receive Ack",e);
            throw e;
         }
      }

      /**
       * A CONNECT goes to the connect list. DATA and CLOSE go to the queue of the thread
       * registered for the message id, but only when the sequence number is above that thread's
       * last one. For example, with a last of 4005, a repeat of 4005 is dropped, while 4006 is
       * queued and becomes the new last. Messages for unknown ids are dropped, and each is
       * reported unless it is a CLOSE.
       */
      public void answerHandler(BACnetPacket p)
         throws CommException
      {
         // need to pick off message type and put it in proper Q
         // (key on id or connection message)
         Message msg = Message.decodeMessage(p);
         if(msg!=null)
         {
            if(msg.isConnect())
            {
               synchronized(connectList)
               {
                  connectList.add(msg);
                  connectList.notify();
               }
            }
            else if(msg.isMsgData() || msg.isClose() )
            {
               Integer key = new Integer(msg.id);
               synchronized(distributionMap)
               {
                  if( distributionMap.containsKey(key) )
                  {
                     ConnectionThread conn = (ConnectionThread)(distributionMap.get(key));
                     Queue distribQ = conn.getIncomingQueue();

                     if(msg.seqNumber<=conn.lastSeqNumber)
                     {
                        if(!isServer)
                           System.out.println("Received "+msg.seqNumber+" lastOneReceived was "+conn.lastSeqNumber+". Ignoring this message.");
                        if(trace.on)
                           trace.error("Received "+msg.seqNumber+" lastOneReceived was "+conn.lastSeqNumber+". Ignoring this message.");
                        return;
                     }

                     conn.lastSeqNumber = msg.seqNumber; // previous Q queue has to take it
                     distribQ.put(msg);
                  }
                  else
                  {
                     if(!msg.isClose()) // user could have closed socket while close from other side working it's way down.
                     {
                        if(!isServer)
                           System.out.println("Incoming message "+msg.seqNumber+" ignored because socket "+key+" is not in map. ");
                        if(trace.on)
                           trace.error("Distribution map did not contain key="+key+ " Message "+msg.seqNumber+" ignored.");
                     }
                  }
               }
            }
            else
            {
               // Types other than 0, 2 and 3 are reported and never queued.
               String msg1 = "Unknown message type received: " + msg.type + ". Confirm the correct proxy versions are running on the server and the client.";
               if(trace.on)
                  trace.error(msg1);
               if(!isServer)
                  System.out.println(msg1);
            }
         }
      }
   }

   private String getLocalHostAddress() {
      InetAddress inet = null;
      String localhost = "127.0.0.1";
      try {
         inet = InetAddress.getLocalHost();
         byte[] mac = inet.getAddress();
         localhost = ""+(mac[0]&0xff)+"."+(mac[1]&0xff)+"."+(mac[2]&0xff)+"."+(mac[3]&0xff);
      } catch (UnknownHostException e) {
      }
      return localhost;
   }
}
