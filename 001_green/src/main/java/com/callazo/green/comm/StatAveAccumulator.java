/*
 * Averages reported values over three windows, raw, minute and hour, by keeping a sum and a count
 * for each and publishing sum divided by count through an observable. updateValue adds to every
 * window. The minute and hour methods publish and reset their window, and the hour one also
 * restarts the raw window.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

/**
 * this implementation is for accumulating values to create an average.  We
 * will average over a minute and over an hour.
 *
 */
public class StatAveAccumulator implements IStatAccumulator, IStatAccumulatorUpdater {
    private long rawAccValue;
    private long rawCountValue;
    private long minuteAccValue;
    private long minuteCountValue;
    private long hourAccValue;
    private long hourCountValue;
    private String label;
    private CJObservableValueImpl<Long> rawObservable = new CJObservableValueImpl<Long>();
    private CJObservableValueImpl<Long> minuteObservable = new CJObservableValueImpl<Long>();
    private CJObservableValueImpl<Long> hourObservable = new CJObservableValueImpl<Long>();

    public StatAveAccumulator(String label) {
        this.label = label;
    }

    public void updateHourValue()
    {
    	// A window with no counted samples keeps its last published average instead of dividing by
    	// zero.
    	if( hourCountValue != 0 )
            hourObservable.setValue(hourAccValue / hourCountValue);
        hourAccValue = 0;
        hourCountValue = 0;
        rawAccValue = 0;
        rawCountValue = 0;
        rawObservable.setValue(0L);
    }

    public void updateMinuteValue() {
        if( minuteCountValue != 0 )
            minuteObservable.setValue(minuteAccValue / minuteCountValue);
        minuteAccValue = 0;
        minuteCountValue = 0;
    }

    /**
     * value is the sum of count samples, so one call can add several samples at once; value 30
     * with count 3 adds samples averaging 10.
     */
    public void updateValue(long value, long count) {
        rawAccValue += value;
        rawCountValue += count;

        minuteAccValue += value;
        minuteCountValue += count;

        hourAccValue += value;
        hourCountValue += count;

        long time = CJIO.currentTimeMillis();
        if( lastUpdateTime + DELAY < time )
        {
            if( rawCountValue != 0 )
                rawObservable.setValue(rawAccValue / rawCountValue);
            lastUpdateTime = time;
        }
    }

    /**
     * These two fields throttle raw publishes from updateValue to at most one per 5000 ms.
     */
    private long lastUpdateTime = 0;
    private final static int DELAY = 5000;
    
    public void clear() {
        hourAccValue = 0;
        minuteAccValue = 0;
        rawAccValue = 0;
        hourCountValue = 0;
        minuteCountValue = 0;
        rawCountValue = 0;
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
