/*
 * Turns summed per-minute amounts into a percentage of a configured capacity and tracks the
 * highest minute percentage in each hour. updateValue only adds to the minute total.
 * updateMinuteValue publishes the percentage and folds it into the hourly maximum. updateHourValue
 * publishes and resets that maximum, so calls are expected once a minute and once an hour.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class StatLoadAccumulator implements IStatAccumulator, IStatAccumulatorUpdater
{
    private String label;
    private float loadValue;
    private long minuteValue;
    private float maxPercentHour;
    private CJObservableValueImpl<Float> loadObservable = new CJObservableValueImpl<Float>();
    private CJObservableValueImpl<Float> maxLoadObservable = new CJObservableValueImpl<Float>();
    /**
     * There is no raw load figure, so getRawValue always returns this fixed "N/A" observable.
     */
    private CJObservableValue zeroObservable = new CJObservableValueImpl<String>("N/A");
    private long maxLoad;

    public StatLoadAccumulator(String label, long maxLoad) {
        this.label = label;
        this.maxLoad = maxLoad;
        // A capacity of 0 falls back to 38400, which also keeps calculatePercentLoad from dividing
        // by zero.
        if (this.maxLoad == 0) {
            this.maxLoad = 38400;
        }
     }

    public String getLabel()
    {
        return label;
    }

    public void updateMinuteValue()
    {
        loadValue = calculatePercentLoad();
        // Hold the largest minute percentage seen since the last hour rollover.
        maxPercentHour = Math.max(maxPercentHour, loadValue);
        loadObservable.setValue(loadValue);
        // Each minute's load counts only what arrived since the previous minute update.
        minuteValue = 0;
    }

    public void updateHourValue()
    {
        maxLoadObservable.setValue(maxPercentHour);
        // The next hour's maximum starts from 0 again.
        maxPercentHour = 0;
    }

    public void updateValue(long value)
    {
        minuteValue += value;
    }

    private float calculatePercentLoad()
    {
        // Minute capacity is maxLoad*60/10; with 38400 that is 230400, so a minute total of 115200
        // gives 50.0.
        long maxmLoad = maxLoad * 60 / 10;
        float temp = (float)minuteValue / (float)maxmLoad;
        return(temp * 100);
    }

    public void clear() {
        // Only the published minute load is reset; the pending minute total and the hourly maximum
        // are kept.
        loadValue = 0;
        loadObservable.setValue(0.0f);
    }

    public CJObservableValue getRawValue()
    {
        return zeroObservable;
    }

    public CJObservableValue getMinuteValue()
    {
        return loadObservable;
    }

    public CJObservableValue getHourValue()
    {
        return maxLoadObservable;
    }
}
