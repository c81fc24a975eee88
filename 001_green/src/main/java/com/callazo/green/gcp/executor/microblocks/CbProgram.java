/*
 * Microblock that, on each execution, copies the color and prime currently reported by the
 * execution environment into its public fields. The fields hold the values from the most recent
 * run until the next execution overwrites them.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

// special microblock for CBProgram
public class CbProgram extends Microblock {

    public int color;      // last color
    public float prime;    // last prime

    public CbProgram() {
        super();
    }

    @Override
    public void execute(MicroblockExecutionEnvironment exec) {
        color = exec.getColor();
        prime = exec.getPrime();
    }

}
