/*
 * Runs one service request as a FutureTask and releases the shared throttling resources when that
 * task finishes. The caller builds the task, then calls getFutureRunnableToSubmit to supply the
 * processor, queue signaler, semaphore and statistics collector before it hands the returned
 * FutureTask to an executor. That order matters because run() and done() use those fields. reset()
 * swaps in a fresh future and runnable once the previous pair is done or cancelled, so the same
 * request can be submitted again. Ordering and equality both come from the request alone.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ServiceWorkerFutureTask<R extends CJServiceRequest> implements Comparable<ServiceWorkerFutureTask<R>>
{
    private final static CJTrace trace = new CJTrace(ServiceWorkerFutureTask.class);

    /**
     * Holds both the work item and the value get() returns, because the FutureTask is built with
     * this request as its fixed result.
     */
    protected R request;
    private String serviceName;
    private FutureTask<R> processorFuture;
    private SignalMechanism theQueueSignaler;
    private RequestProcessor<R> processor;
    private SemaphoreRequestSelector semaphore;
    private StatisticsCollector statCollector;

    /**
     * Replaced together with processorFuture on every reset; its started flag applies only to the
     * current pair.
     */
    private ServiceProcessorRunnable processorRunnable;

    public ServiceWorkerFutureTask(R request, String serviceName)
    {
        this.request = request;
        this.serviceName = serviceName;
        initializeProcessorRunnables();
    }

    private void initializeProcessorRunnables()
    {
        this.processorRunnable = new ServiceProcessorRunnable();
        // Passing the request as the result means get() hands back the same request object,
        // carrying whatever result or failure run() stored on it.
        this.processorFuture = new InnerFutureTask<R>(processorRunnable, request);
    }

    /**
     * Three cases: a done or cancelled future gets a fresh pair, a pending future whose runnable
     * has begun throws, and a pending future that has not begun is kept.
     */
    protected void reset() throws ServiceRequestRejectedException
    {
        if (! isSubmittable())
            initializeProcessorRunnables();
        // A submittable task that has not started yet is left as it is.
        else if (isStarted())
            throw new ServiceRequestRejectedException("Attempted to reset a future/runnable that is still processing.");
    }

    public boolean isRejectable()
    {
        // True only while the current future is pending and its runnable has already entered
        // run().
        return isSubmittable() && isStarted();
    }

    protected boolean isSubmittable()
    {
        if ( trace.verbose)
            trace.error(serviceName + ": processorFuture=" + processorFuture + " Done=" + processorFuture.isDone() + " Cancelled=" + processorFuture.isCancelled());
        // A FutureTask that is done or cancelled cannot run again, which is why reset replaces it
        // rather than reusing it.
        return processorFuture != null && !processorFuture.isDone() && !processorFuture.isCancelled();
    }

    protected  boolean isStarted()
    {
        if ( trace.verbose)
            trace.info(serviceName + ": isStarted=" + processorRunnable.isStarted());
        return processorRunnable.isStarted();
    }

    /**
     * Ordering delegates entirely to the request, so in a sorted or priority queue the request's
     * own ordering decides which task goes first.
     */
    public int compareTo(ServiceWorkerFutureTask that)
    {
        return this.request.compareTo(that.request);
    }

    //region convenience methods
    public R getRequest()
    {
        return request;
    }

    public R get() throws InterruptedException, ExecutionException
    {
        return processorFuture.get();
    }

    public R get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return processorFuture.get(timeout, unit);
    }
    //endregion

    protected FutureTask<R> getFutureRunnableToSubmit(RequestProcessor processor, SignalMechanism theQueueSignaler, SemaphoreRequestSelector semaphore, StatisticsCollector statCollector)
    {
        // These fields are overwritten on each call and read later by run() and done(); the
        // current future is returned, which after a reset is the newly built one.
        this.processor = processor;
        this.theQueueSignaler = theQueueSignaler;
        this.semaphore = semaphore;
        this.statCollector = statCollector;
        return processorFuture;
    }

    private final class InnerFutureTask<R extends CJServiceRequest> extends FutureTask<R>
    {
        private InnerFutureTask(ServiceProcessorRunnable runnable, R result)
        {
            super(runnable, result);
        }

        @Override
        protected void done()
        {
            // FutureTask calls done() once, whether the run completed, threw or was cancelled.
            // Each finish therefore records the completion, frees the semaphore slot for this
            // request and signals the queue so the next request can be taken.
            super.done();
            statCollector.completedRequest(request);
            statCollector.endActiveThread();
            semaphore.requestCompleted(request);
            theQueueSignaler.signalAndAcquire();
        }
    }

    //region RequestProcessing concurrent code

    private void beginRequestProcessing(Service parentService)
    {
        // Registration, the active-thread count and the monitor's start notice all happen before
        // the processor is called.
        if (parentService != null)
            parentService.registerActiveRequest(request);
        statCollector.startActiveThread();
        if (request.getRequestMonitor() != null)
            request.getRequestMonitor().requestStarted(request);
    }

    private void endRequestProcessing(Service parentService)
    {
        // The request is marked finished before its callback runs, so the callback sees a
        // completed request; unregistering comes last.
        request.setFinished();
        request.doCallback();
        if (request.getRequestMonitor() != null)
            request.getRequestMonitor().requestCompleted(request);
        if (parentService != null)
            parentService.unRegisterActiveRequest(request);
    }

    private class ServiceProcessorRunnable implements Runnable
    {
        /**
         * Set once at the start of run() and never cleared; a fresh runnable from reset starts as
         * false.
         */
        private boolean started;

        private ServiceProcessorRunnable()
        {
            started = false;
        }

        public void run()
        {
            // Set before anything else, so isStarted reports true even if the lookup or setup
            // below throws.
            started = true;

            // May be null; registration, unregistration and fault handling are then skipped.
            Service parentService = ServiceManager.lookup(serviceName);
            boolean ended = false;

            try
            {
                try
                {
                    beginRequestProcessing(parentService);

                    if ( trace.detail)
                        trace.info("Calling runnable on task :[" + request + "]");

                    // A CJException from the processor is stored on the request and not rethrown,
                    // so the future still completes normally; any other throwable goes to the
                    // outer catch.
                    processor.processRequest(request);

                }
                catch( CJException e)
                {
                    if ( trace.general)
                        trace.info("Service processor exception. Service=[" + serviceName + "] Request=[" + request + "]", e);
                    request.setResultFailure(e);
                }
                finally
                {
                    endRequestProcessing(parentService);
                    // Records that endRequestProcessing finished, so the outer catch does not
                    // repeat the callback and monitor notices.
                    ended = true;
                }
            }
            catch (Throwable e)
            {
                // Reached when endRequestProcessing itself throws or a non-CJException escapes;
                // endRequestProcessing runs again only if it did not complete.
                request.setResultThrowableFromRun(new CJException("Throwable caught in run()", e));
                if (!ended)
                    endRequestProcessing(parentService);
                if (parentService != null)
                    if (shouldShutdownService(e, parentService))
                    {
                        // Stop the service from a separate thread so this run can return.
                        Thread stopThread = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                ServiceManager.stop(serviceName);
                            }
                        });
                        stopThread.start();
                    }
                    else
                        ServiceManager.notifyFault(serviceName, e);
            }
        }

        public boolean isStarted()
        {
            return started;
        }

        private boolean shouldShutdownService(Throwable e, Service parentService)
        {
            // The service is shut down only when its error handler returns false for this
            // throwable; a true result leads to notifyFault instead.
            return !parentService.getErrorHandler().throwableCaughtInRun(serviceName, e);
        }
    }
    //endregion

    /**
     * Equals is defined as in order to compare and execute we need just the request
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if ((o == null) || getClass() != o.getClass())
            return false;

        ServiceWorkerFutureTask that = (ServiceWorkerFutureTask) o;

        if (request != null ? !request.equals(that.request) : that.request != null)
            return false;

        return true;
    }
}
