/*
 * Chooses one of two analog inputs with a digital switch; the wires are consumed as first value,
 * second value, then switch.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbSwvv extends Microblock
{
    public float input_value1;

    public float input_value2;

    public boolean input_switch;

    public float output1;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        input_value1 = exec.consumeAnalogWire();
        input_value2 = exec.consumeAnalogWire();
        input_switch = exec.consumeDigitalWire();

        // A true switch outputs the second input and false the first; for example, inputs 3 and 8
        // with the switch true give 8.
        output1 = input_switch ? input_value2 : input_value1;

        exec.provideAnalogWire(output1);
    }
}
