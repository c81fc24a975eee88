package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.trend.TrendData;
import com.callazo.green.addonsupport.access.trend.TrendEquipmentColorSample;
import com.callazo.green.addonsupport.access.trend.TrendRange;

import org.jetbrains.annotations.NotNull;

/**
 * <p>This aspect provides access to an equipment color trend's values and settings.
 */
public interface EquipmentColorTrendSource extends TrendSource
{
    /**
     * Narrows TrendSource's sample type to TrendEquipmentColorSample.
     */
    @Override
    @NotNull
    public TrendData<TrendEquipmentColorSample> getTrendData(@NotNull TrendRange trendRange);
}
