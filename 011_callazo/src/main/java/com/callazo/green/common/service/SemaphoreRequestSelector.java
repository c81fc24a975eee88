package com.callazo.green.common.service;

import com.callazo.green.common.CJTrace;

import java.util.concurrent.Semaphore;

public abstract class SemaphoreRequestSelector<KEYTYPE> implements IRequestSelector {
    private static final CJTrace trace = new CJTrace(SemaphoreRequestSelector.class);

	/**
	 * A null semaphore means the request is unrestricted and always valid.
	 */
	public boolean isValidRequest(CJServiceRequest r) {
		KEYTYPE semKey = findSemKey(r);
		Semaphore sem = findSemaphore(semKey);

		if (sem != null) {
			// Non-blocking: when no permit is free the request is rejected rather than waiting.
			if (!sem.tryAcquire()) {
				// discard this request
                if (trace.verbose) {
					trace.info("sem=[" + semKey + "] semId=[" + sem +
						"] is busy");
				}
                return(false);
            }
            // Stored so requestCompleted releases the same permit; every accepted request must be
            // completed to avoid leaking permits.
            r.setSemaphore(sem);
            if (trace.verbose) {
                trace.info("sem=[" + semKey + "] semId=[" + sem +
                        "] acquired, permits=" + sem.availablePermits());
            }
        }
        return true;
	}

	public void requestCompleted(CJServiceRequest r) {
		Semaphore sem = r.getSemaphore();
		// Requests accepted without a semaphore release nothing.
		if (sem != null) {
			sem.release();
			if (trace.verbose) {
				trace.info("semaphore released, permits=" + sem.availablePermits());
			}
		}
	}

	/**
	 * Find semaphore key based on the contents of the request
	 * @param r CJServiceRequest to find match:
	 * @return key which will be used in findSemaphore
	 */
	protected abstract KEYTYPE findSemKey(CJServiceRequest r);

	/**
	 * Find semaphore matching the given key
	 * @param semKey key created by findSemKey
	 * @return semaphore if key found, null otherwise
	 */
	protected abstract Semaphore findSemaphore(KEYTYPE semKey);
    /**
     * Looks if this request requires at least one permit
     * @param r request
     * @return false if no permits required
     */
    protected boolean isPermitRequired(CJServiceRequest r) {
        KEYTYPE key = findSemKey(r);
        // Assumes the key's text is an integer; anything else throws NumberFormatException, and a
        // null key throws NullPointerException.
        if (Integer.parseInt(key.toString()) <=0){
            return false;
        }
        return true;
    }
}
