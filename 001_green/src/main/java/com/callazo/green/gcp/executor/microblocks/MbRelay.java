package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.SecondsTimer;

/**
 * A microblock for delaying or pulsing a digital input.
  */
public class MbRelay extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public int duration;  // remaining time of the timer
    public int delay;
    public boolean present_value;  //not used
    /**
     * Tracks the last seen input edge. Each relay type uses it to arm the timer once per
     * transition.
     */
    public boolean init;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public boolean input_value;

    SecondsTimer timer;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // inputs
        if (timer == null) {
            timer = new SecondsTimer(exec);
        }
        final int type = exec.consumeXDataByte(); //0 xdata in: relay type
        final boolean state;
        this.input_value = exec.consumeDigitalWire(); //0 digital in: input
        switch (type) {
            // The output turns true only after the input has stayed true for the full delay. A
            // false input resets it immediately.
            case Microblock.RELAY_DOM: //on delay
                if (this.input_value) {
                    if (!init) {
                        init = true;
                        timer.set(this.delay);
                    }
                    state = timer.expired();
                } else {
                    init = false;
                    state = false;
                }
                break;
            // The output stays true for the delay after the input falls. The timer is armed once,
            // on the falling edge.
            case Microblock.RELAY_DOB: //off delay
                if (this.input_value) {
                    init = true;
                    state = true;
                } else {
                    if (init) {
                        init = false;
                        timer.set(this.delay);
                    }
                    state = !timer.expired();
                }
                break;
            // A rising input starts a pulse that lasts for the delay. The pulse ends early if the
            // input goes false.
            case Microblock.RELAY_INTVL_RT: //pulse
                if (this.input_value) {
                    if (!init) {
                        init = true;
                        timer.set(this.delay);
                    }
                    state = !timer.expired();
                } else {
                    init = false;
                    state = false;
                }
                break;
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + type, exec);
        }
        this.duration = timer.remain();

        // outputs
        exec.provideDigitalWire(state); //0 digital out: state
    }
}
