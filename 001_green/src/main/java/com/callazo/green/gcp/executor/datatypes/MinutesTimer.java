/*
 * Countdown in whole minutes that holds an absolute deadline, taken from the environment's seconds
 * clock divided by 60. clear sets the deadline to now, so expired is true at once, and remain
 * clamps at zero.
 */
package com.callazo.green.gcp.executor.datatypes;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MinutesTimer {
    private long value;
    private MicroblockExecutionEnvironment exec;

    public MinutesTimer(MicroblockExecutionEnvironment exec) {
        this.exec = exec;
        clear();
    }
    public void set(int minutes) {
        value = exec.getTimeInSeconds()/60 + minutes;
    }
    public void clear() {
        value = exec.getTimeInSeconds()/60;
    }
    public int remain() {
        return (int) Math.max(value-(exec.getTimeInSeconds()/60), 0);
    }
    public boolean expired() {
        return remain() == 0;
    }
    public boolean period(int minutes) {
        if (expired()) {
            // Re-arms from the old deadline, not from now: with deadline 100 at minute 103,
            // period(2) returns true twice, reaching 102 then 104.
            value += minutes;
            return true;
        }
        return false;
    }
}
