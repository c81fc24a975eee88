package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.Hist2Log;

/**
 * Latches the input on each rising edge of record_previous, shifting the old current value into
 * previous.
 */
public class MbHist2 extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    //none

    ///////////////
    // Variables //
    ///////////////

    public Hist2Log current = new Hist2Log();
    public Hist2Log previous = new Hist2Log();

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public float input_value;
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
        input_value = exec.consumeAnalogWire();      //0 analog in: input
        input_rec_prev = exec.consumeDigitalWire();  //0 digital in: record_previous
        // The xdata byte must still be consumed to keep the wire stream aligned, even though its
        // value is ignored.
        exec.consumeXDataByte();                     //0 xdata in: DONT CARE

        // algorithm
        if (input_rec_prev && !previousReset) {
            previous.latched_value = current.latched_value;
            current.latched_value = input_value;
        }
        // This stores the edge-detection state for the next execution and must follow the edge
        // test.
        previousReset = input_rec_prev;

        // outputs
        exec.provideAnalogWire(current.latched_value); //0 analog out: AI1 - current
        exec.provideAnalogWire(previous.latched_value); //1 analog out: AI2 - previous
    }
}
