/*
 * Accumulates a service's request statistics from many threads and copies them into a
 * StatisticsImpl snapshot on demand. Request counters are atomic longs bumped by the add, reject,
 * dispatch, complete and timeout hooks. Worker tasks call startActiveThread before processing and
 * endActiveThread when their future completes. Service identity, state, status, queue size,
 * diagnostic text and the queue dump are pushed in by setters and passed through unchanged. The
 * average processing time is only computed when getStatistics runs.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class StatisticsCollector {
    private AtomicLong numberSubmitted = new AtomicLong(0);
    private AtomicLong numberCompleted = new AtomicLong(0);
    private AtomicLong numberProcessed = new AtomicLong(0);
    private AtomicLong numberSucceeded = new AtomicLong(0);
    private AtomicLong numberFailed = new AtomicLong(0);
    private AtomicLong numberRejected = new AtomicLong(0);
    private AtomicLong numberTimedOut = new AtomicLong(0);
    private AtomicLong numberDispatched = new AtomicLong(0);
    private AtomicInteger numberActiveThreads = new AtomicInteger(0);
    private AtomicInteger queueSize = new AtomicInteger(0);
    private AtomicInteger maxQueueSize = new AtomicInteger(0);
    /**
     * Time of the queue-size peak as passed to updateMaxQueueSize; the collector itself never
     * compares sizes.
     */
    private long timeOfMaxQSize;

    private long averageRequestTime, maxRequestTime;

    private String serviceName;
    private String serviceState;
    private String serviceStatus;

    private int numberOfThreads;
    private long startTime;
    private long shutdownTime;
    /**
     * Sum of elapsed times of successful requests only; failed requests add nothing, so the
     * average is taken over successes.
     */
    private long totalTimeToProcessRequestSuccessfully = 0;
    /**
     * Peak of numberActiveThreads, raised under this object's lock.
     */
    private int maxNumberActiveThreads = 0;
    private String diagnosticInfo;
    private CJServiceRequest[] queuedRequests;

    public void addedRequest(final CJServiceRequest request) {
        numberSubmitted.incrementAndGet();
    }

    public void rejectedRequest(final CJServiceRequest request) {
        numberRejected.incrementAndGet();
    }

    public void dispatchedRequest(final CJServiceRequest request) {
        numberDispatched.incrementAndGet();
    }

    public void completedRequest(final CJServiceRequest request) {
        numberCompleted.incrementAndGet();

        // Each call counts the request as either failed or succeeded, and only a success
        // contributes timing.
        if (request.failed())
            numberFailed.incrementAndGet();
        else {
            numberSucceeded.incrementAndGet();

            final long processingTime = request.getElapsed();
            // A negative time is reported on standard output but is still added to the total,
            // where it lowers the average.
            if (processingTime < 0) {
                System.out.println("Request processing time is negative!!!");
            }
            totalTimeToProcessRequestSuccessfully += processingTime;
            if (maxRequestTime < processingTime)
                maxRequestTime = processingTime;

        }
    }

    public void timedOutRequest(final CJServiceRequest request) {
        numberTimedOut.incrementAndGet();
    }

    public void startedService(String name, int numberOfThreads) { 
        serviceName = name;
        this.numberOfThreads = numberOfThreads;
        startTime = System.currentTimeMillis();
    }

    public void stoppedService() {
        shutdownTime = System.currentTimeMillis();
    }

    public void updateServiceState(String state) {
        serviceState = state;
    }

    public void updateServiceStatus(String status) {
        serviceStatus = status;
    }

    public synchronized void updateQueueSize(int size) {
        queueSize.set(size);
    }

    private synchronized void computeAverageRequestTime() {
        final long requestsSucceeded = numberSucceeded.get();
        // Integer division: a total of 1000 over 3 successes gives 333. With no successes the
        // previous average is kept, which is 0 initially.
        if (requestsSucceeded != 0)
            averageRequestTime = totalTimeToProcessRequestSuccessfully / requestsSucceeded;
    }

    /**
     * Each value is read separately, so counters updated concurrently can come from slightly
     * different moments; the queued-request array is passed by reference, not copied.
     */
    public Statistics getStatistics() {
        StatisticsImpl stat = new StatisticsImpl(serviceName, startTime, numberOfThreads);
        stat.setActiveThreadCount(numberActiveThreads.intValue());
        stat.setMaxActiveThreadCount(maxNumberActiveThreads);
        stat.setServiceState(serviceState);
        stat.setServiceStatus(serviceStatus);
        stat.setMaxTimeToProcessRequest(maxRequestTime);
        stat.setNumberRequestsSubmitted(numberSubmitted.get());
        stat.setNumberRequestsFailed(numberFailed.get());
        stat.setNumberRequestsSucceeded(numberSucceeded.get());
        stat.setNumberRequestsTimedOut(numberTimedOut.get());
        stat.setNumberRequestsRejected(numberRejected.get());
        stat.setNumberRequestsDispatched(numberDispatched.get());
        computeAverageRequestTime();
        stat.setAverageTimeToProcessRequest(averageRequestTime);
        stat.setQueueSize(queueSize.get());
        stat.setMaxQueueSize(maxQueueSize.get());
        stat.setTimeOfMaxQueueSize(timeOfMaxQSize);
        stat.setShutdownTime(shutdownTime);
        stat.setDiagnosticInfo(diagnosticInfo);
        stat.setQueuedRequests(queuedRequests);
        return stat;
    }

    public void updateMaxQueueSize(int maxSize, long maxSizeTime) {
        maxQueueSize.set(maxSize);
        timeOfMaxQSize = maxSizeTime;
    }

    public void startActiveThread() {
        // Increments first, then compares under the lock, so two threads passing the old peak
        // cannot lower it: with counts 5 and 6 the peak ends at 6 in either order.
        int numActiveThreads = numberActiveThreads.incrementAndGet();

        synchronized(this) {
            if (numActiveThreads > maxNumberActiveThreads) {
                maxNumberActiveThreads = numActiveThreads;
            }
        }
    }

    public void endActiveThread() {
        numberActiveThreads.decrementAndGet();
    }

    public void updateDiagnosticInfo(String diagnosticInfo) {
        this.diagnosticInfo = diagnosticInfo;
    }

    public void dumpTheQueue(CJServiceRequest[] queuedRequests) {
        // Stores the array as given; the next snapshot exposes this same array.
        this.queuedRequests = queuedRequests;
    }
}
