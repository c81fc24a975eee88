/*
 * Outputs the square root of one analog input; a negative input gives NaN from Math.sqrt, which
 * stays NaN after the cast to float.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbSqrt extends Microblock
{
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        float input = exec.consumeAnalogWire();
        float output = (float)Math.sqrt(input);
        exec.provideAnalogWire(output);
    }
}
