/*
 * Read-only snapshot of one service's name, lifecycle state and status text, request counters,
 * thread and queue peaks, processing times and a dump of queued requests, stamped with the time it
 * was taken. StatisticsCollector.getStatistics produces one as a StatisticsImpl.
 */
package com.callazo.green.serviceframework;

import com.callazo.green.common.service.CJServiceRequest;

import java.util.Date;

public interface Statistics {
    public String getServiceName();
    public String getServiceState();
    public String getServiceStatus();
    public int getQueueSize();
    public Date getStartTime();
    public Date getShutdownTime();
    public int getNumberOfThreads();
    public int getActiveThreadCount();
    public int getMaxActiveThreadCount();
    public long getNumberRequestsSubmitted();
    public long getNumberRequestsSucceeded();
    public long getNumberRequestsFailed();
    public long getNumberRequestsTimedOut();
    public long getNumberRequestsRejected();
    public long getNumberRequestsDispatched();

    public long getAverageTimeToProcessRequest();
    public long getMaxTimeToProcessRequest();

    public int getMaxQueueSize();
    public Date getTimeOfMaxQueueSize();
    public String getDiagnosticInfo();
    public CJServiceRequest[] getQueueDump();

    public Date getSnapshotTime();
}
