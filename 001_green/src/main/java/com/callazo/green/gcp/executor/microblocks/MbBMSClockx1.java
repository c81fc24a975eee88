/*
 * Microblock that outputs its simindex and simtime fields as two analog wires, in that order, on
 * every execution. It only reads those fields, so their values must be set from outside the block.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

// provides the simulation index and time as analog outputs
public class MbBMSClockx1 extends Microblock {

    public float simindex;
    public float simtime;

    public MbBMSClockx1() {
        super();
     }

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception{
        // The check is skipped while the environment is not yet initialized, so the first pass
        // runs even outside simulation.
        if (exec.isInitialized() && !exec.isSimulation())
            throw new Exception("MbBMSClockx1 only works in simulation!");

        exec.provideAnalogWire(simindex);
        exec.provideAnalogWire(simtime);
    }

}
