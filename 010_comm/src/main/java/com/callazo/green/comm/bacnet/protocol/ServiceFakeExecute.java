/*
 * Fills a service slot with a fixed outcome. It either throws a preset exception or, when none is
 * given, sends the request packet back as a simple ACK if a reply is expected.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

/**
 * Fill in service slot with this executor to respond with an error.
 *
 */
public class ServiceFakeExecute implements IBACnetServiceExecutor {

    BACnetException error_to_throw;

    /**
     * Defaults to a reject for an unrecognised service, with the service noted in the exception's
     * info.
     */
    public ServiceFakeExecute(BACnetServicesSupported service) {
        error_to_throw = new BACnetRejectException(BACnetRejectException.REJECT_UNRECOGNIZED_SERVICE, null);
        error_to_throw.addInfo("Service (" + service + ") error response. ");
    }

    public ServiceFakeExecute(int serviceNumber, BACnetException ex) {
        error_to_throw = ex;
        if(error_to_throw != null){
            error_to_throw.addInfo("Service (" + serviceNumber + ") error response. ");
        }
    }


    public void execute(BACnetServer server, BACnetPacket p) throws CommException {

        if(error_to_throw == null){
            if(p.getDataExpectingReply()) {
                //if no response required then skip this
                server.confirmed_response(p, (byte) BACnet.APCI_TYPE_SIMPLE_ACK);
            }
            return;
        }


        // The same exception instance is thrown on every call, so its info text is added only
        // once, at construction.
        throw error_to_throw;

    }
}
