/*
 * Adds counts to three running totals, raw, per-minute and per-hour, each published through its
 * own observable. updateValue adds to all three but publishes only the raw total, and at most once
 * per DELAY. updateMinuteValue and updateHourValue publish the minute and hour totals and reset
 * them; the hour call also resets the raw total.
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

    private long lastUpdateTime;

    /**
     * Minimum gap in milliseconds between raw publishes from updateValue.
     */
    private static final int DELAY = 5000;

    public StatAccumulator(String label) {
        this.lastUpdateTime = 0;
        this.label = label;
    }


    /* (non-Javadoc)
     * @see com.callazo.green.comm.IStatAccumulatorUpdater#updateMinuteValue()
     */
    public void updateMinuteValue() {
        rawObservable.setValue( rawValue );
        minuteObservable.setValue( minuteValue );
        // Resetting after publishing makes each minute value count only updates since the previous
        // call.
        minuteValue = 0;
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.IStatAccumulatorUpdater#updateHourValue()
     */
    public void updateHourValue() {
        hourObservable.setValue( hourValue );
        hourValue = 0;
        // The raw total therefore covers only updates since the last hour rollover.
        rawValue = 0;
        rawObservable.setValue( rawValue );
    }

    public void updateValue(long value ) {
        rawValue += value;
        minuteValue += value;
        hourValue += value;

        // publish the raw value at most once every DELAY milliseconds
        long time = CJIO.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first call publishes; after a publish at t=10000,
        // only a call after t=15000 publishes again.
        if ( lastUpdateTime + DELAY < time ) {
            rawObservable.setValue( rawValue );
            lastUpdateTime = time;
        }
    }

    public void clear() {
        hourValue = 0;
        minuteValue = 0;
        rawValue = 0;
        rawObservable.setValue( 0L );
        minuteObservable.setValue( 0L );
        hourObservable.setValue( 0L );
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.IStatAccumulatorUpdater#getRawValue()
     */
    public CJObservableValue<Long> getRawValue() {
        return rawObservable;
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.IStatAccumulatorUpdater#getMinuteValue()
     */
    public CJObservableValue<Long> getMinuteValue() {
        return minuteObservable;
    }

    /* (non-Javadoc)
     * @see com.callazo.green.comm.IStatAccumulatorUpdater#getHourValue()
     */
    public CJObservableValue<Long> getHourValue() {
        return hourObservable;
    }

    public String getLabel() {
        return label;
    }
}
