package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * Reduces trend records to one sample per interval slot, choosing the nearest real sample for each
 * projected time.
 */
public class NearestTrendSampleRule extends TrendSampleRule
{
    protected NearestTrendSampleRule(long interval, short skipNumber, SampleProcessor callback)
    {
        super(interval, skipNumber, callback);
    }

    //
    // makes the number of samples consistent to what the user requested
    // and associates a projected timestamp with the "nearest" sample
    //


    public void getSamplesUsingNearest(List<CoreTrendRecord> trendRecords, Timestamp startDate, Timestamp endDate)
    {
        // Projection starts at startDate and steps by myInterval until endDate.
        cursor.initialize(startDate.getTime(), myInterval, new Date(startDate.getTime()), new Date(endDate.getTime()));

        int size = trendRecords.size();

        for (int i = 0; i < size; i++)
        {
            CoreTrendRecord record = trendRecords.get(i);
            cursor.setCurrentRecord(record, i);

            // The first record has no predecessor to compare with, so if it is in range it is used
            // for the first projected time or times fast-forwarded to it.
            if (i == 0)
            {
                if (cursor.isInRange())
                {
                    cursor.fastForwardProjectedTimeForNearest();
                    copyCoreTrendRecord(record, cursor.getProjectedTime());

                    // Increment projected time.
                    cursor.incrementProjectedTime();
                }
            }
            else // having more than one sample, we can compare samples now
            {
                // is our current record right on a projected time?
                if (cursor.isAtProjectedTime())
                {
                    copyCoreTrendRecord(record, null);

                    // increment projected time.
                    cursor.incrementProjectedTime();
                }

                // this record is after the projected time;
                // use the "nearest" sample algorithm to select "this" or the "prev" sample between two samples.
                else if (cursor.isAfterProjectedTime())
                {
                    cursor.fastForwardProjectedTimeForNearest();
                    // When the projected time is not close to both neighbouring samples, no sample
                    // is written and the projected time does not advance.
                    if (cursor.isProjectedTimeInCloseProximityOfTwoSamples())
                    {
                        if (cursor.isPreviousSampleCloserToProjectedTime())
                        {
                            copyCoreTrendRecord(cursor.getPrevRecord(), cursor.getProjectedTime());
                        }
                        else
                            copyCoreTrendRecord(record, cursor.getProjectedTime());

                        // increment projected time.
                        cursor.incrementProjectedTime();
                    }
                    // else, ignore sample if it's too far away
                }
            }
        }
    }

    /**
     * A null date marks an exact match: the record keeps its own timestamp and is typed "actual";
     * otherwise it takes the projected time and is typed "nearest". A new record is passed on, so
     * the input record is not changed.
     */
    private void copyCoreTrendRecord(CoreTrendRecord record, Date date)
    {
        CoreTrendRecord myRecord = new CoreTrendRecord();
        String type = "nearest";
        if (date == null)
        {
            date = record.getTimestamp();
            type = "actual";
        }
        myRecord.setTimestamp(date);
        myRecord.setValueType(record.getValueType());
        myRecord.setRawValue(record.getRawValue());
        processor.doWork(myRecord, type);
    }
}
