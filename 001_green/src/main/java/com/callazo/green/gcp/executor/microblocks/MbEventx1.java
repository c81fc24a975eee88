/*
 * Microblock that reads one digital input each execution and derives a simulation color from it,
 * gated by the to_offnormal enable flag. It uses its own nested EventEnable struct rather than the
 * datatypes one.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.GQLAccessibleBase;

public class MbEventx1 extends Microblock {

    public static class EventEnable extends GQLAccessibleBase
    {
        public boolean to_offnormal;
        public boolean to_fault;
        public boolean to_normal;
    }

    public EventEnable event_enable = new EventEnable();

    public boolean input_value;
    public int simcolor;        // simulation color

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception {

        // The wire is consumed on every pass, even when events are disabled.
        input_value = exec.consumeDigitalWire();

        // With to_offnormal enabled, a true input yields color 9 and a false input yields 1; when
        // disabled, the color is 0 whatever the input.
        if (event_enable.to_offnormal) {
            simcolor = input_value ? 9 : 1;
        } else {
            simcolor = 0;
        }

    }

}
