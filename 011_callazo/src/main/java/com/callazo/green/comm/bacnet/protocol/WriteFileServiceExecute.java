/*
 * Handles Atomic-Write-File requests. It decodes the object identifier, checks that it names a
 * local file object, and then handles stream access: the start position and octets from opening
 * tag 0 are written into the FileObject. The start position that writeFile returns goes back in a
 * complex ack built by sendResult. A wrong object type, an unknown object or record access each
 * end in a BACnetErrorException, which is thrown before any data is written.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJTrace;

public class WriteFileServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace  trace = new CJTrace(WriteFileServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket inp)  throws CommException
    {
        // All decoding below runs on the object returned by clone() rather than on inp.
        BACnetPacket p = (BACnetPacket) inp.clone();
        int objid = p.decodeObjectId(-1);
        int objectType = BACnet.getObjidType(objid);

        // The type is checked before the lookup. A non-file identifier therefore reports an
        // inconsistent object type instead of an unknown object.
        if (objectType != BACnet.OBJTYPE_FILE)       // Must be a file object
            throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
                                           BACnetErrorException.ERROR_INCONSISTENT_OBJECT_TYPE,
                                           "Write File failed because object identifier " + BACnet.intToDisplayString(objid) + " is not of type file.");

        IBACnetObject   object = server.getDevice().getLocalObject(objid);
        if (trace.detail)
            trace.info("Object was : " + (object == null ? "(not found)" : "(found)"));
        if (object == null)
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, null, -1, objid, -1, -1, -1);

        // The cast assumes that a local object with a file-type identifier is a FileObject; any
        // other class here would throw ClassCastException.
        FileObject fobj = (FileObject) object;

        int      startPosition = 0;
        byte []  data = null;

        // Context tag 0 selects stream access, which holds a signed start position followed by the
        // octet string. Any other choice is record access.
        if (p.isContext(0))    // Stream Write
        {
            p.decodeOpen(0);
            startPosition = p.decodeInteger(-1);
            data = p.decodeOctetString(-1);

            // Make modifications to object (Performing a byte overwrite to object)
            int resultStartPosition = fobj.writeFile(startPosition, data);

            // Prepare result packet
            sendResult(server, p, resultStartPosition);
        }
        else                  // Record Write
        {
            // Record access is not supported
            throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_INVALID_FILE_ACCESS_METHOD, null, -1, objid, -1, -1, -1);
        }
    }

    /**
     * Builds the reply from the request, sets its service choice to the one received, and encodes
     * the result under context tag 0. It is sent as a complex ack because it carries data, unlike
     * a simple ack.
     */
    private void sendResult(BACnetServer server, BACnetPacket p, int result) throws CommException {
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);
        response.encodeInteger(0, result);
        server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
    }
}
