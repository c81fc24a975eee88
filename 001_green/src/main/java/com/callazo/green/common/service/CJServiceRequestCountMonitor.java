/*
 * Counts requests as a service reports them added and completed, forwards each event to an
 * optional wrapped monitor, and keeps the first failure seen. Once doneRequesting or
 * waitForAllDone has been called, the completion that brings the completed count up to the added
 * count notifies the waiting thread. All methods synchronize on the monitor itself, so a caller
 * holding its lock while queueing holds off completion reports until it waits.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;

public class CJServiceRequestCountMonitor implements CJServiceRequestMonitor
{
    private static final CJTrace trace = new CJTrace(CJServiceRequestCountMonitor.class); 
    CJServiceRequestMonitor targetMonitor;
    CJException failureReason = null;
    private int numRequests, numCompleted = 0;
    private boolean doneRequesting;

    public CJServiceRequestCountMonitor(CJServiceRequestMonitor monitor)
    {
        this();
        this.targetMonitor = monitor;
    }

    public CJServiceRequestCountMonitor()
    {
        this.numRequests = 0;
        doneRequesting = false;
    }

    public synchronized void requestAdded(CJServiceRequest request)
    {
         numRequests++;
        if (targetMonitor != null)
        {
            targetMonitor.requestAdded(request);
        }
        
        if (trace.verbose)
        {
            trace.info("Request added: " + numRequests + " Monitor=" + this);
        }
    }

    public synchronized void requestStarted(CJServiceRequest request)
    {
        if (targetMonitor != null)
        {
            targetMonitor.requestStarted(request);
        }
        
        if (trace.verbose)
        {
            trace.info("Request started. Target=" + targetMonitor + " Monitor=" + this);
        }
    }

    /**
     * Forwards first, then counts; only the first failed request's exception is kept.
     */
    public synchronized void requestCompleted(CJServiceRequest request)
    {
        if (targetMonitor != null)
        {
            targetMonitor.requestCompleted(request);
        }

        numCompleted++;

        if (trace.detail)
        {
            trace.info("Request completed: " + numCompleted + " Monitor=" + this);
        }
        
        if (request.failed())
        {
            if (failureReason == null)
                failureReason = request.getResultFailure();
        }
        if (doneRequesting)
        {
            if (numRequests == numCompleted)
            {
                allDone();
            }
        }
    }
    synchronized public void doneRequesting()
    {
        doneRequesting = true;
        if (numRequests == numCompleted)
        {
            allDone();
        }
    }
     
    synchronized public void allDone()
    {
        if (trace.detail)
            trace.info("All Done. Monitor=" + this);
        notify();
    }

    /**
     * Also sets doneRequesting. A zero timeout checks the counts without waiting or throwing; a
     * negative one becomes 0, which Object.wait treats as no limit. If all are already complete it
     * throws the first failure or returns true. Otherwise it waits once, throws any failure, and
     * returns whether the counts match; an interrupt returns false. Example: two added and one
     * completed, so it waits until the second completion notifies.
     */
    synchronized public boolean waitForAllDone(long timeout) throws CJException
    {
        doneRequesting = true;
        if (timeout == 0)
        {
            if (trace.detail)
                trace.info("Times up don't wait");
            return(numRequests == numCompleted);
        }
        
        if (timeout < 0)
            timeout = 0;
        
        if (numRequests == numCompleted) 
        {
            if (failureReason != null)
                throw failureReason;
            
            return(true);
        }
        
        try 
        {
            CJTimer timer = null;
            if (trace.verbose)
                trace.info("before wait: timeout=" + timeout);
            if (trace.verbose)
                timer = new CJTimer();

            wait(timeout);

            if (failureReason != null)
            {
                throw failureReason;
            }
            
            if (trace.verbose)
            {
                trace.info("after wait: time elapsed=" + timer.elapsed());
            }
            return (numRequests == numCompleted);
            
        } catch (InterruptedException ignmored) { }
        
        return(false);
    }
}
