/*
 * Point-in-time value object returned as Statistics. StatisticsCollector.getStatistics creates one
 * with the name, start time and thread count, then fills every other field through its setters.
 * The constructor stamps the snapshot time from the system clock, so getSnapshotTime reports when
 * the snapshot was built, not when the values last changed. Times are kept as epoch milliseconds
 * and converted to Date in the getters.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

import java.util.Date;

public class StatisticsImpl implements Statistics {
    private final String serviceName;
    private final long snapshotTime;
    /**
     * Text pushed into the collector; null when it was never set.
     */
    private String serviceState, serviceStatus;
    /**
     * Built once in the constructor; getStartTime hands out this same Date object, unlike the
     * other Date getters.
     */
    private final Date serviceStartTime;
    /**
     * Epoch milliseconds; stays 0 until setShutdownTime is called.
     */
    private long serviceShutdownTime;
    private final int numberOfThreads;
    private int activeThreadCount, maxActiveThreadCount;
    private int queueSize, maxQueueSize;
    /**
     * Epoch milliseconds as passed in; 0 if never set.
     */
    private long timeOfMaxQSize;
    private long numberSubmitted, numberSucceeded, numberFailed, numberRejected, numberTimedOut,
            numberDispatched;
    private long averageRequestTime, maxRequestTime;
    private String diagnosticInfo;
    /**
     * The array handed to setQueuedRequests, held without copying.
     */
    private CJServiceRequest[] qDump;

    public StatisticsImpl(String serviceName, long serviceStartTime, int numberOfThreads) {
        this.serviceName = serviceName;
        this.snapshotTime = System.currentTimeMillis();
        this.serviceStartTime = new Date(serviceStartTime);
        this.numberOfThreads = numberOfThreads;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceState() {
        return serviceState;
    }

    public String getServiceStatus() {
        return serviceStatus;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public Date getStartTime() {
        return serviceStartTime;
    }

    public Date getShutdownTime() {
        // Creates a new Date on each call from the stored milliseconds; a stored 0 gives the epoch
        // itself.
        return new Date(serviceShutdownTime);
    }

    public int getNumberOfThreads() {
        return numberOfThreads;
    }

    public int getActiveThreadCount() {
        return activeThreadCount;
    }

    public int getMaxActiveThreadCount() {
        return maxActiveThreadCount;
    }

    public long getNumberRequestsSubmitted() {
        return numberSubmitted;
    }

    public long getNumberRequestsSucceeded() {
        return numberSucceeded;
    }

    public long getNumberRequestsFailed() {
        return numberFailed;
    }

    public long getNumberRequestsTimedOut() {
        return numberTimedOut;
    }

    public long getNumberRequestsRejected() {
        return numberRejected;
    }

    public long getNumberRequestsDispatched() {
        return numberDispatched;
    }

    public long getAverageTimeToProcessRequest() {
        // Whatever the setter received; the collector passes an integer average over successful
        // requests.
        return averageRequestTime;
    }

    public long getMaxTimeToProcessRequest() {
        return maxRequestTime;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public Date getTimeOfMaxQueueSize() {
        return new Date(timeOfMaxQSize);
    }

    public String getDiagnosticInfo() {
        return diagnosticInfo;
    }

    public CJServiceRequest[] getQueueDump() {
        return qDump;
    }

    public Date getSnapshotTime() {
        // Reports when the constructor ran, not when the counters were read.
        return new Date(snapshotTime);
    }

    /**
     * Setters here are package-private, so only code in this package, such as the collector, fills
     * them; the queue size, max active threads, diagnostic and dump setters are public.
     */
    void setServiceState(String state) {
        serviceState = state;
    }

    void setServiceStatus(String status) {
        serviceStatus = status;
    }

    void setNumberRequestsSubmitted(long numberSubmitted) {
        this.numberSubmitted = numberSubmitted;
    }

    void setActiveThreadCount(int count) {
        activeThreadCount = count;
    }

    void setNumberRequestsSucceeded(long numberSucceeded) {
        this.numberSucceeded = numberSucceeded;
    }

    void setNumberRequestsFailed(long numberFailed) {
        this.numberFailed = numberFailed;
    }

    void setNumberRequestsTimedOut(long numberTimedOut) {
        this.numberTimedOut = numberTimedOut;
    }

    void setNumberRequestsRejected(long numberRejected) {
        this.numberRejected = numberRejected;
    }

    void setNumberRequestsDispatched(long numberDispatched) {
        this.numberDispatched = numberDispatched;
    }

    void setAverageTimeToProcessRequest(long timeInMillis) {
        this.averageRequestTime = timeInMillis;
    }

    void setMaxTimeToProcessRequest(long timeInMillis) {
        maxRequestTime = timeInMillis;
    }

    void setMaxQueueSize(int size) {
        maxQueueSize = size;
    }

    void setTimeOfMaxQueueSize(long time) {
        timeOfMaxQSize = time;
    }

    void setShutdownTime(long time) {
        serviceShutdownTime = time;
    }

    public void setQueueSize(int size) {
        queueSize = size;
    }

    public void setMaxActiveThreadCount(int maxActiveThreadCount) {
        this.maxActiveThreadCount = maxActiveThreadCount;
    }

    public void setDiagnosticInfo(String diagnosticInfo) {
        this.diagnosticInfo = diagnosticInfo;
    }

    public void setQueuedRequests(CJServiceRequest[] qDump) {
        this.qDump = qDump;
    }

}
