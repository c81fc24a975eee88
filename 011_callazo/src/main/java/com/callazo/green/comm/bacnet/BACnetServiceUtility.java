package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a class that contains methods used by both the BACnetClientService
 * and the driver to talk to BACnet devices.
 */
public class BACnetServiceUtility
{
    /**
     * Read the passed in ObjectID and propertyID.  Puts up a request to get the
     * data, waits for completion and returns the result.
     * @param service
     * @param waittime
     * @param devID
     * @param objectID
     * @param propertyID
     * @param Arrayindex
     * @param logError
     * @return
     * @throws CJException
     */
    public static ASNBuffer readProperty(Service service, TuningParameter waittime, String devID, String objectID, short propertyID, int Arrayindex,boolean logError)
            throws CJException
    {
       // Request type 101 is used when errors should be logged and 100 when they should not; the
       // priority passed to every request in this class is 20.
       int requestType = BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_NOLOGERROR;
       if( logError ) requestType = BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE;
       // Priority -1 is passed because a read does not write at any priority level.
       BACnetPropertyContainer container = new BACnetPropertyContainer(devID, objectID, propertyID, Arrayindex,-1 );
       BACnetServiceRequest request = new BACnetServiceRequest(requestType, CJServiceRequest.PRIORITY_NORMAL, container, null);

       // Blocks until the request finishes or the wait time runs out; the result is then taken
       // from the container, which the service fills in.
       service.doSyncRequest(request, waittime);
       ASNBuffer buffer = (ASNBuffer)container.getBuffer();

       return buffer;
    }

    public static ASNBuffer readProperty(Service service,TuningParameter waittime, String devID, String objectID, short propertyID, int Arrayindex )
            throws CJException
    {
        // This overload always logs errors.
        return readProperty( service, waittime, devID, objectID, propertyID, Arrayindex, true );
    }


    /**
     * This wrapper builds the serviceRequest to call readProperty multiple on the BACnetClientService,
     * waits for it to complete and decodes the result found in the buffer of the first container.
     * @param service
     * @param waittime
     * @param rpmdata
     * @param useFallback
     * @param asRaw
     * @return
     * @exception CJException canbe thrown by the called methods or in the doSyncRequest method.
     */
    static public Map<Integer, Map<PropertyData, Object>>
    readPropertyMultiService(Service service, TuningParameter waittime,
                             List<BACnetMultiplePropertyContainer> rpmdata, boolean useFallback,
                             boolean asRaw)
            throws CJException
    {
        // Type 115 is the fallback variant of the read-property-multiple request and 114 the
        // normal one.
        int type = BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI;
        if ( useFallback )
            type = BACnetServiceRequest.TYPE_READ_PROPERTY_MULTI_FALLBACK;
        BACnetServiceRequest request =
                new BACnetServiceRequest(type, CJServiceRequest.PRIORITY_NORMAL, rpmdata, null);

        service.doSyncRequest(request, waittime);
        // Only the first container's buffer is decoded, so the whole result is expected there; an
        // empty list throws IndexOutOfBoundsException here.
        ASNBuffer buffer = (ASNBuffer)rpmdata.get(0).getBuffer();

        return decodeReadPropMultiResults(buffer, asRaw);
    }

    /**
     * Decodes the special property format of the original readPropertyMultiple request.
     * @param allBuffer bufffer containing the result from the read property multiple request.
     * @param asRaw boolean indicating that the result is in the same format that it was read from
     * the device (except for tag and length), i.e. we are just pulling the values apart and putting
     * them into a list sorted by Object ID and Property ID.
     * @return Map from object ID to a map of PropertyData objects mapped to the decoded values from the device.
     */
    public static Map<Integer, Map<PropertyData, Object>> decodeReadPropMultiResults(ASNBuffer allBuffer,
                                                                                     boolean asRaw)
            throws CommException
    {
        // LinkedHashMap keeps objects and properties in the order the device returned them.
        Map<Integer, Map<PropertyData,Object>> objMap = new LinkedHashMap<Integer, Map<PropertyData,Object>>();
        Map<PropertyData, Object> rval = null;
        // -1 marks "no object seen yet", so the first result always starts a new property map.
        int savedObjid = -1;
        int objid = -1;

        ReadPropertyMultipleResultIterator iter = new ReadPropertyMultipleResultIterator(allBuffer, true);
        while( iter.next() )
        {
            objid =  iter.getObjectIdentifier();
            int propid = iter.getPropertyIdentifier();
            int index = iter.getIndex();
            // Results for one object arrive together; a change of object ID closes the map for the
            // previous object.
            if (savedObjid != objid)
            {
                if( rval != null )
                {
                    // If the same object ID appeared earlier in the response, entries from the
                    // earlier map are merged into the new map. Where both maps hold a key, the
                    // earlier value is the one kept.
                    Map<PropertyData, Object> oldrval = objMap.put(savedObjid, rval);
                    if( oldrval != null )
                        rval.putAll(oldrval);
                }
                rval = new LinkedHashMap<PropertyData, Object>();
                savedObjid = objid;
            }
            // The third PropertyData argument is always -1 in decoded results.
            PropertyData item = new PropertyData( propid, index, -1 );

            try
            {
                ASNBuffer valBuffer = iter.getValueBuffer();
                if( asRaw )
                {
                    // This will just pull out the raw value and tag information of multiple
                    // data values
                    rval.put(item, valBuffer.getContextData(4));
                }
                else
                {
                    // Decode every element of the data value into one comma-separated string
                    StringBuilder val = new StringBuilder();
                    boolean firstTime = true;
                    // Opening tag 4 wraps the value list; elements are read until the matching
                    // closing tag or the end of the buffer. For example, two elements decode to
                    // "a, b".
                    valBuffer.decodeOpen(4);
                    while( valBuffer.hasMore() && !valBuffer.isClose(4) )
                    {
                        if( !firstTime )
                            val.append(", ");
                        val.append( valBuffer.decodeAnyIntoString( -1 ) );
                        firstTime = false;
                    }
                    rval.put(item, val.toString());
                }
            }
            catch( BACnetException ex)
            {
                // the error is stored as the value of the property
                rval.put( item, ex );
            }
        }
        // The last object is never stored inside the loop, so it is flushed here with the same
        // merge rule.
        if( rval != null )
        {
            Map<PropertyData, Object> oldrval = objMap.put(objid, rval);
            if( oldrval != null )
                rval.putAll(oldrval);
        }

        // An empty result buffer gives an empty map.
        return objMap;
    }

    /**
     * This will reset the remote device.  The type causes a change in the actual operation.
     * @param service
     * @param doSyncTimeout
     * @param devid
     * @param type
     * @param password
     * @param delay
     * @throws CJException
     */
    public static void reinitializeDevice(Service service, TuningParameter doSyncTimeout, String devid, int type,
                                          String password, int delay)
        throws CJException
    {
        // Request type 108 asks the remote device to reinitialize; the password and type are
        // passed through unchanged.
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_REINITIALIZE_DEVICE,
                CJServiceRequest.PRIORITY_NORMAL, new BACnetRemoteDeviceMgtContainer(devid, type, password), null );
        service.doSyncRequest(request, doSyncTimeout );
        try
        {
            // Waits delay milliseconds so the device can restart before the caller goes on; an
            // interrupt cuts the wait short and is ignored.
            Thread.sleep(delay);
        }
        catch (InterruptedException ignored) { }
    }

    /**
     * This will read an objects record from f file.
     * @param service
     * @param doSyncTimeout
     * @param devid
     * @param objid
     * @param nrec
     * @param size
     * @return the comm buffer.
     * @throws CJException
     */
    public static ASNBuffer readAtomicRecordFile(Service service, TuningParameter doSyncTimeout, String devid, String objid, int nrec, int size)
            throws CJException
    {
        // Goes straight to the client helper instead of the request queue, so doSyncTimeout is not
        // used here.
        ASNBuffer buffer = (ASNBuffer)((BACnetClientRequestProcessor)service.getRequestProcessor())
                                   .getClientHelper()
                                   .readAtomicRecordFile(BACnet.stringToInt(devid), BACnet.stringToInt(objid), nrec, size);
        return buffer;
    }

    /**
     * Holds the result of one stream-file read: the data, whether the end of the file was reached,
     * the start position and how many bytes were read.
     */
    public static class StreamContainer
    {
        ASNBuffer buffer;
        boolean endOfFile;
        int startPosition;
        int bytesRead;

        public StreamContainer( ASNBuffer buf, boolean isend, int start, int br)
        {
            super( );
            buffer = buf;
            endOfFile = isend;
            startPosition = start;
            bytesRead = br;
        }

        public boolean getEndOfFile()
        {
            return endOfFile;
        }
        public ASNBuffer getBuffer( )
        {
            return buffer;
        }

        public int getStartPosition()
        {
            return startPosition;
        }

        public int getBytesRead()
        {
            return bytesRead;
        }
    }

    public static StreamContainer readAtomicStreamFile(Service service, TuningParameter doSyncTimeout, String devid, String objid, int nrec, int size)
            throws CJException
    {
        // Request type 106 reads a stream file; nrec and size go into the file container as the
        // start and the count to read.
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,
                CJServiceRequest.PRIORITY_NORMAL, new BACnetFileContainer(devid, objid, nrec, size), null);

        service.doSyncRequest(request, doSyncTimeout);
        // The result fields are read from the container attached to the request after the request
        // completes.
        BACnetFileContainer container = (BACnetFileContainer)request.getArgs();
        ASNBuffer buffer = (ASNBuffer)container.getBuffer();
        boolean endOfFile = container.isEndOfFile();
        int st = container.getStart();
        int br = container.getBytesRead();
        StreamContainer sc = new StreamContainer(buffer, endOfFile, st, br);
        return sc;
    }

    /**
     * doSyncTimeout is not used; the call goes directly through the client helper.
     */
    public static void createObject(Service service, TuningParameter doSyncTimeout, String devid, int objtype, int objinstance)
            throws CJException
    {
        ((BACnetClientRequestProcessor)service.getRequestProcessor())
                        .getClientHelper()
                        .createObjectHelper(BACnet.stringToInt(devid), objtype, objinstance, null);
    }

    /**
     * This method will wrap a buffer with a BACnetPropertyContainer and a BACnetServiceRequest.
     * @param service
     * @param doSyncTimeout
     * @param devid
     * @param objid
     * @param propid
     * @param index
     * @param priority
     * @param buf
     * @throws CJException
     */
    public static void writeProperty(Service service, TuningParameter doSyncTimeout, String devid, String objid,
                                     int propid, int index, int priority, ASNBuffer buf)
            throws CJException
    {
        // Request type 102 writes a property at the given priority.
        BACnetPropertyContainer cc = new BACnetPropertyContainer(devid, objid, propid, index, priority);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE,
                CJServiceRequest.PRIORITY_NORMAL, cc, null );
        // The buffer is attached before the request is submitted, so the write sends these bytes.
        cc.setBuffer(buf);
        service.doSyncRequest(request, doSyncTimeout);
    }

    /**
     * This call will make the service called BACnet call the write atomic stream file method
     * and will wait for the request to complete.
     * @param service
     * @param doSyncTimeout
     * @param devid
     * @param objid
     * @param offset
     * @param buf
     * @throws CJException
     */
    public static void writeAtomicStreamFile(Service service, TuningParameter doSyncTimeout, String devid, String objid,
                                             int offset, ASNBuffer buf)
            throws CJException
    {
        // The whole buffer is written, starting at offset in the file.
        int size = buf.getBufferSize();
        BACnetFileContainer bfc = new BACnetFileContainer(devid, objid, offset, size);
        bfc.setBuffer(buf);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, CJServiceRequest.PRIORITY_NORMAL, bfc, null);
        service.doSyncRequest(request, doSyncTimeout);
    }

    /**
     * This call writes the records of an atomic record file through the client helper
     * of the service's request processor.
     * @param service
     * @param doSyncTimeout
     * @param devid
     * @param objid
     * @param nrec
     * @param size
     * @param buf
     * @throws CJException
     */
    public static void writeAtomicRecordFile(Service service, TuningParameter doSyncTimeout, String devid, String objid,
                                             int nrec, int size, ASNBuffer buf )
            throws CJException
    {
         ((BACnetClientRequestProcessor)service.getRequestProcessor())
                 .getClientHelper()
                 .writeAtomicRecordFile(BACnet.stringToInt(devid), BACnet.stringToInt(objid), nrec, size, buf);
    }

}
