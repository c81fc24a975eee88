/*
 * Compares one analog input with the configured trip point in the mode chosen by the xdata byte
 * and provides a digital output. The state is held between passes, so the greater-than and
 * less-than modes switch back only once the input clears the trip point by hyst.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbTripP extends Microblock
{
    public float input_value;

    public float trip;

    public float hyst;

    private boolean state;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        input_value = exec.consumeAnalogWire();
        final short config = exec.consumeXDataByte();

        switch (config)
        {
            case Microblock.TRIP_GT:
                if (input_value > trip)
                    state = true;
                else if (input_value <= (trip - hyst))
                    state = false;
                break;
            // Example: trip 20 and hyst 1 make the state true below 20 and false at 21 or above;
            // between those it is held.
            case Microblock.TRIP_LT:
                if (input_value < trip)
                    state = true;
                else if (input_value >= (trip + hyst))
                    state = false;
                break;
            case Microblock.TRIP_EQ:
                // Equality uses exact float comparison, so hyst plays no part here.
                state = (input_value == trip);
                break;
            // An unknown config byte throws before any output wire is provided.
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + config, exec);
        }
        exec.provideDigitalWire(state);
    }
}
