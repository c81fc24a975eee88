package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.common.service.NamedDefaultThreadFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * This service maintains a queue of requests
 * that are being processed.  A Service executor will be instantiated that
 * uses a pool of Service worker threads to process the requests currently
 * in the service queue.
 * <p/>
 */
public class ServiceImpl implements Service {
    /**
     * Every instance shares one trace channel; the trace.general and trace.detail flags only gate
     * the optional info messages.
     */
    private final static CJTrace trace = new CJTrace(ServiceImpl.class);
    // These objects are defined by the factory passed in to the ServiceManager.
    // The defaults are represented by a default ServiceFactory.
    private ServiceFactory factory = new ServiceFactory();

    /**
     * These field defaults come from a default ServiceFactory and apply only to the public
     * two-argument constructor; the factory constructor overwrites each of them.
     */
    private String serviceName = factory.getServiceName();          // name of the service
    // Mutual exclusion semaphores used to ensure operations that need to be performed atomically
    private SemaphoreRequestSelector semaphore = factory.createRequestSelector();
    // Request processor that handles the dispatched requests
    private RequestProcessor requestProcessor = factory.createRequestProcessor();
    // Number of worker threads processing requests
    private int workerPoolSize = factory.getWorkerPoolSize();
    private int maxThreshold = factory.getThresholdSize();
    private StatisticsCollector statCollector = factory.createStatisticsCollector();
    private Service.ErrorHandler errorHandler = factory.createErrorHandler();
    private ServerRequestQueueLockStrategyImpl serviceStrategyQueue = null;
    private ServiceExecutor processorExecutorService = null;     // bounded request processor (thread) pool
    private ExecutorService dispatcherExecutorService = null;    // single-thread dispatcher
    private StateHolder state = null;
    // variables used to suspend operations during temp configuration change
    private ConditionWaiter.ResourceNonZeroLatch queueQuiescedWaiter = new ConditionWaiter.ResourceNonZeroLatch();
    // Service requests dispatcher processor thread
    private DispatcherRunnable dispatcherRunnable = new DispatcherRunnable();

    /**
     * Set by shutdown and read by the dispatcher loop at the top of each pass, so the dispatcher
     * exits on its next wake-up after an interrupt.
     */
    private AtomicBoolean bstopInProgress = new AtomicBoolean(false);

    /**
     * Creates a serviceImpl with the default factory's request queue
     *
     * @param serviceName name of the service
     */
    public ServiceImpl(String serviceName, RequestProcessor requestProcessor) {
        // Only the name and processor are replaced here; pool size, threshold, selector,
        // statistics and error handler keep their default-factory values, and validateComponents
        // is not run on this path.
        this.serviceName = serviceName;
        this.requestProcessor = requestProcessor;

        init(factory.createRequestQueue());
    }

    /**
     * Constructor taking all the components; used by the factory constructor.
     */
    private ServiceImpl(String serviceName,
                        int workerPoolSize,
                        int maxThreshold,
                        RequestProcessor requestProcessor,
                        ServiceRequestQueue serviceQueue,
                        SemaphoreRequestSelector semaphore,
                        Service.ErrorHandler errorHandler,
                        StatisticsCollector statCollector) {

        this.serviceName = serviceName;
        this.requestProcessor = requestProcessor;
        this.semaphore = semaphore;
        this.workerPoolSize = workerPoolSize;
        this.maxThreshold = maxThreshold;
        this.statCollector = statCollector;
        this.errorHandler = errorHandler;
        // All component checks are gathered into one message so a misconfigured factory reports
        // every problem at once, before any thread is started.
        String componentValidationMessage = validateComponents();
        if (componentValidationMessage.length() > 0) {
            throw new ServiceInitializationFailedException(componentValidationMessage);
        }

        init(serviceQueue);
    }

    /**
     * Constructor used by a service factory
     *
     * @param componentfactory factory used as input
     */
    public ServiceImpl(ServiceFactory componentfactory) {
        this(componentfactory.getServiceName(),
                componentfactory.getWorkerPoolSize(),
                componentfactory.getThresholdSize(),
                componentfactory.createRequestProcessor(),
                componentfactory.createRequestQueue(),
                componentfactory.createRequestSelector(),
                componentfactory.createErrorHandler(),
                componentfactory.createStatisticsCollector());
        // This runs only after init has completed inside this(), so init and the dispatcher it
        // starts used the default factory's createStateHolder, not this one.
        this.factory = componentfactory;
    }

    /**
     * initialize the basic state of the sevice
     *
     * @param priorityQueue queue to be used
     */
    private void init(ServiceRequestQueue priorityQueue) {
        // The state holder must exist before anything calls setStatus or assertServiceIsRunning,
        // so it is created first.
        state = factory.createStateHolder();
        state.setStatus(ServiceState.INITIALIZING, "Initializing service");
        bstopInProgress.set(false);

        // The pool size is clamped to the range 1..100 and a fault is logged; for example 0
        // becomes 1 and 250 becomes 100.
        if (workerPoolSize < 1) {
            CJProduct.logFault("Service:[" + getName() + "]. Provided workerPoolSize of ["
                    + workerPoolSize
                    + "] is less than the minimum allowed size of ["
                    + 1 + "]. Enforced minimum.");
            workerPoolSize = 1;
        } else if (workerPoolSize > 100) {
            CJProduct.logFault("Service:[" + getName() + "]. Provided workerPoolSize of ["
                    + workerPoolSize
                    + "] is more than the maximum allowed size of ["
                    + 100 + "]. Enforced maximum.");
            workerPoolSize = 100;
        }
        processorExecutorService = new ServiceExecutor(serviceName, workerPoolSize, maxThreshold);
        serviceStrategyQueue = new ServerRequestQueueLockStrategyImpl(priorityQueue);

        dispatcherExecutorService =
                Executors.newSingleThreadExecutor(new NamedDefaultThreadFactory(serviceName + "-dispatcher"));

        // The queue is closed before the dispatcher starts, so the new thread blocks in
        // waitForActiveQueue until the processor observer and RUNNING status are set below.
        deactivateQueue(); // Will be turned on with activateQueue below
        dispatcherExecutorService.execute(dispatcherRunnable);

        requestProcessor.setStatusObserver(state);

        state.setStatus(ServiceState.RUNNING, "Starting up service.");
        // Opening the queue last lets the dispatcher start work only once the service is fully
        // wired and RUNNING.
        activateQueue(); // Unfreeze the dispatcher thread

    }

    /*
      the dispatcher runnable for this service dispatches requests to the request executor most
      of its time.  It is interrupted out of it when the queue is quiesced
     */
    private class DispatcherRunnable implements Runnable {
        /**
         * This is kept so that deactivateQueue can interrupt a dispatcher that is blocked on the
         * latch, a slot or the queue.
         */
        private Thread dispatcherThread;

        public final void run() {
            dispatcherThread = Thread.currentThread();
            state.setStatus(getName() + " has been initialized.");

            while (true) {
                try {
                    if (bstopInProgress.get()) {
                        if (trace.general) {
                            trace.info("Dispatcher thread for service [" + getName() + "] terminating.");
                        }
                        break;
                    }
                    waitForActiveQueue();
                    // A worker slot is reserved before a request is taken, so a dequeued request
                    // always has a thread free to run it.
                    processorExecutorService.waitForRequestSlotAndAcquire();

                    try {
                        // This will acquire/release an item request from the queue
                        serviceStrategyQueue.waitAndRelease();
                    } catch (InterruptedException interruptExcp) {
                        // An interrupt after the slot was taken must give the slot back, or every
                        // quiesce would leak one slot until the pool is exhausted.
                        processorExecutorService.freeRequestSlot();
                        throw interruptExcp;
                    }
                    if (!checkQueue()) {
                        // The checkQueue failed. Must free the slot acquired above.
                        processorExecutorService.freeRequestSlot();
                    }

                } catch (InterruptedException interruptExcp) {
                    // An interrupt means a quiesce or a stop; the loop goes back to check
                    // bstopInProgress and wait on the latch again.
                    continue;
                } catch (Throwable t) {
                    state.setStatus(ServiceState.STOPPED, "Service ERROR: " + t.getMessage());
                    trace.error("Exception ending service [" + getName() + "]", t);
                    CJProduct.logFault("Exception ending service [" + getName() + "]", t);
                    // Any other error ends the dispatcher for good; once the status and fault are
                    // recorded, no more requests are dispatched.
                    throw new CJRuntimeException("Exception ending service [" + getName() + "]", t);
                }
            }

            if (trace.general) {
                trace.info("Service dispatcher thread ended for service [" + getName() + "]");
            }

            // This is synchronized with interrupt() so a late deactivateQueue cannot interrupt a
            // pool thread after this runnable has finished.
            synchronized (this) {
                dispatcherThread = null;
            }

        }

        public synchronized void interrupt() {
            if (dispatcherThread != null) {
                dispatcherThread.interrupt();
            }
        }

    }

    /**
     * Returns the name of the service
     *
     * @return serviceName
     */
    public String getName() {
        return serviceName;
    }

    /* (non-Javadoc)
    * @see com.callazo.green.serviceframework.Service#doMonitoredSyncRequest(com.callazo.green.common.service.CJServiceRequest, com.callazo.green.common.CJNamedIntValue)
    */
    public void doMonitoredSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException {
        // The monitor is captured before submitting, because the timed branch below casts it to
        // ServiceRequestCountMonitor and needs it to wait on every request it tracks.
        CJServiceRequestMonitor savedMonitor = request.getRequestMonitor();

        // If the queue is full or the request is rejected this returns null, and the get() below
        // throws; the catch logs it and the request then fails the isFinished check.
        ServiceWorkerFutureTask futureRequest = putAsyncRequest(request);
        try {
            if (timeout == null || timeout.getValue() < 0) {
                // wait forever
                if (timeout == null && trace.general) {
                    trace.info("Timeout is null. Defaulting to indefinite syncRequest wait.");
                }
                request = futureRequest.get();
            } else {

                // if the result of request.getRequestMonitor().waitForAllDone is false, the request timed out.
                if (((ServiceRequestCountMonitor) savedMonitor).waitForAllDone(timeout.getValue())) {
                    request = futureRequest.get();
                } else {
                    // Let the stats know
                    statCollector.timedOutRequest(request);
                }

            }
        } catch (Exception e) {
            CJProduct.logFault("doSyncRequest failure in service [" + getName() + "]", e);
        }
        if (!request.isFinished()) {
            // A negative timeout only reaches here if a request ended unfinished, and a null
            // timeout is reported as -1.
            String msg = "Request failed after waiting " + (timeout == null ? -1 : timeout.getValue()) + " milliseconds. ";
            msg = msg + "--- Adjust <" + timeout + "> tuning parameter to wait longer. ---";
            throw new CJSyncTimeoutException(msg);
        }
        if (request.getResultFailure() != null) {
            // A failure recorded by the processor is rethrown to the synchronous caller rather
            // than returned.
            throw request.getResultFailure();
        }
    }

    /* (non-Javadoc)
     * @see com.callazo.green.serviceframework.Service#doSyncRequest(com.callazo.green.common.service.CJServiceRequest, com.callazo.green.common.CJNamedIntValue)
     */
    public void doSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException {
        // The request variable is reassigned from the future result, so the checks below look at
        // whatever the future returned.
        ServiceWorkerFutureTask futureRequest = putAsyncRequest(request);
        try {
            if (timeout == null || timeout.getValue() < 0) {
                // wait forever
                if (timeout == null && trace.general) {
                    trace.info("Timeout is null. Defaulting to indefinite syncRequest wait.");
                }
                request = futureRequest.get();
            } else {
                // The timeout is in milliseconds; a TimeoutException leaves the request
                // unfinished, so the CJSyncTimeoutException below is thrown.
                request = futureRequest.get(timeout.getValue(), TimeUnit.MILLISECONDS);
            }
        } catch (TimeoutException e) {
            // Let the stats know
            statCollector.timedOutRequest(request);
        } catch (Exception e) {
            CJProduct.logFault("doSyncRequest failure in service [" + getName() + "]", e);
        }
        if (!request.isFinished()) {
            String msg = "Request failed after waiting " + (timeout == null ? -1 : timeout.getValue()) + " milliseconds. ";
            msg = msg + "--- Adjust <" + timeout + "> tuning parameter to wait longer. ---";
            throw new CJSyncTimeoutException(msg);
        }
        if (request.getResultFailure() != null) {
            throw request.getResultFailure();
        }
    }

    /**
     * Try to start the request sequence but return whether was successful or not
     *
     * @param requestTask the request to be submitted
     * @return true if the request has been submitted to the processor executor
     */

    private boolean doRequestSequence(@NotNull ServiceWorkerFutureTask requestTask) {

        try {
            // Only a task whose FutureTask is in a consistent state is run; otherwise this returns
            // false so the dispatcher frees the slot it took.
            if (requestTask.isSubmittable()) {
                processorExecutorService.execute(
                        requestTask.getFutureRunnableToSubmit(requestProcessor, serviceStrategyQueue,
                                semaphore, statCollector));
                statCollector.dispatchedRequest(requestTask.getRequest());
                if (trace.detail) {
                    trace.info("Callable dispatched. Submitted Request Count=[" + processorExecutorService.getSubmittedRequestsCount() + "]");
                }
                return true;
            } else {
                CJProduct.logFault("ServiceTask is not submittable due inconsistent state of FutureTask instance. ServiceName=[" + getName() + "] Request=[" + requestTask.getRequest().toString() + "]");
            }
        } catch (Exception e) {
            // A failed submit marks the request as finished with a failure, so that synchronous
            // waiters return instead of hanging.
            requestTask.getRequest().setResultFailure(new CJException(e.getMessage()));
            requestTask.getRequest().setFinished();
        }
        return false;
    }

    /**
     * Adds a request task to the queue to be processed.
     * Once in the queue, it will be retrieved by the dispatcher
     * and handed over to the RequestProcessor that this class is constructed with.
     *
     * @param newRequestTask the request task to add
     * @return returns the request future on success, null on failure
     * @throws com.callazo.green.common.service.CJServiceException
     *          if the service is not running
     */
    public ServiceWorkerFutureTask putAsyncRequest(@NotNull ServiceWorkerFutureTask newRequestTask) throws CJServiceException {
        // Requests are refused unless the service is RUNNING, including while it is still
        // initializing or stopping.
        assertServiceIsRunning();

        try {
            // The task is reset so the same future can be queued again after an earlier run.
            newRequestTask.reset();
            serviceStrategyQueue.addRequest(newRequestTask);

            CJServiceRequest request = newRequestTask.getRequest();
            if (request.getRequestMonitor() != null) {
                // The monitor count goes up only after the request is queued, so a rejected
                // request never leaves a monitor waiting forever.
                request.getRequestMonitor().requestAdded(request);
            }
            statCollector.addedRequest(request);
        } catch (ServiceQueueCapacityExceededException excp) {
            statCollector.rejectedRequest(newRequestTask.getRequest());
            CJProduct.logFault(getName() + "-The queue is full, throwing away request: [" + newRequestTask.getRequest() + "]", excp);
            return null;
        } catch (ServiceRequestRejectedException e) {
            statCollector.rejectedRequest(newRequestTask.getRequest());
            CJProduct.logFault(getName() + "-Request rejected: [" + newRequestTask.getRequest() + "]", e);
            return null;
        }
        return newRequestTask;
    }

    /**
     * @see Service#putAsyncRequest(com.callazo.green.common.service.CJServiceRequest)
     */
    public ServiceWorkerFutureTask putAsyncRequest(@NotNull CJServiceRequest newRequest) throws CJServiceException {
        return putAsyncRequest(factory.createServiceWorkerFutureTask(newRequest));
    }

    /**
     * Retrieves the request at the head of the request queue, and
     * passes it to the RequestProcessor.
     *
     * @return true if a task was found, could be dispatched and remains in execution
     */

    protected boolean checkQueue() {
        ServiceWorkerFutureTask requestTask = serviceStrategyQueue.findNextExecutableRequest(semaphore);
        // False covers both an empty result and a failed dispatch; in either case the caller must
        // free the slot it holds.
        return requestTask != null && doRequestSequence(requestTask);
    }

    /**
     * method called when item is removed because of an expiration or insertion when full
     */

    public void itemRemoved(CJServiceRequest r) {
        // Nothing to do here since we are defining the removal using it as a call back
    }

    /**
     * Clears all elements from the queue.
     */
    protected void cancelAllRequests() {
        serviceStrategyQueue.cancelAll(); // All waiting requests are cancelled too
    }


    /**
     * @return a string with diagnostic info about the queue and the processed requests
     */
    public StringBuilder getDiagInfo() {
        StringBuilder builder = new StringBuilder();
        return builder.append("RequestQueue size = ").append(getQueueSize()).append("\n")
                .append(processorExecutorService.getSubmittedRequestsCount()).append(" requests submitted\n")
                .append(processorExecutorService.getCompletedRequestsCount()).append(" requests completed\n");
    }

    /* (non-Javadoc)
    * @see com.callazo.green.serviceframework.Service#startup()
    */
    public void startup() throws CJServiceStartupException {
        // Only the statistics are told; the threads were already started by the constructor.
        statCollector.startedService(serviceName, workerPoolSize);
    }

    /* (non-Javadoc)
    * @see com.callazo.green.serviceframework.Service#shutdown()
    */
    public long shutdown() {
        return shutdown(30000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Shut down this service.
     *
     * @return shutdown time in milliseconds.
     */
    public long shutdown(long timeToShutdown, TimeUnit timeUnit) {
        long startShutdownTime = System.currentTimeMillis();

        // The stop flag must be set before the dispatcher is interrupted, so the woken thread sees
        // it and exits instead of waiting again.
        bstopInProgress.set(true);
        deactivateQueue();
        //   Just interrupt the threads.
        dispatcherExecutorService.shutdownNow();

        // Wait for the service executor service to release all its threads using a timed shutdown.

        state.setStatus(ServiceState.STOPPING, "Shutting down service");

        // Queued requests are cancelled before the pool shuts down, so only tasks already
        // dispatched are waited on.
        cancelAllRequests();
        processorExecutorService.shutdown();

        List<Runnable> pendingServiceWorkerList = null;
        try {
            if (!processorExecutorService.awaitTermination(timeToShutdown, timeUnit)) {
                // After the grace period, running workers are interrupted; the ones that do not
                // stop are only counted in the trace.
                pendingServiceWorkerList = processorExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            pendingServiceWorkerList = processorExecutorService.shutdownNow();
        }

        if (trace.general && pendingServiceWorkerList != null &&
                pendingServiceWorkerList.size() > 0) {
            trace.info("[" + pendingServiceWorkerList.size() + "] service processors did not exit on time. May still be running.");
        }

        // The processor is terminated only after the workers have stopped or been abandoned.
        requestProcessor.terminate();
        state.setStatus(ServiceState.STOPPED, getName() + " has ended");

        statCollector.stoppedService();

        return System.currentTimeMillis() - startShutdownTime;
    }


    /**
     * Returns the number of current requests in the queue.
     *
     * @return number of outstanding requests
     */
    public int getQueueSize() {
        return serviceStrategyQueue.size();
    }

    /**
     * Returns the status observer
     *
     * @return the state holder of this service
     */
    public CJObservableValue getStatusObservable() {
        return state;
    }

    /**
     * Returns the request processor used by this service.
     * It may contain additional information (ie statistics).
     *
     * @return the request processor
     */
    public com.callazo.green.serviceframework.RequestProcessor getRequestProcessor() {
        return requestProcessor;
    }

    /**
     * Returns the statistics for this Service
     *
     * @return the collected statistics.
     */
    public Statistics getStatistics() {

        // Force update of statistics
        statCollector.updateServiceState(state.get().toString());
        statCollector.updateQueueSize(serviceStrategyQueue.size());
        statCollector.updateMaxQueueSize(serviceStrategyQueue.getMaxQSize(), serviceStrategyQueue.getTimeOfMaxQSize());
        statCollector.updateServiceStatus(getStatus());
        statCollector.updateDiagnosticInfo(requestProcessor.getDiagnosticInfo());
        // The queue dump is capped at 1000 entries to bound memory use.
        statCollector.dumpTheQueue(serviceStrategyQueue.getQueueDump(1000));

        return statCollector.getStatistics();
    }


    /**
     * Looks for the request in the queue.
     *
     * @param r request to be found
     * @return true if found
     */
    public boolean exists(CJServiceRequest r) {
        return serviceStrategyQueue.contains(r);
    }

    /**
     * get the current error handler for the service if any
     */
    public Service.ErrorHandler getErrorHandler() {
        return this.errorHandler;
    }

    /**
     * asserts that the service is running.
     */
    public void assertServiceIsRunning() throws CJServiceException {
        if (state.get() != ServiceState.RUNNING) {
            throw new CJServiceException("Service " + getName() + " is not RUNNING (state=" + state + "), can not issue request.");
        }

    }

    public ExecutorService getDispatcherExecutorService() {
        return dispatcherExecutorService;
    }

    public ServiceExecutor getProcessorExecutorService() {
        return processorExecutorService;
    }

    public ServerRequestQueueLockStrategyImpl getStrategyQueue() {
        return serviceStrategyQueue;
    }

    /**
     * @return the state this service is in, RUNNING, STOPPED, etc
     */
    public StateHolder getState() {
        return state;
    }

    /**
     * @return an additional status message
     */
    public String getStatus() {
        return (String) state.getValue();
    }

    /**
     * Don't allow this thread to go a get into a new request or allow other to disturb that current request or the
     * configuration while it is being changed.
     */
    public void deactivateQueue() {
        // Taking the latch makes waitForActiveQueue block; an interrupt is ignored so the queue
        // still ends up closed.
        try {
            queueQuiescedWaiter.acquire();
        } catch (InterruptedException e) {
        }
        // Catch any requests that may be waiting
        dispatcherRunnable.interrupt();
    }

    /**
     * Allow requests
     */
    public void activateQueue() {
        try {
            // This releases the hold taken by deactivateQueue; calls must be paired with it.
            queueQuiescedWaiter.free();
        } catch (InterruptedException e) {
        }
    }

    /**
     * Wait for the queue operations to be free
     *
     * @throws InterruptedException if the thread is interrupted
     */
    public void waitForActiveQueue() throws InterruptedException {
        queueQuiescedWaiter.await();
    }


    /**
     * Called by the constructor to ensure that all the pieces of the service are in place
     * before the dispatcher thread is started.
     */

    public String validateComponents() {
        // An empty result means the components are valid; the constructor tests the length, not
        // null.
        StringBuilder errorMessage = new StringBuilder("");

        if (serviceName == null || serviceName.length() == 0) {
            errorMessage.append("A valid Service Name must be provided.\n");
        }

        if (requestProcessor == null) {
            errorMessage.append("The request processor must not be null.\n");
        }

        if (semaphore == null) {
            errorMessage.append("The semaphore selector must not be null.\n");
        }

        if (workerPoolSize <= 0) {
            errorMessage.append("The worker pool size must be greater than 0.\n");
        }

        return errorMessage.toString();
    }

    public void signalQueueEvent() {
        serviceStrategyQueue.signalAndAcquire();
    }


}
