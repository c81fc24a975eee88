/*
 * Applies one of three unary operations chosen by the xdata byte: absolute value or sign change of
 * an analog input, or logical NOT of a digital input. The byte is consumed first, and it decides
 * which kind of wire is consumed and which is provided.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbUnary extends Microblock
{
    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        final int type = exec.consumeXDataByte();

        float analogValue = 0.0F;
        boolean digitalValue = false;

        switch (type)
        {
            case Microblock.UNARY_ABS:
                analogValue = exec.consumeAnalogWire();
                // Example: -3.5 becomes 3.5, while zero and positive values pass unchanged.
                if (analogValue < 0.0F)
                    analogValue = -analogValue;
                break;
            case Microblock.UNARY_CHS:
                analogValue = -exec.consumeAnalogWire();
                break;
            case Microblock.UNARY_NOT:
                boolean input_value = exec.consumeDigitalWire();
                digitalValue = !input_value;
                break;
            // An unknown byte throws before any input wire is consumed, so the stream is left just
            // after the byte.
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + type, exec);
        }

        // type 14 provides a digital wire, all others an analog wire
        switch (type)
        {
            // Only NOT provides a digital wire, matching the kind of input it consumed.
            case Microblock.UNARY_NOT:
                exec.provideDigitalWire(digitalValue);
                break;
            default:
                exec.provideAnalogWire(analogValue);
                break;
        }
    }
}
