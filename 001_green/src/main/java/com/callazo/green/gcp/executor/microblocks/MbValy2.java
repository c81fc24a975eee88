/*
 * Latches an analog value. On each rising edge of the reset input, the current latched value moves
 * to previous and the input becomes the new current. Between edges, while the second digital input
 * is true, current follows any lower input, keeping a running minimum. Both latched values are
 * provided, current first.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.Hist2Log;

public class MbValy2 extends Microblock
{
    public float input_value;

    public boolean input_reset;

    public boolean input_rec_prev;

    public Hist2Log current = new Hist2Log();

    public Hist2Log previous = new Hist2Log();

    private boolean previousReset;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        input_value = exec.consumeAnalogWire();
        input_reset = exec.consumeDigitalWire();
        input_rec_prev = exec.consumeDigitalWire();

        exec.consumeXDataByte();  // must still read this even though it is unused.

        // previousReset is updated on every pass, so a reset held high acts only once. Example:
        // reset at input 10, then inputs 7 and 9 with rec true leave current at 7.
        if (input_reset && !previousReset)
        {
            previous.latched_value = current.latched_value;
            current.latched_value = input_value;
        }
        else if (input_rec_prev && (input_value < current.latched_value))
        {
            current.latched_value = input_value;
        }
        previousReset = input_reset;

        exec.provideAnalogWire(current.latched_value);
        exec.provideAnalogWire(previous.latched_value);
    }
}
