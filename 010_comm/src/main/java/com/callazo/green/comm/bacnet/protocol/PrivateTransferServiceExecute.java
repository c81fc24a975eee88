/*
 * Handles an incoming BACnet private-transfer request. It checks that the vendor identifier
 * matches the server device's, reads the service number, opens the parameter block and hands a
 * clone of the packet to the consumer the device has for that number. For confirmed requests it
 * then sends an empty complex ack, except for five exempt service numbers. When no consumer is
 * found, a confirmed request gets a service-request-denied error instead. Decoding or sending
 * failures are logged and rethrown to the caller.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;

public class PrivateTransferServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(PrivateTransferServiceExecute.class);
    /**
     * Decides whether any reply is sent: an unconfirmed request never gets an ack or an error from
     * this class.
     */
    boolean confirmed = false;

    public PrivateTransferServiceExecute(boolean confirmed)
    {
        this.confirmed = confirmed;
    }

    @Override
    public void execute(BACnetServer server, BACnetPacket p) throws CommException
    {
        int vendorID = server.getDevice().getVendorIdentifier();
        int returnServiceNum = 0;

        try
        {
            // Context tag 0 carries the vendor identifier; a mismatch rejects the request before
            // the service number is decoded.
            int returnVendorID = p.decodeUnsigned(0);

            if (returnVendorID != vendorID)
                throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE,
                                                 "Vendor not recognized for Cache information");

            returnServiceNum = p.decodeUnsigned(1);

            // Tag 2 is opened before cloning, so the clone is taken after the vendor id, service
            // number and opening tag have already been decoded from p.
            p.decodeOpen(2);

            if (trace.detail)
                trace.info( "processPrivateTransfer -- " + returnServiceNum);

            BACnetPacket rp = (BACnetPacket) p.clone();

            // A null consumer means the service number is not handled by this device, which leads
            // to the error branch below.
            IPTServiceConsumer ptsc = server.getDevice().findConsumer(returnServiceNum);
            // Confirmed requests without a consumer get an error response
            if (ptsc != null)
            {
                ptsc.process(rp);

                // These services are not confirmed with an empty ack here
                if (confirmed &&
                    returnServiceNum != IPTServiceConsumer.SERVICE_NUM_SEGMENTATION_TEST &&
                    returnServiceNum != IPTServiceConsumer.SERVICE_NUM_G5_READ_PROPERTY &&
                    returnServiceNum != IPTServiceConsumer.SERVICE_NUM_G5_WRITE_PROPERTY &&
                    returnServiceNum != IPTServiceConsumer.SERVICE_NUM_READ_FILE_MULTI &&
                    returnServiceNum != IPTServiceConsumer.SERVICE_NUM_COLOR_CACHE
                        )
                {
                    if (trace.detail)
                        trace.info( "++confirming request");

                    respondWithEmptyAck(server, rp, vendorID, returnServiceNum);
                }
            }
            else
            {
                // An unconfirmed request with no consumer is dropped without any reply.
                if (confirmed)
                {
                    if (trace.on)
                        trace.info("Not processing private message service number = " + returnServiceNum);

                    respondWithError(server, rp, vendorID, returnServiceNum);
                }
            }
        }
        catch (CommException e)
        {
            String msg = "Incoming private transfer had a problem. ";
            if (trace.general)
                trace.error(msg + "Reason: " + e.getReason(), e );

            throw e;
        }
    }

    public void respondWithEmptyAck(BACnetServer server, BACnetPacket rp, int vendorID, int returnServiceNum) throws CommException
    {
        try
        {
            // The ack echoes the vendor id under tag 0 and the service number under tag 1, then
            // writes an empty tag-2 block. It is sent as a complex ack under the confirmed private
            // transfer service choice.
            BACnetPacket response = rp.createResponsePacket();
            response.setBuffer( new ASNBuffer(100));
            response.resetWritePointers();

            response.setServiceChoice(BACnet.CONFIRMED_PRIVATE_TRANSFER);
            response.encodeUnsigned(0, vendorID);
            response.encodeUnsigned(1, returnServiceNum);
            response.encodeOpen(2);
            response.encodeClose(2);

            if (trace.verbose)
                trace.info( "processPrivateTransfer -- response being sent.");

            server.confirmed_response(response, (byte) BACnet.APCI_TYPE_COMPLEX_ACK);
        }
        catch (CommException e)
        {
            String msg = "Could not confirm a received private transfer. ";
            if (trace.general)
                trace.error(msg + "Reason: " + e.getReason(), e );

            throw e;
        }
    }

    private void respondWithError(BACnetServer server, BACnetPacket p, int vendorID, int returnServiceNum) throws CommException
    {
        BACnetPacket rp = p.createResponsePacket();
        try
        {
            rp.setBuffer( new ASNBuffer(100));
            rp.resetWritePointers();

            // The error reuses the service choice that was received rather than a fixed one. It
            // puts the denied reason at tag 0 and echoes the vendor id and service number at tags
            // 1 and 2.
            rp.setServiceChoice(p.receivedServiceChoice); // Service ack for service call

            rp.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_SERVICES,
                                                                 BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED));

            rp.encodeUnsigned(1, vendorID);
            rp.encodeUnsigned(2, returnServiceNum);

            if (trace.verbose)
                trace.info( "processPrivateTransfer -- response being sent.");

            server.confirmed_response(rp, (byte) BACnet.APCI_TYPE_ERROR);
        }
        catch (CommException e)
        {
            String msg = "Could not send error for received private transfer. ";
            if (trace.general)
                trace.error(msg + "Reason: " + e.getReason(), e );

            throw e;
        }
    }

}
