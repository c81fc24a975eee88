package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A microblock for performing mathematical functions on or between all inputs and producing the result on the output.
 * <p>
 * The number of inputs are derived from the input wire setup.
 * </p>
 */
public class MbMath extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    //none

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////

    // none

    /**
     * Generic multiple wire input, single wire output block.<br>
     * <p><table>
     * <tr><td>xdata add</td><td>1</td></tr>
     * <tr><td>xdata subtract</td><td>2</td></tr>
     * <tr><td>xdata multiply</td><td>3</td></tr>
     * <tr><td>xdata divide</td><td>4</td></tr>
     * <tr><td>xdata average</td><td>5</td></tr>
     * <tr><td>xdata minimum</td><td>7</td></tr>
     * <tr><td>xdata maximum</td><td>8</td></tr>
     * <tr><td>xdata and</td><td>9</td></tr>
     * <tr><td>xdata or</td><td>10</td></tr>
     * <tr><td>xdata exclusive or</td><td>11</td></tr>
     * </table></p>
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        // The input wire count sets how many wires each case consumes. Every case consumes exactly
        // this many, which keeps the stream aligned.
        final int numberOfInputs = exec.getNumberOfInputWires();

        final int type = exec.consumeXDataByte();
        float result;
        boolean state;
        // Each case reads the first wire unconditionally, so at least one input wire is assumed.
        switch (type) {
            case Microblock.MATH_ADD:  //add
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++)
                    result += exec.consumeAnalogWire();
                state = false;
                break;
            // Subtraction is left to right: the first input minus all the others. For example, 10,
            // 3, 2 gives 5.
            case Microblock.MATH_SUB:  //subtract
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++)
                    result -= exec.consumeAnalogWire();
                state = false;
                break;
            case Microblock.MATH_MUL:  //multiply
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++)
                    result *= exec.consumeAnalogWire();
                state = false;
                break;
            // Division is left to right. A zero divisor sets the running result to 0, and later
            // divisors keep dividing that 0. For example, 8, 0, 2 gives 0.
            case Microblock.MATH_DIV: //divide
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    final float divisor = exec.consumeAnalogWire();
                    if (divisor != 0.0f)
                        result = result / divisor;
                    else
                        result = 0.0f;
                }
                state = false;
                break;
            case Microblock.MATH_AVG:  //average
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    result += exec.consumeAnalogWire();
                }
                // The sum is divided by the wire count. For example, 2, 4, 9 gives 5.
                result = result / numberOfInputs;
                state = false;
                break;
            case Microblock.MATH_MIN: //minimum
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    final float temp = exec.consumeAnalogWire();
                    // A NaN wire is never smaller or larger than the running result, so NaN inputs
                    // after the first are skipped. A NaN first input stays as the result.
                    if (temp < result) {
                        result = temp;
                    }
                }
                state = false;
                break;
            case Microblock.MATH_MAX: //maximum
                result = exec.consumeAnalogWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    final float temp = exec.consumeAnalogWire();
                    if (temp > result) {
                        result = temp;
                    }
                }
                state = false;
                break;
            // The boolean cases read digital wires, so the block's inputs must all be digital for
            // types 9 to 11.
            case Microblock.MATH_AND:  //and
                state = exec.consumeDigitalWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    boolean other = exec.consumeDigitalWire();
                    state = state && other;
                }
                result = 0.0f;
                break;
            case Microblock.MATH_OR: //or
                state = exec.consumeDigitalWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    final boolean other = exec.consumeDigitalWire();
                    state = state || other;
                }
                result = 0.0f;
                break;
            case Microblock.MATH_XOR: //xor
                state = exec.consumeDigitalWire();
                for (int i = 1; i < numberOfInputs; i++) {
                    final boolean other = exec.consumeDigitalWire();
                    // Chained XOR is true when an odd number of inputs are true.
                    state ^= other;
                }
                result = 0.0f;
                break;
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + type, exec);
        }
        // The output wire type follows the operation: the logic cases provide one digital wire and
        // all others provide one analog wire.
        switch (type) {
            case Microblock.MATH_AND:
            case Microblock.MATH_OR:
            case Microblock.MATH_XOR:
                exec.provideDigitalWire(state);
                break;
            default:
                exec.provideAnalogWire(result);
        }
    }
}
