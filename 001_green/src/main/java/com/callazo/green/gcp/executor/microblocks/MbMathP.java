package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A microblock for performing mathematical functions between a single analog input and a scalar value and producing the result on the output.
 */
public class MbMathP extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float constant;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    // none

    /**
     * Generic single wire input, single wire output block.<br>
     * <p><table>
     * <tr><td>xdata add</td><td>1</td></tr>
     * <tr><td>xdata subtract</td><td>2</td></tr>
     * <tr><td>xdata multiply</td><td>3</td></tr>
     * <tr><td>xdata divide</td><td>4</td></tr>
     * </table></p>
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        final float input = exec.consumeAnalogWire();

        // The analog input is consumed before the xdata byte, and this order must match the wire
        // layout.
        final int type = exec.consumeXDataByte();
        final float result;
        switch (type) {
            case Microblock.MATH_ADD:  //add
                result = input + constant;
                break;
            case Microblock.MATH_SUB:  //subtract
                result = input - constant;
                break;
            case Microblock.MATH_MUL:  //multiply
                result = input * constant;
                break;
            case Microblock.MATH_DIV: //divide
                // A zero constant yields 0 instead of infinity or NaN.
                if (constant != 0.0f)
                    result = input / constant;
                else
                    result = 0.0f;
                break;
            // An unknown operation code throws, so no output is provided.
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + type, exec);
        }
        exec.provideAnalogWire(result);
    }
}
