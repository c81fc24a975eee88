/*
 * Answers a single ReadProperty request by decoding the object id [0], the property id [1] and an
 * optional array index [2]. It then looks up the object on the local device. The ids are echoed
 * back and the property value is encoded between opening and closing tag 3, then sent as a complex
 * ack. An unknown object raises a BACnetErrorException, and leftover request bytes raise a reject
 * for too many arguments; both reach the caller instead of a response.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class ReadPropertyServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(ReadPropertyServiceExecute.class);

    @Override
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
        int index = -1;

        int objid = p.decodeObjectId(0);
        int propid = p.decodeEnumerated(1);

        if ( p.isContext(2) )
            index = p.decodeUnsigned(2);

        if (trace.detail)
            trace.info("Read Property Request for: objid=" + BACnetDebug.tsObjid(objid) + " " +
                        "propid=" + BACnetDebug.tsPropid(propid) + (index != -1 ? "index=" + index : "") + " ");

        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if (trace.detail) trace.info("Object was : " + ( object == null ? "(not found)" : "(found)"));

        // The object lookup runs before the leftover-bytes check, so an unknown object with
        // trailing data is reported as unknown object, not as a reject.
        if (object == null)
        {
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT,
                                            null, -1, objid, propid, index, -1);
        }

        // From here on, the object's own id is used in the reject and in the response, not the raw
        // decoded value.
        objid =  object.getObjid();
        if ( p.hasMore() )
        {
            if (trace.detail)
                trace.info("Packet has extra data on end!");
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid, propid, index);
        }

        BACnetPacket response = p.createResponsePacket();

        // Replaces the buffer that came with createResponsePacket with a fresh 480-byte ASNBuffer
        // before the write pointers are reset.
        response.setBuffer(new ASNBuffer(480));
        response.resetWritePointers(); //clear out the buffer and create an empty response packet.
        response.setServiceChoice(p.receivedServiceChoice);
        response.encodeObjectId(0, objid);
        response.encodeEnumerated(1, propid);
        // The index is echoed only if the request carried one.
        if (index != -1)
            response.encodeUnsigned(2, index);
        response.encodeOpen(3);

        object.encodeProperty(response, propid, index);
        response.encodeClose(3);

        if (trace.detail)
            trace.info("         value=" + object.tsProperty(propid, index));

        server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
    }

}
