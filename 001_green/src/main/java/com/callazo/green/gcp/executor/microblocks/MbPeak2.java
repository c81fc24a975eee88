package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.Hist2Log;

/**
 * Tracks a running peak while record_previous is true. A rising edge on reset moves the peak into
 * previous and restarts the peak from the current input.
 */
public class MbPeak2 extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    ///////////////
    // Variables //
    ///////////////

    public Hist2Log current = new Hist2Log();
    public Hist2Log previous = new Hist2Log();

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public float input_value;
    public boolean input_reset;
    public boolean input_rec_prev;

    private boolean previousReset;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // inputs
        this.input_value = exec.consumeAnalogWire();      //0 analog in: input
        this.input_reset = exec.consumeDigitalWire();     //0 digital in: reset
        this.input_rec_prev = exec.consumeDigitalWire();  //1 digital in: record_previous
        // The xdata byte is ignored, but it is consumed to keep the stream aligned.
        exec.consumeXDataByte();                          //0 xdata in: DONT CARE

        // algorithm
        if (this.input_reset && !previousReset) {
            this.previous.latched_value = this.current.latched_value;
            this.current.latched_value = this.input_value;
        } else if (this.input_rec_prev) {
            if (this.input_value > this.current.latched_value) {
                this.current.latched_value = this.input_value;
            }
        }
        // This records reset for edge detection and must follow the test above.
        previousReset = this.input_reset;

        // outputs
        exec.provideAnalogWire(current.latched_value); //0 analog out: AI1 - current
        exec.provideAnalogWire(previous.latched_value); //1 analog out: AI2 - previous
    }
}
