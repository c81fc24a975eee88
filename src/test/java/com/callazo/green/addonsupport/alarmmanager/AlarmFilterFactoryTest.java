package com.callazo.green.addonsupport.alarmmanager;

import java.security.AccessControlException;
import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AlarmFilterFactoryTest {

    /**
     * create() must take a snapshot. The include and isCritical calls made after it must leave
     * this filter's categories and critical flag as they were.
     */
    @Test
    public void filterKeepsItsCriteriaWhenTheFactoryGoesOn() {
        AlarmFilterFactory factory = AlarmFilterFactory.newInstance()
                .from(new Date(1000), AlarmFilterFactory.Clusive.Exclusive)
                .include(AlarmCategories.SYSTEM)
                .toTransitionState(AlarmTransitionState.FAULT)
                .byAcknowledgePending();
        AlarmFilter filter = factory.create();
        factory.include(AlarmCategories.MODULE_ALARM).isCritical(true);

        assertEquals(new Date(1000), filter.getFromDate());
        assertEquals(AlarmFilterFactory.Clusive.Exclusive, filter.getFromClusivity());
        // The 'to' clusivity was never set, so Inclusive is the default.
        assertEquals(AlarmFilterFactory.Clusive.Inclusive, filter.getToClusivity());
        assertEquals(3, filter.getIncludedCategories().size());
        assertTrue(filter.getToTransitionStates().contains(AlarmTransitionState.FAULT));
        assertTrue(filter.getAcknowledgePending());
        assertFalse(filter.getClosed());
        // Critical, never set before create(), stays null, which is kept apart from false.
        assertNull(filter.getIsCritical());

        // copy() carries every criterion over, and byClosed adds to them.
        AlarmFilter copy = AlarmFilterFactory.newInstance().copy(filter).byClosed().create();
        assertEquals(filter.getIncludedCategories(), copy.getIncludedCategories());
        assertTrue(copy.getClosed());
    }

    /**
     * The test expects the permission refusal, not a failure on the null argument.
     */
    @Test(expected = AccessControlException.class)
    public void alarmManagerNeedsTheAddOnPermission() {
        AlarmManager.getAlarmManager(null);
    }
}
