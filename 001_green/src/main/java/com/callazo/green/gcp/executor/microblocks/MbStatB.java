/*
 * Consumes one xdata byte and discards it, then stores the next digital wire in present_value; no
 * output wire is provided.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbStatB extends Microblock
{
    public boolean present_value;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        exec.consumeXDataByte();
        present_value = exec.consumeDigitalWire();
    }
}
