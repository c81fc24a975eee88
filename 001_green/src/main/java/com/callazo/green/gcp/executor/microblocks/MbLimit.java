package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A microblock for selecting the minimum or maximum of two analog inputs.
 */
public class MbLimit extends Microblock {

    /**
     * Double input, single output block that can select the minimum or the maximum.<br>
     * <p><table>
     * <tr><td>xdata minimum</td><td>22</td></tr>
     * <tr><td>xdata minimum2</td><td>25</td></tr>
     * <tr><td>xdata maximum</td><td>23</td></tr>
     * <tr><td>xdata maximum2</td><td>24</td></tr>
     * </table></p>
     *
     * @param exec the environment using which the microblock gets input wire data and provides output wire data.
     * @throws Exception if something goes wrong.
     */
    @Override
    public void execute(final MicroblockExecutionEnvironment exec) throws Exception {
        final float input1 = exec.consumeAnalogWire();
        final float input2 = exec.consumeAnalogWire();
        final int type = exec.consumeXDataByte();
        final float output;
        // Two xdata codes map to each operation. Any other code throws, so the output wire is
        // never provided for an unknown type.
        switch (type) {
            case Microblock.LIMIT_HIGH:
            case Microblock.SELECT_LOW:
                // Math.min and Math.max return NaN if either input is NaN.
                output = Math.min(input1, input2);
                break;
            case Microblock.LIMIT_LOW:
            case Microblock.SELECT_HIGH:
                output = Math.max(input1, input2);
                break;
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + type, exec);
        }
        exec.provideAnalogWire(output);
    }
}
