package com.callazo.green.addonsupport.access.trend;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for TrendRange objects; both dates and the result must be non-null.
 */
interface ITrendRangeFactory {

	/**
	 * Creates a new TrendRange object based on the supplied dates
	 *
	 * @param startDate a non-null starting date
	 * @param endDate a non-null ending date
	 */
	@NotNull
	TrendRange byDateRange(@NotNull Date startDate, @NotNull Date endDate);
}
