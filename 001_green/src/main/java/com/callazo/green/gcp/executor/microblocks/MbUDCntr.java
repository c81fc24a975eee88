/*
 * Counts up and down on rising edges of the increment and decrement inputs and provides the count
 * as an analog output. The three digital wires are consumed in the order increment, decrement,
 * clear.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbUDCntr extends Microblock
{
    public boolean input_inc;

    public boolean input_dec;

    public boolean input_clr;

    public float present_value;

    /**
     * These hold the last seen levels of the increment and decrement inputs, used for edge
     * detection; a clear resets both.
     */
    boolean bLastInc;
    boolean bLastDec;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        input_inc = exec.consumeDigitalWire();
        input_dec = exec.consumeDigitalWire();
        input_clr = exec.consumeDigitalWire();

        // Clear takes priority: while it is true the count stays 0 and edges are ignored. An input
        // still high when clear drops counts as a new edge on the next pass.
        if (input_clr)
        {
            present_value = 0F;
            bLastInc = false;
            bLastDec = false;
        }
        else
        {
            // count only on rising edges
            if (input_inc)
            {
                if (!bLastInc)
                {
                    bLastInc = true;
                    present_value++;
                }
            }
            else bLastInc = false;

            // If both inputs rise in the same pass, the increment and the decrement cancel out and
            // the count is unchanged, unless it was at 0.
            if (input_dec)
            {
                if (!bLastDec)
                {
                    bLastDec = true;
                    // The count never goes below zero; a decrement at 0 is ignored.
                    if (present_value != 0F)
                    {
                        present_value--;
                    }
                }
            }
            else bLastDec = false;
        }

        exec.provideAnalogWire(present_value);
    }
}
