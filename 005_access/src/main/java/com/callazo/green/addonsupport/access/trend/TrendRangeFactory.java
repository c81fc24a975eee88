package com.callazo.green.addonsupport.access.trend;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Functions to create the trend range used to specify the data wanted for a trend request.
 */
public class TrendRangeFactory {
    /**
     * Private so the class is never instantiated; it only holds static factory methods.
     */
    private TrendRangeFactory() {
    }

    /**
     * Creates a trend range covering the period between the specified dates.
     * If the start date is after the end date, the two dates are swapped.
     *
     * @param start the starting date for sampled trend data
     * @param end   the ending date for sampled trend data
     * @return the range object using the specified dates
     */
    public static @NotNull TrendRange byDateRange(@NotNull Date start, @NotNull Date end) {
        // Reversed dates are swapped so the range is always built with the earlier date first. For
        // example, start 10:00 and end 08:00 become 08:00 to 10:00. Equal dates take the else
        // branch unchanged.
        if (start.after(end)) {
            Object[] args = {end, start};
            // The range comes from the application context by the bean name "trendRange", with
            // these two dates as arguments.
            return ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), TrendRange.class, "trendRange", args);
        } else {
            Object[] args = {start, end};
            return ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), TrendRange.class, "trendRange", args);
        }
    }
}
