package com.callazo.green.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CJDateContentMatchTest {
    @Test
    public void parsesAndMatchesWeekdayLastDayAndOddMonthPatterns() throws Exception {
        // In 2027, 1 March is a Monday and 28 February is a Sunday.
        Calendar monday = new GregorianCalendar(2027, Calendar.MARCH, 1);
        Calendar feb28 = new GregorianCalendar(2027, Calendar.FEBRUARY, 28);

        // Dash and slash separate the fields as well as spaces do, and toString writes them back
        // with spaces.
        CJDateContent mondays = new CJDateContent().parse("Mon-*/*/*");
        assertEquals("Mon * * *", mondays.toString());
        assertTrue(mondays.matchesCalendar(monday));
        assertFalse(mondays.matchesCalendar(feb28));

        // The last day of the month needs a month and year to be known.
        assertTrue(new CJDateContent().parse("* 32 Feb 2027").matchesCalendar(feb28));
        // 2028 is a leap year, so its February ends on the 29th and the 28th is not the last day.
        assertFalse(new CJDateContent().parse("* 32 Feb 2028").matchesCalendar(new GregorianCalendar(2028, Calendar.FEBRUARY, 28)));

        assertTrue(new CJDateContent().parse("* 1 Omo 2027").matchesCalendar(monday));
        assertFalse(new CJDateContent().parse("* 1 Emo 2027").matchesCalendar(monday));
    }

    @Test
    public void lastDayOfAnyMonthMatchesTheLastDayOfTheTestedMonth() throws Exception {
        // With month and year as wildcards, 32 is judged against the tested date's own month.
        CJDateContent lastDay = new CJDateContent().parse("* 32 * *");
        assertTrue(lastDay.matchesCalendar(new GregorianCalendar(2027, Calendar.FEBRUARY, 28)));
        assertFalse(lastDay.matchesCalendar(new GregorianCalendar(2027, Calendar.FEBRUARY, 27)));
    }

    @Test(expected = CJDataValueException.class)
    public void refusesContentWithoutFourFields() throws Exception {
        // Only three fields are given, so parse must throw.
        new CJDateContent().parse("Mon 1 Jan");
    }
}
