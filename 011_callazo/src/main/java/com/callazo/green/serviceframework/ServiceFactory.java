/*
 * Supplies the parts a Service assembles: request queue, processor, selector, state holder,
 * statistics collector, future tasks and error handler. They are built from a service name, a
 * worker pool size and an optional processor. Subclasses can override the create and get methods
 * to swap a part. By default the queue limit is 50000, the pool has one worker and the threshold
 * equals the pool size.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.Semaphore;

/**
 * An instance of this class is responsible for providing the building blocks for a Service to use and
 * assemble into functional components in a Service.
 *
 * This allows for a generic Service framework to be built that allows various components to be re-used.
 *
 *
 */
public class ServiceFactory
{
        /**
         * Shared no-op processor used when none was supplied; it reports zero objects for every
         * request.
         */
        private static final RequestProcessor defaultRequestProcessor = new RequestProcessor()
        {
                public void initialize()
                {
                }

                public int processRequest(Object request) throws CJException
                {
                        return 0;
                }

                public void terminate()
                {
                }

                @Override
                public void setStatusObserver(ServiceStatusObservable statusObserver)
                {
                }

                @Override
                public String getDiagnosticInfo()
                {
                        return "";
                }
        };

        private static final Service.ErrorHandler defaultErrorHandler = new Service.ErrorHandler()
        {
                public boolean throwableCaughtInRun(String serviceName, Throwable t)
                {
                        // Writes the trace to standard output and returns false for every
                        // throwable.
                        System.out.println(serviceName + ": Throwable exception occured in run().  Error: ");
                        t.printStackTrace(System.out);
                        return false;
                }
        };

    public static final int minWorkerPoolSize = 1;
    public static final int maxWorkerPoolSize = 100;

        private int requestQueueLimit = 50000;
        /**
         * Until a constructor sets a name, the service is named by this object's toString result.
         */
        private String serviceName = toString();
        private int workerPoolSize = 1;
        private RequestProcessor requestProcessor;
        private final StateHolder state = new StateHolder();

        public ServiceFactory() {}

        /**
         * Chains through the two-argument and one-argument constructors, then stores the
         * processor; a null processor falls back to the default in createRequestProcessor.
         */
        public ServiceFactory(String serviceName, int workerPoolSize, RequestProcessor requestProcessor)
        {
                this(serviceName, workerPoolSize);
                this.requestProcessor = requestProcessor;
        }

        public ServiceFactory(String serviceName)
        {
                this.serviceName = serviceName;
        }

        public ServiceFactory(String serviceName, int workerPoolSize)
        {
                this(serviceName);
                this.workerPoolSize = workerPoolSize;
        }

	public ServiceRequestQueue createRequestQueue()
	{
		return new ServiceRequestQueueImpl(getRequestQueueLimit());
	}

        public RequestProcessor createRequestProcessor()
        {
                if (requestProcessor != null)
                {
                        return requestProcessor;
                }
                else
                {
                        return defaultRequestProcessor;
                }
        }

	public SemaphoreRequestSelector createRequestSelector()
	{
		// Each call builds a new selector with its own one-permit semaphore, so at most one
		// request it admits runs at a time until requestCompleted releases the permit.
		return new SemaphoreRequestSelector<Integer>()
					{
						Semaphore semaphore = new Semaphore(1);

						protected Integer findSemKey(CJServiceRequest r)
						{
							// With key 1, isPermitRequired parses "1" to 1, which is above zero,
							// so a permit is always required.
							return 1; // required for initial permit search
						}

						protected Semaphore findSemaphore(Integer key)
						{
							return semaphore;
						}
					};
	}

        protected final StateHolder createStateHolder()
        {
                // Returns the same final instance on every call, so every caller shares one state.
                return state;
        }

        public StatisticsCollector createStatisticsCollector()
        {
                return new StatisticsCollector();
        }

        public ServiceWorkerFutureTask createServiceWorkerFutureTask(CJServiceRequest request)
        {
                // Each task carries the service name along with its request.
                return new ServiceWorkerFutureTask<>(request, serviceName);
        }

        public Service.ErrorHandler createErrorHandler()
        {
                return defaultErrorHandler;
        }

        public int getRequestQueueLimit()
        {
                return requestQueueLimit;
        }

        public String getServiceName()
        {
                return serviceName;
        }

        public int getWorkerPoolSize()
        {
		return workerPoolSize;
        }

	/**
	 * Overridden by instances needing to control this independent of the workerPoolSize
	 */
	public int getThresholdSize()
	{
		// With the default single worker, the threshold is 1.
		return getWorkerPoolSize();
	}

        public boolean isStartable()
        {
                return true;
        }
}
