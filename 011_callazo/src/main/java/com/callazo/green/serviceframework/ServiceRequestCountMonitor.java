package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ConditionWaiter;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;

/**
 * This counts the outstanding requests of a group with a latch, up on add and down on completion,
 * so a caller can wait until all of them are done.
 */
public class ServiceRequestCountMonitor implements CJServiceRequestMonitor {
    private static final CJTrace trace = new CJTrace(ServiceRequestCountMonitor.class);

    /**
     * Only the first failure is kept, and waitForAllDone rethrows it.
     */
    volatile CJException failureReason = null;
    private final Object failureLock = new Object();
    private ConditionWaiter.ResourceNonZeroLatch waitMonitor = new ConditionWaiter.ResourceNonZeroLatch();

    // count the added requests
    public void requestAdded(CJServiceRequest request) {
        try {
            // This is a count, not a block, so an interrupt only skips the increment and is
            // otherwise ignored.
            waitMonitor.acquire();
        } catch (InterruptedException e) {
            // Don't really care here since we are counting
        }
    }

    // record started requests
    public void requestStarted(CJServiceRequest request) {
        if (trace.verbose) {
            trace.info("Request " + request.toString() + " started.  Monitor=" + this);
        }
    }

    // record the completed requests
    public void requestCompleted(CJServiceRequest request) {
        // don't throw out the first failure if there are multiple failures
        if (request.failed()) {
            synchronized (failureLock) {
                if (failureReason == null) {
                    failureReason = request.getResultFailure();
                }
            }
        }

        try {
            waitMonitor.free();
        } catch (InterruptedException e) {
            // Don't really care here since we are counting
        }
    }

    /**
     * this will wait for all added requests to be completed. If timeout<0 then there is no timeout and will wait
     * forever. If timeout==0, it does not wait. if timeout>0, then that is how long, in msecs, to wait.
     *
     * @param timeout time to wait in msecs
     * @return true if works, false if times out.
     * @throws CJException the first failure of a completed request, if any
     */
    public synchronized boolean waitForAllDone(long timeout) throws CJException {
        if (timeout == 0) {
            if (trace.detail) {
                trace.info("Times up don't wait");
            }
            // With a zero timeout this reports at once whether the count has already reached zero.
            return !waitMonitor.shouldWait();
        } else if (timeout < 0) {
            // A negative timeout becomes Long.MAX_VALUE, which in effect waits forever.
            timeout = Long.MAX_VALUE;
        }

        try {
            boolean allRequestsCompleted = waitMonitor.await(timeout);
            // The failure is thrown even when every request completed, so callers see an error
            // rather than true.
            if (failureReason != null) {
                // throw out the exception if there was one
                throw failureReason;
            }

            return allRequestsCompleted;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
