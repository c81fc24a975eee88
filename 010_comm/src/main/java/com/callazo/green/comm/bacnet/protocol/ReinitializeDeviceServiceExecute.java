package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.common.CJTrace;

/**
 * Reinitialize Device Service
 * <p/>
 * <p/>
 * This service is used by a client BACnet-user to remotely cold start or warm start a device
 * or perform a password-protected or unprotected reset of a device.
 */
public class ReinitializeDeviceServiceExecute implements IBACnetServiceExecutor {

    private final static CJTrace trace = new CJTrace(ReinitializeDeviceServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket inp) throws CommException {

        // Decoding works on a copy, so the caller's packet keeps its read position.
        BACnetPacket p = (BACnetPacket) inp.clone();

        // Every state, with or without a password, gets a simple ack. Only state 0 on a test
        // device changes anything.
        int stateOfDevice = p.decodeEnumerated(0);

        String password = "";

        if (p.isContext(1)) {
            password = p.decodeCharacterString(1);
        }

        if (stateOfDevice == 0) {
            //Cold Start simulation here
            if (server.getDevice() instanceof BACnetTestDeviceSpec) {

                // A cold start replaces the firmware revision and software version with the
                // configured post-cold-start values.
                server.getDevice().setFirmwareRevision(((BACnetTestDeviceSpec) server.getDevice()).getPostColdStartFirmwareRevision());
                server.getDevice().setSoftwareVersion(((BACnetTestDeviceSpec) server.getDevice()).getPostColdStartApplicationSoftwareVersion());
            }
        }
        //TODO  Add passwd support
        sendResult(server, p);

    }

    private void sendResult(BACnetServer server, BACnetPacket p) throws CommException {
        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers();
        response.setServiceChoice(p.receivedServiceChoice);

        //Send response
        server.confirmed_response(response, (byte) BACnet.APCI_TYPE_SIMPLE_ACK);
    }
}
