/*
 * Turns CMnet trend data into CoreTrendRecords for a TrendAdapter. processByInterval and
 * processByCount both call processCMnet. It reads the node's site, gateway, module and program
 * address, gets raw samples from the subclass's processForTrends, and then picks the interval or
 * count builder based on the container's type. Both builders work out timestamps by counting back
 * from the time of the last sample in whole sample intervals. They then pass the newest samples to
 * buildTrendRecords, which adds the records to the container's result list.
 */
package com.callazo.green.core.trend;

import com.callazo.green.comm.cmnet.service.ITrendData;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CmnetAddressInfo;
import com.callazo.green.core.data.CoreNode;

import java.util.Date;
import java.util.List;

/**
 * This is the CMnet implementation of the TrendAdapter class.
 */

public abstract class CMnetTrend extends TrendAdapter
{
    private static final CJTrace trace = new CJTrace(CMnetTrend.class);

    protected CMnetTrend(CoreNode node)
    {
        super(node);
    }

    protected List processByInterval(BaseContainer baseContainer) throws CJException
    {
        processCMnet(baseContainer);
        return baseContainer.getResultList();
    }

    public boolean canGetFieldTrends()
    {
        return true;
    }

    public short getTrendType()
    {
        try
        {
            // Returns 5 for an analog source and 1 for a digital one, and 0 if the source can't be
            // resolved.
            if (!isDigital())
                return 5;

            return 1;
        }
        catch (CJException e)
        {
            return 0;
        }
    }

    protected List processByCount(BaseContainer baseContainer) throws CJException
    {
        processCMnet(baseContainer);
        return baseContainer.getResultList();
    }

    protected abstract ITrendData processForTrends(CmnetAddressInfo addr) throws CJException;

    /**
     * This method returns the log interval of the trend.
     *
     * @return the time interval in milliseconds.
     */
    public abstract long getInterval() throws TrendHistorianServiceException;

    /**
     * This method returns if the trend source is digital or not.
     *
     * @return true if the trend source is digital. Otherwise return false.
     */
    protected abstract boolean isDigital() throws CJException;

    /**
     * This method processes CMnet trend data.
     * It reads the trend data for the node's address and builds the trend records into the container.
     */
    private void processCMnet(BaseContainer baseContainer) throws CJException
    {
        CoreNode trendNode = getNode();

        try
        {
            final CmnetAddressInfo addr = new CmnetAddressInfo();
            trendNode.getSGMP(addr);

            ITrendData data = processForTrends(addr);

            // Any container that is not an IntervalContainer is cast to CountContainer in
            // buildCountTrendRecords.
            if (baseContainer instanceof IntervalContainer)
                buildIntervalTrendRecords(baseContainer, data);
            else
                buildCountTrendRecords(baseContainer,  data);
        }
        catch (CJException e)
        {
            String tmpString = "Process CMnet trend data failed for node " + trendNode + " ";
            if (trace.general)
                trace.error(tmpString, e);

            // Wraps the failure in a new CJException whose message names the trend node, with the
            // original exception as its cause.
            throw new CJException(tmpString, e);
        }
    }

    /**
     * Uses the last numSamples entries of the samples array, oldest first, and gives each record a
     * timestamp one interval after the one before. An endTime of 0 means no limit. Otherwise, the
     * loop stops once the next timestamp would pass endTime, so the endTime sample is still
     * included. For example, start 0, interval 60000 and end 120000 give records at 0, 60000 and
     * 120000.
     */
    private void buildTrendRecords(BaseContainer container, int numSamples, long startTime, long endTime, ITrendData data)
    {
        Object[] samples = data.getSamples();
        long intervalInMillis = data.getIntervalInSeconds()*1000;

        for (int i = samples.length - numSamples; i < samples.length; i++)
        {
            CoreTrendRecord record = new CoreTrendRecord();

            // Digital data must hold Boolean samples and analog data must hold Float samples, or
            // the casts throw ClassCastException.
            if (data.isDigital())
                record.setValueAsBoolean((Boolean)samples[i]);
            else
            {
                record.setValueAsReal((Float)samples[i]);
            }

            record.setTimestamp(new Date(startTime));
             startTime += intervalInMillis;
            record.setStatusFlags(0);

            container.getResultList().add(record);
            if (endTime > 0 && startTime > endTime)
                break;
        }
    }

    private void buildCountTrendRecords(BaseContainer baseContainer, ITrendData data)
    {
        CountContainer countContainer = (CountContainer)baseContainer;

        if (!data.hasData())
            return;

        int numSamples = data.getSamples().length;
        // Limits the output to the requested count and keeps the newest samples. For example, 10
        // samples, a count of 3 and a 60 s interval give records at T-120000, T-60000 and T, where
        // T is data.getDate().
        if (countContainer.getSampleCount() < numSamples)
            numSamples = countContainer.getSampleCount();

        long intervalInMillis = data.getIntervalInSeconds() * 1000;
        long sampleEndTime = data.getDate().getTime();
        // The data date is taken as the time of the last sample, so the first sample is
        // (numSamples-1) intervals earlier.
        long sampleStartTime = sampleEndTime - intervalInMillis * (numSamples - 1);

        if (trace.detail)
            trace.info("Interval trend records: numSamples=" + numSamples + " startTime=" + new Date(sampleStartTime));

        // We're getting number of samples only - there's no explicit end, it's just the last in the batch
        buildTrendRecords(countContainer, numSamples, sampleStartTime, 0, data);
    }

    public int getIOType()
    {
        return UNKNOWN;
    }

    private void buildIntervalTrendRecords(BaseContainer baseContainer, ITrendData data)
    {
        IntervalContainer intervalContainer = (IntervalContainer)baseContainer;

        if (!data.hasData())
            return;

        int numSamples = data.getSamples().length;
        long intervalInMillis = data.getIntervalInSeconds() * 1000;
        long sampleEndTime = data.getDate().getTime();
        long sampleStartTime = sampleEndTime - intervalInMillis * (numSamples - 1);

        long startTime = sampleStartTime;

        // With no requested start, or one at or before the first sample, every sample is kept.
        if (intervalContainer.getStartDate() != null)
        {
            long requestedStartTime = intervalContainer.getStartDate().getTime();

            if (requestedStartTime > sampleStartTime)
            {
                // A requested start after the last sample leaves the result list unchanged.
                if (requestedStartTime > sampleEndTime)
                    return;

                long numMilliSeconds = sampleEndTime - requestedStartTime;

                // Integer division rounds down to whole intervals. With end T, a 60000 ms interval
                // and a requested start of T-150000, this gives 2, so startTime becomes T-120000
                // and the last 3 samples are used.
                int numSamplesBeforeEnd = (int) (numMilliSeconds / intervalInMillis);

                // The trend start time is the end time minus all the whole intervals back to the requested start time,
                // so it generally isn't exactly the requested start time
                startTime = sampleEndTime - numSamplesBeforeEnd * intervalInMillis;
                numSamples = numSamplesBeforeEnd + 1;
            }
        }

        if (trace.detail)
            trace.info("Interval trend records: numSamples=" + numSamples + " startTime=" + new Date(startTime));

        // Left at 0 when no end date is given, which tells buildTrendRecords not to cut off at an
        // end time.
        long requestedEndTime = 0;

        if (intervalContainer.getEndDate() != null)
            requestedEndTime = intervalContainer.getEndDate().getTime();

        buildTrendRecords(intervalContainer, numSamples, startTime, requestedEndTime, data);
    }

    public abstract CoreNode getDisplayNameSource() throws CJException;
}
