package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.SecondsTimer;

/**
 * Compares a commanded relay state with debounced feedback. It raises alarm when the relay fails
 * to turn on and hand when it fails to turn off, after feedback_delay.
 */
public class MbProof extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public int feedback_delay;  // delay between issued command and relay feedback
    public int debounce_time;   // debounce time of the relay feedback

    ///////////////
    // Variables //
    ///////////////

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    public boolean input_d0;
    public boolean input_d1;

    private boolean alarm;
    private boolean hand;

    private SecondsTimer uFeedbackTimer;
    private SecondsTimer uDebounceTimer;
    private int fFlags;

    /**
     * These are bits within fFlags. The TIMRSET bits make sure each timer is loaded only once, on
     * first execution.
     */
    private final static int PRF_FAIL_TO_TURN_ON = 0x01;
    private final static int PRF_FAIL_TO_TURN_OFF = 0x02;
    private final static int PRF_DEBDIST = 0x04;
    private final static int PRF_LASTDIST = 0x08;
    private final static int PRF_LASTDOST = 0x10;
    private final static int PRF_DEBTIMRSET = 0x20;
    private final static int PRF_FEEDTIMRSET = 0x40;

    /**
     * Implement the microblock computational algorithm using the current input wire data to compute the new microblock output wire data.
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // inputs
        input_d0 = exec.consumeDigitalWire(); //0 digital input: DI1 - relay status (issued command)
        input_d1 = exec.consumeDigitalWire(); //1 digital input: DI2 - relay feedback

        // The timers are created before first use below. If the environment already reports
        // initialized on the first call, the timers stay null.
        if (!exec.isInitialized()) {
            uDebounceTimer = new SecondsTimer(exec);
            uFeedbackTimer = new SecondsTimer(exec);
        }
        // algorithm
        if ((fFlags & PRF_DEBTIMRSET) == 0) {
            fFlags |= PRF_DEBTIMRSET;
            uDebounceTimer.set(debounce_time);
        }
        if ((fFlags & PRF_FEEDTIMRSET) == 0) {
            fFlags |= PRF_FEEDTIMRSET;
            uFeedbackTimer.set(feedback_delay);
        }

        // check the feedback
        if ((input_d1 && (fFlags & PRF_LASTDIST) == 0) || (!input_d1 && (fFlags & PRF_LASTDIST) != 0)) {
            if (input_d1)
                fFlags |= PRF_LASTDIST;
            else
                fFlags &= ~PRF_LASTDIST;
            uDebounceTimer.set(debounce_time);
        }
        if (uDebounceTimer.expired()) {
            if (input_d1)
                fFlags |= PRF_DEBDIST;
            else
                fFlags &= ~PRF_DEBDIST;
        }

        // check digital output
        if ((input_d0 && (fFlags & PRF_LASTDOST) == 0) || (!input_d0 && (fFlags & PRF_LASTDOST) != 0)) {
            if (input_d0)
                fFlags |= PRF_LASTDOST;
            else
                fFlags &= ~PRF_LASTDOST;
            uFeedbackTimer.set(feedback_delay);
        }

        // set the feedback errors
        fFlags &= ~(PRF_FAIL_TO_TURN_ON | PRF_FAIL_TO_TURN_OFF);
        if (uFeedbackTimer.expired()) {
            // timed out i.e. have failed to receive the feedback
            if (input_d0) {
                if ((fFlags & PRF_DEBDIST) == 0) {
                    // we are stuck off
                    fFlags |= PRF_FAIL_TO_TURN_ON;
                }
            } else if ((fFlags & PRF_DEBDIST) != 0) {
                // we are stuck on
                fFlags |= PRF_FAIL_TO_TURN_OFF;
            }
        }
        // outputs
        alarm = ((fFlags & PRF_FAIL_TO_TURN_ON) != 0);
        hand = ((fFlags & PRF_FAIL_TO_TURN_OFF) != 0);
        exec.provideDigitalWire(alarm); //0 digital out: DO1
        exec.provideDigitalWire(hand); //1 digital out: DO2
    }
}
