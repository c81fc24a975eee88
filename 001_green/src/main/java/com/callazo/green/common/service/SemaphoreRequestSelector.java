/*
 * Holds back requests through a semaphore per key. isValidRequest takes one permit without waiting
 * and stores it on the request, and requestCompleted gives it back. Subclasses map a request to a
 * key and a key to a semaphore; when that semaphore is null, the request is always valid.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJTrace;

import java.util.concurrent.Semaphore;

public abstract class SemaphoreRequestSelector implements IRequestSelector
{
	private static final CJTrace trace = new CJTrace(SemaphoreRequestSelector.class);

   	public boolean isValidRequest(CJServiceRequest r)
   	{
   		int semKey = findSemKey(r);
		Semaphore sem = findSemaphore(semKey);
		if(sem != null)
		{
			// tryAcquire returns at once, so a key with no permits makes the request invalid for
			// now rather than blocking the caller.
			if(!sem.tryAcquire())
			{
				if(trace.verbose)
					trace.info("sem=" + semKey + " is busy");
				return false;
			}
			else
			{
				r.setSemaphore(sem);

				if (trace.verbose)
					trace.info("sem=" + semKey + " acquired, permits=" + sem.availablePermits());
			}
		}
		return true;
	}
   	public void requestCompleted(CJServiceRequest r)
   	{
   		Semaphore sem = r.getSemaphore();
   		if(sem != null)
   		{
   			sem.release();

			if(trace.verbose)
				trace.info("semaphore released, permits=" + sem.availablePermits());
		}

   	}
   	protected abstract int findSemKey(CJServiceRequest r);
   	protected abstract Semaphore findSemaphore(int semKey);
}
