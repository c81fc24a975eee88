package com.callazo.green.serviceframework;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.Semaphore;

/**
 * An implementation of IRequestSelector that uses a named
 * token (that can be acquired) to control which requests
 * may run in the thread pool.  A request can only run
 * while a permit of its token is available.
 * It is up to the sub-class to define how the semaphore is located.
 */
public abstract class SemaphoreRequestSelector<KEYTYPE> implements IRequestSelector
{
    private static final CJTrace trace = new CJTrace(SemaphoreRequestSelector.class);

    @Override
    public boolean isValidRequest(CJServiceRequest r)
    {
        // The key and semaphore lookups are left to the subclass; a null semaphore means the
        // request needs no permit and is always accepted.
        KEYTYPE semKey = findSemKey(r);
        Semaphore sem = findSemaphore(semKey);
        if(sem != null)
        {
            // Non-blocking, so a busy permit makes the caller skip this request for now instead of
            // stalling the queue scan.
            if(!sem.tryAcquire())
            {
                if(trace.verbose)
                    trace.info("sem=[" + semKey + "] semId=[" + sem + "] is busy");
                return false;
            }
            
            // The acquired semaphore is stored on the request so requestCompleted can release
            // exactly that one, even if the key lookup would give a different answer later.
            r.setSemaphore(sem);
            if(trace.verbose)
                trace.info("sem=[" + semKey + "] semId=[" + sem + "] acquired, permits=" + sem.availablePermits());
        }
        return true;
    }

    @Override
    public void requestCompleted(CJServiceRequest r)
    {
        // Releases only what isValidRequest stored, so a request that never acquired a permit
        // releases nothing.
        Semaphore sem = r.getSemaphore();
        if(sem != null)
        {
            sem.release();
            if(trace.verbose)
                trace.info("semaphore released, permits=" + sem.availablePermits());
        }
    }

    protected abstract KEYTYPE findSemKey(CJServiceRequest r);
    protected abstract Semaphore findSemaphore(KEYTYPE key);
    
    public boolean isPermitRequired(CJServiceRequest r)
    {
        KEYTYPE key = findSemKey(r);
        // The key's string form must parse as an int, or NumberFormatException is thrown; a key of
        // 0 or below means no permit is needed.
        if (Integer.parseInt(key.toString()) <= 0)
        {
            // If number of permits is zero, don't bother with Semaphore logic.
            return false;
        }
        else
        {
            return true;
        }
    }   
}
