/*
 * Rate-limits an analog input and provides the result, present_value, as the analog output. Each
 * execute reads an input value and a go flag from the wires. While go is false the input passes
 * straight through and flags.passing is set. Once go is true and the block has been initialised,
 * present_value moves toward the input by at most up_increment or down_increment each time that
 * direction's timer reports an expired period. Two SecondsTimer objects, created lazily from the
 * environment, pace the rising and falling steps separately.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.SecondsTimer;
import com.callazo.green.gcp.executor.datatypes.SlewFlags;

public class MbSlew extends Microblock
{
    public SlewFlags flags = new SlewFlags();

    public float present_value;

    public float input_value;

    public boolean input_go;

    public float up_increment;

    public float up_interval;

    public float down_increment;

    public float down_interval;

    private SecondsTimer upTimer;
    private SecondsTimer downTimer;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        // The analog wire is consumed before the digital one; swapping these calls would read the
        // inputs in the wrong order.
        input_value = exec.consumeAnalogWire();
        input_go = exec.consumeDigitalWire();

        if (upTimer == null)
            upTimer = new SecondsTimer(exec);
        if (downTimer == null)
            downTimer = new SecondsTimer(exec);

        // Both timers are polled on every pass, before the branch is chosen, with each interval
        // truncated to whole seconds (2.7 becomes 2).
        boolean upPeriodExpired = upTimer.period((int)up_interval);
        boolean downPeriodExpired = downTimer.period((int)down_interval);

        if (!input_go)
        {
            flags.passing = true;
            present_value = input_value;
        }
        else if (!flags.init)
        {
            flags.passing = false;
            // The first pass with go true only arms both timers and clears passing, so no step is
            // taken until a later pass. flags.init stays set afterwards.
            flags.init = true;
            upTimer.set((int)up_interval);
            downTimer.set((int)down_interval);
        }
        else if (input_value > present_value)
        {
            // A zero increment turns off rate limiting in that direction, so the output jumps
            // straight to the input.
            if (up_increment == 0F)
            {
                present_value = input_value;
                flags.clamped = false;
            }
            else if (upPeriodExpired)
            {
                // Example: present 10, input 15 and up_increment 2 give delta 12, so the output
                // becomes 12 and clamped is set. With input 11 instead, the output reaches 11
                // unclamped.
                float delta = present_value + up_increment;
                if (input_value <= delta)
                {
                    present_value = input_value;
                    flags.clamped = false;
                }
                else
                {
                    present_value = delta;
                    flags.clamped = true;
                }
            }
        }
        else if (input_value < present_value)
        {
            if (down_increment == 0F)
            {
                present_value = input_value;
                flags.clamped = false;
            }
            else if (downPeriodExpired)
            {
                float delta = present_value - down_increment;
                if (input_value >= delta)
                {
                    present_value = input_value;
                    flags.clamped = false;
                }
                else
                {
                    present_value = delta;
                    flags.clamped = true;
                }
            }
        }
        else
        {
            // Input equals output, so there is nothing to move.
            flags.clamped = false;
        }


        exec.provideAnalogWire(present_value);
    }
}
