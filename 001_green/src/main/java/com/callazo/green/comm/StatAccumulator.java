/*
 * Counts a running total three ways at once: a raw total, a per-minute total and a per-hour total,
 * each published through its own observable value. updateValue adds to all three.
 * updateMinuteValue and updateHourValue publish and reset their totals, so they must be called on
 * a schedule from outside; the hourly reset also zeroes the raw total.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class StatAccumulator implements IStatAccumulator, IStatAccumulatorUpdater {
    private long rawValue;
    private long minuteValue;
    private long hourValue;
    private String label;
    private CJObservableValueImpl<Long> rawObservable = new CJObservableValueImpl<Long>();
    private CJObservableValueImpl<Long> minuteObservable = new CJObservableValueImpl<Long>();
    private CJObservableValueImpl<Long> hourObservable = new CJObservableValueImpl<Long>();
    private long lastUpdateTime = 0;
    /**
     * Minimum gap in milliseconds between raw publishes from updateValue.
     */
    private final static int DELAY = 5000;

    public StatAccumulator(String label) {
        this.label = label;
    }

    public void updateMinuteValue() {
        rawObservable.setValue(rawValue);
        minuteObservable.setValue(minuteValue);
        minuteValue = 0;
    }

    public void updateHourValue() {
        hourObservable.setValue(hourValue);
        hourValue = 0;
        rawValue = 0;
        rawObservable.setValue(rawValue);
    }

    public void updateValue(long value) {
        rawValue += value;
        minuteValue += value;
        hourValue += value;

        long time = CJIO.currentTimeMillis();
        // Throttles publishing. With a DELAY of 5000, an update at 12000 ms after one published at
        // 6000 ms publishes; one at 10000 ms only adds to the totals.
        if( lastUpdateTime + DELAY < time )
        {
            rawObservable.setValue(rawValue);
            lastUpdateTime = time;
        }
    }

    public void clear() {
        hourValue = 0;
        minuteValue = 0;
        rawValue = 0;
        rawObservable.setValue(0L);
        minuteObservable.setValue(0L);
        hourObservable.setValue(0L);
    }

    public CJObservableValue getRawValue() {
        return rawObservable;
    }

    public CJObservableValue getMinuteValue() {
        return minuteObservable;
    }

    public CJObservableValue getHourValue() {
        return hourObservable;
    }

    public String getLabel() {
        return label;
    }
}
