package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceStartupException;

/**
 * This is the Service Interface that all Service must implement.  The service is responsible for starting up and
 * shutting down the various threads that poll or do work on a common shared queue.
 *
 */
public interface Service
{
        /**
         * Interface for handling errors that might occur in {@link com.callazo.green.serviceframework.Service}
         * instances.
         */
        public interface ErrorHandler
        {
                /**
                 * Return value lets the handler tell the service whether to go on after the
                 * throwable; the default handler returns false.
                 */
                boolean throwableCaughtInRun(String serviceName, Throwable t);
        }

	public void startup() throws CJServiceStartupException;

	/**
         * @return the total time taken to shutdown all components
	 */
        public long shutdown();

	public String getName();

	/**
	 * Queues the request for a worker and returns at once with the task that will run it.
	 */
	public ServiceWorkerFutureTask putAsyncRequest(CJServiceRequest r) throws CJServiceException;

        public ServiceWorkerFutureTask putAsyncRequest(ServiceWorkerFutureTask serviceTask) throws CJServiceException;

        /**
         * Put the work on the queue and wait for it to run.
         * @param request represents the work to be performed
         * @param pctComplete for future use, used for long running processes
         * @throws CJException if some error occurred
         */
	public void doSyncRequest(CJServiceRequest request, CJNamedIntValue pctComplete) throws CJException;
	
        /**
         * Put the work on the queue and wait for it to run.
         * @param request represents the work to be performed
         * @param pctComplete for future use, used for long running processes
         * @throws CJException if some error occurred
         */
	public void doMonitoredSyncRequest(CJServiceRequest request, CJNamedIntValue pctComplete) throws CJException;

        /**
         * @return The current number of waiting service requests
         */
	public int getQueueSize();

        public boolean exists(CJServiceRequest request);

        public ErrorHandler getErrorHandler();

	/**
         * @return checks statuses for Service unexpected state and error situations
         */
	public CJObservableValue getStatusObservable();

	public RequestProcessor getRequestProcessor();

	public Statistics getStatistics();

        public StateHolder getState();

        public String getStatus();

        /**
         * Wakes the threads waiting for queue work without adding a request.
         */
        public void signalQueueEvent();
}
