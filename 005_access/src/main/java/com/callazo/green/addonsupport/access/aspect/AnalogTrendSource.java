package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.trend.TrendAnalogSample;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendRange;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect provides access to an analog trend's values and settings.
 */
public interface AnalogTrendSource extends TrendSource 
{
    /**
     * Get analog trend data.
     *
     * @param trendRange the time and maximum number of samples desired
     * @return TrendData
     */
    @Override
    @NotNull
    public TrendData<TrendAnalogSample> getTrendData(@NotNull TrendRange trendRange);

    /**
     * Units text for this trend's analog samples; never null.
     */
    @NotNull
    public String getUnits();
}
