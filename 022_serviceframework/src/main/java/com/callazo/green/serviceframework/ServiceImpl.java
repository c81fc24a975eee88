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

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Runs requests on a bounded worker pool. A single dispatcher thread reserves a worker slot, waits
 * for the queue, and then hands over the next request that the semaphore selector allows. Each
 * slot it reserves is either used by a dispatched task or released again.
 */
public class ServiceImpl implements Service {
    private static final CJTrace trace = new CJTrace(ServiceImpl.class);

    /*
      The ServiceFactory Instance given when this service is instantiated
     */
    private ServiceFactory factory = new ServiceFactory();

    /*
      *   The friendly name of the service, used mostly for logging/tracing/identification.
     */
    private String serviceName = factory.getServiceName();

    /*
      define the semaphore handler
     */
    private SemaphoreRequestSelector semaphore = factory.createRequestSelector();

    /*
      The Request processor provided by this service
     */
    private RequestProcessor requestProcessor = factory.createRequestProcessor();

    /*
     The number of threads (worker pool size) executing requests concurrently
     */
    private int workerPoolSize = factory.getWorkerPoolSize();
    /**
     * Passed to ServiceExecutor as its third argument, next to the pool size.
     */
    private int maxThreshold = factory.getThresholdSize();

    /*
      The statistics collector component for this service
     */
    private StatisticsCollector statCollector = factory.createStatisticsCollector();

    /*
      The component handling major errors of this service
     */
    private Service.ErrorHandler errorHandler = factory.createErrorHandler();

    /*
      Queue containing all the requests
     */
    private ServerRequestQueueLockStrategyImpl serviceStrategyQueue = null;

    /*
      Service Executor handling object for concurrently executing requests
     */
    private ServiceExecutor processorExecutorService = null;

    /*
       Dispatcher Executor
     */
    private ExecutorService dispatcherExecutorService = null;

    /*
       Used for giving status of the service
     */
    private StateHolder state = null;

    /*
      Used to quiesce the queue so that the dispatch can wait until the queue
      indicates that it has state (request).
     */
    private ConditionWaiter.ResourceNonZeroLatch queueQuiescedWaiter = new ConditionWaiter.ResourceNonZeroLatch();
    /**
     * Created once per service; deactivateQueue interrupts the dispatcher through this object, so
     * it must exist before init starts the thread.
     */
    private DispatcherRunnable dispatcherRunnable = new DispatcherRunnable();

    /**
     * Set only by shutdown. The dispatcher checks it at the top of each loop, and that check is
     * the dispatcher's only normal way to exit.
     */
    private AtomicBoolean bstopInProgress = new AtomicBoolean(false);

    /**
     * Keyed by hash code and wrapped as a synchronized map because workers register and unregister
     * from several threads; the initial capacity matches the pool size.
     */
    private final Map<Integer, CJServiceRequest> activeRequestMap;

    public ServiceImpl(String serviceName, RequestProcessor processor) {
        this.serviceName = serviceName;
        this.requestProcessor = processor;
        // Field initializers have already run, so every component except name and processor comes
        // from the default ServiceFactory.
        init(factory.createRequestQueue());

        // Assigned after init, which already starts the dispatcher thread, so requests must not
        // reach this map before the constructor returns.
        activeRequestMap = Collections.synchronizedMap(new HashMap<Integer, CJServiceRequest>(workerPoolSize));
    }

    private ServiceImpl(String serviceName, int workerPoolSize, int maxQueueDepthCeiling,
                        RequestProcessor processor, ServiceRequestQueue queue,
                        SemaphoreRequestSelector semaphore, Service.ErrorHandler errorHandler,
                        StatisticsCollector statCollector) {
        this.serviceName = serviceName;
        this.requestProcessor = processor;
        this.semaphore = semaphore;
        this.workerPoolSize = workerPoolSize;
        this.maxThreshold = maxQueueDepthCeiling;
        this.statCollector = statCollector;
        this.errorHandler = errorHandler;

        // Validation runs before init so that an invalid configuration never starts a dispatcher
        // thread.
        String componentValidationMessage = validateComponents();

        if (componentValidationMessage.length() > 0) {
            throw new ServiceInitializationFailedException(componentValidationMessage);
        }

        init(queue);

        activeRequestMap = Collections.synchronizedMap(new HashMap<Integer, CJServiceRequest>(this.workerPoolSize));
    }

    public ServiceImpl(ServiceFactory componentfactory) {
        this(componentfactory.getServiceName(), componentfactory.getWorkerPoolSize(), componentfactory.getThresholdSize(),
                componentfactory.createRequestProcessor(), componentfactory.createRequestQueue(),
                componentfactory.createRequestSelector(), componentfactory.createErrorHandler(),
                componentfactory.createStatisticsCollector());
        // Assigned only after this(...) returns, so init has already used the default factory for
        // the state holder. Later putAsyncRequest calls use componentfactory to build tasks.
        factory = componentfactory;
    }

    /**
     * Initializes the service components and starts the dispatcher.
     *
     * @param queue Queue containing all the requests
     */
    private void init(ServiceRequestQueue queue) {

        // The state holder must exist before anything can report status or before requests are
        // checked for RUNNING.
        this.state = factory.createStateHolder();
        state.setStatus(ServiceState.INITIALIZING, "Initializing service");

        // initialize all other members here
        bstopInProgress.set(false);

        // Clamps the pool size to 1..100 and logs a fault. For example, 0 becomes 1 and 250
        // becomes 100; validateComponents already rejects values of 0 or less on the factory path.
        if (workerPoolSize < 1) {
            CJProduct.logFault("Service:[" + getName() + "]. " +
                    "Provided workerPoolSize of [" + workerPoolSize + "] is less than the minimum allowed size of [" + 1 + "]." +
                    " Enforced minimum.");
            workerPoolSize = 1;
        } else if (workerPoolSize > 100) {
            CJProduct.logFault("Service:[" + getName() + "]. " +
                    "Provided workerPoolSize of [" + workerPoolSize + "] is more than the maximum allowed size of [" + 100 + "]." +
                    " Enforced maximum.");
            workerPoolSize = 100;
        }
        // create the request executor
        processorExecutorService = new ServiceExecutor(serviceName, workerPoolSize, maxThreshold);
        serviceStrategyQueue = new ServerRequestQueueLockStrategyImpl(queue);

        // Create a dispatcher and deactivate to allow it to wind up before activating queue
        dispatcherExecutorService = Executors.newSingleThreadExecutor(new NamedDefaultThreadFactory(serviceName + "-dispatcher"));
        // The latch is held before the dispatcher starts, so the dispatcher blocks in
        // waitForActiveQueue until activateQueue below runs.
        deactivateQueue();
        dispatcherExecutorService.execute(dispatcherRunnable);

        requestProcessor.setStatusObserver(state); // Add observer to the request processor

        state.setStatus(ServiceState.RUNNING, "Starting up service.");
        // Activating only after the state is RUNNING means requests are accepted and dispatched
        // together.
        activateQueue();
    }

    /**
     * Returns the name of the Service.
     *
     * @return the name of the service.
     */
    @Override
    public String getName() {
        return serviceName;
    }

    /**
     * The dispatcher loop. Each iteration reserves one worker slot and either passes it to a
     * dispatched task or frees it. An InterruptedException sends it back to the stop check; any
     * other Throwable ends the thread.
     */
    private class DispatcherRunnable implements Runnable {

        private Thread dispatcherThread;

        public final void run() {
            // Recorded so interrupt() can reach this thread; it is set to null under the same lock
            // when the loop ends.
            dispatcherThread = Thread.currentThread();
            state.setStatus(getName() + " has been initialized.");

            for (; ; ) {
                try {
                    if (bstopInProgress.get()) {
                        // Queue has been killed/stopped
                        if (trace.general) {
                            trace.info("Dispatcher thread for service [" + getName() + "] terminating.");
                        }
                        break;
                    }

                    // Wait for activation (if queue has been quiesced).
                    waitForActiveQueue();

                    // Wait for a request slot to free and acquire until a actual Request become available
                    // The acquired request slot can only be freed by calling freeRequestSlot();
                    processorExecutorService.waitForRequestSlotAndAcquire();
                    // Slot bookkeeping: if the wait is interrupted, the slot must be freed before
                    // the exception is rethrown, or a worker slot would be lost each time the
                    // queue is deactivated.
                    boolean found = false;
                    try {
                        // wait until any item in the queue
                        serviceStrategyQueue.waitAndRelease();
                    } catch (InterruptedException ursn) {
                        // When the queue is interrupted then we must free the ReqSlot
                        processorExecutorService.freeRequestSlot();
                        throw ursn;
                    }

                    // A false result means nothing could be dispatched, for example because the
                    // semaphore blocked every queued request, so the slot must be returned.
                    found = checkQueue(); // retrieve the next request to process...

                    if (!found) {
                        // Release the acquired request slot if no request was dispatched
                        processorExecutorService.freeRequestSlot();
                    }
                } catch (InterruptedException ursn) {
                    // Do Nothing
                } catch (Throwable t) {
                    // Any thing from the ExecutorService will get caught here.
                    state.setStatus(ServiceState.STOPPED, "Service ERROR: " + t.getMessage());
                    trace.error("Exception ending service [" + getName() + "]", t);
                    CJProduct.logFault("Exception ending service [" + getName() + "]", t);
                    // Rethrowing ends the dispatcher for good; nothing restarts it, so no more
                    // requests are dispatched.
                    throw new CJRuntimeException("Exception ending service [" + getName() + "]", t);
                }
            }

            if (trace.general) {
                trace.info("Service dispatcher thread ended for service [" + getName() + "]");
            }

            synchronized (this) {
                dispatcherThread = null;
            }
        }

        /**
         * Synchronized with the null assignment in run, so a finished thread is never interrupted
         * after the fact.
         */
        public synchronized void interrupt() {
            if (dispatcherThread != null) {
                dispatcherThread.interrupt();
            }
        }
    }

    public void doMonitoredSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException {
        // The monitor is read before queuing and cast to ServiceRequestCountMonitor; a null or
        // different monitor type throws before the wait. That exception is only logged and then
        // reported as a timeout.
        CJServiceRequestMonitor savedMonitor = request.getRequestMonitor();

        ServiceWorkerFutureTask futureRequest = putAsyncRequest(request);

        try {
            // A negative timeout value is treated the same as null and waits forever.
            if (timeout != null && timeout.getValue() >= 0) {

                if (((ServiceRequestCountMonitor) savedMonitor).waitForAllDone(timeout.getValue())) {
                    request = futureRequest.get();
                } else {
                    statCollector.timedOutRequest(request);
                }
            } else {
                if (timeout == null && trace.general) {
                    trace.info("Timeout is null. Defaulting to indefinite syncRequest wait.");
                }
                // Timeout indefinitely
                request = futureRequest.get();
            }
        } catch (Exception e) {
            CJProduct.logFault("doSyncRequest failure in service [" + getName() + "]", e);
        }

        // A timeout, any other failure, or a rejected request (null future) all end up here. A null
        // timeout is reported as -1.
        if (!request.isFinished()) {
            String msg = "Request failed after waiting " + (timeout == null ? -1 : timeout.getValue()) + " milliseconds. ";
            msg += "--- Adjust <" + timeout + "> tuning parameter to wait longer. ---";

            throw new CJSyncTimeoutException(msg);

        }

        if (request.getResultFailure() != null) {
            throw request.getResultFailure();
        }
    }

    /**
     * Waits on the future. On timeout the request stays in the queue, is recorded as timed out,
     * and the caller gets CJSyncTimeoutException.
     */
    public void doSyncRequest(CJServiceRequest request, CJNamedIntValue timeout) throws CJException {

        ServiceWorkerFutureTask futureRequest = putAsyncRequest(request);

        try {
            if (timeout != null && timeout.getValue() >= 0) {
                request = futureRequest.get(timeout.getValue(), TimeUnit.MILLISECONDS);
            } else {
                if (timeout == null && trace.general) {
                    trace.info("Timeout is null. Defaulting to indefinite syncRequest wait.");
                }
                // Timeout indefinitely
                request = futureRequest.get();
            }
        } catch (TimeoutException e) {

            statCollector.timedOutRequest(request);

        } catch (Exception e) {
            // Any other exception, including the NullPointerException from a rejected request's
            // null future, is only logged; the isFinished check below decides what the caller
            // sees.
            CJProduct.logFault("doSyncRequest failure in service [" + getName() + "]", e);
        }

        if (!request.isFinished()) {
            String msg = "Request failed after waiting " + (timeout == null ? -1 : timeout.getValue()) + " milliseconds. ";
            msg += "--- Adjust <" + timeout + "> tuning parameter to wait longer. ---";

            throw new CJSyncTimeoutException(msg);

        }

        if (request.getResultFailure() != null) {
            throw request.getResultFailure();
        }
    }

    /*
     * @param  requestTask the task to submit to the processor executor
     * @return boolean indicating whether the request was accepted or not.
     */
    private boolean doRequestSequence(@NotNull ServiceWorkerFutureTask requestTask) {
        try {
            // A task that cannot be submitted is logged and reported as not accepted; checkQueue
            // then releases its semaphore hold.
            if (requestTask.isSubmittable()) {
                processorExecutorService.execute(
                        requestTask.getFutureRunnableToSubmit(
                                requestProcessor, serviceStrategyQueue, semaphore, statCollector));

                statCollector.dispatchedRequest(requestTask.getRequest()); // Update the stat collector

                if (trace.detail) {
                    trace.info("Callable dispatched. Submitted Request Count=[" + processorExecutorService.getSubmittedRequestsCount() + "]");
                }
                return true; // ServiceWorkerFutureTask was accepted and COULD BE SUBMITTED
            } else {
                // Should never happen.
                CJProduct.logFault("ServiceTask is not submittable due inconsistent state of FutureTask instance." +
                        " ServiceName=[" + getName() + "] Request=[" + requestTask.getRequest().toString() + "]");
            }
        } catch (Exception e) {
            // Any errors here should propagate to the request and the request should be marked as finished
            requestTask.getRequest().setResultFailure(new CJException(e.getMessage()));
            requestTask.getRequest().setFinished();
        }
        return false;
    }

    /**
     * Puts a ServiceWorkerFutureTask onto the queue. If the queue is full or the request is rejected,
     * the rejection is logged.
     *
     * @param newRequestTask - The ServiceWorkerFutureTask to put on the queue
     * @return ServiceWorkerFutureTask return the request that was added to the queue, or <code>null</code>
     * if it was rejected.
     */
    @Override
    public ServiceWorkerFutureTask putAsyncRequest(@NotNull ServiceWorkerFutureTask newRequestTask) throws CJServiceException {

        // Throw exception if service state is not RUNNING
        assertServiceIsRunning();

        try {
            // The task may have run before, so it is reset before queuing; otherwise it could
            // report an earlier result.
            newRequestTask.reset(); // Leftover state may be present so the tasks must be reset always;

            // add the request to the end of queue
            serviceStrategyQueue.addRequest(newRequestTask);

            final CJServiceRequest request = newRequestTask.getRequest();

            if (request.getRequestMonitor() != null) {
                request.getRequestMonitor().requestAdded(request);
            }

            statCollector.addedRequest(request); // add the request to statistics collector
            return newRequestTask;
        } catch (ServiceQueueCapacityExceededException excp) {
            statCollector.rejectedRequest(newRequestTask.getRequest());
            CJProduct.logFault(getName() + "-The queue is full, throwing away request: [" + newRequestTask.getRequest() + "]", excp);
        } catch (ServiceRequestRejectedException e) {
            statCollector.rejectedRequest(newRequestTask.getRequest());
            CJProduct.logFault(getName() + "-Request rejected: [" + newRequestTask.getRequest() + "]", e);
        }

        // Null means the request was rejected or the queue was full; callers must check for null
        // before waiting on the result.
        return null;
    }

    /**
     * Puts a CJServiceRequest onto the queue. If the queue is full or the request is rejected,
     * the rejection is logged.
     *
     * @param newRequest - The CJServiceRequest to put on the queue
     * @return ServiceWorkerFutureTask return the request that was added to the queue, or <code>null</code>
     * if it was rejected.
     */
    @Override
    public ServiceWorkerFutureTask putAsyncRequest(@NotNull CJServiceRequest newRequest) throws CJServiceException {

        // Each call wraps the request in a new task from the current factory.
        return putAsyncRequest(factory.createServiceWorkerFutureTask(newRequest));
    }

    /**
     * Walks the the queue to check if there are any requests ready for processing and dispatches the next one.
     *
     * @return true if a request was dispatched, false otherwise
     */
    protected boolean checkQueue() {
        // The selector decides which queued request may run now; null means none may, even if the
        // queue is not empty.
        ServiceWorkerFutureTask requestTask = serviceStrategyQueue.findNextExecutableRequest(semaphore);

        if (requestTask != null) {
            if (doRequestSequence(requestTask)) {

                return true;
            } else {
                // Dispatch failed after the selector picked this request, so its hold is released
                // or the request would keep blocking others.
                semaphore.requestCompleted(requestTask.getRequest());
            }
        }

        return false;
    }

    /**
     * We do nothing
     */
    public void itemRemoved(CJServiceRequest r) {
    }

    protected void cancelAllRequests() {
        serviceStrategyQueue.cancelAll();
    }

    /**
     * Gets any additional diagnostic information.
     *
     * @return diagnostic information
     */
    public StringBuilder getDiagInfo() {
        StringBuilder builder = new StringBuilder();
        return builder.append("RequestQueue size = ").append(getQueueSize()).append("\n")
                .append(processorExecutorService.getSubmittedRequestsCount()).append(" requests submitted\n")
                .append(processorExecutorService.getCompletedRequestsCount()).append(" requests completed\n");
    }

    @Override
    public void startup() throws CJServiceStartupException {
        statCollector.startedService(serviceName, workerPoolSize);
    }

    @Override
    public long shutdown() {
        // Waits up to 30 seconds for running workers before forcing them to stop.
        return shutdown(30, TimeUnit.SECONDS);
    }

    public long shutdown(long timeToShutdown, TimeUnit timeUnit) {

        long startShutdownTime = System.currentTimeMillis();

        // The flag is set before interrupting the dispatcher, so the interrupted loop sees it and
        // exits instead of waiting again.
        bstopInProgress.set(true);
        deactivateQueue();
        // shutdownNow interrupts the dispatcher a second time; the flag set above makes it exit.
        dispatcherExecutorService.shutdownNow(); // "Cleanly" shutdown the dispatcher.

        // notify that we are stopping
        state.setStatus(ServiceState.STOPPING, "Shutting down service");

        // Queued requests are cancelled before the worker pool shuts down, so only tasks already
        // dispatched are still waited for.
        cancelAllRequests(); // Cancel the requests

        processorExecutorService.shutdown(); // First phase of shutdown. Stop accepting new request.

        List<Runnable> pendingServiceWorkerList = null;
        try {
            if (!processorExecutorService.awaitTermination(timeToShutdown, timeUnit))
            {
                pendingServiceWorkerList = processorExecutorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // If this thread is interrupted, it stops waiting and forces the workers to stop; the
            // interrupt status is not restored.
            pendingServiceWorkerList = processorExecutorService.shutdownNow();
        }

        if (trace.general && (pendingServiceWorkerList != null && pendingServiceWorkerList.size() > 0)) {
            trace.info("[" + pendingServiceWorkerList.size() + "] service processors did not exit on time. May still be running.");
        }

        // stop request processor
        requestProcessor.terminate();

        state.setStatus(ServiceState.STOPPED, getName() + " has ended");
        statCollector.stoppedService();

        return System.currentTimeMillis() - startShutdownTime;
    }

    /**
     * Returns how many requests are in the queue.
     *
     * @return the size of the queue.
     */
    @Override
    public int getQueueSize() {
        return serviceStrategyQueue.size();
    }

    @Override
    public CJServiceRequest[] getFullQueueDump() {
        return serviceStrategyQueue.getQueueDump(serviceStrategyQueue.size());
    }

    @Override
    public CJObservableValue getStatusObservable() {
        return state;
    }

    /**
     * Returns the ServiceRequestProcessor for this service.
     *
     * @return the ServiceRequestProcessor for this service.
     */
    @Override
    public RequestProcessor getRequestProcessor() {

        return requestProcessor;
    }

    /**
     * Returns the statisitics for this service.
     *
     * @return the statistics for this service.
     */
    @Override
    public Statistics getStatistics() {
        // Ensure that the stat collector is updated to give an accurate queue depth
        statCollector.updateServiceState(state.get().toString());
        statCollector.updateQueueSize(serviceStrategyQueue.size());
        statCollector.updateMaxQueueSize(serviceStrategyQueue.getMaxQSize(),
                serviceStrategyQueue.getTimeOfMaxQSize());
        statCollector.updateServiceStatus(getStatus());
        statCollector.updateDiagnosticInfo(requestProcessor.getDiagnosticInfo());
        // Limits the dump to 1000 entries so statistics stay bounded when the queue is deep.
        statCollector.dumpTheQueue(serviceStrategyQueue.getQueueDump(1000));
        return statCollector.getStatistics();
    }

    @Override
    public boolean exists(CJServiceRequest r) {
        return serviceStrategyQueue.contains(r);
    }

    /*
    (non-Javadoc)
    @see com.callazo.green.serviceframework.Service#getErrorHandler()
     */
    public Service.ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void assertServiceIsRunning() throws CJServiceException {
        // Only RUNNING accepts requests, so calls made while starting, stopping or stopped throw.
        if (state.get() != ServiceState.RUNNING) {
            throw new CJServiceException("Service " + getName() + " is not RUNNING (state="
                    + state + "), can not issue request.");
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

    @Override
    public StateHolder getState() {
        return state;
    }

    @Override
    public String getStatus() {
        return state.getValue();
    }

    /**
     * Method used to quiesce the queue so that no more requests are processed. Acquires the
     * queueQuiescedWaiter so that the dispatcher thread blocks, and interrupts the dispatcher thread.
     */
    public void deactivateQueue() {
        try {
            // Holding the latch blocks the dispatcher at its next waitForActiveQueue; the
            // interrupt then frees it from any wait it is in now.
            queueQuiescedWaiter.acquire();
        } catch (InterruptedException e) {
            // ignored
        }

        dispatcherRunnable.interrupt();
    }

    public void activateQueue() {
        try {
            queueQuiescedWaiter.free();
        } catch (InterruptedException e) {
            // ignored
        }
    }

    /**
     * Method used by the dispatcherRunnable thread to wait for the queue to become active.
     * If the queue has been quiesced, the dispatcherRunnable thread blocks on the call
     * queueQuiescedWaiter.await()
     *
     * @throws InterruptedException if interrupted while waiting
     */
    public void waitForActiveQueue() throws InterruptedException {

        queueQuiescedWaiter.await();
    }

    /**
     * Attempts to verify the user provided configuration.
     *
     * @return the error return string indicating the configured error, empty string means valid
     */
    public String validateComponents() {
        // Messages are joined with newlines; an empty result means valid, which the private
        // constructor checks by length.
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

    public void signalQueueEvent(){
        serviceStrategyQueue.signalAndAcquire();
    }

    @Override
    public boolean isRequestActive(CJServiceRequest request) {
        return activeRequestMap.containsValue(request);
    }

    @Override
    public void registerActiveRequest(CJServiceRequest request) {
        activeRequestMap.put(request.hashCode(), request);
    }

    @Override
    public void unRegisterActiveRequest(CJServiceRequest request) {
        activeRequestMap.remove(request.hashCode());
    }
}
