/*
 * Answers a Who-Is request by broadcasting this device's I-Am. If the request carries an instance
 * range, the device stays silent when its own instance falls outside that range.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTrace;

/**
 * Handle the Who-Is server service.  The I-Am response is sent as a broadcast.
 */
public class WhoIsServiceExecute implements IBACnetServiceExecutor
{
    private static final CJTrace trace = new CJTrace(WhoIsServiceExecute.class);

    public void execute(BACnetServer server, BACnetPacket p)  throws CommException {
        int devid = server.getDevice().getObjid();
        int instance = BACnet.getObjidInstance(devid);

        if (trace.verbose)
            trace.info("Who-Is:  ");

        // The range is optional: context tags 0 and 1 (low and high limits) appear only together,
        // so a request without tag 0 reaches every device.
        if (p.isContext(0))
        {
            int low_limit = p.decodeUnsigned(0);
            int high_limit = p.decodeUnsigned(1);
            if (trace.verbose)
                trace.info("low_limit=" + low_limit + " high_limit=" + high_limit + " ");
            // Both limits are inclusive. With low 100 and high 200, instance 150 or 200 is
            // answered, while 201 returns without sending anything.
            if (instance > high_limit || instance < low_limit)
            {
                if (trace.verbose)
                    trace.info("(not in range)");
                return;
            }
        }

        // Network 65535 with no MAC is the BACnet global broadcast address, so the I-Am reaches
        // the whole internetwork.
        p.setDestinationAddress(new BACnetAddress(65535, null));
        server.getDevice().sendIAmResponse(p, server);
    }
}
