/*
 * Reports one controller status bit as a digital output; the xdata byte selects read comm lost,
 * write comm lost or locked points.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;

public class MbSyssta extends Microblock
{
    public boolean present_value;


    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {
        final int type = exec.consumeXDataByte();

        // A byte matching no case leaves present_value unchanged, so the previous value (false at
        // first) is provided again.
        switch (type)
        {
            case Microblock.SYS_READ_COMMLOST:
                present_value = exec.getReadCommIsLost();
                break;
            case Microblock.SYS_WRITE_COMMLOST:
                present_value = exec.getWriteCommIsLost();
                break;
            case Microblock.SYS_CP_LOCKED_PTS:
                present_value = exec.getPointsAreLocked();
                break;
        }
        exec.provideDigitalWire(present_value);
    }
}
