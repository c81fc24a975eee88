/*
 * Receives BACnet packets from the protocol stack, queues them, and dispatches each one on a
 * single background thread to a handler looked up by service choice in either the confirmed or the
 * unconfirmed handler map. Handlers are registered ahead of traffic, and each registration also
 * records the service for the services-supported bit string. A confirmed request whose handling
 * throws is answered with an error, reject or abort built by respondNegatively and sent through
 * the application layer; unconfirmed requests are never answered. init must run before anything
 * that reaches the protocol, and start before packets are queued.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.PacketQueue;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
* This class takes care of all packets sent to the ADDRESS assigned to that server.
*/
public class BACnetServer {
  private static final CJTrace trace = new CJTrace(BACnetServer.class);
  private BACnetProtocol myProtocol = null;

  // Services that this server supports
  private List<BACnetServicesSupported> servicesSupported = new ArrayList<BACnetServicesSupported>();

  // Objects that this server supports
  private List<BACnetObjectsSupported> objectsSupported = new ArrayList<BACnetObjectsSupported>();

  /**
   * Keyed by service choice, not by protocol value; confirmed and unconfirmed choices overlap (0
   * is both Acknowledge Alarm and I Am), so the two maps must stay separate.
   */
  private TreeMap<Integer, IBACnetServiceExecutor> confirmedServicesSupported =
      new TreeMap<Integer, IBACnetServiceExecutor>();
  private TreeMap<Integer, IBACnetServiceExecutor> unconfirmedServicesSupported =
      new TreeMap<Integer, IBACnetServiceExecutor>();

  /**
   * Sole consumer of receiveQueue; every handler runs on this one thread, so a slow handler delays
   * every packet behind it.
   */
  private class DeviceServerProcessingThread extends Thread {

    /**
     * Volatile so that closeThread, called from another thread, is seen by the run loop.
     */
    volatile private boolean bAlive = true; // is the Server Processing thread alive? (started up)
    private PacketQueue receiveQueue = new PacketQueue();            // incoming

    protected void addPacket(Packet p)
    {
      receiveQueue.put(p);
    }

    // check for received packets
    private void checkReceiveQueue()
    {
      // A null result means nothing arrived during the wait; the method then does nothing and run
      // loops back to check bAlive.
      Packet gp = receiveQueue.get(100);

      if( gp != null )
      {
        // The cast holds because addPacketToProcess, the only enqueue path in this class, accepts
        // only BACnetPacket.
        BACnetPacket p = (BACnetPacket)gp;
        try
        {
          // PDU type 0 is a confirmed request
          if(p.receivedPduType == 0 )
          {
              // The sender's binding is updated before dispatch, so it is recorded even when the
              // handler throws.
              getDevice().getAddressBindingTable().updateBindingData(p);
            // now find the handler and fire it up
            confirmed_indication(p, myProtocol.getServer());
          }
          else
              unconfirmed_indication(p, myProtocol.getServer());
        }
          catch (BACnetAbortException ae)
          {
              // These APCI codes match the switch in respondNegatively: 112 abort, 96 reject, 80
              // error. The catch order matters. Abort and reject must be caught before
              // BACnetException, or they would be answered as plain errors.
              // Only confirmed requests (PDU type 0) are ever answered.
              if( p.receivedPduType == 0 )
              respondNegatively( p, (short) 112, ae.getReason(), true);
          }
          catch (BACnetRejectException re)
          {
              if( p.receivedPduType == 0 )
              respondNegatively(p, (short) 96, re.getReason(), true);
          }
          catch (BACnetException e)
          {
              if( p.receivedPduType == 0 )
              respondNegatively(p, (short) 80, e.getReason(), true);
          }
          catch (CommException e)
          {
              // A CommException from a handler is answered as a device-class error with reason
              // other.
              if( p.receivedPduType == 0 )
              respondNegatively( p, (short) 80,
                                 BACnetErrorException.buildReason( BACnetErrorException.ERROR_DEVICE,
                                                                   BACnetErrorException.ERROR_OTHER ),
                                 true );
          }
      }

    }

    public void closeThread()
    {
      bAlive = false;
    }

    public void run()
    {
      try
      {
        if( trace.detail ) trace.info("Device Server Processing thread up on " + currentThread().getName());

        // Counts every failure over the thread's whole life and is never reset on success; on the
        // 100th the throwable goes to the outer catch and the thread ends, after at least 200
        // seconds spent in the pauses below.
        int tries = 100; // number of tries before bailing totally
        while( bAlive )
        {
          try
          {
            checkReceiveQueue();
          }
          catch( Throwable e )
          {
            if( trace.general )
              trace.error(
                  "Throwable exception occured. Device Server will try to recover. ", e );
              CommEnvironment
                  .logError(4017, "Exception occured. Device Server will try to recover. "
                      + CJIO.traceToString(e));
            try
            {
              // The pause keeps a persistent failure from spinning the thread; an interrupt only
              // shortens it.
              Thread.sleep(2000);
            }
            catch( InterruptedException ee )
            {
              // do nothing
            }
            if( --tries == 0 ) throw e;
          }
        }

        if( trace.detail ) trace.info("Device Server Processing Thread stopping " + currentThread().getName());
      }
      catch( Throwable e )
      {
        if( trace.general )
          trace.error( "Throwable exception occured Device Server ending ", e );

        CommEnvironment.logError(4017,
            "Too many errors occurred.  Device Server Processing Thread ending. "
                + CJIO.traceToString(e));
      }
    }
  }

  /**
   * Null before start and again after close; addPacketToProcess and isAlive rely on that null
   * check.
   */
  private DeviceServerProcessingThread deviceServerProcessingThread;

    public void init(BACnetProtocol protocol)
    {
        myProtocol = protocol;
    }

  public byte getNextInvokeID()
  {
    return myProtocol.nextInvokeID();
  }

  public BACnetDevice getDevice()
  {
    return myProtocol.getDevice();
  }

  public BACnetDevice setDevice(BACnetDevice device)
  {
      return myProtocol.setDevice(device);
  }

    public void unconfirmed_indication(BACnetPacket p, BACnetServer server) throws CommException
    {
        // An unknown unconfirmed service is silently ignored, unlike a confirmed one.
        IBACnetServiceExecutor service = findUnconfirmedServiceHandler( p.receivedServiceChoice );
        if( service != null )
            service.execute(server, p);
    }

  public void confirmed_indication(BACnetPacket p, BACnetServer server) throws CommException
  {
    IBACnetServiceExecutor service = findConfirmedServiceHandler( p.receivedServiceChoice );
    if( service != null)
        service.execute(server, p);
    else
    {
        if( trace.verbose ) trace.info("Rejected Packet " + p.dump(trace));
        // The processing thread catches this and sends a reject (APCI 96) carrying the
        // unrecognized-service reason.
        BACnetRejectException e = new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, null);
        e.addInfo("Service (" + p.receivedServiceChoice + ") not recognized. ");
        throw e;
    }
  }

  public void sendConfirmed(BACnetPacket p) throws CommException
  {
    myProtocol.getAppLayer().sendConfirmed( p );
  }

  public void sendUnconfirmed (BACnetPacket p) throws CommException
  {
    myProtocol.getAppLayer().sendUnconfirmed( p );
  }

    /*
  Passes the response packet with the given APCI type to the application layer.
  */
  public void confirmed_response(BACnetPacket p, byte apciType)
  {
    myProtocol.getAppLayer().confirmed_response(p, apciType);
  }

  public void registerObjectSupport( BACnetObjectsSupported objType )
  {
    objectsSupported.add( objType );
  }

  public void registerConfirmedServiceHandler( BACnetServicesSupported serviceChoice, IBACnetServiceExecutor service )
  {
    // Registering the same service twice lists it twice here, while the map keeps only the last
    // handler.
    servicesSupported.add( serviceChoice );
    confirmedServicesSupported.put(new Integer(serviceChoice.getServiceChoice()), service);
  }
  private synchronized IBACnetServiceExecutor findConfirmedServiceHandler(int serviceChoice)
  {
      if( confirmedServicesSupported.containsKey(serviceChoice) )
      {
        return confirmedServicesSupported.get(serviceChoice);
      }
      return null;
  }

  public void registerUnconfirmedServiceHandler( BACnetServicesSupported serviceChoice, IBACnetServiceExecutor service )
  {
    servicesSupported.add( serviceChoice );
    unconfirmedServicesSupported.put(new Integer(serviceChoice.getServiceChoice()), service);
  }

  private synchronized IBACnetServiceExecutor findUnconfirmedServiceHandler(int serviceChoice)
  {
      if( unconfirmedServicesSupported.containsKey(serviceChoice) )
      {
        return unconfirmedServicesSupported.get(serviceChoice);
      }
      return null;
  }

  /**
   * Packets arriving before start or after close are dropped silently.
   */
  public void addPacketToProcess(BACnetPacket p)
  {
    if( deviceServerProcessingThread != null )
    {
      deviceServerProcessingThread.addPacket(p);
    }
  }

  /**
   * Call only after start, as the thread field is used without a null check; join returns once the
   * current checkReceiveQueue call ends and the loop sees the cleared flag.
   */
  public void close()
  {
    // clean up the Device Server Processing Thread
      deviceServerProcessingThread.closeThread();
      try {
          deviceServerProcessingThread.join();
      } catch (InterruptedException e) {
          //ignore
      }
      // Clearing the field lets a later start create a fresh thread.
      deviceServerProcessingThread = null;

  }

  /**
   * Does nothing, and ignores the name, while a thread already exists.
   */
  public void start(String name)
  {
    // spawn server processing thread, name if is server assigned
    if( deviceServerProcessingThread == null )
    {
      deviceServerProcessingThread = new DeviceServerProcessingThread();
      deviceServerProcessingThread.setName(name + " Server Processing Thread");
      deviceServerProcessingThread.start();
    }
  }

  /**
   * False before start, after close, and after the thread has ended on its own, for example after
   * 100 failures.
   */
  public boolean isAlive()
  {
    if ( deviceServerProcessingThread == null)
    {
      return false;
    }
    else
    {
      return deviceServerProcessingThread.isAlive();
    }
  }

  /**
   * Builds the reply from the request and sends it according to apci_type; any other value sends
   * nothing. Failures are logged rather than thrown, so the processing thread keeps running.
   */
  public void respondNegatively(BACnetPacket rp, short apci_type, int reason, boolean server)
  {
    BACnetPacket response = rp.createResponsePacket();
    response.setBuffer( new ASNBuffer(100) );
    response.resetWritePointers();

    try
    {
        // 80 = error, 96 = reject, 112 = abort
        switch (apci_type)
        {
          case 80:
            response.setServiceChoice(rp.receivedServiceChoice);
            // The error is encoded with -1 as the first argument and the combined reason code,
            // such as one built by buildReason.
            response.encodeError(-1, reason);
            confirmed_response(response, (byte) 80);
            break;
          case 96:
            // Only the low 8 bits of the reason fit in the single byte written.
            response.writeByte((byte)reason);
            response.setServerBit(server);
            confirmed_response(response, (byte) 96);
            break;
          case 112:
            response.writeByte((byte)reason);
            response.setServerBit(server);
            confirmed_response(response, (byte) 112);
            break;
        }
    }
    catch (CommException e)
    {
        String msg = "Internal error occurred while attempting to respond negatively to a module.";
        if (trace.general)
          trace.error(msg, e);
        e.logError(msg);
    }
  }

  /**
   * Each name is followed by ", ", including the last; the result is empty when nothing is
   * registered.
   */
  public String displayServicesSupported()
  {
    StringBuffer buf = new StringBuffer();
    for( BACnetServicesSupported s : servicesSupported )
    {
      buf.append(s.toString()+", ");
    }
    return buf.toString();
  }

  /**
   * Returns one '0' or '1' character per object type, up to the count the device's protocol
   * revision requires.
   */
  public String getObjectsSupported()
  {
    ArrayList<String> myObjectsSupported = new ArrayList<String>(38);
    BACnetObjectsSupported[] objectsSupportedAll = BACnetObjectsSupported.values();
    int pr = myProtocol.getDevice().getProtocolRevision();
    int requiredSize = BACnet.getRequiredObjectSupportedSize( pr );

    // must build the "other" variable arrays first. If the protocol revision is earlier than when the object
    // was supported, the string value will be "0"
    for( int i = 0; i < requiredSize; i++ )
    {
      // Prefilling makes every index below requiredSize valid for the inserts below.
      myObjectsSupported.add("0");
    }

    // add values to the array for the available objects
    for( BACnetObjectsSupported s : objectsSupportedAll )
    {
      if( objectsSupported.contains(s) && s.protocolValue() < requiredSize )
      {
        // add(index, value) inserts and shifts later entries right instead of replacing them; with
        // requiredSize 3 and types 0 and 2 supported, ["0","0","0"] becomes ["1","0","0","0"],
        // then ["1","0","1","0","0"], and truncation leaves "101".
        myObjectsSupported.add( s.protocolValue(), "1" );
      }
    }

    // truncate the array to the size required by the protocol revision
    while( myObjectsSupported.size() > requiredSize )
    {
      // Trims the list back to requiredSize from the end.
      myObjectsSupported.remove( myObjectsSupported.size()-1 );
    }

    StringBuffer buf = new StringBuffer();

    for( int i = 0; i < myObjectsSupported.size(); i++ )
    {
      buf.append( myObjectsSupported.get(i) );
    }
    return buf.toString();
  }

  /**
   * One character per enum constant at index protocolValue. Each add(index) lands at the list's
   * current end because the constants are declared in protocolValue order 0 to 39; READ_RANGE,
   * value 35, is added when the list holds 35 entries.
   */
  public String getServicesSupported()
  {
    // 39 is only the starting capacity; the list grows to 40 entries.
    ArrayList<String> myServicesSupported = new ArrayList<String>(39);
    BACnetServicesSupported[] servicesSupportedAll = BACnetServicesSupported.values();
    for( BACnetServicesSupported s : servicesSupportedAll )
    {
      if( servicesSupported.contains(s) )
      {
        myServicesSupported.add( s.protocolValue(), "1" );
      }
      else
      {
        // not available
        myServicesSupported.add( s.protocolValue(), "0" );
      }
    }

    StringBuffer buf = new StringBuffer();

    for( int i = 0; i < myServicesSupported.size(); i++ )
    {
      buf.append( myServicesSupported.get(i) );
    }
    return buf.toString();
  }
}
