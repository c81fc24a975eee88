package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.MinutesTimer;

/**
 * Accumulates input/rate once per elapsed timer period. The clear input resets both the total and
 * the timer.
 */
public class MbInteg extends Microblock {


    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float interval;
    public float rate;
    private float usage;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    private MinutesTimer timer;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // The timer is created lazily because it needs the execution environment, which is only
        // available in execute.
        if (timer == null)
            timer = new MinutesTimer(exec);
        final float input = exec.consumeAnalogWire(); //0 analog
        final boolean clear = exec.consumeDigitalWire(); //0 digital
        // Clear takes priority, so nothing accumulates on an execution where it is set.
        if (clear) {
            usage = 0.0f;
            timer.clear();
        } else {
            // The interval is truncated to whole minutes. For example, 2.9 becomes 2.
            if (timer.period((int) interval)) {

                // A rate of 0 produces an infinite or NaN usage value that stays until cleared.
                usage += input / rate;
            }
        }
        exec.provideAnalogWire(usage);  //output analog
    }
}
