/*
 * Countdown in seconds that holds an absolute deadline on the environment's clock. clear sets the
 * deadline to now, so expired is true at once, and remain clamps negative differences to zero.
 */
package com.callazo.green.gcp.executor.datatypes;

import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class SecondsTimer {
    private long value;
    private MicroblockExecutionEnvironment exec;

    public SecondsTimer(MicroblockExecutionEnvironment exec) {
        this.exec = exec;
        clear();
    }
    public void set(int seconds) {
        value = exec.getTimeInSeconds() + seconds;
    }

    public void clear() {
        value = exec.getTimeInSeconds();
    }

    public int remain() {
        return (int) Math.max(value-(exec.getTimeInSeconds()), 0);
    }

    public boolean expired() {
        return remain() == 0;
    }

    public boolean period(int seconds) {
        if (expired()) {
            // Re-arms from the old deadline, not from now: with deadline 100 at second 107,
            // period(5) returns true twice, reaching 105 then 110.
            value += seconds;
            return true;
        }
        return false;
    }

}
