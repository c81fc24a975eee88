/*
 * Data shared by every trend log entry: its time in two forms, its entry type, a special value and
 * its status flags.
 */
package com.callazo.green.addonsupport.access.trend;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface TrendSample {
    @NotNull Date getTime();

    long getTimeInMillis();

    @NotNull TrendType getType();

    float getSpecialValue();

    @NotNull Set<TrendStatusFlag> getStatusFlags();
}
