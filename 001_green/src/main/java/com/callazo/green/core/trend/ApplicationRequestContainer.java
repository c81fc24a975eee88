/*
 * Holds one application's request for trend data: the trend log node, a start and end time window,
 * a record limit with a flag for whether the limit counts from the start, a sequence number, and a
 * flag for data samples only. The public constructor sets every value once, and the class offers
 * no setters, only getters.
 */
package com.callazo.green.core.trend;

import com.callazo.green.core.data.CoreNode;

import java.sql.Timestamp;

/**
 *
 * This is an internal class whose purpose is to hold the data for an application
 * that wants to collect trend data.
 *
 */
public class ApplicationRequestContainer
{
    private CoreNode trendLogNode;
    private Timestamp startDate;
    private Timestamp endDate;
    private int limitNumOfRecords;
    private boolean limitFromStart;

    private int nSeqNum;

    private boolean dataSamplesOnly;

    /**
     * Private, so a request can only be built with all seven values supplied.
     */
    private ApplicationRequestContainer()
    {
    }

    /**
     * The argument order differs from the field order: the node comes first and the sequence
     * number comes last, after dataSamplesOnly.
     */
    public ApplicationRequestContainer(CoreNode trendLogNode, Timestamp startDate, Timestamp endDate,
                                     int limitNumOfRecords, boolean limitFromStart, boolean dataSamplesOnly, int nSeqNum)
    {
        this.startDate = startDate;
        this.endDate = endDate;
        this.limitNumOfRecords = limitNumOfRecords;
        this.limitFromStart = limitFromStart;
        this.trendLogNode = trendLogNode;
        this.dataSamplesOnly = dataSamplesOnly;
        this.nSeqNum = nSeqNum;
    }

    public CoreNode getTrendLogNode()
    {
        return trendLogNode;
    }

    public Timestamp getStartDate()
    {
        return startDate;
    }

    public Timestamp getEndDate()
    {
        return endDate;
    }

    public int getLimitNumOfRecords()
    {
        return limitNumOfRecords;
    }

    public boolean getLimitFromStart()
    {
        return limitFromStart;
    }

    public int getSequenceNumber()
    {
        return nSeqNum;
    }

    public boolean isDataSamplesOnly()
    {
        return dataSamplesOnly;
    }
}
