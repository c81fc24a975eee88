package com.callazo.green.serviceframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

/**
 * A named request-queue worker pool, made by ServiceFactory and run by ServiceManager, serves
 * every request it is given on its worker threads.
 */
public class ServiceWorkerPoolTest
{
    private static final String NAME = "WorkerPoolTestService";

    @After
    public void stop()
    {
        ServiceManager.stop(NAME);
    }

    @Test
    public void poolServesEveryRequest() throws Exception
    {
        final int requests = 20;
        // One count per processed request; await bounds the wait and returns false on timeout.
        final CountDownLatch done = new CountDownLatch(requests);
        // Three workers add at once, hence a concurrent set. Each request's args is a distinct
        // Integer, so the size reaches 20 only if every request was served.
        final Set<Object> served = ConcurrentHashMap.newKeySet();
        RequestProcessor<CJServiceRequest> processor = new RequestProcessor<CJServiceRequest>()
        {
            public void initialize() { }

            public int processRequest(CJServiceRequest request) throws CJException
            {
                served.add(request.getArgs());
                done.countDown();
                return 0;
            }

            public void terminate() { }

            public String getDiagnosticInfo() { return ""; }

            public void setStatusObserver(ServiceStatusObservable statusObserver) { }
        };

        // Three worker threads serve the queue.
        Service service = ServiceManager.start(new ServiceFactory(NAME, 3, processor));
        assertEquals(service, ServiceManager.lookup(NAME));
        for (int i = 0; i < requests; i++)
            service.putAsyncRequest(new CJServiceRequest(CJServiceRequest.TYPE_USER, CJServiceRequest.PRIORITY_NORMAL, i, null));

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(requests, served.size());
    }

    @Test
    public void callbackRunsOnceWhenProcessorThrows() throws Exception
    {
        RequestProcessor<CJServiceRequest> processor = new RequestProcessor<CJServiceRequest>()
        {
            public void initialize() { }

            // An unchecked exception rather than a CJException, thrown on every request.
            public int processRequest(CJServiceRequest request) { throw new IllegalStateException("device offline"); }

            public void terminate() { }

            public String getDiagnosticInfo() { return ""; }

            public void setStatusObserver(ServiceStatusObservable statusObserver) { }
        };
        final AtomicInteger callbacks = new AtomicInteger();
        Service service = ServiceManager.start(new ServiceFactory(NAME, 1, processor));
        // get must return within 10 s without throwing, even though processing failed, and the
        // callback must have run exactly once.
        service.putAsyncRequest(new CJServiceRequest(CJServiceRequest.TYPE_USER, CJServiceRequest.PRIORITY_NORMAL, null,
                r -> callbacks.incrementAndGet())).get(10, TimeUnit.SECONDS);

        assertEquals(1, callbacks.get());
    }

    @Test
    public void serviceStopsRunningWhenItsDispatcherFails() throws Exception
    {
        // A selector keyed by device name: its key is not a number, so the dispatcher fails on it.
        ServiceFactory factory = new ServiceFactory(NAME, 1)
        {
            public SemaphoreRequestSelector createRequestSelector()
            {
                return new SemaphoreRequestSelector<String>()
                {
                    protected String findSemKey(CJServiceRequest r) { return "AHU-1"; }

                    protected Semaphore findSemaphore(String key) { return null; }
                };
            }
        };
        Service service = ServiceManager.start(factory);
        service.putAsyncRequest(new CJServiceRequest(CJServiceRequest.TYPE_USER, CJServiceRequest.PRIORITY_NORMAL, null, null));

        // Polls every 50 ms for up to 5 s, stopping as soon as the service is no longer running.
        for (int i = 0; i < 100 && ServiceManager.isServiceRunning(NAME); i++)
            Thread.sleep(50);
        assertFalse(ServiceManager.isServiceRunning(NAME));
    }
}
