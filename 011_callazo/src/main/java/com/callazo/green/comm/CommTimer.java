package com.callazo.green.comm;

/**
 * A simple elapsed-time timer.
 *
 */


public class CommTimer {


    private long lStartTime;

    public CommTimer() {
        clear();
    }


    /**
     * Clear the start time of the timer.
     */
    public void clear() {
        lStartTime = System.currentTimeMillis();
    }

    /**
     * Returns the number of milliseconds elapsed since last {@code clear()}.
     *
     * @return the number of elapsed milliseconds.
     */
    public int elapsed() {
        // Cast to int wraps after about 24.8 days.
        return (int) (System.currentTimeMillis() - lStartTime);
    }

}
