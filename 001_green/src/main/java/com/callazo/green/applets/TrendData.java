package com.callazo.green.applets;

import java.io.Serializable;

/**
 * Trend data as the graphs and reports take it.
 */
public class TrendData {

    /**
     * The samples of one trend, with the graph type they are drawn as (10 fits any graph), whether
     * more data lies before or after them, the server's local time and any error met while fetching.
     */
    public static class DataSeries implements Serializable {
        private BNLogRecord[] records;
        private int type;
        private boolean moreBefore, moreAfter;
        private long currentSystemTime;
        private String errors;

        public DataSeries() {
            // Starts with an empty array rather than null, so getNumRecords gives 0. Type 10 lets
            // any graph take the series.
            this(new BNLogRecord[0], 10);
        }

        public DataSeries(BNLogRecord[] records, int type) {
            this.records = records;
            this.type = type;
        }

        public BNLogRecord[] getRecords() {
            return records;
        }

        public int getNumRecords() {
            return records.length;
        }

        public int getType() {
            return type;
        }

        public void setHasMoreData(boolean before, boolean after) {
            moreBefore = before;
            moreAfter = after;
        }

        /**
         * This is the server's local time in milliseconds, not the instant.
         */
        public void setCurrentSystemTime(long localMillis) {
            currentSystemTime = localMillis;
        }

        public void setErrors(String errors) {
            this.errors = errors;
        }

    }
}
