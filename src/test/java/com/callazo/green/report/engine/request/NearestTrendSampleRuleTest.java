package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Nearest samples of a trend: a query with sample type "nearest" and no interval reaches the rule
 * with an interval of zero.
 */
public class NearestTrendSampleRuleTest {

    private static CoreTrendRecord record(long time, String value) {
        CoreTrendRecord record = new CoreTrendRecord();
        record.setTimestamp(new Date(time));
        record.setValueType(CoreTrendRecord.DATUM_TYPE_REAL);
        record.setRawValue(value);
        return record;
    }

    /**
     * With a zero interval the rule must still end. The timeout makes a loop that never advances
     * fail the test.
     */
    @Test(timeout = 20000)
    public void zeroIntervalEnds() {
        final List<String> values = new ArrayList<String>();
        NearestTrendSampleRule rule = new NearestTrendSampleRule(0, (short) 12, new TrendSampleRule.SampleProcessor() {
            public void doWork(CoreTrendRecord record, String type) {
                values.add(record.getRawValue());
            }
        });
        long start = 1700000000000L;
        // The samples fall 10 and 20 minutes into a one-hour window, and the first one delivered
        // is the earlier, 20.5.
        rule.getSamplesUsingNearest(Arrays.asList(record(start + 600000, "20.5"), record(start + 1200000, "21.0")),
                new Timestamp(start), new Timestamp(start + 3600000));
        assertEquals("20.5", values.get(0));
    }
}
