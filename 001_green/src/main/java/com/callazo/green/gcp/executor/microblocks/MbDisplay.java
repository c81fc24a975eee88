/*
 * Microblock whose execution does nothing: it consumes no input wires and provides no outputs.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

// we have nothing to do here!
public class MbDisplay extends Microblock {
    @Override
    public void execute(MicroblockExecutionEnvironment exec)  {
        return;
    }
}
