package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;
import com.callazo.green.addonsupport.access.trend.TrendSample;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect represents a trend, independent of its configuration as an analog or digital
 * trend. The typed data access methods are declared in the derived interfaces.
 */
public interface TrendSource extends Aspect
{
    /**
     * Get the trend data
     * @param trendRange time and maximum number of samples desired
     * @return the trend data
     */
    @NotNull
    TrendData<? extends TrendSample> getTrendData(@NotNull TrendRange trendRange);

    /**
     * <p>Indicates whether this trend is enabled.
     *
     * @return true if the trend is enabled.
     */
    boolean isEnabled();

    /**
     * Obtain the type of sample in this trend
     * 
     * @return the type of trend
     */
    @NotNull
    Type getType();

    /**
     * Indicates if this trend has periodic sampling
     * @return true if periodic sampling; false otherwise.
     */
    boolean isInterval();

    /**
     * This is the specified sampling interval.
     *
     * @return the sampling interval
     * @throws TrendException if the interval is not available for this trend.
     */
    long getSampleInterval() throws TrendException;

    /**
     * Indicates if this trend has change of value sampling
     * @return true if COV sampling; false otherwise.
     */
    boolean isCOV();

    /**
     * Indicates whether or not this trend is a wire trend.
     * @return true if wire trend; false otherwise.
     */
    boolean isWire();

    /**
     * Obtain the Change-of-Value (COV) increment.
     *
     * @return the COV increment
     * @throws com.callazo.green.addonsupport.access.TrendException
     *                            if the increment is not available for this trend.
     */
    float getCOVIncrement() throws TrendException;

    /**
     * Get the trend buffer size
     *
     * @return the number of samples that can be contained in the trend buffer
     */
    int getBufferSize();

    /**
     * Indicates whether or not this trend stops when the buffer is full
     * @return true to stop; false otherwise
     */
    boolean isStopWhenFull();

     /**
     * Determine whether trend historian is enabled.
     *
     * @return true if historian is enabled.
     */
    boolean isHistorianEnabled();

    /**
     * Get the trigger point for requesting a trend historian
     * collection.
     * 
     * @return the trigger value
     */
    int getHistorianTrigger();

    /**
     * Get the date of the oldest sample in the database.
     * @return the date of the oldest sample
     */
    @NotNull Date getOldestSampleTimeInDatabase();

    /**
     * Get the date of the latest sample in the database
     * @return  the date of the latest sample
     */
    @NotNull Date getLatestSampleTimeInDatabase();

    /**
     * Get the number of samples in the database.
     * @return  number of stored samples.
     */
    int getNumberOfSamplesInDatabase();

    /**
     * Indicates whether the expiration time for historian samples will use the system default value
     * @return true if will use system default; false to obtain a non-default value
     */
    boolean isHistorianExpirationSystemDefault();

    /**
     * Get the non-default historian expiration time.
     * @return the number of days before expiration
     */
    int getHistorianExpirationDays();

    /**
     * Obtain the system default historian expiration time.
     * @return the number of days before expiration
     */
    int getSystemDefaultExpirationDays();

    /**
     * The sample types
     */
    public enum Type {Digital, Analog, EquipmentColor, Complex}
}
