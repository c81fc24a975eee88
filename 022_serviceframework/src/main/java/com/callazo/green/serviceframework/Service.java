package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;

/**
 * The Service interface specifies the operations available to the client for a given service. A Service
 * is a universal request/response executor. A Service handles executing request tasks on-behalf of
 * client threads.
 */
public interface Service {

    /**
     * Starts up the service.
     */
    void startup() throws CJServiceStartupException;

    /**
     * Shuts down the service.
     *
     * @return the time in milliseconds spent shutting down.
     */
    long shutdown();

    /**
     * Returns the name of the Service.
     *
     * @return the name of the service.
     */
    String getName();

    /**
     * Puts a request onto the queue for execution.
     * The request is wrapped in a ServiceWorkerFutureTask so that it can be submitted to the ExecutorService
     *
     * @param newRequestTask - The request to put on the queue. This should be used for
     *                       asynchronous requests as a return value allows for the synchronous behavior
     */
    ServiceWorkerFutureTask putAsyncRequest(CJServiceRequest newRequestTask) throws CJServiceException;

    /**
     * Queues an already built task instead of wrapping a request; the implementation resets the
     * task before queuing, so a task may be submitted again after it has run.
     */
    ServiceWorkerFutureTask putAsyncRequest(ServiceWorkerFutureTask requestTask) throws CJServiceException;


    /**
     * Adds a new request to the queue and waits up to the <code>timeout</code> to return
     * once the request has completed processing.
     *
     * @param newRequest - the request that has been placed on the queue
     * @param timeout    - the time in milliseconds to wait for the request to complete.
     *                   - if <code>timeout</code> is <code>null</code>, the calling thread will block indefinitely.
     *                   Care should be used when accepting default timeout as blocking the calling thread
     *                   can quickly exhaust available resources.
     *                         <p>
     * A {@link com.callazo.green.common.CJSyncTimeoutException} is thrown if the <code>timeout</code> has
     * expired. The message includes a reference to the tuning parameter
     * governing the <code>timeout</code> and indicates how to adjust that property to prevent the exception from
     * being thrown in the future.
     */
    void doSyncRequest(CJServiceRequest newRequest, CJNamedIntValue timeout) throws CJException;

    /**
     * Like doSyncRequest, but the wait is done on the request's own monitor rather than on the
     * future, so the request must already carry a monitor that supports waiting for all work to be
     * done.
     */
    void doMonitoredSyncRequest(CJServiceRequest newRequest, CJNamedIntValue timeout) throws CJException;

    /**
     * Returns how many elements (requests) are in the queue.
     *
     * @return the size of the queue, referred to as depth.
     */
    int getQueueSize();

    /**
     * Return the entire queue dump as an array. Useful for diagnostic information.
     *
     * @return the entire queue as an array.
     */
    CJServiceRequest[] getFullQueueDump();

    /**
     * Checks if a CJServiceRequest is currently in the Queue.
     *
     * @param r request to check for
     * @return true if it exists in the queue, false otherwise
     */
    boolean exists(CJServiceRequest r);

    /**
     * Returns the error handler for this service.
     *
     * @return the error handler for this service.
     */
    ErrorHandler getErrorHandler();

    /**
     * Defines behavior that occurs when a <code>Throwable</code> is caught in the <code>Service</code> infrastructure.
     */
    public interface ErrorHandler {
        /**
         * Invoked when a <code>Throwable</code> is caught in the <code>Service</code> infrastructure
         *
         * @param context   String describing the context of the Throwable
         * @param throwable Throwable object caught
         * @return boolean indicating whether to shut down service
         */
        public boolean throwableCaughtInRun(String context, Throwable throwable);
    }

    /**
     * This method is used for reporting statistical information
     * like number of threads running, starting up status etc.
     * The CJObservableValue will be updated accordingly
     *
     * @return the CJObservableValue for this service
     */
    CJObservableValue getStatusObservable();

    /**
     * Returns the requestProcessor for this service.
     *
     * @return the requestProcessor for this service.
     */
    RequestProcessor getRequestProcessor();

    /**
     * Returns the statistics for this service.
     *
     * @return the statistics for this service.
     */
    Statistics getStatistics();

    /**
     * Returns the  StateHolder (CJObservableValue) for this service.
     *
     * @return the StateHolder (CJObservableValue) for this service.
     */
    StateHolder getState();

    /**
     * Returns the status of this service converted from StateHolder method for status to string
     *
     * @return the status string describing the state of this service.
     */
    String getStatus();

    /**
     * Wakes the dispatcher so it looks at the queue again, for example after a semaphore frees up
     * and a waiting request may now run.
     */
    void signalQueueEvent();

    /**
     * True if the request is currently registered as active; requests are matched by equality, not
     * by identity.
     */
    boolean isRequestActive(CJServiceRequest request);

    /**
     * Registers a request as active; a later request with the same hash code replaces the earlier
     * entry.
     */
    void registerActiveRequest(CJServiceRequest r);

    /**
     * Removes the entry stored under this request's hash code, which may belong to a different
     * request that has the same hash code.
     */
    void unRegisterActiveRequest(CJServiceRequest r);
}
