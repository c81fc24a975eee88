/*
 * Exercises the BACnet client and server services end to end. It configures both from one
 * Properties set, starts them, queues two asynchronous property reads through the client, then
 * shuts both services down. Results arrive on a callback that dumps the returned buffer for each
 * successful request. The shutdown helper waits first for a service's queue to drain, then for the
 * service to reach its stopped state, and the elapsed time is traced at the end.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.bacnet.service.BACnetClientService;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerService;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallbackImpl;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Properties;

public class BACnetTestMain
{
    static BACnetPropertyContainer propContainer;
    static BACnetFileContainer fileContainer;
    static BACnetRemoteDeviceMgtContainer remoteContainer;
    static BACnetReadRangeContainer readContainer;
    static BACnetServiceRequest serviceReq;
    private final static CJTrace trace = new CJTrace(BACnetTestMain.class);

    public static void main(String[] args)
    {
        // Started first so that the elapsed time traced at the end covers the whole run.
        CommTimer t = new CommTimer();
        CJTrace.applyFilter(null, CJTrace.DETAIL);
        BACnetClientService theClient = new BACnetClientService(60);
        BACnetServerService theServer = new BACnetServerService(null, 60, false);
        BACnetClientServiceCallback theCallback = new BACnetClientServiceCallback();
        Properties p = new Properties();
        p.put("service.BACNETCLIENT.deviceinstance", "1999");
        p.put("service.BACNETCLIENT.name", "BACnet Client Service");
        p.put("service.BACNETSERVER.name", "BACnet Server Service");
        p.put("service.BACNETCLIENT.timeout", "60");

        // Initialise and start both services.
        theClient.init("service.BACNETCLIENT", p, null);
        theClient.startupService();
        theServer.init("service.BACNETSEVER", p, null);
        theServer.startupService();
        // let things catch up.
        try
        {
            // Gives both services a second to come up before requests are queued; an interrupt
            // only cuts this wait short.
            Thread.sleep(1000);
        }
        catch (InterruptedException x)
        {
        }
        try
        {
            // The first read passes the same identifier twice, while the second passes two
            // different device identifiers.
            propContainer = new BACnetPropertyContainer("DEV:2002",
                    "DEV:2002",
                    77,
                    -1,
                    -1);
            propContainer.setType(407);
            // Both requests share theCallback, which receives each request when it completes.
            serviceReq = new BACnetServiceRequest(101, 20, propContainer, theCallback);
            theClient.putAsyncServiceRequest(serviceReq);

            propContainer = new BACnetPropertyContainer("DEV:19998",
                    "DEV:19999",
                    77,
                    -1,
                    -1);
            propContainer.setType(407);
            serviceReq = new BACnetServiceRequest(101, 20, propContainer, theCallback);
            theClient.putAsyncServiceRequest(serviceReq);
        }
        catch (CJServiceException ex)
        {
            if (trace.general) trace.error("CJServiceException thrown " + ex);
        }
        if (trace.verbose) trace.info("Main: Test terminating");
        if (trace.verbose) trace.info("Client Shutdown");
        // Shutdown begins right after queueing; the helper's drain loop waits until the count it
        // logs as remaining in the queue reaches zero.
        shutdown(theClient);
        if (trace.verbose) trace.info("Server Shutdown");
        shutdown(theServer);
        if (trace.verbose) trace.info("Main: Time elapsed = " + t.elapsed());
    }

    ;

    private static void shutdown(CJService theService)
    {
        // The first count is only logged. The loop then calls suspendService again, once a second,
        // until it returns zero.
        int remaining = theService.suspendService();
        String dbgstr = "Remaining in Q " + remaining;
        if (trace.verbose) trace.info("Shutdown: " + dbgstr);
        while ((remaining = theService.suspendService()) > 0)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException i)
            {
            }
        }
        ;
        theService.shutdownService();

        // wait until the service reports the stopped state (4)
        int serviceState = theService.getServiceState();
        // Polls once a second until the state equals 4; if the service never reaches that state,
        // this loop does not end.
        while (serviceState != 4)
        {
            serviceState = theService.getServiceState();
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException i)
            {
            }
        }
    }

    private static class BACnetClientServiceCallback extends CJServiceCallbackImpl
    {
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (trace.detail) trace.info("Result: " + originalRequest);
            // Failed requests are only traced by the line above. For successful ones, the args are
            // cast to BACnetContainer and their buffer is dumped, and the superclass is called in
            // both cases.
            if (!originalRequest.failed())
            {
                Buffer bbuffer = ((BACnetContainer) originalRequest.getArgs()).getBuffer();
                bbuffer.debugDump("Service results: ");
            }
            super.serviceCompleted(originalRequest);
        }
    }
}
