/*
 * Describes which trend data to request: a start and end date, optionally capped to a number of
 * samples counted from the start or the end.
 */
package com.callazo.green.addonsupport.access.trend;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface TrendRange {
    @NotNull TrendRange limitFromStart(int limit) throws IllegalArgumentException;
    @NotNull TrendRange limitFromEnd(int limit) throws IllegalArgumentException;

    @NotNull Date getStartDate();
    @NotNull Date getEndDate();
    boolean isLimitedFromStart();
    boolean isLimitedFromEnd();
    int getLimit() throws UnsupportedOperationException;
}
