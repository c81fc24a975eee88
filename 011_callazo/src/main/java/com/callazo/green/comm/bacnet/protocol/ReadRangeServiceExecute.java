/*
 * Serves ReadRange requests for trend log objects, type 20, on the local device. execute decodes
 * the object id, property and optional index, then checks that the property is supported. It picks
 * a TrendObject query by the context tag of the range spec: 3 by position, 5 by time range, 6 by
 * sequence number, 7 by time and count, 4 via getResultsUnknown, and no spec for everything.
 * sendResult then passes the ReadRangeResult through analyzePacketSize. That step drops trailing
 * records that would exceed the APDU size limits. getReadRangeResultACK encodes the ack, and the
 * server sends it with type byte 48.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.TrendObject;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

public class ReadRangeServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(ReadRangeServiceExecute.class);

    @Override
    public void execute(BACnetServer server, BACnetPacket inp) throws CommException
    {
        int index = -1;

        CJTimeStamp startTimeStamp = null;
        CJTimeStamp endTimeStamp = null;
        // count stays -1 unless the chosen range spec decodes one.
        int count = -1;
        int refindex = -1;
        // Decides whether the ack ends with the sequence number under tag 6.
        boolean useSeq = false;

        // All decoding works on the clone p; p also carries the object id later used by the ack.
        BACnetPacket p = (BACnetPacket)inp.clone();

        // 1. get objid for the trend objects
        int objid = p.decodeObjectId(0);
        IBACnetObject object = server.getDevice().getLocalObject(objid);

        if (trace.detail) 
        {
            trace.info(  "Object was : " + ( object == null ? "(not found)" : "(found)"));
        }
        // An unknown object is rejected before the property id is even decoded.
        if (object == null)
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, -1, -1, -1);
        }


        int propid = p.decodeEnumerated(1);

        if ( p.isContext(2) )
            index = p.decodeUnsigned(2);

        if (trace.detail) 
            trace.info(  "Read Range Request for: objid=" + BACnetDebug.tsObjid(objid) + " " +
                        "propid=" + BACnetDebug.tsPropid(propid) + (index != -1 ? "index=" + index : "") + " ");

        // The propid is narrowed to short to match the element type of getAllPropids.
        if(!isPropertySupported(object, (short) propid)) // check that the property is supported in this object
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                                           "This property " + propid + " is not supported in this object " +
                                           BACnet.intToDisplayString(objid));
        }

        // Any other object type is refused with read-access-denied below, even when it lists the
        // property.
        if(BACnet.getObjidType(objid) == 20) //this is a tlog object
        {
            // The cast relies on every type 20 local object being a TrendObject.
            TrendObject tlobj = (TrendObject)object;
            // Must run before any of the getResults calls below, which work from these date
            // limits.
            tlobj.calculateDateLimitsOnDataAvailable(); //populate the first and last date info
            ReadRangeResult resultBuffers;

            if(p.isContext(3))
            {
                p.decodeOpen(3);
                // By position: a reference index followed by a signed count.
                refindex = p.decodeUnsigned(-1);
                count = p.decodeInteger(-1);
                resultBuffers = tlobj.getResultsByPosition(refindex, count);
            }
            else if (p.isContext(5))
            {
                p.decodeOpen(5);
                // The two date-times are decoded straight from the underlying ASNBuffer rather
                // than through the packet.
                startTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                endTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                resultBuffers = tlobj.getResultsByRange(startTimeStamp, endTimeStamp);
            }
            else if (p.isContext(6))
            {
                p.decodeOpen(6);
                refindex = p.decodeUnsigned(-1);
                count = p.decodeInteger(-1);
                useSeq = true;
                resultBuffers = tlobj.getResultsBySequence(refindex, count);
            }
            else if (p.isContext(7))
            {
                p.decodeOpen(7);
                startTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                // With a zero or negative count useSeq stays false, so no sequence number is
                // appended to the ack.
                count = p.decodeInteger(-1);
                if(count > 0)
                    useSeq = true;
                resultBuffers = tlobj.getResultsByTime(startTimeStamp, count);
            }
            else if (p.isContext(4))
            {
                resultBuffers = tlobj.getResultsUnknown();
            }
            else
            {
                // A request with no range spec asks for every record.
                resultBuffers = tlobj.getResultsAll();
            }

            // Stored on the packet so getReadRangeResultACK can echo it through p.getObjid().
            p.setObjid(objid);
            sendResult(server, p, resultBuffers, useSeq);
            return;
        }

        else
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_READ_ACCESS_DENIED,
                                           "This property" + propid + " is not read accessible at this time via ReadRange Service.");
        }

    }

    /**
     * Assumes every record encodes to the same size as the first, and removes whole records from
     * the end of the list. For example, 10 records of 40 bytes is 400 bytes; with maxSize 300,
     * (100 / 40) + 1 = 3 are removed, leaving 7 records, or 280 bytes. The list must not be empty,
     * and analyzePacketSize checks this before calling.
     */
    private ReadRangeResult resizeResponse(int maxSize, ReadRangeResult result) throws CommException
    {
        int itemDataSize = (result.getData().get(0)).getASNBuffer().getBufferSize() ;
        int responseSize = (result.getData().size() * itemDataSize);
        int itemsToRemove = ((responseSize - maxSize) / itemDataSize)+1;
                    
        int last;
        if(itemsToRemove > 0)
        {
            last = result.getData().size(); 
            for(int i=0; i< itemsToRemove; i++)
            {
                result.getData().remove(last-1);
                last--;
            }
            // Marks the page as not last with more remaining, so the requester can ask for the
            // rest.
            result.setHasMore(true);
            result.setIsLast(false);
        } 

        return result;
    }

    /**
     * Both limits come from maxResponseTranslationArray, indexed by this device's max-APDU setting
     * and by the request's receivedMaxResp, each reduced by the 25-byte preamble. Trimming happens
     * only when at least one side cannot segment; if both can, the result passes through
     * unchanged.
     */
    private ReadRangeResult analyzePacketSize(BACnetServer server, BACnetPacket p, ReadRangeResult result) throws CommException
    {
        final int APDU_PREAMBLE_SIZE = 25; //in bytes
        int myMaxAPDU = BACnet.maxResponseTranslationArray[server.getDevice().getMaxApduLengthAccepted()];
        int dest_maxAPDU = BACnet.maxResponseTranslationArray[p.receivedMaxResp];
        p.getReceivedMaxSegs();
        boolean dest_segAccepted = p.receivedSA;
        boolean mySegmentationSupported = server.getDevice().getSegmentationSupported() != 3; //3 is false...
        myMaxAPDU -= APDU_PREAMBLE_SIZE;
        dest_maxAPDU -=APDU_PREAMBLE_SIZE;

        //we need to do some more thinking about segmentation - once again, if the target is aggresive
        //it will have already decided to segment and will block out this function's efforts
        //we'll just have to wait for the response and let them information provide the correct
        //byte count response.

        if(result.getData().size() > 0)
        {
            int itemDataSize = (result.getData().get(0)).getASNBuffer().getBufferSize() ;
            int responseSize = (result.getData().size() * itemDataSize);
            // Neither side segments, so the reply must fit the smaller of the two limits.
            if(!dest_segAccepted && !mySegmentationSupported) //that is, neither strawman will process segmented messages
            {
                //since we cannot send segmented messages --> limit packet to the lesser of destination and self maxsize
                int maxSize = Math.min(myMaxAPDU, dest_maxAPDU);
                if(responseSize > maxSize)
                {
                    result = resizeResponse(maxSize, result);
                }
            }
            //1.  none accepted, not enough destination
            
            else if (!dest_segAccepted && dest_maxAPDU <responseSize) //i.e. the result is larger than destination will accept
            {
                // Reached only when this device segments but the requester does not, so only the
                // requester's limit applies.
                result = resizeResponse(dest_maxAPDU, result);
            }
            
            //2.  none accepted, not enough for me
            else if (!mySegmentationSupported && myMaxAPDU < responseSize)
            {
                // Reached only when the requester accepts segmentation but this device does not,
                // so only this device's limit applies.
                result = resizeResponse(myMaxAPDU, result);
            }
        }

        return result;
    }

    /**
     * Encodes the ReadRange ack: the echoed object id, property 131, a 3-bit result-flags string
     * (first = 1, last = 2, more = 4, so first and last give 3), the item count, the raw record
     * bytes between tags 5, and optionally the sequence number. The count is taken after trimming,
     * so it matches the records written.
     */
    public BACnetPacket getReadRangeResultACK(BACnetPacket p, ReadRangeResult result, boolean useSeq) throws CommException
    {
        BACnetPacket response = p.createResponsePacket();
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers(); //clear out the buffer and create an empty response packet.
        response.setServiceChoice(p.receivedServiceChoice);
        response.encodeObjectId(0, p.getObjid());
        response.encodeEnumerated(1, 131); // log buffer property

        byte resultFlags = 0;
        if(result.isFirst())
            resultFlags |= 1;
        if(result.isLast())
            resultFlags |= 2;
        if(result.isHasMore())
            resultFlags |= 4;

        response.encodeBitString(3, new byte[]{resultFlags},3);
        response.encodeUnsigned(4, result.getData().size());
        response.encodeOpen(5);
        for(ReadRangeData data : result.getData())
        {
            // Each record's pre-encoded bytes are copied in as they are, with no re-encoding.
            response.putBuffer(data.getASNBuffer());
            
        }
        response.encodeClose(5);
        if(useSeq)
        {
            response.encodeUnsigned(6, result.getSequenceNumber());
        }

        return response;
    }


    private void sendResult(BACnetServer server, BACnetPacket p, ReadRangeResult result, boolean useSeq) throws CommException
    {

        // Trimming must happen before the ack is built, because the ack's item count and flags
        // come from the trimmed result.
        result = analyzePacketSize( server, p, result);

        BACnetPacket response = getReadRangeResultACK(p, result, useSeq);

        server.confirmed_response(response, (byte) 48);
    }

    /**
     * Same linear membership test over getAllPropids as ReadPropertyMultiple uses, stopping at the
     * first match.
     */
    private boolean isPropertySupported(IBACnetObject object, short propid)
    {
        short[] supportedProps = object.getAllPropids();
        boolean supported = false;

        for(short prop : supportedProps)
        {
            if(prop == propid)
            {
                supported = true;
                break;
            }
        }

        return supported;
    }

}
