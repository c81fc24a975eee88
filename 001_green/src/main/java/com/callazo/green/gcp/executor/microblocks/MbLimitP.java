package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

/**
 * A microblock for selecting the minimum or maximum of one analog input and a scalar value.
 */
public class MbLimitP extends Microblock {

    /////////////////////////////////////////////////
    // Database parameters for correct recompiling //
    /////////////////////////////////////////////////

    public float limit;

    //////////////////////////////////////////////////
    // Wire inputs, outputs and internal work space //
    //////////////////////////////////////////////////
    //none

    /**
     * Single input, single output block that can select the minimum or the maximum.<br>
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
        // The comparison is against the configured limit parameter rather than a second wire.
        final float input = exec.consumeAnalogWire();
        final int type = exec.consumeXDataByte();
        final float output;
        // Only 0x16/0x19 (minimum) and 0x17/0x18 (maximum) are accepted. Any other byte throws
        // before an output is provided.
        switch (type) {
            case Microblock.LIMIT_HIGH:
            case Microblock.SELECT_LOW:
                // If either value is NaN, the result is NaN.
                output = Math.min(input, limit);
                break;
            case Microblock.LIMIT_LOW:
            case Microblock.SELECT_HIGH:
                output = Math.max(input, limit);
                break;
            default:
                throw new UnimplementedFunctionException(this, "xdata=" + type, exec);
        }
        exec.provideAnalogWire(output);
    }
}
