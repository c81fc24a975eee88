package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * Linearly maps input from the input range to the output range and clamps outside it. Reversed
 * ranges are handled by swapping endpoints.
 */
public class MbRatio extends Microblock {


    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float input_from;
    public float input_to;
    public float output_from;
    public float output_to;

    ///////////////
    // Variables //
    ///////////////

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public float input;
    private float output;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // inputs
        this.input = exec.consumeAnalogWire();  //0 analog in: input

        // algorithm
        final float rX1;
        final float rY1;
        final float rX2;
        final float rY2;
        // Swapping puts the smaller input end at rX1 together with its paired output, so
        // interpolation and clamping still work for a descending input range.
        if (this.input_from > this.input_to) {
            rX1 = this.input_to;
            rY1 = this.output_to;
            rX2 = this.input_from;
            rY2 = this.output_from;
        } else {
            rX1 = this.input_from;
            rY1 = this.output_from;
            rX2 = this.input_to;
            rY2 = this.output_to;
        }
        // When input_from equals input_to, one of the first two branches always applies, so the
        // division never sees a zero span.
        if (this.input <= rX1)
            this.output = rY1;
        else if (this.input >= rX2)
            this.output = rY2;
        else
            this.output = rY1 + (this.input - rX1) * (rY2 - rY1) / (rX2 - rX1);

        // outputs
        exec.provideAnalogWire(this.output); //0 analog out: output
    }
}
