/*
 * Serves ReadRange for trend log and trend log multiple objects. It decodes the object, property
 * and optional index, validates them, asks the trend object for the items matching the range form,
 * trims them to fit the APDU limits, and sends a complex ACK. Validation failures are thrown as
 * BACnetErrorException rather than answered here. Trimming estimates size from the first item and
 * drops items from the end, marking the result as having more.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.TrendObject;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

/**
 * ReadRange Service
 */
public class ReadRangeServiceExecute implements IBACnetServiceExecutor {

    private final static CJTrace trace = new CJTrace(ReadRangeServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket inp) throws CommException {
        int refindex;
        int count;
        CJTimeStamp startTimeStamp = null;
        CJTimeStamp endTimeStamp = null;
        IBACnetObject object;
        int index = -1;
        ReadRangeResult resultBuffers;
        boolean useSeq = false;


        count = -1;
        refindex = -1;

        // Decoding works on a clone of the incoming packet. The clone also serves as the request
        // for the response and carries the object id set in sendResult.
        BACnetPacket p = (BACnetPacket) inp.clone();

        int objid = p.decodeObjectId(0);

        object = server.getDevice().getLocalObject(objid);
        if (trace.detail) trace.info("Object was : " + (object == null ? "(not found)" : "(found)"));
        if (object == null) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT,
                    BACnetErrorException.ERROR_UNKNOWN_OBJECT, null,
                    -1, objid, -1, -1, -1);
        }

        int propid = p.decodeEnumerated(1);

        if (p.isContext(2)) {
            index = p.decodeUnsigned(2);
        }


        if (trace.detail) {
            trace.info("Read Range Request for: " +
                    "objid=" + BACnetDebug.tsObjid(objid) +
                    " propid=" + BACnetDebug.tsPropid(propid) +
                    (index != -1 ? ("index=" + index) : "") +
                    " ");
        }


        //Check the property id here is supported for the objid
        if (!isPropertySupported(object,(short)propid)) {
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_UNKNOWN_PROPERTY,
                    "This property "+ propid + " is not supported in this object "+ BACnet.intToDisplayString(objid));
        }

        //Must be a trend log (20) or trend log multiple (27) object
        if (BACnet.getObjidType(objid) == BACnet.OBJTYPE_TRENDLOG || BACnet.getObjidType(objid) == BACnet.OBJTYPE_TREND_LOG_MULTIPLE) {
            TrendObject tlobj = (TrendObject) object;
            //  We will need to refresh these values here incase they are stale.
            tlobj.calculateDateLimitsOnDataAvailable();
            // Range forms are tested in the order 3, 5, 6, 7, 4. Tags 3 (by position) and 6 (by
            // sequence) read a reference index and a signed count, while tags 5 and 7 read
            // date-times. Only tag 6, and tag 7 with a positive count, ask for the sequence number
            // in the reply.
            if (p.isContext(3)) {
                p.decodeOpen(3);
                refindex = p.decodeUnsigned(-1);
                count = p.decodeInteger(-1);
                resultBuffers = tlobj.getResultsByPosition(refindex, count);
            } else if (p.isContext(5)) {
                p.decodeOpen(5);
                startTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                endTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                resultBuffers = tlobj.getResultsByRange(startTimeStamp, endTimeStamp);
            } else if (p.isContext(6)) {
                p.decodeOpen(6);
                refindex = p.decodeUnsigned(-1);
                count = p.decodeInteger(-1);
                useSeq=true;
                resultBuffers = tlobj.getResultsBySequence(refindex, count);
            } else if (p.isContext(7)) {
                p.decodeOpen(7);
                startTimeStamp = p.getAsnBuffer().decodeDateTime(-1);
                count = p.decodeInteger(-1);
                //if count > 0 the sequence number is reported
                if (count > 0) {
                    useSeq=true;
                }
                resultBuffers = tlobj.getResultsByTime(startTimeStamp, count);
            } else if (p.isContext(4)) {
                //unsupported range choice
                resultBuffers = tlobj.getResultsUnknown();
            } else {
                //no range given: return all items
                resultBuffers = tlobj.getResultsAll();
            }
            sendResult(server, objid, p, resultBuffers, useSeq);
        } else {
            // This branch depends only on the object type. It is reached only after the
            // unknown-property check, so a supported property on any other object type is refused
            // as read-access-denied.
            throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
                    BACnetErrorException.ERROR_READ_ACCESS_DENIED,
                    "This property" + propid + " is not read accessible at this time via ReadRange Service.");
        }
    }

    /**
     * Estimates the size as item count times the first item's size, then removes items from the
     * end. For example, 10 items of 40 bytes against a limit of 355 gives (400 - 355) / 40 + 1 = 2
     * removed, leaving 8 items of 320 bytes. It needs a non-empty list, and analyzePacketSize only
     * calls it with one.
     */
    private ReadRangeResult resizeResponse(int maxSize, ReadRangeResult result) throws CommException {
        int itemDataSize = result.getData().get(0).getASNBuffer().getBufferSize();
        int responseSize = result.getData().size() * itemDataSize;
        int itemsToRemove = ((responseSize - maxSize) / itemDataSize) + 1;
        if (itemsToRemove > 0) {
            int last = result.getData().size();
            for (int i = 0; i < itemsToRemove; i++) {
                result.getData().remove(last - 1);
                last--;
            }
            result.setHasMore(true);
            result.setIsLast(false);
        }
        return result;
    }

    /**
     * Picks a limit from both sides' max APDU and segmentation support. It trims only when the
     * estimate exceeds that limit and returns an empty result unchanged.
     */
    private ReadRangeResult analyzePacketSize(BACnetServer server, BACnetPacket p, ReadRangeResult result) throws CommException {
        //retrieve side
        int myMaxAPDU = BACnet.maxResponseTranslationArray[server.getDevice().getMaxApduLengthAccepted()];
        //otherside
        int dest_maxAPDU = (p.receivedMaxResp >= 0 && p.receivedMaxResp < BACnet.maxResponseTranslationArray.length)
                ? BACnet.maxResponseTranslationArray[p.receivedMaxResp]
                : BACnet.maxResponseTranslationArray[0];
        int dest_maxSegs = p.getReceivedMaxSegs();
        boolean dest_segAccepted = p.receivedSA;
        // 3 means no segmentation
        boolean mySegmentationSupported = (server.getDevice().getSegmentationSupported() != 3);

        myMaxAPDU -= 25; //allow for header 20+5(objid+rangereport+?enumerated+tag+unsigned)
        dest_maxAPDU -= 25;

        if (result.getData().size() > 0) {
            //take size of first item and get total response size
            int itemDataSize = result.getData().get(0).getASNBuffer().getBufferSize();
            int responseSize = result.getData().size() * itemDataSize;

            // When neither side segments, the smaller limit applies. When only one side lacks
            // segmentation, that side's limit is used. When both segment, the result is returned
            // whole.
            if (!dest_segAccepted && !mySegmentationSupported) {
                //can't segment so impose max and resize to fit
                int maxSize = Math.min(myMaxAPDU, dest_maxAPDU);
                if (responseSize > maxSize) {
                    //cut response down
                    result = resizeResponse(maxSize, result);
                }
            } else {
                //can segment so resize to other side max APDU
                if (!dest_segAccepted && (dest_maxAPDU < responseSize)) {
                    result = resizeResponse(dest_maxAPDU, result);
                } else if (!mySegmentationSupported && (myMaxAPDU < responseSize)) {
                    result = resizeResponse(myMaxAPDU, result);
                } else {
                    //i can fit in 1 packet
                    return result;
                }
            }
        } else
            return result;


        return result;
    }


    /**
     * Built in a fresh 480-byte buffer. It reads the object id from p, so sendResult must set it
     * first. The item count is taken after trimming, so it matches the items written inside tag 5.
     */
    public BACnetPacket getReadRangeResultACK(BACnetPacket p, ReadRangeResult result, boolean useSeq) throws CommException {

        int resultFlags;
        BACnetPacket response = p.createResponsePacket();
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);

        response.encodeObjectId(0, p.getObjid());
        // log-buffer property
        response.encodeEnumerated(1, 131);

        // first item = 1, last item = 2, more items = 4
        resultFlags = 0;
        // For example, a first page with more to follow gives 1 | 4 = 5, and a result that is both
        // first and last gives 3.
        if (result.isFirst())
            resultFlags |= 1;
        if (result.isLast())
            resultFlags |= 2;
        if (result.isHasMore())
            resultFlags |= 4;


        //We encode how many entries are coming
        response.encodeBitString(3, new byte[]{(byte) resultFlags}, 3);
        response.encodeUnsigned(4, result.getData().size());
        response.encodeOpen(5);
        //repeat
        for (ReadRangeData data : result.getData()) {
            response.putBuffer(data.getASNBuffer());
        }

        response.encodeClose(5);

        if (useSeq)
            response.encodeUnsigned(6, result.getSequenceNumber());


        return response;

    }

    /**
     * Order matters. Trimming first makes the flags and count reflect what is sent, and the object
     * id must be set on p before the ACK reads it.
     */
    private void sendResult(BACnetServer server, int objid, BACnetPacket p, ReadRangeResult result, boolean useSeq) throws CommException {
        result = analyzePacketSize(server, p, result);
        p.setObjid(objid);// set the objid of the response correctly.
        BACnetPacket response = getReadRangeResultACK(p,result,useSeq);
            //Send response
         server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
    }

    /**
     * Linear scan. The caller narrows the property id to short to match the ids the object
     * returns.
     */
    private boolean isPropertySupported(IBACnetObject object, short propid){
        short[] supportedProps = object.getAllPropids();
        boolean supported = false;
        for(short prop : supportedProps){
            if(prop == propid){
                supported = true;
                break;
            }
        }
        return supported;
    }


}
