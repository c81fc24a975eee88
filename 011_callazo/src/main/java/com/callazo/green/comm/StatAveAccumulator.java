/*
 * Keeps three running averages of reported value/count pairs: a raw average, a per-minute average
 * and a per-hour average, each published through its own observable. updateValue adds every sample
 * to all three totals and republishes the raw average at most once per DELAY window.
 * updateMinuteValue and updateHourValue must be called from outside at each period boundary to
 * publish that period's average and reset its totals. Averages use integer division, so totals of
 * 15 over a count of 4 publish 3.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class StatAveAccumulator implements IStatAccumulator, IStatAccumulatorUpdater
{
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

    private long lastUpdateTime;
    /**
     * Throttle window compared against CJIO.currentTimeMillis before the raw average is
     * republished.
     */
    private static final int DELAY = 5000;

    public StatAveAccumulator(String label)
    {
        this.label = label;
    }

    public void updateHourValue()
    {
        // A period with no samples publishes nothing, so the observable keeps the previous hour's
        // average instead of dropping to zero.
        if(hourCountValue != 0)
            hourObservable.setValue(hourAccValue / hourCountValue);
        hourAccValue = 0;
        hourCountValue = 0;

        // The hour rollover also restarts the raw window and publishes 0, so the raw value never
        // averages across hours.
        rawAccValue = 0;
        rawCountValue = 0;
        rawObservable.setValue(0L);

    }

    public void updateMinuteValue()
    {
        if(minuteCountValue != 0)
            minuteObservable.setValue(minuteAccValue / minuteCountValue);
        minuteAccValue = 0;
        minuteCountValue = 0;
    }

    public void updateValue(long value, long count)
    {
        this.rawAccValue += value;
        this.rawCountValue += count;
        this.minuteAccValue += value;
        this.minuteCountValue += count;
        this.hourAccValue += value;
        this.hourCountValue += count;
        long time = CJIO.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first call publishes. After publishing at t=1000, a
        // call at 4000 does not (6000 < 4000 is false); a call at 6001 does.
        if(lastUpdateTime + DELAY < time)
        {
            if(rawCountValue != 0)
                rawObservable.setValue(rawAccValue / rawCountValue);
            lastUpdateTime = time;
        }
    }


    /**
     * Zeros every total and publishes 0 on all three observables, unlike the period updates, which
     * skip empty periods.
     */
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

    public CJObservableValue getRawValue()
    {
        return rawObservable;
    }

    public CJObservableValue getMinuteValue()
    {
        return minuteObservable;
    }

    public CJObservableValue getHourValue()
    {
        return hourObservable;
    }

    public String getLabel()
    {
        return label;
    }
}
