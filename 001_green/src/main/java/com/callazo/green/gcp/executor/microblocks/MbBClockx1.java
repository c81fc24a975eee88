package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.SecondsTimer;

/**
 * Simulated clock that flips on/off every sc_togo minutes and reports minutes left.
 */
public class MbBClockx1 extends Microblock {
    public boolean sc_onoff;
    public float sc_togo = 720;
    private boolean onoff;
    private SecondsTimer timer;
    /**
     * Copies of the last seen user settings; a change restarts the timer.
     */
    private float last_sc_togo;       // because these fields are editable by the user
    private boolean last_sc_onoff;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception{

        // Only checked once initialized, so the first run is allowed in any mode.
        if (exec.isInitialized() && !exec.isSimulation())
            throw new Exception("MbBClockx1 only works in simulation!");

        // The input wire has to be consumed before any output, whether or not it is used.
        boolean togoInputWire = exec.getNumberOfInputWires() >= 1;
        float togo = 0;
        if (togoInputWire) {
            togo = exec.consumeAnalogWire();
        }

        if (!exec.isInitialized()) {
            onoff = sc_onoff;
            timer = new SecondsTimer(exec);
            // sc_togo is in minutes and the timer counts seconds, e.g. 720 gives 43200.
            timer.set((int) (sc_togo * 60));
        }
        // check for modification of shadow copies of this microblock's GQL props
        if (sc_onoff != last_sc_onoff || sc_togo != last_sc_togo) {
            onoff = sc_onoff;
            timer.set((int) (sc_togo * 60));
            last_sc_onoff = sc_onoff;
            last_sc_togo = sc_togo;
        }
        // check if the timer has expired
        if (timer.period((int) (sc_togo * 60))) {
            onoff = !onoff;
        }

        boolean out_onoff;      // output to return
        float   out_togo;       // output to return

        // a nonzero value on the input wire overrides the time counter values with a TRUE onoff val & passed set time value
        if (togoInputWire && togo != 0) {
            out_onoff = true;       // true indicates a time was received on the input
            out_togo = togo;          // pass the received time through
         }
        else {
            out_onoff = onoff;
            // Seconds left turned into minutes, e.g. 90 s gives 1.5.
            out_togo = timer.remain()/(float) 60;        // in minutes
         }

        exec.provideDigitalWire(out_onoff);
        exec.provideAnalogWire(out_togo);
    }
    
}
