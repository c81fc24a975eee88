package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.core.event.CoreEventRecord;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The criteria of an alarm filter that the alarm manager checks on each event record it reads:
 * the limits with their clusivity, "active at", transition states, pending and critical flags.
 */
public class AlarmManagerImplFilterTest {
    /**
     * Each record is generated and received at the same moment, goes from state 0 to 3 in category
     * system_error, and expects a return. A returned of 0 leaves it open.
     */
    private static CoreEventRecord record(long id, long generated, long returned) {
        CoreEventRecord record = new CoreEventRecord();
        record.setRecordID(id);
        record.setGenerationTime(new Date(generated));
        record.setReceiptTime(new Date(generated));
        record.setFromState(0);
        record.setToState(3);
        record.setCategory("system_error");
        record.setReturnExpected(true);
        if (returned > 0)
            record.setReturnTime(new Date(returned));
        record.computeToDoSort();
        return record;
    }

    @Test
    public void limitsKeepOrDropTheirEdgeByClusivity() {
        CoreEventRecord record = record(20, 1000, 0);
        AlarmFilterFactory factory = AlarmFilterFactory.newInstance();
        // The record is generated at 1000. An inclusive 'from' at 1000 keeps it, and an exclusive
        // one drops it.
        assertTrue(AlarmManagerImpl.matches(factory.from(new Date(1000), AlarmFilterFactory.Clusive.Inclusive).create(), record));
        assertFalse(AlarmManagerImpl.matches(factory.from(new Date(1000), AlarmFilterFactory.Clusive.Exclusive).create(), record));
        // Same record ID 20, but generated at 5. The inclusive limit still matches the record
        // generated at 1000, so the 'to' edge goes by record ID, not by time.
        Alarm same = new AlarmImpl(null, record(20, 5, 0));
        assertTrue(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().to(same, AlarmFilterFactory.Clusive.Inclusive).create(), record));
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().to(same, AlarmFilterFactory.Clusive.Exclusive).create(), record));
    }

    @Test
    public void activeFromGenerationUntilClosed() {
        // Active from generation at 1000 until the return at 3000.
        CoreEventRecord closed = record(21, 1000, 3000);
        assertTrue(closed.getClosed());
        // The active window is 1000 up to but not including 3000. At 999 it has not started, and
        // at the return time itself it no longer counts.
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().activeAt(new Date(999)).create(), closed));
        assertTrue(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().activeAt(new Date(2999)).create(), closed));
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().activeAt(new Date(3000)).create(), closed));
        // still open: active from then on
        assertTrue(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().activeAt(new Date(9000)).create(), record(22, 1000, 0)));
    }

    @Test
    public void statesAndFlags() {
        CoreEventRecord open = record(23, 1000, 0);
        // The to-state 3 set by record() must read as HIGH_LIMIT and not as FAULT.
        assertTrue(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().toTransitionState(AlarmTransitionState.HIGH_LIMIT).create(), open));
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().toTransitionState(AlarmTransitionState.FAULT).create(), open));
        // A return is expected but no return time is set, so return to normal is pending and the
        // alarm is not closed.
        assertTrue(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().byReturnToNormalPending().create(), open));
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().byClosed().create(), open));
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().isCritical(true).create(), open));
        // Excluding SYSTEM_ERROR must drop the record's "system_error" category.
        assertFalse(AlarmManagerImpl.matches(AlarmFilterFactory.newInstance().exclude(AlarmCategories.SYSTEM_ERROR).create(), open));
    }
}
