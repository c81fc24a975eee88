/*
 * Handles an incoming private transfer: tag 0 must equal the local device's vendor identifier, and
 * tag 1 picks a service number. After tag 2 is opened, a clone of the packet goes to the consumer
 * the device finds for that number. Only confirmed requests are answered, with an empty
 * acknowledgement after a consumer runs or an error when none is found. Unconfirmed requests get
 * no reply, and each CommException is traced and rethrown.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.service.IPTServiceConsumer;
import com.callazo.green.common.CJTrace;

public class PrivateTransferServiceExecute implements IBACnetServiceExecutor {
  private static final CJTrace trace = new CJTrace(PrivateTransferServiceExecute.class);
  /**
   * Set once per instance; decides whether execute sends any response.
   */
  boolean confirmed = false;

  public PrivateTransferServiceExecute(boolean confirmed) {
    this.confirmed = confirmed;
  }

  public void execute(BACnetServer server , BACnetPacket p) throws CommException {
    int vendorID = server.getDevice().getVendorIdentifier();
    int returnServiceNum = 0;

    try {
      int returnVendorID = p.decodeUnsigned(0);
      if(returnVendorID != vendorID) {
        throw new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, "Vendor not recognized for Cache information");
      }
      returnServiceNum = p.decodeUnsigned(1);
      p.decodeOpen(2);
        if(trace.detail) trace.info("processPrivateTransfer -- "+returnServiceNum);
        // The clone is taken after tag 2 is opened and is also the packet respondWithEmptyAck
        // replies to, while respondWithError builds from the original.
        BACnetPacket rp = (BACnetPacket)p.clone();
        IPTServiceConsumer ptsc = server.getDevice().findConsumer(returnServiceNum);
        if( ptsc != null) {
          ptsc.process(rp);
          //some private transfers don't expect any response afterwards
          if( confirmed &&
             (returnServiceNum != 50) &&
             (returnServiceNum != 13) &&
             (returnServiceNum != 6)) {
            if(trace.detail) trace.info("++confirming request");
            respondWithEmptyAck(server , rp, vendorID, returnServiceNum);
          }
        }
        else {
          if(confirmed) {
            if(trace.on) trace.info("Not processing private message service number = "+returnServiceNum);
            //send the reason for rejecting this message
            respondWithError(server , p, vendorID, returnServiceNum);
          }
        }
    }
    catch(CommException e) {
        String msg = "Incoming private transfer had a problem. ";
        if(trace.general) trace.error(msg+"Reason: "+e.getReason(), e);
        throw e;
    }
  }

  /**
   * Echoes the vendor and service numbers in tags 0 and 1 with an empty constructed tag 2, written
   * into a fresh 100-byte buffer so none of the request data is carried into the reply.
   */
  public void respondWithEmptyAck(BACnetServer server , BACnetPacket rp, int vendorID, int returnServiceNum) throws CommException {
    try {
      BACnetPacket response = rp.createResponsePacket();
      response.setBuffer(new ASNBuffer(100));
      response.resetWritePointers();
      response.setServiceChoice(18);
      response.encodeUnsigned(0, vendorID);
      response.encodeUnsigned(1, returnServiceNum);
      response.encodeOpen(2);
      response.encodeClose(2);
      if(trace.verbose) trace.info("processPrivateTransfer -- response being sent.");
      server.confirmed_response(response, (byte)48);
    }
    catch(CommException e) {
      String msg = "Could not confirm a received private transfer. ";
      if(trace.general) trace.error(msg+"Reason: "+e.getReason(), e);
      throw e;
    }
  }

  /**
   * Replies under the request's own service choice, with a services-class request-denied error in
   * tag 0 and the vendor and service numbers in tags 1 and 2.
   */
  private void respondWithError(BACnetServer server , BACnetPacket p, int vendorID, int returnServiceNum) throws CommException {
    BACnetPacket rp = p.createResponsePacket();
    try {
      rp.setBuffer(new ASNBuffer(100));
      rp.resetWritePointers();
      rp.setServiceChoice(p.receivedServiceChoice);
      rp.encodeError(0, BACnetErrorException.buildReason(BACnetErrorException.ERROR_SERVICES,
                                                         BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED));
      rp.encodeUnsigned(1, vendorID);
      rp.encodeUnsigned(2, returnServiceNum);

      if(trace.verbose) trace.info("processPrivateTransfer -- response being sent.");
      server.confirmed_response(rp, (byte)80);
    }
    catch(CommException e) {
      String msg = "Could not send error for received private transfer. ";
      if(trace.general) trace.error(msg+"Reason: "+e.getReason(), e);
      throw e;
    }
  }
}
