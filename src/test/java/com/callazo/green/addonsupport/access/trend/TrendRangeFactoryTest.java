package com.callazo.green.addonsupport.access.trend;

import java.util.Date;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrendRangeFactoryTest {
    /**
     * 8 and 10 whole hours after the epoch, in milliseconds (3600000 ms per hour).
     */
    private final Date eight = new Date(8 * 3600000L);
    private final Date ten = new Date(10 * 3600000L);

    @Test
    public void reversedDatesAreSwapped() {
        // The end date is passed first. The factory must put the dates back in order and add no
        // limit.
        TrendRange range = TrendRangeFactory.byDateRange(ten, eight);
        assertEquals(eight, range.getStartDate());
        assertEquals(ten, range.getEndDate());
        assertFalse(range.isLimitedFromStart() || range.isLimitedFromEnd());
    }

    @Test
    public void limitFromEnd() {
        TrendRange range = TrendRangeFactory.byDateRange(eight, ten).limitFromEnd(50);
        assertTrue(range.isLimitedFromEnd());
        assertFalse(range.isLimitedFromStart());
        assertEquals(50, range.getLimit());
        assertEquals(eight, range.getStartDate());
    }

    /**
     * A range without a limit has no count to give, so getLimit throws.
     */
    @Test(expected = UnsupportedOperationException.class)
    public void unlimitedRangeHasNoLimit() {
        TrendRangeFactory.byDateRange(eight, ten).getLimit();
    }

    /**
     * A limit of zero is refused; it must be at least 1.
     */
    @Test(expected = IllegalArgumentException.class)
    public void limitMustBePositive() {
        TrendRangeFactory.byDateRange(eight, ten).limitFromStart(0);
    }
}
