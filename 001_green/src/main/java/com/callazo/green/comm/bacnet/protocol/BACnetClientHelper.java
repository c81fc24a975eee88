package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommNoResponseException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.DeviceObjectList;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BACnetClientHelper
{
  private static final CJTrace   trace = new CJTrace(BACnetClientHelper.class);
  
  Map routerNetworkCache = null;

  private DeviceObjectList deadList       = null;
  private BACnetDevice     myDevice       = null;
  private String           startupResult  = "";
  private int              myNetwork      = 0;
  private int              timeout        = CJProduct.getIntProperty("deadlist.timeout", 30000); // 30 second timeout
  private long             lastTimeClearedDeadList = 0;


  private BACnetProtocol myProtocol;

  public BACnetClientHelper( BACnetProtocol p ) {
    // The constructor takes the device and network number from the stack and may broadcast I-Am,
    // so the stack has to be running first.
    if( !p.isRunning() ) {
      throw new CJRuntimeException("Protocol stack must be running before starting the helper.");
    }
    
    myProtocol  = p;
    myDevice    = p.getDevice();
    myNetwork   = p.getNetworkNumber();
    deadList    = new DeviceObjectList();
    
    // The I-Am is broadcast from the constructor, so the network hears of this device as soon as
    // the helper exists.
    if( p.getSendIAM() ) {
      this.sendIAmBroadcast( myDevice.getInstance() );
    }

  }
  
  /**
   * After close the dead list is null; the dead-list methods check for null and do nothing, and
   * confirmed requests then never mark anything dead.
   */
  public void close() {
    if(deadList!=null) {
      deadList.clear();
      deadList = null;
    }
  }

  public BACnetDevice getDevice()      { return myDevice;      }
  public String getStartupResult()     { return startupResult; }
  
  /**
   * Read Range Service
   * Starts a read range exchange and completes it
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Destination property id
   * @param index Array index, use -1 if not to be used
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readRange( int devid, int objid, int propid, int index ) throws CommException {
    if(trace.detail)
      trace.info( "readRange: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readRangeHelperStart( devid, objid, propid, index );
    p = readRangeHelperEnd( p );
    // With an array index in the request, the response echoes it in context 2, so it is skipped to
    // leave the cursor at the range data.
    if( index != -1 )
      p.skipContext( 2 );
    return p.getBuffer();
  }
  
  /**
   * Read Range Service, position option
   * Starts a read range exchange and completes it
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Destination property id
   * @param index Array index, use -1 if not to be used
   * @param referenceIndex Reference index
   * @param count Count value
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readRangeByPosition( int devid, int objid, int propid, int index, int referenceIndex, int count ) throws CommException {
    if(trace.detail)
      trace.info( "readRangeByPosition: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readRangeHelperStart( devid, objid, propid, index );
    // The range option is wrapped in its own context number: 3 by position, 4 by time, 5 for a
    // time range, 6 by sequence and 7 for the newer by-time form.
    p.encodeOpen( 3 );
    p.encodeUnsigned( -1, referenceIndex );
    p.encodeInteger( -1, count );
    p.encodeClose( 3 );
    p = readRangeHelperEnd( p );
    if( index != -1 )
      p.skipContext( 2 );
    return p.getBuffer();
  }
  
  /**
   * Read Range Service, time stamp option
   * Starts a read range exchange and completes it by passing a CJTimeStamp object as the reference time
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Destination property id
   * @param index Array index, use -1 if not to be used
   * @param referenceDateTime Reference time and date
   * @param count Count value
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readRangeByTime( int devid, int objid, int propid, int index, CJTimeStamp referenceDateTime, int count ) throws CommException  {
    if(trace.detail)
      trace.info( "readRangeByTime: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readRangeHelperStart( devid, objid, propid, index );
    p.encodeOpen( 4 );
    p.encodeDateTime( -1, referenceDateTime );
    p.encodeInteger( -1, count );
    p.encodeClose( 4 );
    p = readRangeHelperEnd( p );
    if( index != -1 )
      p.skipContext( 2 );
    return p.getBuffer();
  }
  
  /**
   * Read Range Service, time range option
   * Starts a read range exchange and completes it by providing two CJTimeStamp objects,
   * one as the begin time and the other as the ending time
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Destination property id
   * @param index Array index, use -1 if not to be used
   * @param beginningDateTime Beginning time and date
   * @param endingDateTime Ending time and date
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readRangeTimeRange( int devid, int objid, int propid, int index, CJTimeStamp beginningDateTime, CJTimeStamp endingDateTime ) throws CommException {
    if(trace.detail)
      trace.info( "readRangeTimeRange: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readRangeHelperStart( devid, objid, propid, index );
    p.encodeOpen( 5 );
    p.encodeDateTime( -1, beginningDateTime );
    p.encodeDateTime( -1, endingDateTime );
    p.encodeClose( 5 );
    p = readRangeHelperEnd( p );
    if( index != -1 )
      p.skipContext( 2 );
    return p.getBuffer();
  }
  
  /**
   * Read Range Service, sequence number option
   * Starts a read range exchange and completes it
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Destination property id
   * @param index Array index use -1 if not to be used
   * @param refIndex Reference index
   * @param count Count value
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readRangeBySequence( int devid, int objid, int propid, int index, int refIndex, int count ) throws CommException {
    if(trace.detail)
      trace.info( "readRangeBySequence: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readRangeHelperStart( devid, objid, propid, index );
    p.encodeOpen( 6 );
    p.encodeUnsigned( -1, refIndex );
    p.encodeInteger( -1, count );
    p.encodeClose( 6 );
    p = readRangeHelperEnd( p );
    if( index != -1 )
      p.skipContext( 2 );
    return p.getBuffer();
  }
  
  /**
   * Read Range Service, time stamp option, new variant
   * Starts a read range exchange and completes it by passing a CJTimeStamp object as the reference time
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Destination property id
   * @param index Array index, use -1 if not to be used
   * @param refDateTime Reference time and date
   * @param count Count value
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readRangeByTimeNew( int devid, int objid, int propid, int index, CJTimeStamp refDateTime, int count ) throws CommException {
    if(trace.detail)
      trace.info( "readRangeByTimeNew: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readRangeHelperStart( devid, objid, propid, index );
    p.encodeOpen( 7 );
    p.encodeDateTime( -1, refDateTime );
    p.encodeInteger( -1, count );
    p.encodeClose( 7 );
    p = readRangeHelperEnd( p );
    if( index != -1 )
      p.skipContext( 2 );
    return p.getBuffer();
  }
  
  /**
   * Atomic Read File Service for the Stream File Access Method
   * Starts a Atomic read file exchange and completes it.
   * Reads according the stream file access method.
   * @param devid Destination device id
   * @param objid Destination object id
   * @param startPosition
   * @param requestCount
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readAtomicStreamFile( int devid, int objid, int startPosition,  int requestCount ) throws CommException {
    if ( trace.detail )
      trace.info( "readAtomicStreamFile: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid(objid) );
    // Method 1 selects stream access and 0 selects record access; these values pick context 0 or 1
    // in the request.
    BACnetPacket p = AtomicReadFileHelper( devid, objid, 1, startPosition,  requestCount );
    return p.getBuffer();  
  }
  
  /**
   * Atomic Read File Service for the Record File Access Method
   * Starts a Atomic read file exchange and completes it.
   * Reads according the record file access method.
   * @param devid Destination device id
   * @param objid Destination object id
   * @param startPosition
   * @param requestCount
   * @return Return value of the request as a Buffer
   * @throws CommException
   */
  public Buffer readAtomicRecordFile( int devid, int objid, int startPosition, int requestCount ) throws CommException {
    if ( trace.detail )
      trace.info( "readAtomicRecordFile: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid(objid) );
    BACnetPacket p = AtomicReadFileHelper( devid, objid, 0, startPosition, requestCount );
    return p.getBuffer();  
  }
  
  /**
   * Read Property Service
   * Read a property from a remote device and return it as a Buffer object
   * @param devid Remote device id
   * @param objid Remote object id
   * @param propid Property id of interest
   * @param index Array index, use -1 if not needed
   * @return Property value in Buffer object, right below the Context 3
   * @throws CommException
   */
  public synchronized Buffer readProperty( int devid, int objid, int propid, int index ) throws CommException {
    if(trace.detail)
      trace.info( "readProperty: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = readPropertyHelper( devid, objid, propid, index );
    return p.getBuffer();
  }
  
  /**
   * Atomic Write File Service for the Stream File Access Method 
   * @param devid Destination device id
   * @param objid Destination object id
   * @param fileStart The position in the file which the first byte of data is to be written.
   * @param buffer The Octets to be included in the message. length of the data Octets
   * @return FileStartPosition Stream file access method Value who identifies the position within the file at which the first bytes were written. 
   * @throws CommException
   */
  public int writeAtomicStreamFile( int devid, int objid, int fileStart, Buffer buffer  ) throws CommException  {
    if(trace.detail)
      trace.info( "writeAtomicStreamFile: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) +" at "+ fileStart );
    
   // The stream form writes no record count, so 0 is passed for it.
   BACnetPacket p = writeAtomicFileHelperStart( devid, objid, 1, fileStart,0 );
   p.encodeOctetString( -1, buffer.getData(), buffer.getBufferSize() );
   p = writeAtomicFileHelperEnd( p,1 );
   // The stream write reply gives the start position in context 0, while the record write reply
   // uses context 1.
   int fileStartPosition = p.decodeInteger(0); 
   return fileStartPosition;
   
  }
  
  /**
   * Atomic Write File Service for the Record File Access Method 
   * @param devid Destination device id
   * @param objid Destination object id
   * @param fileStart The record within the file to commence the writing of records.
   * @param recordCount Count value,  number of records to be written to the file.
   * @param buffer The Octets to be included in the message.
   * @return FileStartRecord. Record file access method Value who identifies the first record of the file at which the records were written. 
   * @throws CommException
   */
  public int writeAtomicRecordFile( int devid, int objid, int fileStart, int recordCount, Object buffer ) throws CommException  {
    if(trace.detail)
      trace.info( "writeAtomicRecordFile: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) );
    BACnetPacket p = writeAtomicFileHelperStart( devid, objid, 0, fileStart, recordCount  );
    // The buffer has to be a Buffer holding already encoded record data; any other type fails the
    // cast.
    p.putBuffer( (Buffer)buffer );
    p = writeAtomicFileHelperEnd( p, 0 );
    int fileStartRecord = p.decodeInteger(1); 
    return fileStartRecord;
  }
  
  /**
   * Write Property Service
   * Write a property to a remote device
   * @param devid Remote device id
   * @param objid Remote object id
   * @param propid Property id
   * @param index Array index, use -1 if not needed
   * @param priority Priority, use -1 if not needed
   * @param value Encoded property value as a Buffer, or null for none
   * @throws CommException
   */
  public synchronized void writeProperty( int devid, int objid, int propid, int index, int priority, Object value ) throws CommException {
    if(trace.detail)
      trace.info( "writeProperty: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) + " property: " + propid );
    BACnetPacket p = writePropertyHelperStart( devid, objid, propid, index );
    // A null value leaves context 3 empty, so the request is sent with no value.
    if( value != null ) {
      p.putBuffer( (Buffer)value );
    }
    writePropertyHelperEnd( p, priority );
    
  }
  
  /**
   * Acknowledge Alarm Service
   * Sends a BACNet Acknowledge Alarm service request
   * @param devid Destination device id
   * @param objid Destination object id
   * @param processId Acknowledging process id
   * @param state Event state to be acknowledged
   * @param timeStamp Time Stamp of the notified event transition. Used as a discriminator.
   * @param source Source message from the notification. Used as an additional discriminator.
   * @param timeOfAck ack timestamp
   * @param encoding Character set of the source string
   * @throws CommException
   */
  public synchronized void acknowledgeAlarm( int devid, int objid, int processId, int state, CJTimeStamp timeStamp, String source, CJTimeStamp timeOfAck, byte encoding ) throws CommException {
    // The packet is built with the object id only for dead-list bookkeeping; the target object is
    // encoded again in context 1.
    BACnetPacket p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );
    
    p.writeByte( (byte)0 );    // Acknowledge Alarm
    p.encodeUnsigned( 0, processId );
    p.encodeObjectId( 1, objid );
    p.encodeEnumerated( 2, state );
    p.encodeOpen( 3 );
    // Both timestamps are wrapped in their own opened contexts and encoded under tag 2, the
    // date-time form.
    p.encodeDateTime( 2, timeStamp );
    p.encodeClose( 3 );
    p.encodeCharacterString( 4, source, encoding );
    p.encodeOpen( 5 );
    p.encodeDateTime( 2, timeOfAck );
    p.encodeClose( 5 );
    this.confirmedRequestHelper(p);
  }
  
  /**
   * ReinitializeDevice Service
   * Sends a BACNet ReinitializeDevice service request
   * @param devid Destination device id
   * @param state Reinitialized State of Device
   * @param password Optional password
   * @return Status of operation
   * @throws CommException
   */
  public synchronized boolean reinitializeDevice( int devid, int state, String password ) throws CommException {
    if(trace.detail)
      trace.info( "reinitializeDevice: " + BACnetDebug.tsObjid( devid) );
    reinitializeDeviceHelper( devid, state, password );
    return true;
  }
  
  /**
   * ConfirmedPrivateTransfer Service
   * Sends a BACnet ConfirmedPrivateTransfer service request
   * @param devid Destination device id
   * @param serviceNumber Private service number
   * @param buf Service Parameters
   * @param confirmed boolean to specify confirmed or unconfirmed message
   * @return Returning result in a Buffer or null if unconfirmed
   * @throws CommException
   */
  public synchronized Buffer confirmedPrivateTransfer( int devid, int serviceNumber, Buffer buf, boolean confirmed ) throws CommException {
    if(trace.detail)
      trace.info( "privateTransfer: " + BACnetDebug.tsObjid( devid) + " serviceNumber: " + serviceNumber );
    // The vendor id sent is this device's own, and the reply is checked against it below.
    int vendorID = myDevice.getVendorIdentifier();
    BACnetPacket p = new BACnetPacket( devid, devid);
    this.setPacketAddressing(p, devid);    
    if (confirmed) {
      p.writeByte( (byte)18 );    // Confirmed Private Transfer
    }else{
      p.writeByte( (byte)4 );     // Unconfirmed Private Transfer
    }
    p.encodeUnsigned( 0, vendorID );
    p.encodeUnsigned( 1, serviceNumber );
    p.encodeOpen( 2 );
    p.putBuffer( buf );
    p.encodeClose( 2 );
    
    if (confirmed){
      BACnetPacket returnP = null;
      IPTServiceConsumer ptsc = myDevice.findConsumer(serviceNumber);
      // Skip the dead list when the registered consumer asks not to use it
      if (ptsc != null && ptsc.useDeadList() == false){
        returnP = confirmedRequestHelper(p, false);
      }else{
        returnP = confirmedRequestHelper(p, true);
      }
      
      // A reply naming a different vendor or service number is turned into an error instead of
      // being returned.
      int returnVendorID = returnP.decodeUnsigned( 0 );
      if (returnVendorID != vendorID){
        throw new BACnetException((short)26121, "Vendor not recognized for Cache information");
      }
      int returnServiceNum = returnP.decodeUnsigned( 1 );
      if (returnServiceNum != serviceNumber){
        throw new BACnetException((short)26121, "Service number not what expected");
      }
      
      // The returned buffer starts inside the result block of context 2.
      returnP.decodeOpen(2);
      Buffer returnBuffer =  returnP.getBuffer();
      
      return returnBuffer;
    }else{
      myProtocol.getAppLayer().sendUnconfirmed(p);
      return null;
    }
  }
 
  /**
   *  Create File Object
   *  Create a file object on a remote device 
   * @param devid Destination device id
   * @param objid Destination object id, objid should be a value of -1 if this is unspecified
   * @param fileSize File size, must be specified
   * @param name File name, must be specified
   * @return Response contents as a Buffer
   * @throws CommException
   */
  public synchronized Buffer createFileObject( int devid, int objid, int fileSize, String name ) throws CommException {
    if ( trace.detail )
      trace.info( "createFileObject: " + BACnetDebug.tsObjid( objid ) );
    if ( objid == -1 ) {
      // With objid -1, the request gives only object type 10 with instance -1, so
      // createObjectStart sends a type instead of a full object id and the device chooses the
      // instance.
      objid = BACnet.makeObjid( 10, -1 );    // file object type
    }
    BACnetPacket p = createObjectStart( devid, objid );
    p.encodeOpen( 1 );
    // The file size goes out as a string turned into type 2, unsigned, and the name as type 7,
    // character string.
    addPropertyValue( p, 42, -1, String.valueOf( fileSize ), 2, -1 );    // file size, unsigned
    addPropertyValue( p, 77, -1, name, 7, -1 );    // object name, character string
    p.encodeClose( 1 );
    p = confirmedRequestHelper( p );
    return p.getBuffer();
  }
  
  /** 
   * Delete Object
   * Delete an object on a remote device 
   * @param devid Destination device id
   * @param objid Destination object id
   * @throws CommException
   */
  public synchronized void deleteObject( int devid, int objid ) throws CommException {
    if(trace.detail)
      trace.info( "deleteObject: " + BACnetDebug.tsObjid( devid) + " " + BACnetDebug.tsObjid( objid ) );
    deleteObjectHelper( devid, objid );
  }
  
  /** 
   * Add Address Binding
   * Add an address binding
   * @param devid Destination device id
   * @param net Network number
   * @param mac MAC address
   */
  public synchronized void addAddressBinding( int devid, int net, byte[] mac )  {
    if(trace.detail)
      trace.info( "addAddressBinding: " + BACnetDebug.tsObjid( devid) );
    // Bindings on our own network are stored with network 0, so they are seen as local and never
    // sent through a router.
    if( net == myNetwork ) net = 0;     //force it to be a simple local address
    BACnetAddress newAddress = new BACnetAddress( net, mac );
    BACnetAddressBinding newBinding = new BACnetAddressBinding( devid, newAddress ); 

    myDevice.addAddressBinding( newBinding, false );
  }
  
  /** 
   * Add Network Binding
   * Add a network binding /port binding
   * @param net Network number
   * @param mac MAC address
   */
  public synchronized void addNetworkBinding( int net, byte[] mac )  {
    int status = 0;
    int performance = 0 ;
    if(trace.detail)
      trace.info( "addNetBinding: " + net );
    // No router binding is stored for our own network, since it is reached directly.
    if( net == myNetwork )
      return;
    BACnetRouterAddress newAddress = new BACnetRouterAddress( net, mac, status, performance );
    myDevice.addNetBinding( newAddress, false );
  }
  
  /**
   * Time Synchronization Service
   * Sends a BACnet Time Sync Service Request
   * @param devid Destination device id, if devid equals -1 then we perform a global time synch
   * @param timestamp TimeStamp to use
   * @throws CommException
   */
  public synchronized void sendTimeSynchronization( int devid, CJTimeStamp timestamp ) throws CommException 
  {
    BACnetPacket p = new BACnetPacket();
    
    if (devid != -1) {
      this.setPacketAddressing( p, devid );
    } else {
      // Network 65535 is the global broadcast network, so every device hears the time sync.
      p.setDestinationAddress( new BACnetAddress( 65535, null));    // global broadcast
    }
    
    this.sendTimeSynchronizationHelper( p, timestamp );
  }
  
  /**
   * Time Synchronization Service
   * Sends a BACnet Time Sync Service Request
   * @param net Destination network number
   * @param mac Destination MAC address
   * @param timestamp TimeStamp to use
   * @throws CommException
   */
  public synchronized void sendTimeSynchronization( int net, byte[] mac, CJTimeStamp timestamp ) throws CommException 
  {
    BACnetPacket p = new BACnetPacket();
    p.setDestinationAddress( new BACnetAddress( net, mac ) );
    // Remote networks are reached through a router
    if( net != 0 && net != ((BACnetAddress)myProtocol.getDataLink().getAddress()).getNetwork()) {
      p.setDLDestinationAddress( this.getRouterAddress( net, -1 ));
    }
    
    this.sendTimeSynchronizationHelper( p, timestamp );
  }
  
  /**
   *  Who Is Service
   * Use this to send a BACNet Who is service request to a device id or range
   * @param network Destination network number, if network equals -1 we perform a global Who is
   * @param devidLow The low limit that device object ids must fall within to respond to this who is
   * @param devidHigh The high limit that device object ids must fall within to respond to this who is
   */
  public  void sendWhoIs( int network, int devidLow, int devidHigh ) {
    if(trace.detail)
      trace.info( "sendWhoIs("+ BACnet.getObjidInstance(devidLow)+","+ BACnet.getObjidInstance(devidHigh)+")" );
    
    BACnetPacket p = new BACnetPacket();
    if (network == -1) {
      p.setDestinationAddress( new BACnetAddress( 65535, null ) );
    } else {
      p.setDestinationAddress( new BACnetAddress( network, null ) );
    }

    try {
      // With devidLow -1 the range is left out, which makes the Who-Is unbounded; otherwise only
      // the instance parts of the ids are sent.
      if( devidLow != -1 ) {
        p.encodeUnsigned( 0, BACnet.getObjidInstance(devidLow) );
        p.encodeUnsigned( 1, BACnet.getObjidInstance(devidHigh) );
      }
  
      // The service byte is written as a header after the range is encoded, so it ends up in front
      // of the parameters.
      p.writeHeaderByte( (byte)8 );    // Who-Is
      myProtocol.getAppLayer().sendUnconfirmed(p);

    } catch( CommException e ) {
    }

  }
  
  /** 
   * Who Is Router to Network
   * Use this to send out a BACNet Who Is Router To Network broadcast
   * @param network Destination network number
   */
  public void sendWhoIsRouter (int network){
    myProtocol.getNetLayer().sendWhoIsRouter(network);
  }
  
  public void testSendWhoHas( int devidLow, int devidHigh, String name ) {
     sendWhoHasByName( devidLow, devidHigh, name );
  }
  
   public void testSendWhoIs( int devidLow, int devidHigh ) {
     sendWhoIs( -1, devidLow, devidHigh );
   }

  public void testSendPacket( int devid, int objid, Buffer buffer ) throws CommException {
     BACnetPacket p = new BACnetPacket( devid, objid);
     this.setPacketAddressing( p, devid );    
     
     p.putBuffer( buffer );
     
     this.confirmedRequestHelper( p );
  }
  
  public void deviceCommandControl( int devid, int objid, boolean enabled, int timeout, String password ) throws CommException {

    BACnetPacket p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );    
    
    p.writeByte( (byte)17 );    // Device Communication Control
    // A timeout of zero or less leaves the duration out; an empty password is not sent, and a null
    // password throws.
    if (timeout > 0) p.encodeUnsigned( 0, timeout );
    // Enabled is sent as 0 and disabled as 1.
    p.encodeEnumerated( 1, (enabled == true)?0:1 );
    if (password.length() >0) p.encodeCharacterString(2,password, (byte)0);
    
    this.confirmedRequestHelper( p );
  }
  
  /**
   * Add List Element Service
   * Sends a BACnet Add List Element service request
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Property id of the reference property
   * @param index Array index, use -1 if not needed
   * @param buf Reference list object ids
   * @throws CommException
   */
  public void addListElement( int devid, int objid, int propid, int index, Buffer buf ) throws CommException {

    BACnetPacket p = aleHelperStart( devid, objid, propid, index );
    p.putBuffer( buf );
    // The helper opens context 3 and the caller's buffer goes inside it, so the close has to
    // follow the buffer.
    p.encodeClose( 3 );
    this.confirmedRequestHelper( p );
  }
  
  /**
   * Remove List Element Service
   * Sends a BACnet Remove List Element service request
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Property id of the reference property
   * @param index Array index, use -1 if not needed
   * @param buf Reference list object ids
   * @throws CommException
   */
  public void removeListElement( int devid, int objid, int propid, int index, Buffer buf ) throws CommException {
    BACnetPacket p = rleHelperStart( devid, objid, propid, index );
    p.putBuffer( buf );
    p.encodeClose( 3 );
    this.confirmedRequestHelper( p );
  }
  
  /**
   * Write Property Multiple Service
   * Sends a BACnet Write Property Multiple service request
   * @param devid Destination device id
   * @param valuePairs List of BACnetPropertyContainer objects
   * @throws CommException
   */
  public  void writePropertyMultiple( int devid, List valuePairs ) throws CommException {

    BACnetPacket p;
    
    p = wpmHelperStart( devid );
    
    Iterator iter = valuePairs.iterator();
    
    while ( iter.hasNext() ) {
      BACnetPropertyContainer vp = (BACnetPropertyContainer)iter.next();
      p.encodeObjectId( 0, vp.getObjid() );
      p.encodeOpen( 1 );
      propertyValueHelper( p, vp.getPropertyId(), vp.getIndex(), vp.getPriority(), vp.getBuffer() );
      p.encodeClose( 1 );
    }
    this.confirmedRequestHelper( p );
  }
  
  public Buffer readPropertyMultiple( int devid, List properties ) throws CommException {

    BACnetPacket p;
    
    p = rpmHelperStart( devid );
    
    Iterator iter = properties.iterator();
    
    while ( iter.hasNext() ) {
      BACnetPropertyContainer vp = (BACnetPropertyContainer)iter.next();
      p.encodeObjectId( 0, vp.getObjid() );
      p.encodeOpen( 1 );
      // Each read reference holds the property id and an optional array index; rpmHelperEndObject
      // is not used here, since the loop closes context 1 itself.
      this.rpmHelperAddPropertyReference( p, vp.getPropertyId(), vp.getIndex() );
      p.encodeClose( 1 );
    }
    
    BACnetPacket response = confirmedRequestHelper( p );

    return response.getBuffer();
  }
  
  /****************************  Private Helper Methods  ************************************/
  
  /**
   * Confirmed Request Helper
   * Sends the packet and receives a response, using the dead list.
   * @param p
   * @return Received packet
   * @throws CommException 
   */
  private BACnetPacket confirmedRequestHelper( BACnetPacket p ) throws CommException {
    return confirmedRequestHelper(p, true);
  }
  
  /**
   * Confirmed Request Helper
   * Sends the packet with retries and receives a response.
   * Error, reject and abort responses are turned into exceptions here,
   * and devices or objects that fail are put in the dead list.
   * @param p
   * @param useDeadList boolean to turn on or off the checks of the dead list for this communication
   * @return Received packet
   * @throws CommException 
   */
  private BACnetPacket confirmedRequestHelper( BACnetPacket p, boolean useDeadList ) throws CommException {


    // The service choice is peeked before sending so that Simple and Complex ACKs can be matched
    // against it; the packet cursor is not advanced, so the byte is still sent as part of the
    // request.
    byte sentServiceChoice = p.peekByte();
    
    int  saveDevid = p.getDevid();
    int  saveObjid = p.getObjid();

    BACnetPacket answer = null;
    int i;

    // When getClientRetries() returns zero or less, nothing is sent and the method goes straight
    // to the no-response path below.
    for( i=0; i< myProtocol.getClientRetries(); i++ ) {
      // A clone is sent on every attempt so each retry starts from the unconsumed request; sending
      // p itself would leave its cursor moved after the first try.
      answer = (BACnetPacket) myProtocol.getAppLayer().sendConfirmed( (BACnetPacket)p.clone() );
      if( answer != null ) break;
      if(trace.general) {
        trace.info( "Retry " + i + " for request " + BACnetDebug.tsConfServiceChoice(sentServiceChoice) );
      }
      myProtocol.getStatGroup().updateRetries();
    }
    
    if( answer == null ) {
      CommException ex = new CommNoResponseException( "No response in " + myProtocol.getClientRetries() + " attempts at " + myProtocol.getConfirmedRequestTimeout() + " millis. --- Adjust <" +
                        myProtocol.confirmedRequestTimeout + "> tuning parameter to wait longer. --- " );
      // A device that never answers is put in the dead list whole, together with any networks the
      // router cache lists for it, unless the caller turned the dead list off.
      if( useDeadList )
        this.addDeviceToDeadList( saveDevid, ex );
      throw ex;
    }
    
    switch( answer.receivedPduType ) {
  
      case 32:    // Simple ACK
        if( answer.readByte() != sentServiceChoice )
          throw new BACnetException( (short)26370 );
        return answer;
    
      case 48:    // Complex ACK
        if( answer.readByte() != sentServiceChoice )
          throw new BACnetException( (short)26370 );
        return answer;
  
      case 80: {  // Error
        short reason;
        CommException ex;
        
        // The byte after the Error PDU type is the service choice, which decides how the error
        // body is laid out.
        switch( answer.readByte() ) {
          case 0:
          case 2:
          case 6:
          case 7:
          case 11:
          case 12:
          case 14:
          case 15:
          case 17:
          case 20:
          case 26:
            // These services answer with a bare error class and code, so the error is decoded
            // without a context tag.
            reason = answer.decodeError( -1 );
            ex = new BACnetException( reason );
            //  Error class 1 marks the object dead, except for error code 32
            if( (byte)(reason >> 8) == 1 && (reason & 0xff) != 32 && deadList != null && useDeadList ) {
              if( trace.detail ) {
                trace.info("Put dead object in list");
              }
              // Only the object is marked, keyed by device and object id, and it stays dead for
              // the dead-list timeout.
              deadList.putDeviceObject( saveDevid, saveObjid, timeout, ex );
            }
            throw ex;
            
          case 8:     // Add List Element
          case 9: {   // Remove List Element
            // List element errors carry the error in context 0 and the first failing element
            // number in context 1.
            reason = answer.decodeError( 0 );
            int element = answer.decodeUnsigned( 1 );
            
            throw new BACnetException( reason, -1,-1,-1,element);
          }
            
          case 10: {  // Create Object
            reason = answer.decodeError( 0 );
            int firstFailed = answer.decodeUnsigned( 1 );
            
            ex = new BACnetException( reason );
            if( trace.detail)
              trace.info("Failed Create Object: " + reason + " - " + firstFailed);
            // Unlike the generic case, any class 1 error here marks the object dead, code 32
            // included.
            if( (byte)(reason >> 8) == 1 && deadList != null && useDeadList ) {
              if( trace.detail ) {
                trace.info("Put dead object in list");
              }
              deadList.putDeviceObject( saveDevid, saveObjid, timeout, ex );
            }
            throw ex;
          }
            
          case 16: {  // Write Property Multiple
            reason = answer.decodeError( 0 );
            // The failing property reference sits in an opened context 1; its array index is
            // optional, so -1 is used when context 2 is absent.
            answer.decodeOpen( 1 );
            int objid = answer.decodeObjectId( 0 );
            int propid = answer.decodeEnumerated( 1 );
            int index = answer.isContext( 2 ) ? answer.decodeUnsigned( 2 ) : -1;
            answer.decodeClose( 1 );
            throw new BACnetException( reason, objid, propid, index, -1 );
          }
            
          case 18: {  // Confirmed Private Transfer
            reason = answer.decodeError( 0 );
            int vendId = answer.decodeUnsigned( 1 );
            int serviceNumber = answer.decodeUnsigned( 2 );
            ex = new BACnetException( reason, "Confirmed private transfer failure: " + vendId + "," + serviceNumber );
            if( trace.general ) {
              trace.error("Confirmed Private Transfer Error reason=" + reason);
            }
            // As with Create Object, any class 1 error marks the object dead when the dead list is
            // in use.
            if( (byte)(reason >> 8) == 1 && deadList != null && useDeadList ) {
              if( trace.detail ) {
                trace.info("Put dead object in list");
              }
              deadList.putDeviceObject( saveDevid, saveObjid, timeout, ex );
            }
            throw ex;
          }
            
          default:
            throw new BACnetException( (short)26368 );
        }
      }
        
      case 96:    // Reject
        // Reject and Abort codes go into the low byte of a fixed high byte, so abort reason 5
        // becomes 0x6505.
        throw new BACnetException( (short)(0x6600 | answer.readByte()) );
        
      case 112:   // Abort
        throw new BACnetException( (short)(0x6500 | answer.readByte()) );
    
      default:
        throw new BACnetException( (short)26370 );
        
    }
  }
  
  /**
   * Read Property Helper
   * All in one read property
   * @param devid
   * @param objid
   * @param propid
   * @param index
   * @return Cursor positioned at contents below the Context 3
   * @throws CommException
   * @see readProperty
   */
  private BACnetPacket readPropertyHelper( int devid, int objid, int propid, int index ) throws CommException {
    BACnetPacket p;

    p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)12 );    // Read Property
    p.encodeObjectId( 0, objid );
    p.encodeUnsigned( 1, propid );
    if( index != -1 )
      p.encodeUnsigned( 2, index );
    
    if(trace.verbose) trace.info("readPropertyHelper for "+devid+":"+objid);
    
    p = confirmedRequestHelper( p );

    p.skipContext( 0 );  //  Read Property Objid
    p.skipContext( 1 );  //  Read Property Propid
    if( index != -1 )
      p.skipContext( 2 );
    // The cursor is left inside context 3, so the caller reads the value itself and not the echoed
    // object and property ids.
    p.decodeOpen( 3 );

    return p;
  }
  
  /**
   * Write Property Helper
   * Starts a Write property request
   * @param devid
   * @param objid
   * @param propid
   * @param index
   * @return Packet with Context 3 opened for the value
   * @throws CommException
   * @see writeProperty
   */
  private BACnetPacket writePropertyHelperStart( int devid, int objid, int propid, int index ) throws CommException {
    BACnetPacket p;

    p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)15 );    // Write Property
    p.encodeObjectId( 0, objid );
    p.encodeUnsigned( 1, propid );
    if( index != -1 )
      p.encodeUnsigned( 2, index );
    p.encodeOpen( 3 );
    
    return p;
  }
  
  /**
   * Write Property Helper
   * Finishes and sends a Write property request
   * @param p
   * @param priority
   * @throws CommException
   * @see writeProperty
   */
  private void writePropertyHelperEnd( BACnetPacket p, int priority ) throws CommException {
    p.encodeClose( 3 );
    // Priority -1 leaves out context 4, so the device applies its own default.
    if( priority != -1 )
      p.encodeUnsigned( 4, priority );
    this.confirmedRequestHelper( p );
  }
  
  /**
   * AtomicReadFileHelper, its all inclusive 
   * @param devid Destination device id
   * @param objid Destination object id
   * @param method 1 = Stream, 0 = Record
   * @param start
   * @param count
   * @return The response packet of the Atomic Read File request
   * @throws CommException 
   */
  private BACnetPacket AtomicReadFileHelper( int devid, int objid, int method, int start,  int count ) throws CommException {
   BACnetPacket p;
    
   p = new BACnetPacket( devid, objid);
   this.setPacketAddressing( p, devid );
   p.writeByte( (byte)6 );    // Atomic Read File
   p.encodeObjectId( -1, objid );
   // Any method other than 0 or 1 sends the object id with no access block.
   if (method == 1){
     p.encodeOpen( 0 );
     p.encodeInteger( -1, start );
     p.encodeUnsigned( -1, count );
     p.encodeClose( 0 );
   }
   if (method == 0){
     p.encodeOpen( 1 );
     p.encodeInteger( -1, start );
     p.encodeUnsigned( -1, count );
     p.encodeClose( 1 );
   }
   p = confirmedRequestHelper( p );

   return p;
 }
  
 
  private BACnetPacket writeAtomicFileHelperStart( int devid, int objid, int method, int start,  int count ) throws CommException {
     BACnetPacket p;
      
     p = new BACnetPacket( devid, objid);
     this.setPacketAddressing( p, devid );
     p.writeByte( (byte)7 );    // Atomic Write File
     p.encodeObjectId( -1, objid );
     if (method == 1){
       p.encodeOpen( 0 );
       p.encodeInteger( -1, start );
     }
     if (method == 0){
       p.encodeOpen( 1 );
       p.encodeInteger( -1, start );
       p.encodeUnsigned( -1, count );
     }
     return p;
   }
  
  private BACnetPacket writeAtomicFileHelperEnd( BACnetPacket p, int method) throws CommException {
      
    if (method == 1){
      p.encodeClose( 0 );
      }
    if (method == 0){
      p.encodeClose( 1 );
      }
     p = confirmedRequestHelper( p );

    return p;
  }
  
  /**
   * Read Range Helper start
   * Start a Read Range request
   * @param devid Destination device id
   * @param objid Destination object id
   * @param propid Property id
   * @param index Array index if needed, -1 if not
   * @return BACnetPacket p, the request packet.
   * @throws CommException 
   */
  private BACnetPacket readRangeHelperStart( int devid, int objid, int propid, int index ) throws CommException {
    BACnetPacket p;
    
    p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)26 );    // Read Range
    p.encodeObjectId( 0, objid );
    p.encodeUnsigned( 1, propid );
    if( index != -1 )
      p.encodeUnsigned( 2, index );

    return p;
  }
  
  /**
   * Read Range Helper end
   * Finish a Read Range request
   * @param p The sent packet
   * @return Packet contents, cursor positioned after the object and property ids
   * @throws CommException 
   */
  private BACnetPacket readRangeHelperEnd( BACnetPacket p ) throws CommException {
    p = confirmedRequestHelper( p );
    p.skipContext( 0 );  //  Objid
    p.skipContext( 1 );  //  Propid
    return p;
  }
  
  /**
   * Reinitialize Device Helper
   * Two application parameters: reinitialized state of device and password
   * @param devid Destination device id
   * @param state Reinitialized state of device
   * @param password Optional
   * @return Response packet.
   * @throws CommException
   */
  private BACnetPacket reinitializeDeviceHelper( int devid, int state, String password ) throws CommException {
    BACnetPacket p;
    
    // No object is named, so -1 is passed as the object id for dead-list bookkeeping.
    p = new BACnetPacket( devid, -1);
    this.setPacketAddressing( p, devid );
    p.writeByte( (byte)20 );    // Reinitialize Device
    p.encodeEnumerated( 0,state );
    // An empty password is left out; a null password throws.
    if (password.length() >0) p.encodeCharacterString(1,password, (byte)0);
    p = confirmedRequestHelper( p );
    
    return p;
  }
  
  /**
   * Create Object start
   * Create an object on a remote device
   * @param devid Destination device id
   * @param objid Destination object id
   * @return The request packet
   * @throws CommException 
   */
  private BACnetPacket createObjectStart( int devid, int objid) throws CommException {
    BACnetPacket p;
    
    p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );
    p.writeByte( (byte)10 );    // Create Object
    int objInstance = BACnet.getObjidInstance( objid );
    int objType = BACnet.getObjidType( objid );
    p.encodeOpen( 0 );
    // An instance of -1 means only the type is known, so context 0 carries the type and the device
    // assigns the instance.
    if (objInstance == -1){
      p.encodeEnumerated( 0, objType );
    }else{
      p.encodeObjectId( 1, objid );
    }
    p.encodeClose( 0 );
    return p;
  }
  
  /**
   * Delete Object helper
   * Delete an object on a remote device
   * @param devid Destination device id
   * @param objid Destination object id
   * @return The response packet
   * @throws CommException 
   */
  private BACnetPacket deleteObjectHelper( int devid, int objid) throws CommException 
  {
    BACnetPacket p;
    
    p = new BACnetPacket( devid, objid);
    this.setPacketAddressing( p, devid );
    p.writeByte( (byte)11 );    // Delete Object
    p.encodeObjectId( -1, objid );
    p = confirmedRequestHelper( p );

    return p;
  }


  /**
   * Send Time Synchronization Helper
   * Sends a BACNet Time Synchronization service request
   * @param p
   * @param timestamp
   * @throws CommException
   */
  private synchronized void sendTimeSynchronizationHelper( BACnetPacket p, CJTimeStamp timestamp ) throws CommException 
  {
    p.writeByte( (byte)6 );    // Time Synchronization
    p.encodeDateTime( -1, timestamp );
    
    myProtocol.getAppLayer().sendUnconfirmed(p);
  }
  
  /**
   * AddPropertyValue
   * Add a property, value pair to a packet
   * @throws CommException 
   */
  private void addPropertyValue( BACnetPacket p, int propid, int index, String value, int datatype, int priority ) throws CommException {
    p.encodeUnsigned( 0, propid );
    if( index != -1 ) 
      p.encodeUnsigned( 1, index );
    p.encodeOpen( 2 );
    // The value text is encoded according to the datatype number, for example 2 for unsigned and 7
    // for character string.
    p.encodeAnyFromString( -1, value, datatype );
    p.encodeClose( 2 );
    if( priority != -1 )
      p.encodeUnsigned( 3, priority );
  }
  
  private BACnetPacket rpmHelperStart( int devid ) throws CommException {
    BACnetPacket p;
    p = new BACnetPacket( devid, -1);
    p.destinationDevid = devid;
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)14 );    // Read Property Multiple
    return p;
  }
  
  private void rpmHelperAddPropertyReference(BACnetPacket p, int propid, int index) throws CommException {
    p.encodeUnsigned( 0, propid );
    if ( index != -1 )
      p.encodeUnsigned( 1, index );
  }
  
  private void rpmHelperEndObject(BACnetPacket p) throws CommException {
    p.encodeClose( 1 );
  }
  
  private BACnetPacket wpmHelperStart( int devid ) throws CommException {
    BACnetPacket p;
    p = new BACnetPacket( devid, -1);
    p.destinationDevid = devid;
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)16 );    // Write Property Multiple
    return p;
  }

  private void propertyValueHelper( BACnetPacket p, int propid, int index, int priority, Buffer value ) throws CommException {
    p.encodeEnumerated( 0, propid );
    if( index != -1 )
      p.encodeUnsigned( 1, index );
    p.encodeOpen( 2 );
    p.putBuffer( value );
    
    p.encodeClose( 2 );
    if( priority != -1 )
      p.encodeUnsigned( 3, priority );
    
  }
  
  private BACnetPacket aleHelperStart( int devid, int objid, int propid, int index ) throws CommException {
    BACnetPacket p;
    p = new BACnetPacket( devid, objid);
    p.destinationDevid = devid;
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)8 );    // Add List Element
    p.encodeObjectId( 0, objid );
    p.encodeEnumerated( 1, propid );
    if( index != -1 )
      p.encodeUnsigned( 2, index );
    p.encodeOpen( 3 );
    return p;
  }
  
  private BACnetPacket rleHelperStart( int devid, int objid, int propid, int index ) throws CommException {
    BACnetPacket p;
    p = new BACnetPacket( devid, objid);
    p.destinationDevid = devid;
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)9 );    // Remove List Element
    p.encodeObjectId( 0, objid );
    p.encodeEnumerated( 1, propid );
    if( index != -1 )
      p.encodeUnsigned( 2, index );
    p.encodeOpen( 3 );
    return p;
  }

  /**
   * getDestinationAddress
   * 
   * Called before sending a confirmed request like WriteProperty, ReadProperty, etc.
   * Checks the cached device id bindings; if none is found a Who-Is is issued
   * and we wait for the binding until the confirmed request timeout.
   * 
   * The method may wait for the Who-Is response so be very careful about locks
   * 
   * @param devid
   * @return The address binding of the device
   * @throws CommException 
   */
  private BACnetAddressBinding getDestinationAddress( int devid ) throws CommException {
    
    //First check the device-table
    BACnetAddressBinding binding = myDevice.getAddressBinding(devid, 0);
    if( binding != null ) 
      return binding;
    
    // Only the caller that registers first sends the Who-Is; other threads waiting for the same
    // device share that broadcast and just wait for the binding.
    if ( myDevice.registerPendingWhoIs( devid ) ) {
      this.sendWhoIs( -1, devid, devid );
    }
    
    
    try {
      CommTimer t = new CommTimer();
      
      int timeout = myProtocol.getConfirmedRequestTimeout();
      
      if( trace.detail ) {
        trace.info("Timeout is " + timeout );
      }
      while (true) {
        //  Check the elapsed time on every pass, since each wait may end early
        if( t.elapsed() >= timeout ) {
          CommException ex = new CommNoResponseException("No response to WHO-IS. --- Modify <" + myProtocol.confirmedRequestTimeout
                                        + "> tuning parameter. --- ");
          // A device that does not answer Who-Is in time is put in the dead list the same way a
          // device that never answers a confirmed request is.
          this.addDeviceToDeadList( devid, ex );
          throw ex;
        }
        // The wait passed here is the timeout turned from milliseconds into whole seconds, so 3000
        // ms gives 3; a timeout under 1000 ms gives 0 and the loop only polls.
        binding = myDevice.getAddressBinding(devid, (int)(timeout/1000));
        if( binding != null ) 
          return binding;
      }
    } finally {
      // The pending Who-Is is unregistered on every exit, whether a binding is found, the wait
      // times out or an exception is thrown, so a later request can send a new Who-Is.
      myDevice.unregisterPendingWhoIs(devid);
    }
  }
  
  /**
   * sendWhoHasByName
   * Use this to send a BACNet Who Has service request to a device id or range
   * @param devidLow The low limit that device object ids must fall within to respond to this who has
   * @param devidHigh The high limit that device object ids must fall within to respond to this who has
   * @param name Object name
   */
  private void sendWhoHasByName( int devidLow, int devidHigh, String name ) { 

    BACnetPacket p = new BACnetPacket();
    p.setDestinationAddress( new BACnetAddress( 65535, null ) );
    
    try {
      if( devidLow != -1 ) {
        p.encodeObjectId( 0, devidLow );
        p.encodeObjectId( 1, devidHigh );
      }
      // The object name is sent in context 3; the ids go as full object ids, unlike Who-Is, which
      // sends only the instances.
      p.encodeCharacterString( 3, name, (byte)0 );
      
      p.writeHeaderByte( (byte)7 );    // Who-Has
      myProtocol.getAppLayer().sendUnconfirmed(p);
    } catch( CommException e ) {
    }
    
  }
  
  /** 
   * sendIAmBroadcast
   * @param devid
   */
  public void sendIAmBroadcast( int devid ) {
    BACnetPacket p = new BACnetPacket();
    p.setDestinationAddress(new BACnetAddress( 65535, null ));
    try {
      myDevice.sendIAmResponse( p, myProtocol.getAppLayer() );
    } catch( CommException e ) {
      if(trace.general) trace.error( "Sending IAM response failed" );
    }
  }
  
  /**
   * Creates a packet sized for the destination device's max APDU
   * and addressed to that device.
   * @throws CommException 
   */
  private BACnetPacket getNewPacket( int devid, int objid ) throws CommException {
    BACnetPacket p;
    BACnetAddressBinding binding = this.getDestinationAddress( devid );
    
    // This packet is sized for the device's max APDU instead of having the limit set on it, as
    // setPacketAddressing does.
    p = BACnetPacket.createApduPacket( binding.getMaxApdu() );
    p.setDestinationAddress( binding.address );
    p.setSegSupported( binding.getSegSupport() );

    int destinationNetwork = ((BACnetAddress)p.getDestinationAddress()).getNetwork();
    //  If address has a non-local destination, check for network binding (for router)
    if( destinationNetwork != 0 && destinationNetwork != ((BACnetAddress)myProtocol.getDataLink().getAddress()).getNetwork() ) {
      p.setDLDestinationAddress( this.getRouterAddress(
          ((BACnetAddress)p.getDestinationAddress()).getNetwork(), devid ) );
    }

    return p;
  }
  
  /**
   * Looking up the binding may send Who-Is and wait, and a remote network may also need a router
   * found.
   */
  private void setPacketAddressing( BACnetPacket p, int devid ) throws CommException {
    BACnetAddressBinding binding = this.getDestinationAddress( devid );

    p.setDestinationAddress( binding.address );
    p.setMaxAPDU( binding.getMaxApdu() );
    p.setSegSupported( binding.getSegSupport() );

    int destinationNetwork = ((BACnetAddress)p.getDestinationAddress()).getNetwork();
    //  If address has a non-local destination, check for network binding (for router)
    if( destinationNetwork != 0 && destinationNetwork != ((BACnetAddress)myProtocol.getDataLink().getAddress()).getNetwork() ) {
      p.setDLDestinationAddress( this.getRouterAddress(((BACnetAddress)p.getDestinationAddress()).getNetwork(), devid ) );
    }
  }

  /** 
   * getRouterAddress
   * 
   * Use this to get the address of a router off which a network is reachable
   * 
   * @param network
   * @param devid Device put in the dead list if no router answers
   * @return The router address
   * @throws CommException 
   */
  private BACnetRouterAddress getRouterAddress( int network, int devid ) throws CommException {
    
    //First check the device-table
    BACnetRouterAddress routerAddress = myDevice.getNetBinding( network, 0 );
    if( routerAddress != null )
      return routerAddress;
    
    // As with Who-Is, only the first caller for a network sends Who-Is-Router; the rest wait on
    // the same pending entry.
    if ( myDevice.registerPendingWhoIsRouter(network) ) {
      myProtocol.getNetLayer().sendWhoIsRouter( network );
    }
    
    
    try {
      CommTimer t = new CommTimer();
      
      int timeout = myProtocol.getConfirmedRequestTimeout();
      
      while (true) {
        //  Check the elapsed time on every pass, since each wait may end early
        if( t.elapsed() >= timeout ) {
          CommException ex = new CommNoResponseException("No response to WHO-IS-ROUTER. --- Modify <" + myProtocol.confirmedRequestTimeout
                                        + "> tuning parameter. --- ");
          // The device that needed this router is marked dead; with devid -1, as the time sync
          // overload passes, the -1 goes to the dead list unchanged.
          this.addDeviceToDeadList( devid, ex );
          throw ex;
        }
        // Each pass waits with an argument of 10 for the net binding, while the loop ends on the
        // confirmed request timeout.
        routerAddress = myDevice.getNetBinding( network, 10);
        if( routerAddress != null ) 
          return routerAddress;
      }
    } finally {
      myDevice.unregisterPendingWhoIsRouter(network);
    }
  }
  
  public synchronized BACnetAddressBinding[] readAddressBindingListProperty( int devid, int objid, int propid, int index ) throws CommException {
    BACnetPacket p;
    p = readPropertyHelper( devid, objid, propid, index );
    int count=0;
    
    int cursor = p.getReadCursor();
    
    // count entries up to the closing tag, then rewind and decode them
    while( !p.isTagType( (byte)101 ) ) {
      p.decodeAddressBinding( -1 );
      count++;
    }
   p.setReadCursor( cursor );
    
    BACnetAddressBinding[] result = new BACnetAddressBinding[count];
    for( int i=0; i<count; i++ ) {
      result[i] = p.decodeAddressBinding( -1 );
    }
    return result;
  }
  
  public void clearExpired() {
    if( deadList == null ) {
      return;
    }
    // The dead list is cleared at most once per timeout period; with the default 30000 ms, calls
    // within 30 seconds of the last clearing do nothing.
    if( lastTimeClearedDeadList + timeout < CJIO.currentTimeMillis()) {  //clear at most once per timeout period
      deadList.clearExpired();
      lastTimeClearedDeadList = CJIO.currentTimeMillis();
    }
  }
  
  public DeviceObjectList getDeadList() {
    return deadList;
  }
  
  public void clearAllDead() {
    if( deadList != null )
      deadList.clear();
  }
  
  public List enumAllDead() {
    if( deadList != null )
      return deadList.getDeviceObjectList();
    return null;
  }
  
  //** Potentially add the device to the dead list
  private void addDeviceToDeadList(int devId, CommException ex) {
    if (deadList != null){
      deadList.putDevice( devId, timeout, ex );
      String deviceId = BACnet.intToString( devId );
      // Check if this device is in the router cache
      if (routerNetworkCache != null && routerNetworkCache.containsKey( deviceId )){
        List networks = (List)routerNetworkCache.get(deviceId);
        for (Iterator iter = networks.iterator(); iter.hasNext();) {
          // The cache values are lists of Integer network numbers, keyed by the device id as a
          // string, and each network is marked dead along with the device.
          int networkNumber = (Integer)iter.next();
          deadList.putNetwork( networkNumber, timeout, ex);
        }//for -- add the networks
      }//if
    }
  }

  public void setRouterCache(Map routerNetworkCache) {
    this.routerNetworkCache = routerNetworkCache;
  }
 
  public Buffer getEventInformation( int devid, int objid ) throws CommException
   {
    BACnetPacket p = new BACnetPacket( devid, devid);
    this.setPacketAddressing( p, devid );    
    p.writeByte( (byte)29 );    // Get Event Information
    
    // An objid of zero or less sends the request with no object, so the device reports events from
    // the start.
    if(objid > 0) p.encodeObjectId(0, objid);
    
    p = confirmedRequestHelper( p );
    return p.getBuffer();
   }
  
  public Buffer getEnrollmentSummary(int devid, Buffer buf) throws CommException {
    BACnetPacket p = new BACnetPacket(devid, devid);
    this.setPacketAddressing(p, devid);
    
    p.writeByte((byte)4);    // Get Enrollment Summary
    
    p.putBuffer(buf);
    
    p = confirmedRequestHelper(p);
    return p.getBuffer();
  }
  
  /**
   * bxmlRequest
   * Sends a prebuilt request buffer to a device, confirmed or unconfirmed
   *  
   * @param devid
   * @param buffer
   * @param confirmed
   * @return Response contents, or null if unconfirmed
   * @throws CommException
   */
  public Buffer bxmlRequest(int devid, Buffer buffer, boolean confirmed) throws CommException 
  {
    BACnetPacket p = new BACnetPacket(devid, devid);
    this.setPacketAddressing(p, devid);    
    
    p.putBuffer(buffer);
    
    if (confirmed){
      BACnetPacket response = confirmedRequestHelper(p);
      return response.getBuffer();      
    }else{
      myProtocol.getAppLayer().sendUnconfirmed(p);
      return null;
    }
  }
}
