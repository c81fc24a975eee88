/*
 * Chooses between the analog input and the configured constant using a digital switch, and
 * provides the choice as one analog output.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbSwpv extends Microblock
{
    public float input_value;

    public float constant;

    public boolean input_switch;

    public float output1;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        int dataByte = exec.consumeXDataByte();

        input_value = exec.consumeAnalogWire();
        input_switch = exec.consumeDigitalWire();

        // With the SW_NCV data byte a true switch selects the constant; any other byte reverses
        // this, so a true switch passes the input.
        if (dataByte == Microblock.SW_NCV)
            output1 = input_switch ? constant : input_value;
        else output1 = input_switch ? input_value : constant;

        exec.provideAnalogWire(output1);
    }
}
