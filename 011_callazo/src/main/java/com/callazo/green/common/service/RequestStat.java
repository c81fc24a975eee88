/*
 * Per-request statistics that format one status line for a queue report. Each instance takes its
 * request number from a shared atomic counter, so numbers stay distinct and increasing across
 * threads. Thread, network, failure and trend-source details are set from outside.
 * CJServiceRequest.setFinished fills in the elapsed time and the completion flag. Until completion
 * is set, getContent prints a waiting line.
 */
package com.callazo.green.common.service;

import com.callazo.green.common.CJIO;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestStat {
    int requestNum;
    int networkNum;
    long threadNum;
    long elapsedTimeInMillis;
	boolean isRequestCompleted = false;
	private boolean hasFailed = false;
    private String failureReason;
	private boolean isUnknownTrendSource = false;
    private final int requestType;
	private static final AtomicInteger count = new AtomicInteger(0);

	public RequestStat(int type) {
		requestNum = count.incrementAndGet();
		requestType = type;
	}

    /**
     * Equal when request and network numbers match; type, thread, timing and failure details are
     * ignored.
     */
    public boolean equals(Object obj) {
		if (obj instanceof RequestStat) {
			RequestStat that = (RequestStat) obj;
			return (this.requestNum == that.requestNum && this.networkNum == that.networkNum);
		}
		return false;
	}

	public void setThreadNum(long threadNum) {
		this.threadNum = threadNum;
	}

	public void setNetworkNum(int net) {
		this.networkNum = net;
	}

	public long getElapsedTime() {
		return this.elapsedTimeInMillis;
	}

	public int getRequestNumber() {
		return requestNum;
	}

	public int getNetworkNumber() {
		return networkNum;
	}

	public long getThreadNumber() {
		return threadNum;
	}

    /**
     * Appends to the given builder and returns it for chaining; for example, a successful
     * completed request 3 of type 100 on network 2 gives "Request 3 Type 100 for network 2
     * processed by thread #...".
     */
    public StringBuilder getContent(StringBuilder builder) {

		builder.append("Request ").append(getRequestNumber());

        builder.append(" Type ").append(requestType);

		if (isRequestCompleted) {
			if (hasFailed) {
				builder.append(" has failed! Reason: ").append(failureReason);
			}
			else {
				if (isUnknownTrendSource) {
					builder.append(" is from Unknown Trend Source");
				}
				else {
					builder.append(" for network ").append(getNetworkNumber());
				}
			}
            builder.append(" processed by thread #").append(getThreadNumber()).append(" within: ").append(
 				CJIO.buildUptimeText(getElapsedTime(), TimeUnit.MILLISECONDS)).append("\n");
		}
        else {
            builder.append(" is waiting in the queue").append("\n");
        }
		return builder;
    }

	public void setFailureReason(String reason) {
		hasFailed = true;
		failureReason = reason;
	}

	public void setUnknownTrendSource() {
		isUnknownTrendSource = true;
	}
	public boolean isUnknownTrendSource() {
		return isUnknownTrendSource;
	}
}
