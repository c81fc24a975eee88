/*
 * Runs a service on one background thread that takes requests from a priority-ordered queue and
 * hands each to the subclass's processRequest. init must come first: it reads the property values
 * and builds the queue that run reads. startupService then starts the thread and waits until run
 * has moved the state out of INITIALIZING. Requests arrive through putAsyncServiceRequest, or
 * through doSyncServiceRequest, which blocks on a counting monitor until the request completes.
 * shutdownService raises a stop flag and drains the queue, and every pending request is completed
 * as aborted.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

abstract public class CJServiceImplBase implements Runnable, CJService,
        CJServiceRequestQ.QueueItemCancelled
{
    private static final CJTrace trace = new CJTrace(CJServiceImplBase.class);

    //these are for accessing the service thread -- status attribute
    private final CJObservableValueImpl statusValue = new CJObservableValueImpl("");

    protected boolean critical = true;

    /**
     * Set by shutdownService; run checks it after each queue poll and leaves its loop once it is
     * true.
     */
    private boolean bstopInProgress = false;
    /**
     * While true, run no longer sets the state back to RUNNING, so the HALTED state from
     * suspendService holds, but the loop still polls the queue.
     */
    private boolean bsuspendService = false;
    /**
     * Non-null from startupService until the end of run; run keeps looping only while this still
     * refers to the thread executing it.
     */
    private Thread serviceThread = null;

    /**
     * Suffixes appended to the key given to init, so key "db" reads "db.name", "db.timeout" and
     * "db.priority".
     */
    protected static final String SERVICE_NAME = ".name";
    protected static final String SERVICE_TIMEOUT = ".timeout";
    protected static final String SERVICE_PRIORITY = ".priority";

    protected CJServiceRequestQ theQueue = null;

    protected String serviceName = "CJServiceName";
    @Override
    public String getServiceName() {
        return serviceName;
    }

    protected int threadPriority = Thread.NORM_PRIORITY;
    /**
     * Seconds; startupService and putAsyncServiceRequest wait up to this value times 1000 ms for
     * the state to leave INITIALIZING.
     */
    protected int serviceTimeout = 60;  //secs

    protected int disconnectInterval = 10000;

    protected ErrorHandler errorHandler;

    /**
     * Writes and waits synchronize on the holder, while get reads the volatile field without
     * taking the lock.
     */
    protected class StateHolder
    {
        private volatile int state;

        StateHolder(int state)
        {
            this.state = state;
        }

        /**
         * Writing the current value does nothing, so status messages and notifyAll happen only on
         * real transitions.
         */
        public void set(int newState)
        {
            if (state != newState)
            {
                synchronized (this)
                {
                    state = newState;
                    setStatus("Service state changed to " + toString());
                    notifyAll();
                }
            }
        }

        public int get()
        {
            return (state);
        }

        /**
         * Blocks while the state still equals fromState, until it changes or the timer runs out,
         * and returns whatever state holds then; an interrupt also just returns the current state.
         */
        public int waitForChange(int fromState, int timeout)
        {
            CJTimer timer = new CJTimer(timeout);
            synchronized (this)
            {
                try
                {
                    while (state == fromState && !timer.expired())
                    {
                        wait(timeout);
                    }
                }
                catch (InterruptedException e)
                {
                    if (trace.general)
                        trace.info("wait for change state ended in interrupt exception.");
                }
                return (state);
            }
        }

        /**
         * Like waitForChange, but blocks until the state equals waitState; on timeout the returned
         * state can differ from waitState.
         */
        public int waitFor(int waitState, int timeout)
        {
            CJTimer timer = new CJTimer(timeout);
            synchronized (this)
            {
                try
                {
                    while (state != waitState && !timer.expired())
                    {
                        wait(timeout);
                    }
                }
                catch (InterruptedException e)
                {
                    if (trace.general)
                        trace.info("wait for change state ended in interrupt exception.");
                }
                return (state);
            }
        }

        public String toString()
        {
            switch (state)
            {
                case SERVICE_INITIALIZING:
                    return ("INITIALIZING");
                case SERVICE_RUNNING:
                    return ("RUNNING");
                case SERVICE_HALTED:
                    return ("HALTED");
                case SERVICE_STOPPING:
                    return ("STOPPING");
                case SERVICE_STOPPED:
                    return ("STOPPED");
                default:
                    return ("UNKNOWN (" + state + ")");
            }
        }
    }

    protected StateHolder state = new StateHolder(SERVICE_STOPPED);

    protected void createServiceQ()
    {
        theQueue = new CJServiceRequestQ();
    }

    /**
     * Resets the stop and suspend flags and forgets any earlier thread, so the next startupService
     * creates a new one. A null handler is replaced by one that prints the throwable and ends the
     * thread. Non-numeric timeout, priority or interval values make Integer.parseInt throw before
     * the queue is built.
     */
    public void init(String propertyKey, Properties p, ErrorHandler errorHandler)
    {
        state.set(SERVICE_INITIALIZING);
        bstopInProgress = false;
        bsuspendService = false;
        serviceThread = null;

        this.errorHandler = errorHandler != null ? errorHandler : new SystemOutErrorHandler();
        
        if (p != null)
        {
            serviceName = p.getProperty(propertyKey + SERVICE_NAME, serviceName);
            String serviceTimeoutStr = p.getProperty(propertyKey + SERVICE_TIMEOUT, null);
            if (serviceTimeoutStr != null)
                serviceTimeout = Integer.parseInt(serviceTimeoutStr);

            String priorityStr = p.getProperty(propertyKey + SERVICE_PRIORITY, null);

            if (priorityStr != null)
                threadPriority = Integer.parseInt(priorityStr);

            critical = getCritical(propertyKey, p);

            String disconnectIntervalStr = p.getProperty("serviceDisconnectInterval", null);
            if (disconnectIntervalStr != null)
                disconnectInterval = Integer.parseInt(disconnectIntervalStr);
        }
        // With the default createServiceQ, a new empty queue replaces any earlier one.
        createServiceQ();
    }

    /**
     * Starts a thread only when none is recorded, then waits up to serviceTimeout seconds for the
     * state to leave INITIALIZING. run sets RUNNING on its first loop pass, so a normal start
     * returns; any other state after the wait throws.
     */
    public void startupService() throws CJServiceStartupException
    {
        if (serviceThread == null)
        {
            serviceThread = new Thread(this, serviceName);
            serviceThread.setPriority(threadPriority);
            serviceThread.start();
        }

        waitForInitComplete();

        if (state.get() != CJService.SERVICE_RUNNING)
        {
            throw new CJServiceStartupException
                    ("Service " + serviceName + " is not running:" + state + ".");
        }

    }

    public boolean isServiceStartable(String propertyKey, Properties p)
    {
        return true;
    }

    private void waitForInitComplete()
    {
        waitForStateChange(CJService.SERVICE_INITIALIZING, serviceTimeout * 1000);
    }

    public boolean isCritical()
    {
        return critical;
    }

    public final boolean isStopping()
    {
        return bstopInProgress;
    }

    /**
     * Returns the number of requests still queued. putAsyncServiceRequest rejects new requests
     * while the state is HALTED, but run keeps taking the ones already queued.
     */
    public int suspendService()
    {
        state.set(SERVICE_HALTED);
        setStatus("Suspended");

        bsuspendService = true;
        if (theQueue != null)
            return theQueue.size();
        return 0;
    }

    public int getQueueSize()
    {
        if (theQueue != null)
            return theQueue.size();
        return 0;
    }

    public void clearServiceQueue()
    {
        if (theQueue != null)
            theQueue.removeAll();
    }

    public List viewQueue()
    {
        return theQueue.getContentsView();
    }

    /**
     * Only clears the flag; run sets RUNNING on its next pass, which can be up to a second away
     * while it waits on an empty queue.
     */
    public void resumeService()
    {
        setStatus("Resume Service");
        bsuspendService = false;
    }

    /**
     * The stop flag is set before the queue is drained, so when cancel wakes the service thread
     * out of its queue wait, run sees the flag and exits. The end of the thread is not awaited;
     * the fixed 30 is only returned.
     */
    public int shutdownService()
    {
        setStatus("Shutting down service");
        state.set(SERVICE_STOPPING);
        if (serviceThread == null)
        { //service never started
            state.set(SERVICE_STOPPED);
        }
        bstopInProgress = true; //need this flag to indicate we are stopping the service

        int timeToShutdown = 30;

        if (theQueue != null)
        {
            theQueue.cancel(this);
        }

        return (timeToShutdown);
    }

    //called by the queue for each request removed when it is cancelled
    public void itemRemoved(CJServiceRequest r)
    {
        // Passing true makes doRequestSequence fail the request with an aborted exception instead
        // of processing it, while its callback and monitor still run.
        doRequestSequence(r, true);
    }

    public int getServiceState()
    {
        return (state.get());
    }

    public String getServiceStateString()
    {
        return state.toString();
    }

    /**
     * @throws com.callazo.green.common.service.CJServiceException
     *     This exception indicates that the service is not running.
     */
    public void putAsyncServiceRequest(CJServiceRequest r) throws CJServiceException
    {
        // A request sent during startup waits here up to serviceTimeout seconds instead of failing
        // at once.
        waitForInitComplete();

        if (state.get() != SERVICE_RUNNING)
        {
            throw new CJServiceException("" + "Service " + getServiceName() + " is not RUNNING (state=" + state +
                    "), can not issue request.");
        }

        // The request is queued before the monitor counts it; on the sync path the caller holds
        // the monitor's lock here, so the service thread cannot report completion before
        // requestAdded runs.
        theQueue.add(r);

        CJServiceRequestMonitor requestMonitor = r.getRequestMonitor();
        if (requestMonitor != null)
        {
            requestMonitor.requestAdded(r);
        }

    }

    /**
     * Swaps in a counting monitor that forwards to the request's own monitor, and waits
     * timeout.getValue() milliseconds. A failure recorded on the request is rethrown by
     * waitForAllDone; a request still unfinished afterwards becomes a CJSyncTimeoutException. The
     * original monitor is restored in the finally block.
     */
    public void doSyncServiceRequest(CJServiceRequest r, CJNamedIntValue timeout) throws CJException
    {
        final CJServiceRequestMonitor savedMonitor = r.getRequestMonitor();
        CJServiceRequestCountMonitor proxyMonitor = new CJServiceRequestCountMonitor(savedMonitor);
        r.setRequestMonitor(proxyMonitor);
        final Object monitor = proxyMonitor;

        try
        {
            // Holding this lock from queueing until wait means the completion notify can only come
            // once this thread is waiting, so it cannot be missed.
            synchronized (monitor)
            {
                putAsyncServiceRequest(r);
                proxyMonitor.waitForAllDone(timeout.getValue());

                if (!r.isFinished())
                {
                    String msg = "SyncRequest failed after waiting " + timeout.getValue() + " milliseconds. ";
                    if (trace.verbose)
                        trace.info(msg + " " + r);
                    msg += ("--- Adjust <" + timeout + "> tuning parameter to wait longer. ---");
                    throw new CJSyncTimeoutException(msg);
                }
            }
        }
        finally
        {
            r.setRequestMonitor(savedMonitor);
        }
    }

    /**
     * Expects args to be a List of requests and runs each through processRequest in order on this
     * thread. A failing sub-request gets its exception recorded and does not stop the rest, and
     * each sub-request's callback runs. One summary CJException is thrown at the end if any
     * failed.
     */
    protected void processMulti(CJServiceRequest r) throws CJException
    {
        boolean failure = false;
        setStatus("Processing MULTI request");
        List nextr = (List) r.getArgs();
        Iterator iter = nextr.iterator();
        while (iter.hasNext())
        {
            CJServiceRequest req = (CJServiceRequest) iter.next();
            try
            {
                processRequest(req);
                req.setFinished();
            }
            catch (CJException e)
            {
                req.setResultFailure(e);
                req.setFinished();
                failure = true;
            }
            req.doCallback();
        }
        setStatus("Done processing MULTI request");
        if (failure)
        {
            throw (new CJException("One or more requests failed. " +
                    "See individual requests for more information. "));
        }
    }

    /**
     * Each pass marks the state RUNNING unless suspended and polls the queue. A Throwable goes to
     * the error handler under its lock, so calls on one handler never overlap; true keeps looping,
     * false ends the loop. On exit endService runs, with failures logged, then the state becomes
     * STOPPED and serviceThread is cleared.
     */
    public final void run()
    {  //needs to be final 'cuz subclass should not override this method
        setStatus(serviceName + " has been initialized.");

        Thread currentThread = Thread.currentThread();

        while (serviceThread == currentThread)
        {
            try
            {
                if (!bsuspendService)
                    state.set(SERVICE_RUNNING);

                checkQueue();
                if (bstopInProgress)
                {
                    break;  //finished with service thread
                }
            }
            catch (Throwable t)
            {
                setStatus("Service ERROR: " + t.getMessage());
                synchronized (errorHandler)
                {
                    boolean keepRunning = errorHandler.throwableCaughtInRun(t);

                    if (keepRunning)
                    {
                        continue;
                    }
                }
                break;      //exit service thread, system has become unstable
            }
        }

        try
        {
            endService();
        }
        catch (Throwable e)
        {
            CJProduct.logFault("Exception ending service " + getServiceName(), e);
        }
        state.set(SERVICE_STOPPED);
        serviceThread = null;
        if (trace.detail)
            trace.info("Q Thread ended");
    }

    /**
     * Hook run once on the service thread after the loop ends; empty by default.
     */
    public void endService()
    {
    }

    /**
     * Called on the service thread; a thrown CJException is stored on the request by
     * doRequestSequence instead of ending the thread.
     */
    protected abstract int processRequest(CJServiceRequest r) throws CJException;

    protected void checkQueue()
    {

        // Waits at most 1000 ms, so run rechecks the stop flag about once a second even when idle.
        CJServiceRequest r = theQueue.remove(1000);
        if (r != null)
        {
            doRequestSequence(r, false);
        }
    }

    /**
     * Reports the start to the monitor, processes or aborts the request, marks it finished, and in
     * the finally block runs the callback and then the monitor's completion. A CJException only
     * fails the request; a RuntimeException fails it and is then rethrown into run's error
     * handling.
     */
    private void doRequestSequence(CJServiceRequest r, boolean abortRequest)
    {
        CJServiceRequestMonitor monitor = r.getRequestMonitor();
        if (monitor != null)
        {
            monitor.requestStarted(r);
        }

        try
        {
            if (abortRequest)
            {
                throw new CJServiceRequestAbortedException("Request aborted - service stopped");
            }

            processRequest(r);
            r.setFinished();
        } catch (CJException e)
        {
            r.setResultFailure(e); //hold the exception for the callback or sync wait.
            r.setFinished();
        } catch (RuntimeException e)
        {
            // Recorded on the request too, then passed on to run() after the callback.
            r.setResultFailure(new CJException("Throwable caught in run()", e));
            r.setFinished();
            throw e;
        } finally
        {
            r.doCallback();
            if (monitor != null)
            {
                monitor.requestCompleted(r);
            }
        }
    }

    public boolean exists(CJServiceRequest r)
    {
        if (theQueue == null)
            return false;
        return theQueue.exists(r);
    }

    /**
     * Stores only a message that differs from the current one; a null message throws
     * NullPointerException from equals.
     */
    public void setStatus(String msg)
    {
        synchronized (statusValue)
        {
            if (!msg.equals(statusValue.getValue().toString()))
            {
                statusValue.setValue(msg);
            }
        }
    }

    public String getStatus()
    {
        synchronized (statusValue)
        {
            return ((String) statusValue.getValue());
        }
    }

    public void setServiceState(int newState)
    {
        state.set(newState);
    }

    public int waitForStateChange(int fromState, int waitAmount)
    {
        return state.waitForChange(fromState, waitAmount);
    }

    public int waitForState(int state, int waitAmount)
    {
        return this.state.waitFor(state, waitAmount);
    }

    public CJObservableValue getStatusObservable()
    {
        synchronized (statusValue)
        {
            return (statusValue);
        }
    }

    /**
     * Defaults to "T", and an empty value also means critical. Only the first character counts: T,
     * t, Y, y or 1 give true, so "yes" is critical and "false" or "0" is not.
     */
    private boolean getCritical(String propertyKey, Properties p)
    {
        String criticalVal = p.getProperty(propertyKey + ".critical", "T");

        if (criticalVal == null || criticalVal.length() == 0)
            return true;

        char ch = criticalVal.charAt(0);
        return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
    }

    public String getDiagnosticInfo()
    {
        if (theQueue != null)
            return "Queue size = " + theQueue.size();
        return "No queue.";
    }

    /**
     * Prints the throwable and returns false, so run stops the service on the first uncaught
     * error.
     */
    private class SystemOutErrorHandler implements ErrorHandler
    {
        public boolean throwableCaughtInRun(Throwable t)
        {
            System.out.println(serviceName + ": Throwable exception occured in run().  Error: ");
            t.printStackTrace(System.out);
            return false;
        }
    }
}
