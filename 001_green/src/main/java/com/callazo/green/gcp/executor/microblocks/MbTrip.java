/*
 * Compares two analog inputs in the mode chosen by the xdata byte and provides the result as a
 * digital output. The state is kept between passes, so the greater-than and less-than modes have
 * hysteresis.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbTrip extends Microblock
{
    public float input_value1;

    public float input_value2;

    public float hyst;

    private boolean state;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        input_value1 = exec.consumeAnalogWire();
        input_value2 = exec.consumeAnalogWire();
        final short config = exec.consumeXDataByte();

        switch (config)
        {
            // Example: input2 50 and hyst 2 turn the state true above 50 and false at 48 or below;
            // between those it keeps its last value.
            case Microblock.TRIP_GT:
                if (input_value1 > input_value2)
                    state = true;
                else if (input_value1 <= (input_value2 - hyst))
                    state = false;
                break;
            case Microblock.TRIP_LT:
                if (input_value1 < input_value2)
                    state = true;
                else if (input_value1 >= (input_value2 + hyst))
                    state = false;
                break;
            // Equality uses exact float comparison, with no hysteresis.
            case Microblock.TRIP_EQ:
                state = (input_value1 == input_value2);
                break;
            // Any other byte throws before an output wire is provided.
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + config, exec);
        }
        exec.provideDigitalWire(state);
    }
}
