package com.callazo.green.addonsupport.bacnet.data.datetime;

import com.callazo.green.addonsupport.bacnet.data.BACnetWeekNDay;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * BACnet date and time patterns: wildcards, odd/even months and days, last day of the month,
 * day of week, and the week-n-day weeks.
 */
public class DateTimeRuleMatchingTest {
    /**
     * SimpleDate.create refuses impossible dates, as noThirtiethOfFebruary shows.
     */
    private static SimpleDate d(int y, Month m, int day) {
        return SimpleDate.create(y, m, day);
    }

    @Test
    public void dateRules() {
        DateRule christmas = DateRule.create(YearRule.ANY, 0, MonthRule.SPECIFIC, Month.DECEMBER, DayRule.SPECIFIC, 25, null);
        assertTrue(christmas.matches(d(2026, Month.DECEMBER, 25)));
        assertTrue(christmas.matches(d(1999, Month.DECEMBER, 25)));
        assertFalse(christmas.matches(d(2026, Month.DECEMBER, 24)));
        assertFalse(christmas.matches(d(2026, Month.NOVEMBER, 25)));

        // 2024 is a leap year, so only the 29th is February's last day. January 31 fails the
        // even-month rule, and April 30 fails the year.
        DateRule lastDayOfEvenMonths = DateRule.create(YearRule.SPECIFIC, 2024, MonthRule.EVEN, Month.JANUARY, DayRule.LAST, 0, null);
        assertTrue(lastDayOfEvenMonths.matches(d(2024, Month.FEBRUARY, 29)));
        assertFalse(lastDayOfEvenMonths.matches(d(2024, Month.FEBRUARY, 28)));
        assertFalse(lastDayOfEvenMonths.matches(d(2024, Month.JANUARY, 31)));
        assertFalse(lastDayOfEvenMonths.matches(d(2025, Month.APRIL, 30)));

        // All three parts must hold together: odd month, odd day and Monday.
        DateRule oddDaysOnMonday = DateRule.create(YearRule.ANY, 0, MonthRule.ODD, Month.JANUARY, DayRule.ODD, 0, DayOfWeek.MONDAY);
        assertTrue(oddDaysOnMonday.matches(d(2026, Month.JANUARY, 5)));   // a Monday
        assertFalse(oddDaysOnMonday.matches(d(2026, Month.JANUARY, 12))); // Monday, even day
        assertFalse(oddDaysOnMonday.matches(d(2026, Month.JANUARY, 7)));  // odd day, Wednesday
    }

    @Test
    public void timeRules() {
        // Hour and the fourth field are ANY, so 55 in the fourth place still matches. A second of
        // 1 or a minute of 31 does not.
        TimeRule everyHourAtHalfPast = TimeRule.create(AnyRule.ANY, 0, AnyRule.SPECIFIC, 30, AnyRule.SPECIFIC, 0, AnyRule.ANY, 0);
        assertTrue(everyHourAtHalfPast.matches(SimpleTime.create(7, 30, 0, 55)));
        assertFalse(everyHourAtHalfPast.matches(SimpleTime.create(7, 30, 1, 0)));
        assertFalse(everyHourAtHalfPast.matches(SimpleTime.create(7, 31, 0, 0)));
    }

    @Test
    public void weekNDay() {
        // January 2026 has 31 days, so its last seven are the 25th to the 31st, and the 30th is
        // the only Friday among them. The 23rd is a Friday a week too early, and February is an
        // even month.
        BACnetWeekNDay lastFridayOfOddMonths = new BACnetWeekNDay(MonthRule.ODD, Month.JANUARY, WeekRule.LAST, DayOfWeek.FRIDAY);
        assertTrue(lastFridayOfOddMonths.matches(d(2026, Month.JANUARY, 30)));
        assertFalse(lastFridayOfOddMonths.matches(d(2026, Month.JANUARY, 23)));
        assertFalse(lastFridayOfOddMonths.matches(d(2026, Month.FEBRUARY, 27)));
        // A null day of week takes any day. The second week is days 8 to 14, so the 15th falls
        // out.
        BACnetWeekNDay secondWeek = new BACnetWeekNDay(MonthRule.ANY, Month.JANUARY, WeekRule.SECOND, null);
        assertTrue(secondWeek.matches(d(2026, Month.MARCH, 8)));
        assertTrue(secondWeek.matches(d(2026, Month.MARCH, 14)));
        assertFalse(secondWeek.matches(d(2026, Month.MARCH, 15)));
    }

    @Test(expected = java.time.DateTimeException.class)
    public void noThirtiethOfFebruary() {
        d(2026, Month.FEBRUARY, 30);
    }
}
