package com.callazo.green.applets;

import java.io.Serializable;
import java.util.Date;

/**
 * One sample of a trend log as the trend graphs and reports use it: the time, the value, the
 * status flags, the point type (1 boolean, 2 real, others are log events) and the sequence number.
 * The offset is the local zone offset for the time, so the record also gives the local wall-clock
 * time, which is the form the graphs and the spreadsheet dates work in.
 */
public class BNLogRecord implements Serializable {
    private final long time;
    private final double value;
    private final int flags;
    private final int pointType;
    private final long sequence;
    private final int offset;

    public BNLogRecord(long time, double value, int flags, int pointType, long sequence, int offset) {
        this.time = time;
        this.value = value;
        this.flags = flags;
        this.pointType = pointType;
        this.sequence = sequence;
        this.offset = offset;
    }

    /** The local wall-clock time of the sample, in milliseconds. */
    public long getBacnetDateTimeInMillisec() {
        // Adds the zone offset to the instant; with an offset of 3600000 ms (one hour), a time of
        // 0 becomes 3600000.
        return time + offset;
    }

    /**
     * This is the instant itself, without the offset, unlike getBacnetDateTimeInMillisec.
     */
    public Date getBacnetDateTimeAsDate() {
        return new Date(time);
    }

    /** The x axis value of the sample: its local wall-clock time. */
    public double getXValue() {
        // The x value is local wall-clock time. Millisecond counts of this size stay below 2^53,
        // so the double holds them exactly.
        return getBacnetDateTimeInMillisec();
    }

    public double getYValue() {
        return value;
    }

    public int getPointType() {
        return pointType;
    }

    public boolean isBoolean() {
        return pointType == 1;
    }

    public boolean isReal() {
        return pointType == 2;
    }
}
