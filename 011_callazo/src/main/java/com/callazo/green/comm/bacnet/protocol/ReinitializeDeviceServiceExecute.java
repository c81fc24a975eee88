/*
 * Decodes a ReinitializeDevice request, a state enumeration under tag 0 and an optional character
 * string under tag 1. It then answers with a confirmed response that has no service data, sent
 * with type byte 32.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

public class ReinitializeDeviceServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(ReinitializeDeviceServiceExecute.class);

    @Override
    public void execute(BACnetServer server, BACnetPacket inp) throws CommException
    {
        BACnetPacket p = (BACnetPacket)inp.clone();

        p.decodeEnumerated(0);
        String password = "";
        // The string is optional, so it is decoded only when tag 1 is present.
        if ( p.isContext(1))
        {
            password = p.decodeCharacterString(1);
        }

        sendResult(server, p);
    }



    /**
     * The response holds only the echoed service choice after the buffer is reset.
     */
    private void sendResult(BACnetServer server, BACnetPacket p) throws CommException
    {


        BACnetPacket response = p.createResponsePacket();
        response.resetWritePointers(); //clear out the buffer and create an empty response packet.
        response.setServiceChoice(p.receivedServiceChoice);

        server.confirmed_response(response, (byte) 32);
    }


}
