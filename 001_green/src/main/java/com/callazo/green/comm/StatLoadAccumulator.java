/*
 * Turns bytes counted over each minute into a percentage of line capacity and publishes it each
 * minute. It also tracks the highest minute percentage, which is published and reset each hour.
 * The raw value is the fixed text N/A.
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObservableValueImpl;

public class StatLoadAccumulator implements IStatAccumulator, IStatAccumulatorUpdater {
    private String label;
    private float loadValue;
    private long maxLoad;
    private float maxPercentHour;
    private long minuteValue;
    private CJObservableValueImpl<Float> loadObservable = new CJObservableValueImpl<Float>();
    private CJObservableValueImpl<Float> maxLoadObservable = new CJObservableValueImpl<Float>();
    private CJObservableValue zeroObservable = new CJObservableValueImpl<String>("N/A");

    public StatLoadAccumulator(String label, long maxLoad) {
        this.label = label;
        this.maxLoad = maxLoad;
        // A zero maximum falls back to 38400, so the divisor in calculatePercentLoad is not zero.
        if (this.maxLoad == 0) this.maxLoad = 38400;
    }

    public String getLabel() {
        return label;
    }

    public void updateMinuteValue() {
        loadValue = calculatePercentLoad();
        maxPercentHour = Math.max(maxPercentHour, loadValue);
        loadObservable.setValue(loadValue);
        minuteValue = 0;
    }

    public void updateHourValue() {
        maxLoadObservable.setValue(maxPercentHour);
        maxPercentHour = 0;
    }

    public void updateValue(long value) {
        minuteValue += value;
    }

    private float calculatePercentLoad() {
        // maximum load over one minute, at 10 bits per byte
        long maxmLoad = maxLoad * 60 / 10;
        // With a maxLoad of 38400 the minute capacity is 38400 * 60 / 10 = 230400 bytes, so 23040
        // bytes in a minute gives 10 percent.
        float temp = (float) minuteValue / maxmLoad;
        return temp * 100;
    }

    /**
     * Only the published minute load is reset here; the hourly peak and the minute byte count keep
     * their values.
     */
    public void clear() {
        loadValue = 0;
        loadObservable.setValue((float) 0);
    }

    public CJObservableValue getRawValue() {
        return zeroObservable;
    }

    public CJObservableValue getMinuteValue() {
        return loadObservable;
    }

    public CJObservableValue getHourValue() {
        return maxLoadObservable;
    }

}
