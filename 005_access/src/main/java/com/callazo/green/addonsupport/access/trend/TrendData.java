/*
 * Gives one span of trend samples of type T, with optional bookend samples at either edge, either
 * as an iterator or by feeding a caller's processor.
 */
package com.callazo.green.addonsupport.access.trend;

import com.callazo.green.addonsupport.access.TrendException;
import com.callazo.green.addonsupport.access.aspect.TrendSource;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrendData<T extends TrendSample> {
    @Nullable T getStartBookend();
    @Nullable T getEndBookend();

    @NotNull Iterator<T> getSamples() throws TrendException;
    /**
     * The return type matches the processor type passed in, so its results can be read without a
     * cast.
     */
    @NotNull <P extends TrendProcessor<T>> P process(@NotNull P processor) throws TrendException;

    @NotNull TrendSource.Type getSourceType();
}
