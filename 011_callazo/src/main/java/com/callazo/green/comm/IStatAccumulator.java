package com.callazo.green.comm;

import com.callazo.green.common.CJObservableValue;

public interface IStatAccumulator {

    void clear();

    /**
     * Raw value plus minute and hour values, the last two refreshed through
     * IStatAccumulatorUpdater.
     */
    public CJObservableValue getRawValue();

    public CJObservableValue getMinuteValue();

    public CJObservableValue getHourValue();

    /**
     * get label in which to put on the display for the name of this accumulator
     * @return the label
     */
    public String getLabel();

}
