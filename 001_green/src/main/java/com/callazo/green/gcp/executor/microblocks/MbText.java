/*
 * Does nothing: execute consumes and provides no wires, so the wire stream is left untouched.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

// Text microblock.  No function.
public class MbText extends Microblock
{
    @Override
    public void execute(MicroblockExecutionEnvironment exec)
    {
        // does nothing...
    }
}
