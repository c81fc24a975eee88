/*
 * Wraps one service request in a FutureTask that runs the request's processor on a worker thread
 * and yields the request itself as its result. The constructor builds the future through reset.
 * getFutureRunnableToSubmit must then inject the processor, queue signaler, semaphore and
 * statistics collector before the future runs, because both the runnable and the done hook use
 * them. A run goes through beginRequestProcessing, processRequest and endRequestProcessing; once
 * the future finishes, InnerFutureTask.done records statistics, reports completion to the
 * semaphore selector and signals the queue. Throwables that escape processing are recorded on the
 * request and handed to the owning service's error handler.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServiceWorkerFutureTask<R extends CJServiceRequest> implements Comparable<ServiceWorkerFutureTask<R>> {
    private final static CJTrace trace = new CJTrace(ServiceWorkerFutureTask.class);
    /**
     * The request being processed, and also the value get returns, since the future is created
     * with it as its fixed result; this task's equality and ordering both come from it.
     */
    protected R request;

    private String serviceName;

    /**
     * Replaced by reset only when it is absent, done or cancelled.
     */
    private FutureTask<R> processorFuture;
    private SignalMechanism theQueueSignaler;
    private RequestProcessor<R> processor;
    private SemaphoreRequestSelector semaphore;
    private StatisticsCollector statCollector;

    private ServiceProcessorRunnable processorRunnable;

    private class ServiceProcessorRunnable implements Runnable {
        public void run() {
            boolean ended = false;
            try {
                try {
                    beginRequestProcessing();
                    if (trace.detail)
                        trace.info("Calling runnable on task :[" + request + "]");
                    processor.processRequest(request);
                } catch (CJException e) {
                    if (trace.general)
                        trace.info("Service processor exception. Service=[" + serviceName + "] Request=[" + request + "]",
                                e);
                    // A CJException from the processor is a normal failure: it is stored on the
                    // request and never reaches the outer handler, so the service is neither
                    // stopped nor notified of a fault.
                    request.setResultFailure(e);
                } finally {
                    endRequestProcessing();
                    ended = true;
                }
            } catch (Throwable e) {
                // Any other throwable lands here and is wrapped in a CJException on the request,
                // including one thrown by beginRequestProcessing or endRequestProcessing.
                request.setResultThrowableFromRun(
                        new CJException("Throwable caught in run()", e));
                // Finishing runs here only when the first attempt never happened or itself threw,
                // so callbacks and monitors still run.
                if (!ended) {
                    endRequestProcessing();
                }

                // When the service name is not registered, the throwable is only recorded on the
                // request.
                Service parentService = ServiceManager.lookup(serviceName);
                if (parentService != null) {
                    // Stop the service on a separate thread if its error handler does not handle the throwable
                    if (shouldShutdownService(e, parentService)) {
                        // The stop runs on a new thread, so this worker thread returns from run
                        // instead of carrying out the service stop itself.
                        Thread stopThread = new Thread(new Runnable() {public void run() {ServiceManager.stop(serviceName);}});
                        stopThread.start();
                    } else {
                        ServiceManager.notifyFault(serviceName, e);
                    }
                }
            }
        }

        private boolean shouldShutdownService(Throwable e, Service parentService) {
            // Returns true, meaning stop the service, when the service's error handler reports
            // that it did not handle the throwable.
            return ! parentService.getErrorHandler().throwableCaughtInRun(serviceName, e);
        }
    }

    public ServiceWorkerFutureTask(R request, String serviceName) {
        this.request = request;
        this.serviceName = serviceName;
        processorRunnable = new ServiceProcessorRunnable();
        // reset sees a null future here, so construction always creates the first InnerFutureTask.
        reset();
    }

    protected void reset() {
        // Builds a fresh future only when the current one can no longer run, so a pending task
        // keeps its future.
        if (!isSubmittable()) {
            processorFuture = new InnerFutureTask<R>(processorRunnable, request);
        }
    }

    protected boolean isSubmittable() {
        return (processorFuture != null && !processorFuture.isDone() && ! processorFuture.isCancelled());
    }

    /**
     * Orders tasks purely by their requests' natural order.
     */
    public int compareTo(ServiceWorkerFutureTask that) {
        return request.compareTo(that.request);
    }

    public R getRequest() {
        return request;
    }

    public R get() throws InterruptedException, ExecutionException {
        // Blocks until the runnable finishes, then returns the request itself, on which run has
        // recorded the outcome.
        return processorFuture.get();
    }

    public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return processorFuture.get(timeout, unit);
    }

    /**
     * Must be called before the returned future is run or cancelled, because it stores the
     * collaborators that run and done dereference; calling it again replaces them.
     */
    protected FutureTask<R> getFutureRunnableToSubmit(RequestProcessor processor,
                                                      SignalMechanism theQueueSignaler,
                                                      SemaphoreRequestSelector semaphore,
                                                      StatisticsCollector statCollector) {
        this.processor = processor;
        this.theQueueSignaler = theQueueSignaler;
        this.semaphore = semaphore;
        this.statCollector = statCollector;
        return processorFuture;
    }

    private final class InnerFutureTask<R extends CJServiceRequest> extends FutureTask<R> {

        private InnerFutureTask(Runnable runnable, R result) {
            super(runnable, result);
        }

        @Override
        protected void done() {
            // Runs after every completion of the FutureTask, whether by normal end, exception or
            // cancellation. It counts the request, lowers the active-thread count raised in
            // beginRequestProcessing, notifies the semaphore selector and signals the queue.
            super.done();
            ServiceWorkerFutureTask.this.statCollector.completedRequest(ServiceWorkerFutureTask.this.request);
            ServiceWorkerFutureTask.this.statCollector.endActiveThread();
            ServiceWorkerFutureTask.this.semaphore.requestCompleted(ServiceWorkerFutureTask.this.request);
            ServiceWorkerFutureTask.this.theQueueSignaler.signalAndAcquire();
        }
    }

    private void beginRequestProcessing() {
        // Raised here and lowered in done, so the active count spans from the start of processing
        // to future completion.
        statCollector.startActiveThread();

        if (request.getRequestMonitor() != null) {
            request.getRequestMonitor().requestStarted(request);
        }
    }

    /**
     * Marks the request finished, runs its callback and notifies the request monitor.
     */
    private void endRequestProcessing() {
        request.setFinished();
        request.doCallback();
        if (request.getRequestMonitor() != null) {
            request.getRequestMonitor().requestCompleted(request);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two tasks are equal when their requests are equal or both null; the service name and the
        // future are ignored.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ServiceWorkerFutureTask that = (ServiceWorkerFutureTask) o;

        if (request != null ? !request.equals(that.request) : that.request != null) return false;

        return true;
    }
}
