package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.BinaryNameSet;
import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendDigitalSample;
import com.callazo.green.addonsupport.access.trend.TrendRange;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect provides access to a digital trend's values and settings.
 */
public interface DigitalTrendSource extends TrendSource
{
    /**
     * Get digital trend data.
     *
     * @param trendRange the time and maximum number of samples desired
     * @return TrendData
     */
    @Override
    @NotNull
    public TrendData<TrendDigitalSample> getTrendData(@NotNull TrendRange trendRange);

    /**
     * The BinaryNameSet that applies to this trend's digital samples; never null.
     */
    @NotNull
    public BinaryNameSet getNameSet();

}
