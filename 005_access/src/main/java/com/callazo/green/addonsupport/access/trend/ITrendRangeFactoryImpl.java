package com.callazo.green.addonsupport.access.trend;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Trend ranges between two dates, optionally limited to a number of samples from either end.
 */
class ITrendRangeFactoryImpl implements ITrendRangeFactory {

    @NotNull
    public TrendRange byDateRange(@NotNull Date startDate, @NotNull Date endDate) {
        // Limit 0 with fromEnd false means unlimited, so both isLimited methods report false.
        return new Range(startDate, endDate, 0, false);
    }

    static class Range implements TrendRange {
        private final Date start;
        private final Date end;
        /** 0 when unlimited. */
        private final int limit;
        private final boolean fromEnd;

        Range(Date start, Date end, int limit, boolean fromEnd) {
            // The dates are copied, so later changes to the caller's Date objects do not move the
            // range.
            this.start = new Date(start.getTime());
            this.end = new Date(end.getTime());
            this.limit = limit;
            this.fromEnd = fromEnd;
        }

        @NotNull
        public TrendRange limitFromStart(int limit) throws IllegalArgumentException {
            // A limit below 1 is rejected because 0 stands for an unlimited range.
            if (limit < 1) throw new IllegalArgumentException("The limit must be at least 1: " + limit);
            // Returns a new range; this one keeps its own limit. The same holds for limitFromEnd.
            return new Range(start, end, limit, false);
        }

        @NotNull
        public TrendRange limitFromEnd(int limit) throws IllegalArgumentException {
            if (limit < 1) throw new IllegalArgumentException("The limit must be at least 1: " + limit);
            return new Range(start, end, limit, true);
        }

        @NotNull
        public Date getStartDate() {
            return new Date(start.getTime());
        }

        @NotNull
        public Date getEndDate() {
            return new Date(end.getTime());
        }

        public boolean isLimitedFromStart() {
            return limit > 0 && !fromEnd;
        }

        public boolean isLimitedFromEnd() {
            return limit > 0 && fromEnd;
        }

        public int getLimit() throws UnsupportedOperationException {
            // Check isLimitedFromStart or isLimitedFromEnd first; an unlimited range has no limit
            // to report.
            if (limit == 0) throw new UnsupportedOperationException("The range is not limited");
            return limit;
        }
    }
}
