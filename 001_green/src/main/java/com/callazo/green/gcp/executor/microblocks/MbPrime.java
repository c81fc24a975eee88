package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * The microblock that passes its analog input to the execution environment as the prime value.
 */
public class MbPrime extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float present_value;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    // none

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // The value is kept as present_value and passed to setPrime truncated toward zero. For
        // example, 3.9 becomes 3 and -1.5 becomes -1.
        present_value = exec.consumeAnalogWire(); //0 analog
        exec.setPrime((int) present_value);
    }
}
