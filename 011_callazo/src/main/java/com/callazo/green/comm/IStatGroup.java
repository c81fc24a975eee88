package com.callazo.green.comm;

import java.util.List;

public interface IStatGroup {

    /**
     *
     * @return name of the observable group
     */
    public String getName();

    /**
     * Get the Value Accumulators that the group recieves
     *
     * @param bInternal specifies whether to return the list of internal or external accumulators
     * @return a list of CJObservableAccumulator or an empty list when non are present
     */
    public java.util.List getAccumulators(boolean bInternal);

    /**
     *   Clear the table of values
     */
    public void clearStatistics();


    /**
     * Call this when your done with the statistics
     */
    public void close();
}
