/*
 * Executes WriteProperty. It decodes the object identifier (tag 0), the property (tag 1) and an
 * optional array index (tag 2), then looks up the local object. It looks ahead past the value (tag
 * 3) to find the optional priority (tag 4) and to reject trailing data. It then rewinds, decodes
 * the value into the object, and replies with an empty simple ack.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class WritePropertyServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(WritePropertyServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket p)  throws CommException
    {
        // A value of -1 marks the index or priority as absent in the request.
        int index = -1, priority = -1;

        // Tag 0: Object Identifier
        int objid = p.decodeObjectId(0);

        // Tag 1: Property Identifier
        int propid = p.decodeEnumerated(1);

        // Tag 2: Optional Property Array Index
        if (p.isContext(2))
            index = p.decodeUnsigned(2);

        if (trace.detail)
            trace.info("Write-Property: objid=" + BACnetDebug.tsObjid(objid) + " propid=" +
                BACnetDebug.tsPropid(propid) + (index != -1 ? "index=" + index : "")+ " ");

        IBACnetObject object = server.getDevice().getLocalObject(objid);
        if (trace.detail)
            trace.info("Object was " + (object == null ? "(not found)" : "(found)"));

        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, propid, index, -1);

        // Skip past the value to read the priority and check for extra data
        int cursor = p.getReadCursor();
        // The priority follows the value in the packet but is needed before decodeProperty runs.
        // So the cursor is saved, the value skipped, the priority read, and the cursor restored.
        p.skipContext(3);
        if (p.isContext(4))
            priority = p.decodeUnsigned(4);

        // The reject for extra data happens before the value is decoded, so the object is left
        // unchanged.
        if (p.hasMore())
        {
            if (trace.detail)
                trace.info("Packet has extra data on end!");
            throw new BACnetRejectException(BACnetRejectException.REJECT_TOO_MANY_ARGUMENTS, objid, propid, index);
        }

        // put back cursor location
        p.setReadCursor(cursor);

        if (trace.detail)
            trace.info("         old_value=" + object.tsProperty(propid, index) + " ");

        // Tag 3: Property Value
        p.decodeOpen(3);
        // The property and index were decoded earlier; priority may still be -1 here when tag 4
        // was absent.
        object.decodeProperty(p, propid, index, priority);
        p.decodeClose(3);

        if (trace.detail)
            trace.info("new_value=" + object.tsProperty(propid, index));

        // The simple ack carries only the service choice, with no body.
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);
        server.confirmed_response(response, (byte) BACnet.APCI_TYPE_SIMPLE_ACK);
    }
}
