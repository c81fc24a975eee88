package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbRatioV extends Microblock {


    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    ///////////////
    // Variables //
    ///////////////

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public float input;
    public float input_a;
    public float input_b;
    public float output_x;
    public float output_y;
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
        this.input = exec.consumeAnalogWire(); //0 analog in: input
        this.input_a = exec.consumeAnalogWire(); //1 analog in: a
        this.input_b = exec.consumeAnalogWire(); //2 analog in: b
        this.output_x = exec.consumeAnalogWire(); //3 analog in: output_x
        this.output_y = exec.consumeAnalogWire(); //4 analog in: output_y

        // algorithm
        final float rX1;
        final float rY1;
        final float rX2;
        final float rY2;
        // The endpoints are swapped when a > b so that rX1 is always the lower input end and stays
        // paired with its output.
        if (this.input_a > this.input_b) {
            rX1 = this.input_b;
            rY1 = this.output_y;
            rX2 = this.input_a;
            rY2 = this.output_x;
        } else {
            rX1 = this.input_a;
            rY1 = this.output_x;
            rX2 = this.input_b;
            rY2 = this.output_y;
        }
        // Equal a and b are caught by the clamp branches before the division.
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
