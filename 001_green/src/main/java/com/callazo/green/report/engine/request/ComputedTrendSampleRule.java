package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * This class implements a trend interpolation based on the three potential outcomes of trend sample data.
 * It contains the same interface as its parent class.
 * Each branch is based on the three outcomes of the interval synchronization process
 * (as well as the presence of sample data)
 */
public class ComputedTrendSampleRule extends TrendSampleRule {

    private Interpolator interpolator = new Interpolator();

    /**
     * skipNumber multiplies the interval to give the widest gap allowed between two samples for
     * interpolation.
     */
    protected ComputedTrendSampleRule(long interval, short skipNumber, SampleProcessor callback) {
        super(interval, skipNumber, callback);
    }

    /**
     * Entry point for executing the trend interpolation logic
     *
     * @param list       List of trend records containing the raw LiveTrend data
     * @param backBookend - bookend record before the first sample, may be null
     * @param startDate  - requested time or start time of trend series
     */
    public void interpolateSamplesWithInterval(final List<CoreTrendRecord> list, CoreTrendRecord backBookend, Timestamp startDate) {
        // list must be non-empty. Its last timestamp bounds the series.
        int size = list.size();
        Date endDate = list.get(size - 1).getTimestamp();
        cursor.initialize(startDate.getTime(), myInterval, new Date(startDate.getTime()), endDate);

        for (int i = 0; i < size; i++) {
            CoreTrendRecord curRecord = list.get(i);
            cursor.setCurrentRecord(curRecord, i);
            if (i == 0) {
                processFirstRecord(backBookend);
            } else {
                if (cursor.isAtProjectedTime()) {
                    processor.doWork(curRecord, "actual");
                    cursor.updateProjectedTime();
                } else if (cursor.isBeforeProjectedTime()) {
                    // A record earlier than the projected time only becomes the current record. No
                    // output is produced for it.
                    cursor.setCurrentRecord(curRecord, i);
                } else if (cursor.isAfterProjectedTime()) {
                    // Records after the projected time first emit interpolated samples for every
                    // missed slot. The real record is output only if it then lands exactly on a
                    // slot.
                    fillInFakeRecords();
                    if (cursor.isAtProjectedTime()) {
                        processor.doWork(curRecord, "actual");
                        cursor.updateProjectedTime();
                    }
                }
            }
        }
    }
    /**
     * This method is responsible for filling in missing trend records that need to be interpolated
     * in order to fill out the trend series. It does this by testing for missing samples
     * (if the current local time is after the projected time)
     */
    private void fillInFakeRecords() {
        Calendar nextFakeRecordTime = Calendar.getInstance();
        nextFakeRecordTime.setTime(cursor.getProjectedTime());
        // One sample is emitted for each slot strictly before the current record. Gaps over the
        // skip limit yield null and emit nothing, but the slot still advances.
        while (nextFakeRecordTime.before(cursor.getCurrentTime())) {
            interpolator.feed(cursor.getPrevRecord(), cursor.getCurRecord(), nextFakeRecordTime.getTimeInMillis());
            CoreTrendRecord fakeRecord = interpolator.interpolateTrendSample();
            if (fakeRecord != null) {
                processor.doWork(fakeRecord, "calculated");
            }
            incrementCalendar(nextFakeRecordTime);
        }
        // Leaves the projected time at the first slot at or after the current record.
        cursor.setProjectedTimeTo(nextFakeRecordTime);
    }
    /**
     * This method increments the calendar projected time based on the sample interval with the real number
     * of days, hours, minutes, and seconds
     * @param cal - calendar we need to increment
     */
    private void incrementCalendar(Calendar cal) {
        // Calendar arithmetic follows local time. A one-day interval stays at the same wall time
        // across a DST change instead of adding a fixed 86400 s.
        cal.add(Calendar.DATE, intervalInUnits.days);
        cal.add(Calendar.HOUR, intervalInUnits.hours);
        cal.add(Calendar.MINUTE, intervalInUnits.minutes);
        cal.add(Calendar.SECOND, intervalInUnits.seconds);
    }

    private void processFirstRecord(CoreTrendRecord frontBookend) {
        // frontBookend may be null
        if (cursor.isAtProjectedTime()) {
            // Unlike later records, the projected time advances before doWork is called here.
            cursor.updateProjectedTime();
            processor.doWork(cursor.getCurRecord(), "actual");
        } else {
            // Without a front bookend, simply jump ahead
            if (frontBookend == null) {
                cursor.fastForwardProjectedTime();
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTime(frontBookend.getTimestamp());
                cursor.updateProjectedTimeFrom(cal);
                // A projection derived from the bookend makes the first record count as
                // "calculated", not "actual".
                processor.doWork(cursor.getCurRecord(), "calculated");
            }
        }
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    /**
     * This interpolator will generate the fake trend information from surrounding real trends
     */
    protected class Interpolator {
        private CoreTrendRecord sample1;
        private CoreTrendRecord sample2;
        private long projectedTime;

        public void feed(CoreTrendRecord sample1, CoreTrendRecord sample2, long projectedTime) {
            this.sample1 = sample1;
            this.sample2 = sample2;
            this.projectedTime = projectedTime;
        }

        // returns null when the samples are too far apart to interpolate
        protected CoreTrendRecord interpolateTrendSample() {
            long time1 = getFirstSampleTime();
            long time2 = getSecondSampleTime();

            if (areSamplesTooFarApart(time1, time2)) {
                return null;
            }

            if (doesFirstSampleMatch()) {
                return sample1;
            } else if (doesSecondSampleMatch()) {
                return sample2;
            } else {
                CoreTrendRecord fakeRecord = new CoreTrendRecord();
                // Value type 2 on both samples is interpolated linearly. Any other type repeats
                // the earlier sample's raw value as a step.
                if (areBothTrendsDigital()) {
                    interpolateDigitalValue(time1, time2, fakeRecord);
                } else {
                    setRawValue(fakeRecord);
                }
                fakeRecord.setTimestamp(new Date(projectedTime));
                return fakeRecord;
            }
        }

        private void setRawValue(CoreTrendRecord fakeRecord) {
            fakeRecord.setRawValue(sample1.getValueType(), sample1.getRawValue());
        }

        private void interpolateDigitalValue(long firstSampleTime, long secondSampleTime, CoreTrendRecord fakeRecord) {
            float projectedValue;
            float value1 = sample1.getValueAsReal();
            float value2 = sample2.getValueAsReal();
            // Slope is per millisecond. For example, 10 to 20 over 60000 ms gives about 0.000167
            // per ms.
            float slope = (value2 - value1) / (secondSampleTime - firstSampleTime);

            projectedValue = interpolateValue(firstSampleTime, slope, value2, value1);
            fakeRecord.setValueAsReal(projectedValue);
        }

        private long getSecondSampleTime() {
            return sample2.getTimestamp().getTime();
        }

        private long getFirstSampleTime() {
            return sample1.getTimestamp().getTime();
        }

        private boolean areSamplesTooFarApart(long firstSampleTime, long secondSampleTime) {
            // Example: an interval of 60000 ms with skipNumber 3 rejects gaps over 180000 ms.
            if (secondSampleTime - firstSampleTime > myInterval * skipNumber) {
                return true;
            }
            return false;
        }

        private boolean doesFirstSampleMatch() {
            return projectedTime == getFirstSampleTime();
        }

        private boolean doesSecondSampleMatch() {
            return projectedTime == getSecondSampleTime();
        }

        private boolean areBothTrendsDigital() {
            return sample1.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL && sample2.getValueType() == CoreTrendRecord.DATUM_TYPE_REAL;
        }

        private float interpolateValue(long prevTime, float slope, float curValue, float prevValue) {
            //		 ( cur - prev )
            // Y = -------------  (X - prevX) + prevY, where Y is the newly created real number, and X is the desired time
            //	    ( curX )     - (  prevX )

            float fValue;
            long fTime = projectedTime - prevTime;

            // With zero slope both values are equal, so curValue equals prevValue.
            if (slope == 0) {
                fValue = curValue;
            } else {
                fValue = slope * fTime + prevValue;
            }
            return fValue;
        }
    }
}
