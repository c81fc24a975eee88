package com.callazo.green.comm;

/**
 *
 *  This class acts as a callback for statistical adders
 *  to update their minute and hour values
 *
 */
public interface IStatAccumulatorUpdater {


    /**
     * Called back so adders roll their counts into minute and hour totals.
     */
    public void updateMinuteValue();

    public void updateHourValue();

}
