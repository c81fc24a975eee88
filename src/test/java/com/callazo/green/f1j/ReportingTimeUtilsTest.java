package com.callazo.green.f1j;

import static org.junit.Assert.assertEquals;

import com.f1j.addin.Value;
import com.f1j.ss.BookImpl;
import com.f1j.ss.Sheet;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/**
 * Spreadsheet times (days since 1899-12-30, local wall clock) that the add-ins take from their
 * cells become Java times and back.
 */
public class ReportingTimeUtilsTest {
    /**
     * The default zone is saved so each test can change it and have it restored.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(saved);
    }

    @Test
    public void serialDayAndFractionGiveMillis() {
        // Serial day 25569 is 1970-01-01, so 25570.25 is 1.25 days after the epoch: 1.25 ×
        // 86,400,000 = 108,000,000 ms.
        assertEquals(108000000L, ReportingTimeUtils.convertTimeToBaseDate(25570.25));
        assertEquals(25570.25, ReportingTimeUtils.convertBaseDateToTime(108000000L), 1e-9);
    }

    @Test
    public void cellTimeInSummerRoundTripsThroughLocalZone() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // The month is zero-based: 6 is July.
        GregorianCalendar noonJuly = new GregorianCalendar(2024, 6, 15, 12, 0, 0);
        long millis = noonJuly.getTimeInMillis();

        // Uses the local wall clock, so noon in New York is .5, even though it is 16:00 UTC.
        double serial = ReportingTimeUtils.convertDateToTime(millis);
        // 2024-07-15 is serial day 45488; noon local is half a day
        assertEquals(45488.5, serial, 1e-6);

        Sheet sheet = new BookImpl().getSheet(0);
        // The cell holds the plain serial number, as an add-in would read it.
        sheet.setNumber(0, 0, serial);
        Value cell = new Value(sheet, 0, 0, 0, 0);
        assertEquals(millis, ReportingTimeUtils.convertTimeToDate(cell));
    }

    @Test
    public void textCellIsNoTime() throws Exception {
        Sheet sheet = new BookImpl().getSheet(0);
        sheet.setText(0, 0, "yesterday");
        // A text cell gives Long.MIN_VALUE, meaning no time.
        assertEquals(Long.MIN_VALUE, ReportingTimeUtils.convertTimeToDate(new Value(sheet, 0, 0, 0, 0)));
    }
}
