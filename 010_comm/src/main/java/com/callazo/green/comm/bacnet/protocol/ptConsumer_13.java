/*
 * Serves confirmed service 13 requests by reading byte ranges out of a local file object and
 * replying with their contents. process decodes the file instance and a list of (length, offset)
 * entries, and looks the file up on the server's device. It then calls readFile once per entry, in
 * order, and passes the collected byte arrays to sendResult. Decoding problems become a reject,
 * and read failures are mapped by exception type to a reject, abort or error reply. Every reply
 * goes out through the server taken from the protocol in the constructor.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.comm.objects.FileObject;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;

public class ptConsumer_13 implements IPTServiceConsumer {
    private static final CJTrace trace = new CJTrace(ptConsumer_13.class);

    BACnetServer server = null;

    /**
     * One decoded read entry, passed to readFile as (offset, len). For the short forms, len holds
     * the context tag number (1, 2 or 4); only the constructed form 5 decodes an explicit length.
     */
    public static class request_format {
        int len, offset;

        public request_format(int len, int offset) {
            this.len = len;
            this.offset = offset;
        }
    }

    /**
     * Holds the byte array from one readFile call, which sendResult writes out as one octet
     * string.
     */
    public static class response_format {
        byte[] data = null;

        public response_format(byte[] indata) {
            data = indata;
        }
    }


    public ptConsumer_13(BACnetProtocol protocol) {

        server = protocol.getServer();
    }

    @Override
    public void process(BACnetPacket p) {
        if (trace.detail) trace.info("Process PT_13");
        List<request_format> requests = new ArrayList<request_format>(1);

        FileObject fobj = null;
        try {
            // Context tag 0 carries the file instance, which is combined with the file object type
            // into the object id used for the device lookup.
            int fileinstance = p.decodeUnsigned(0);
            int objid = BACnet.makeObjid(BACnet.OBJTYPE_FILE,fileinstance);

            IBACnetObject object = server.getDevice().getLocalObject(objid);
            if (trace.detail) trace.info("Object was : " + (object == null?"(not found)":"(found)"));
            if (object == null) {
                sendError(server, p, BACnetErrorException.buildReason(BACnetErrorException.ERROR_OBJECT,BACnetErrorException.ERROR_UNKNOWN_OBJECT));
                return;
            }
            fobj = (FileObject) object;
            if (trace.detail)
                trace.info("Query for data out of " + BACnet.intToDisplayString(objid));

            // The entries sit inside opening tag 1. The loop stops at closing tag 1 or when the
            // packet runs out, and decodeClose(1) then consumes that closing tag.
            p.decodeOpen(1);
            int len = 0, offset = 0;
            // Each pass decodes exactly one entry and appends it, so entries keep the request's
            // order; e.g. context 2 with value 40 yields len 2, offset 40.
            while (!p.isClose(1) && p.hasMore()) {
                if (p.isContext(1)) {
                    len = 1;
                    offset = p.decodeUnsigned(1);
                } else if (p.isContext(2)) {
                    len = 2;
                    offset = p.decodeUnsigned(2);
                } else if (p.isContext(4)) {
                    len = 4;
                    offset = p.decodeUnsigned(4);
                } else if (p.isContext(5)) {
                    // Constructed form: the length and then the offset, as application-tagged
                    // unsigned values, followed by closing tag 5 when it is present.
                    p.decodeOpen(5);
                    len = p.decodeUnsigned(-1);
                    offset = p.decodeUnsigned(-1);
                    if (p.isClose(5)) {
                        p.decodeClose(5);
                    }
                } else {
                    // Any other tag ends processing at once, so no reads are made and the reply is
                    // a reject.
                    sendReject(server, p, BACnetRejectException.REJECT_INVALID_TAG.getValue());
                    return;
                }
                requests.add(new request_format(len, offset));
            }
            p.decodeClose(1);
        } catch (CommException ex) {
            // Any decode failure while reading the request is answered with the invalid-tag
            // reject.
            sendReject(server, p, BACnetRejectException.REJECT_INVALID_TAG.getValue());
            return;
        }

        List<response_format> responses = new ArrayList<response_format>(1);
        try {
        // Reads start only after the whole request has decoded; the first failing read leaves the
        // loop and no partial result is sent.
        for( request_format req: requests ) {
            ReadFileServiceExecute.AtomicReadFileResult result = fobj.readFile(req.offset, req.len);
            responses.add(new response_format(result.byteStream));
        }
        } catch (BACnetRejectException re) {
            sendReject(server, p, re.getReason());
            return;
        } catch (BACnetAbortException ae) {
            sendAbort(server, p, ae.getReason());
            return;
        } catch (BACnetException bx) {
            sendError(server, p, bx.getReason());
            return;
        }

        sendResult(server, p, responses);
    }

    @Override
    public boolean useDeadList() {
        return false;
    }

    @Override
    public int getServiceNumber() {
        return 13;
    }


    /**
     * Builds a reply in a fresh 100-byte buffer whose only content is the reason byte, typed as an
     * abort with the server bit set. It echoes the request's invoke ID so the peer can match the
     * reply, and send failures are only printed.
     */
    private void sendAbort(BACnetServer server, BACnetPacket p, int reason) {
        try {
            BACnetPacket response = p.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();
            response.writeByte((byte) reason);
            response.setPDUType((byte) BACnet.APCI_TYPE_ABORT);
            response.setServerBit(true);
            response.setInvokeID(p.getReceivedInvokeID());
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_ABORT);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same layout as sendAbort, but typed as a reject and without the server bit.
     */
    private void sendReject(BACnetServer server, BACnetPacket p, int reason) {
        try {
            BACnetPacket response = p.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();
            response.writeByte((byte) reason);
            response.setPDUType((byte) BACnet.APCI_TYPE_REJECT);
            response.setInvokeID(p.getReceivedInvokeID());
            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_REJECT);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Error replies go out as a complex ack carrying 24 under context 0, this service's number
     * under context 1 and the encoded reason inside context 2.
     */
    private void sendError(BACnetServer server, BACnetPacket p, int reason) {
        try {
            BACnetPacket response = p.createResponsePacket();
            response.setBuffer(new ASNBuffer(100));
            response.resetWritePointers();
            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeUnsigned(0, 24);
            response.encodeUnsigned(1, getServiceNumber());
            response.encodeOpen(2);
            response.encodeError(0, reason);
            response.encodeClose(2);
            server.confirmed_response(response,(byte)BACnet.APCI_TYPE_COMPLEX_ACK);
        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes into the buffer that comes with createResponsePacket after resetting its write
     * pointers, whereas the other replies get a fresh 100-byte buffer.
     */
    private void sendResult(BACnetServer server, BACnetPacket p, List<response_format> result) {

        try {
            BACnetPacket response = p.createResponsePacket();
            response.resetWritePointers();

            response.setServiceChoice(p.receivedServiceChoice);
            response.encodeUnsigned(0, 24);
            response.encodeUnsigned(1, getServiceNumber());
            //Encompasses entire response in a constructed type.  Must not be included in any further context
            response.encodeOpen(2);
            // Context 1 holds one octet string per response entry, in request order.
            response.encodeOpen(1);
            for ( response_format resp: result ) {
                response.encodeOctetString(-1,resp.data,resp.data.length);
            }
            response.encodeClose(1);
            response.encodeClose(2);

            server.confirmed_response(response,(byte)BACnet.APCI_TYPE_COMPLEX_ACK);

        } catch (CommException ex) {
            ex.printStackTrace();
        }
    }


}
