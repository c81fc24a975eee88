/*
 * Receives a walk over trend data through callbacks for the start and end dates, each sample, and
 * each gap between two dates.
 */
package com.callazo.green.addonsupport.access.trend;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TrendProcessor<T extends TrendSample> {
    void processStart(@NotNull Date start, @Nullable T sample);
    void processData(@NotNull T sample);
    void processEnd(@NotNull Date end, @Nullable T sample);
    void processHole(@NotNull Date from, @NotNull Date to);
}
