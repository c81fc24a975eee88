/*
 * Lines trend records up against a projected time grid that steps by a fixed interval. The
 * abstract base holds the interval, the skip number, a Cursor and a SampleProcessor callback.
 * Cursor keeps the current and previous records and hands every time comparison to DSTTimeline,
 * which holds Calendars for the previous, current and projected times plus the date range. The
 * grid moves by adding calendar fields from Interval, so a whole-day step keeps the same
 * wall-clock time across a daylight saving change. Cursor.initialize must run before
 * setCurrentRecord, and setCurrentRecord must run before any comparison, because curTime is null
 * until then.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.trend.CoreTrendRecord;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public abstract class TrendSampleRule {
    protected static final String TYPE_ACTUAL = "actual";
    protected static final String TYPE_NEAREST = "nearest";
    protected static final String TYPE_CALCULATED = "calculated";
    /**
     * The interval in milliseconds; intervalInUnits holds the same value split into calendar
     * fields.
     */
    protected long myInterval;
    /**
     * The default of 12 only survives until the constructor replaces it with its argument.
     */
    protected short skipNumber = 12;
    protected Interval intervalInUnits;
    protected Cursor cursor = new Cursor();
    protected SampleProcessor processor = null;
    
    protected TrendSampleRule(long interval, short skipNumber, SampleProcessor processor) {
        myInterval = interval;
        this.skipNumber = skipNumber;
        intervalInUnits = new Interval(myInterval);
        this.processor = processor;
    }

    /**
     * The current record's timestamp becomes the timeline's current time, and the record before it
     * supplies the previous time.
     */
    protected static class Cursor {
        private CoreTrendRecord curRecord;
        private CoreTrendRecord prevRecord;
        int currentRecordIndex;  //index of the current record
        int prevRecordIndex;
        private DSTTimeline timeline;
        
        void initialize(long projectedTime, long myInterval, Date startDate, Date endDate) {
            timeline = new DSTTimeline(myInterval, (short)12, projectedTime, startDate, endDate);
            // Only the records are reset; the timeline's previous time is replaced along with the
            // new timeline.
            prevRecord     = null;
            curRecord      = null;
        }
        void setCurrentRecord(CoreTrendRecord record, int index) {
            // The old current record is shifted to previous before being overwritten, so each call
            // moves the pair forward by exactly one record.
            prevRecord = curRecord;
            curRecord = record;
            currentRecordIndex = index;
            //-- set previous and current Times
            timeline.setCurrentTime(curRecord.getTimestamp().getTime());
            // On the first record after initialize there is no previous record, so the new
            // timeline's prevTime stays null; the two proximity checks need at least two records
            // before they can be called.
            if(prevRecord != null)
                timeline.setPreviousTime(prevRecord.getTimestamp().getTime());
        }
        void updateProjectedTime() {
            timeline.updateProjectedTime();
        }
        void setProjectedTimeTo(Calendar cal) {
            timeline.setProjectedTimeTo(cal);
        }
        void updateProjectedTimeFrom(Calendar cal){
            timeline.updateProjectedTimeFrom(cal);
        }
        boolean isAtProjectedTime() {
            return timeline.isAtProjectedTime();
        }
        boolean isBeforeProjectedTime() {
            return timeline.isBeforeProjectedTime();
        }
        boolean isAfterProjectedTime() {
            return timeline.isAfterProjectedTime();
        }
        void fastForwardProjectedTime() {
            timeline.fastForwardProjectedTime();
        }
        long getCurrentTimeMillis() {
            return timeline.getCurrentTimeMillis();
        }
        Calendar getCurrentTime() {
            return timeline.getCurrentTime();
        }
        CoreTrendRecord getPrevRecord() {
            return  prevRecord;
        }
        CoreTrendRecord getCurRecord() {
            return  curRecord;
        }
        //for debugging
        private void printState() {
            System.out.println("Index = "+currentRecordIndex);
            System.out.println("Current time "+ timeline.getCurrentTime());
            System.out.println("Projected time "+timeline.getProjectedTimestamp());
        }
        void incrementProjectedTime() {
            timeline.incrementProjectedTime();
        }
        long fastForwardProjectedTimeForNearest() {
            return timeline.fastForwardProjectedTimeForNearest();
        }
        Date getProjectedTime() {
            return timeline.getProjectedTime();
        }
        long getProjectedTimeMillis() {
            return timeline.getProjectedTimeMillis();
        }
        boolean isProjectedTimeInCloseProximityOfTwoSamples(){
            return timeline.isProjectedTimeInCloseProximityOfTwoSamples();
        }
        boolean isPreviousSampleCloserToProjectedTime() {
            return timeline.isPrevTimeCloserToProjectedTime();
        }
        boolean isInRange() {
            return timeline.isInRange();
        }
    }

    //splits an interval into days, hours, minutes and seconds; sub-second parts are dropped
    protected static class Interval {
    	int days;
    	int hours;
    	int minutes;
    	int seconds;

    	/**
    	 * For example, 90061500 ms gives 1 day, 1 hour, 1 minute and 1 second, and the 500 ms left
    	 * over is dropped.
    	 */
    	public Interval(long timeInMillis) {
    		days = (int)(timeInMillis / 86400000L);
    		// Each unit's share is subtracted before the next smaller unit is taken, so every
    		// field holds only its remainder.
    		timeInMillis -= days * 86400000L;
    		hours = (int)(timeInMillis / 3600000L);
    		timeInMillis -= hours * 3600000L;
    		minutes = (int)(timeInMillis / 60000L);
    		timeInMillis -= minutes * 60000L;
    		seconds = (int)timeInMillis / 1000;  //do not care about millis
    	}
    }

    static class DSTTimeline {
        private Interval interval;
        private long intervalInMillis;
        private short skipNumber=12;
        private Calendar prevTime;
        private Calendar curTime;
        private Calendar projectedTime;
        private Date startDate, endDate;

        public DSTTimeline(long interval, short skipNumber, long projectedTimeInMillis, Date startDate, Date endDate) {
            intervalInMillis = interval;
            this.interval = new Interval(interval);
            this.skipNumber = skipNumber;
            // Calendar.getInstance uses the JVM's default time zone, so daylight saving shifts
            // follow that zone.
            projectedTime = Calendar.getInstance();
            projectedTime.setTimeInMillis(projectedTimeInMillis);
            this.startDate = startDate;
            this.endDate = endDate;
        }
       
        void setCurrentTime(long time) {
            // The Calendar is created once and then reused, so callers holding the value from
            // getCurrentTime see later updates.
            if(curTime == null) {
                curTime = Calendar.getInstance();
            }
            curTime.setTimeInMillis(time);
        }
        Calendar getCurrentTime() {
            return curTime;
        }
        long getCurrentTimeMillis() {
            return curTime.getTimeInMillis();
        }

        void setPreviousTime(long time) {
            if(prevTime == null) {
                prevTime = Calendar.getInstance();
            }
            prevTime.setTimeInMillis(time);
        }
        
        /**
         * Re-anchors the grid at the current sample, then places it one interval after that
         * sample.
         */
        void updateProjectedTime() {
            projectedTime.setTime(curTime.getTime());
            incrementProjectedTime();
        }

        void updateProjectedTimeFrom(Calendar cal){
        	projectedTime.setTime(cal.getTime());
            incrementProjectedTime();
        }
        
        void setProjectedTimeTo(Calendar cal) {
            projectedTime.setTime(cal.getTime());
        }

        /**
         * Calendar.compareTo compares only the millisecond instants, so this is true only on an
         * exact match.
         */
        boolean isAtProjectedTime() {
            int diff = curTime.compareTo(projectedTime);
            return (diff == 0);
        }
        
        boolean isBeforeProjectedTime() {
            return curTime.before(projectedTime);
        }

        boolean isAfterProjectedTime() {
            return curTime.after(projectedTime);
        }

        /**
         * With projected at 10:00, a 15-minute interval and current at 10:40, this steps to 10:15,
         * 10:30 and 10:45 and then stops, leaving the projected time at or after the current time.
         */
        void fastForwardProjectedTime() {
            while(projectedTime.before(curTime))
                incrementProjectedTime();
        }
        
        //Daylight Saving aware
        void incrementProjectedTime() {
            // Adding DAY_OF_MONTH keeps the local clock time, so a one-day step across a
            // spring-forward day spans 23 real hours. The hour, minute and second adds move by
            // elapsed time instead.
            projectedTime.add(Calendar.DAY_OF_MONTH, interval.days);
            projectedTime.add(Calendar.HOUR, interval.hours);
            projectedTime.add(Calendar.MINUTE, interval.minutes);
            projectedTime.add(Calendar.SECOND, interval.seconds);
        }

        /**
         * Steps the grid until it lies within one interval of the current sample, but stops once
         * it passes the end date so a sample far beyond the range cannot drive it on without
         * bound, and at once when the interval truncates to zero seconds and cannot advance it.
         */
        long fastForwardProjectedTimeForNearest() {
            // With projected at 10:00, a 15-minute interval and current at 10:40, the gaps are 40
            // and then 25 minutes, so it steps twice and stops at 10:30, which is within 10
            // minutes of the sample.
            while(getAbsDiff(projectedTime,curTime) > intervalInMillis) {
                if(projectedTime.getTime().after(endDate) || intervalInMillis < 1000)
                    break;
                incrementProjectedTime();
            }
            return projectedTime.getTimeInMillis();
        }

        Date getProjectedTime() {
            return new Date(projectedTime.getTimeInMillis());
        }
        Timestamp getProjectedTimestamp() {
            return new Timestamp(projectedTime.getTimeInMillis());
        }
        long getProjectedTimeMillis() {
            return projectedTime.getTimeInMillis();
        }
        
        /**
         * True when either neighbouring sample lies within one interval of the projected time,
         * whether before it or after it.
         */
        boolean isProjectedTimeInCloseProximityOfTwoSamples(){
            long leftMargin = getAbsDiff(projectedTime, prevTime);
            long rightMargin = getAbsDiff(curTime, projectedTime);
            if(leftMargin >  intervalInMillis && rightMargin > intervalInMillis)
                return false;
            else
                return true;
        }
        
        boolean isPrevTimeCloserToProjectedTime() {
            long leftMargin = getAbsDiff(projectedTime, prevTime);
            long rightMargin = getAbsDiff(curTime, projectedTime);
            // A tie counts as the current sample being closer, because the comparison is strict.
            return leftMargin < rightMargin;
        }

        private long getAbsDiff(Calendar date1, Calendar date2) {
            return Math.abs(date1.getTimeInMillis() - date2.getTimeInMillis());
        }

        boolean isInRange() {
           // Both bounds are exclusive, so a sample stamped exactly at startDate or at endDate
           // counts as out of range.
           return (startDate.before(curTime.getTime())) && (endDate.after(curTime.getTime()));
        }
    }

    /**
     * Callback that the rule hands each record to, along with a string payload.
     */
    public interface SampleProcessor {
        public void doWork(CoreTrendRecord record, String data);
    }
}
