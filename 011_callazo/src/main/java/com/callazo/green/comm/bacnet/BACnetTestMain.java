/*
 * Starts a BACnet client service on an IP data link, sends a batch of asynchronous property reads
 * to device "DEV:4000", then shuts everything down. Trace output is routed to standard output, and
 * results arrive through a callback that dumps each successful response buffer. The main thread
 * waits a second after registering the service before queueing requests. It then polls the service
 * queue every half second until the queue is empty, stops the client and server services and
 * exits.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.CommTimer;
import com.callazo.green.comm.IEventConsumer;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIP;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetRemoteDeviceMgtContainer;
import com.callazo.green.comm.bacnet.service.BACnetServerRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallbackImpl;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.ServiceFactory;
import com.callazo.green.serviceframework.ServiceManager;

import java.util.Date;
import java.util.Properties;

public class BACnetTestMain {

    static BACnetPropertyContainer propContainer;
    static BACnetFileContainer fileContainer;
    static BACnetRemoteDeviceMgtContainer remoteContainer;
    static BACnetReadRangeContainer readContainer;
    static BACnetServiceRequest serviceReq;

    /**
     * Trace object for this class
     */
    private static final CJTrace trace = new CJTrace(BACnetTestMain.class);

    public static void main(String[] args) {
        // Started first so the elapsed time printed at the end covers setup, requests and
        // shutdown.
        CommTimer t = new CommTimer();
        CJTrace.applyFilter(null, CJTrace.VERBOSE);
        CJTrace.init();
        CJTrace.addListener(new CJTrace.Listener() {
            public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
                // Output depends on this class's own trace flag, so messages from every traced
                // class reach the console only while this flag is on.
                if (trace.on) {
                    System.out.println(traceFor.getClassName() + " " + msg);
                    if (t != null)
                        t.printStackTrace();
                }
            }
        });

        BACnetClientServiceCallback theCallback =new BACnetClientServiceCallback();
        try {
            // The local IP address used for the data link (-Dbacnet.ip, loopback by default).
            String[] ip = System.getProperty("bacnet.ip", "127.0.0.1").split("\\.");
            // Each octet is parsed as an int and cast to byte, which keeps the low 8 bits, so 192
            // is stored as -64 with the same bit pattern. A value with fewer than four
            // dot-separated parts, or a non-numeric part, throws a runtime exception that the
            // CommException handler below does not catch.
            byte[] newAddress = {(byte)Integer.parseInt(ip[0]), (byte)Integer.parseInt(ip[1]), (byte)Integer.parseInt(ip[2]), (byte)Integer.parseInt(ip[3])};
            BACnetAddress myAddress = new BACnetAddress(0, newAddress);
            // 0xbac0 is 47808, the BACnet port number recommended in IpConfig.
            BACnetDataLinkIP dataLink = new BACnetDataLinkIP(0xbac0, myAddress);
            BACnetProtocol protocol = new BACnetProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries",3) );
            // The protocol is started before the client factory is created, so every request
            // processor the factory builds gets a protocol that is already running.
            protocol.start("testConn", dataLink, "testServer", 99,888,false,false,true);
            BACnetClientServiceFactory theClient = new BACnetClientServiceFactory("testClient", 1, protocol);
            Properties p = new Properties();
            p.put("service.BACNETCLIENT.deviceinstance", "1999");
            p.put("service.BACNETCLIENT.name", "BACnet Client Service");
            p.put("service.BACNETSERVER.name", "BACnet Server Service");
            p.put("service.BACNETCLIENT.timeout", "60");
            // The service is registered under "testClient", the name given to its factory, which
            // is the name every later lookup uses.
            ServiceManager.addService(theClient);
        }  catch (CommException e) {
            // A failure while setting up the link or protocol ends main here, before any request
            // is queued.
            e.printStackTrace();
            return;
        }

        try
        {
            // One-second pause between registering the service and sending the first request; an
            // interrupt only shortens the pause.
            Thread.sleep(1000);
        }
        catch (InterruptedException ex)
        {
        }

        try
        {
            // Built with the same argument shape as BACnetServiceUtility.readProperty, with -1 for
            // both the index and the priority.
            propContainer = new BACnetPropertyContainer("DEV:4000","DEV:4000", 77, -1, -1);
            propContainer.setType(407);
            // A callback is attached, so each completion is reported to serviceCompleted instead
            // of blocking this thread.
            serviceReq = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, propContainer, theCallback);
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);

            propContainer = new BACnetPropertyContainer("DEV:4000","DEV:4000", 77, -1, -1);
            propContainer.setType(407);
            serviceReq = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, propContainer, theCallback);
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);

            // These calls queue the same request object and container again, so every completion
            // reports that single instance.
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
            ServiceManager.lookup("testClient").putAsyncRequest(serviceReq);
        }
        catch (CJServiceException ex)
        {
            // Queueing failures are only logged, and main carries on to the shutdown steps.
            if (trace.general) trace.error("CJServiceException thrown " +ex);
        }


        if (trace.verbose) trace.info("Main: Test terminating");
        // Polls every 500 ms and moves on as soon as the queue size reads zero.
        while (ServiceManager.lookup("testClient").getQueueSize()>0){
            System.out.println("waiting...");
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ignored)
            {
            }
        }
        if (trace.verbose) trace.info("Client Shutdown");
        // The client is stopped before "testServer", the server name passed to protocol.start.
        ServiceManager.stop("testClient");
        if (trace.verbose) trace.info("Server Shutdown");
        ServiceManager.stop("testServer");

        if (trace.verbose) trace.info("Main: Time elapsed = " + t.elapsed());
        // Ends the JVM even if service or data-link threads are still running.
        System.exit(0);
    }




    private static class BACnetClientServiceCallback extends CJServiceCallbackImpl
    {

        public BACnetClientServiceCallback()
        {
            super();
        }

        /**
         * Called by the service, this method is used to indicate the completion of the
         * processing of a previously created CJServiceRequest object.
         * @param originalRequest The request that has been completed
         */
        @Override
        public void serviceCompleted(CJServiceRequest originalRequest)
        {
            if (trace.detail) trace.info("Result: "+originalRequest);
            // The buffer is read only for successful requests; the cast holds because every
            // request in this class carries a BACnetPropertyContainer.
            if (!originalRequest.failed())
            {
                Buffer bbuffer = ((BACnetContainer) originalRequest.getArgs()).getBuffer();
                bbuffer.debugDump("Service results: ");
            }
            // The base implementation runs after the dump, so the results are printed before the
            // request is marked complete.
            super.serviceCompleted(originalRequest);
        }
    }

    /**
     * Each createRequestProcessor call wraps the single protocol instance given at construction,
     * so all processors share one protocol.
     */
    private static class BACnetClientServiceFactory extends ServiceFactory
    {

        protected BACnetProtocol myProtocol = null;

        public BACnetClientServiceFactory(String serviceName, int workerPoolSize, BACnetProtocol protocol)
        {
            super(serviceName, workerPoolSize);
            myProtocol = protocol;
        }

        /**
         * Creates a request processor for this ServiceFactory instance.
         *
         * @return A request processor for this ServiceFactory instance.
         */
        public RequestProcessor createRequestProcessor()
        {
            return new BACnetClientRequestProcessor(myProtocol);
        }
    }

    /**
     * Passes the event consumer and the events-disabled flag unchanged to each server request
     * processor it creates.
     */
    private static class BACnetServerServiceFactory extends ServiceFactory
    {

        protected IEventConsumer ec;
        protected boolean fieldEventsDisabled;

        public BACnetServerServiceFactory(String serviceName, int workerPoolSize, IEventConsumer eventConsumer, boolean eventsDisabled)
        {
            super(serviceName, workerPoolSize);
            ec = eventConsumer;
            fieldEventsDisabled = eventsDisabled;
        }

        /**
         * Creates a request processor for this ServiceFactory instance.
         *
         * @return A request processor for this ServiceFactory instance.
         */
        public RequestProcessor createRequestProcessor()
        {
            return new BACnetServerRequestProcessor(ec, fieldEventsDisabled);
        }
    }

}
