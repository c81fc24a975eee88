package com.callazo.green.core.utility;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple timed unit test case.  Each timed test is run several times and the
 * measured times are compared to the best known time for the test.  A run counts as
 * a failure if it takes more than 5% longer than the best known time.  The results
 * are recorded through {@link TimedTestData}.
 */
public class SimpleTimedTestCase extends SimpleSessionTestCase {

    /**
     * Shared by all instances and loaded once, at the first setUp.
     */
    static TimedTestData testData;

    /**
     * -1 marks "no recorded best time". A test without a best time always succeeds and records a
     * baseline.
     */
    private static long BASE_LINE_VALUE = -1;

    public abstract class TestRunner {
        public abstract void run() throws Exception;

        public void preRun() throws Exception {
        }

        public void postRun() throws Exception {
        }
    }


    public SimpleTimedTestCase(String name) {
        super(name);
    }

    /* (non-Javadoc)
    * @see junit.framework.TestCase#setUp()
    */
    @Override
    protected void setUp() throws Exception {
        super.setUp();

        if (testData == null) {
            testData = new TimedTestData();
            testData.loadData();
        }
    }

    protected void doTimeTest(String methodKey, TestRunner testItem) throws Exception {

        // Runs i = -5..-1 are warm-ups and are not recorded, so 10 measured runs remain.
        long expectedNanos = readTime(methodKey);

        List<Long> successes = new ArrayList<Long>();
        List<Long> failures = new ArrayList<Long>();
        List<Long> allTimes = new ArrayList<Long>();


        /* do the test a number of times; the first 5 runs are warm-up and are not measured */
        for (int i = -5; i < 10; i++) {

            // allow subclasses to do some setup
            testItem.preRun();

            long nanos;
            try {
                long startNanos = System.nanoTime();
                testItem.run();
                nanos = System.nanoTime() - startNanos;
            } finally {
                // postRun runs even when run() throws. In that case the exception propagates and
                // no time is recorded.
                testItem.postRun();
            }

            if (i >= 0) {
                allTimes.add(nanos);
                // 5% tolerance
                if ((expectedNanos != BASE_LINE_VALUE) && (nanos > expectedNanos * 1.05)) {
                    failures.add(nanos);
                } else {
                    successes.add(nanos);
                }
            }
        }

        TimedTestData.TEST_STATE status = TimedTestData.TEST_STATE.SUCCESS;
        // The median is used despite the variable names. An empty list gives 0.
        long failureMean = getMedianTime(failures);
        long successMean = getMedianTime(successes);

        NumberFormat formatter = NumberFormat.getIntegerInstance();

        // the test fails only if no run was within the 5% tolerance of expectedNanos
        if (successes.size() == 0) {
            StringBuilder details = new StringBuilder();
            details.append(methodKey);
            details.append(" - performance slowed down by ");
            details.append(NumberFormat.getPercentInstance().format((double) failureMean / expectedNanos - 1.0));
            details.append(" best=");
            details.append(formatter.format(expectedNanos));
            details.append(" mean=");
            details.append(formatter.format(failureMean));
            details.append(" times: ");

            for (Long t : allTimes) {
                details.append(' ');
                details.append(formatter.format(t));
            }

            status = TimedTestData.TEST_STATE.FAILED;
            testData.writeTime(methodKey, status, successMean, failureMean, allTimes);
            // fail() throws, so the result is written before it and the code after is never
            // reached on failure.
            fail(details.toString());
        }

        // at this point the test has succeeded.

        if (expectedNanos == BASE_LINE_VALUE) {
            System.out.println(methodKey + " - no timing information, established a baseline of " + formatter.format(successMean) + " nanos");
            status = TimedTestData.TEST_STATE.BASELINE;
        } else if ((successes.size() > 5) && (successMean < expectedNanos * .99)) {
            // more than 5 runs succeeded and their median is below 99% of the expected value
            System.out.println(methodKey + " - performance improved by " + NumberFormat.getPercentInstance().format((double) expectedNanos / successMean - 1.0));
            status = TimedTestData.TEST_STATE.IMPROVED;
        }

        testData.writeTime(methodKey, status, successMean, failureMean, allTimes);
    }


    private long getMedianTime( List<Long> times ) {
        // want to use the median value as the logical mean

        if (times.size() == 0)
            return 0;
        
        Collections.sort(times);

        // For an even count this takes the upper middle value. For example, with 4 times the index
        // is 2.
        int medianIdx = times.size() / 2;
        return times.get(medianIdx);
    }


    private long readTime(String key) {
        Long t = testData.getBestTime( key );
        if (t == null) {
            return BASE_LINE_VALUE;
        }

        return t;
    }
}
