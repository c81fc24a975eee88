/*
 * Passes a digital input through to stat_flags.present_value and the digital output unless the
 * block is locked, in which case par_flags.lock_state is provided instead. With par_flags.enabled
 * alone the lock is constant. With both enabled and dated it applies only from begin to end. The
 * window bounds are rebuilt from the four date and time strings on every execute.
 */
package com.callazo.green.gcp.executor.microblocks;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.gcp.executor.Microblock;
import com.callazo.green.gcp.executor.MicroblockExecutionEnvironment;
import com.callazo.green.gcp.executor.datatypes.GQLAccessibleBase;

import java.util.Calendar;

public class MbWireLD extends Microblock
{
    public class ParFlags extends GQLAccessibleBase
    {
        public boolean enabled;

        public boolean dated;

        public boolean lock_state;
    }

    public class StatFlags extends GQLAccessibleBase
    {
        public boolean locked;

        public boolean present_value;
    }

    public ParFlags par_flags = new ParFlags();

    public String begin_date, begin_time, end_date, end_time, name;

    public StatFlags stat_flags = new StatFlags();

    public boolean input_value;

    private long begin, end;

    @Override
    public void execute(MicroblockExecutionEnvironment exec) throws Exception
    {

        CJDateContent dc = new CJDateContent().parse(begin_date);
        dc.dayOfWeek = Calendar.SUNDAY;
        CJTimeContent tc = new CJTimeContent().parse(begin_time);
        // getDate().getTime() yields epoch milliseconds, the same unit as the getTimeInMillis
        // reading compared with it below.
        begin = new CJTimeStamp(dc, tc).getDate().getTime();

        dc = new CJDateContent().parse(end_date);
        dc.dayOfWeek = Calendar.SUNDAY;
        tc = new CJTimeContent().parse(end_time);
        end = new CJTimeStamp(dc, tc).getDate().getTime();

        input_value = exec.consumeDigitalWire();

        // With enabled false the block is never locked, whatever dated is set to.
        if (par_flags.enabled && par_flags.dated)
        {
            long current = exec.getTime().getTimeInMillis();
            // The window is half-open: it is locked from exactly begin up to but not including
            // end, and if end is not after begin it never locks.
            stat_flags.locked = (current >= begin && current < end);
        }
        else stat_flags.locked = par_flags.enabled;

        // Locking is recomputed on every pass, so the input passes through again as soon as the
        // window closes or enabled is cleared.
        if (stat_flags.locked)
        {
            stat_flags.present_value = par_flags.lock_state;
        }
        else stat_flags.present_value = input_value;

        exec.provideDigitalWire(stat_flags.present_value);
    }
}
