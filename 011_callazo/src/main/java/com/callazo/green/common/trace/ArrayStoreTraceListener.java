/*
 * Keeps the latest trace messages in two fixed-size ring buffers, one for errors and one for info,
 * and reads them back as text. handleTrace routes each event by its error flag to error() or
 * info(). These write the timestamp, source class name and message into three parallel arrays at
 * the buffer's write index, then advance the index with wraparound. getMessages walks backwards
 * from that index to return the newest entries first. Each buffer's source array is its lock, so
 * reads and writes that lock it do not interleave.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJTrace;

import java.util.Date;

public class ArrayStoreTraceListener implements CJTrace.Listener {
    public static final int MESSAGE_TYPE_DEBUG_ALL = 0;
    public static final int MESSAGE_TYPE_DEBUG_INFO = 1;
    public static final int MESSAGE_TYPE_DEBUG_ERROR = 2;

    /**
     * Slot k of the three error arrays together forms one entry; errorIndex is the next slot to
     * overwrite, always in 0..length-1.
     */
    protected String[] errorSources;
    protected String[] errorMessages;
    protected Date[] errorTimestamps;
    protected int errorIndex;

    protected String[] infoSources;
    protected String[] infoMessages;
    protected Date[] infoTimestamps;
    protected int infoIndex;

    public ArrayStoreTraceListener(int errorSize, int infoSize) {
        errorSources = new String[errorSize];
        errorMessages = new String[errorSize];
        errorTimestamps = new Date[errorSize];
        errorIndex = 0;

        infoSources = new String[infoSize];
        infoMessages = new String[infoSize];
        infoTimestamps = new Date[infoSize];
        infoIndex = 0;
    }

    /**
     * Returns up to count entries newest first, each as timestamp|source|message, with count
     * capped at the buffer size. An unknown type gives null. If fewer entries were stored, the
     * loop stops at the first empty slot and the remaining result slots stay null.
     */
    public String[] getMessages(int type, int count) {
        String[] result = null;

        switch (type) {
        case MESSAGE_TYPE_DEBUG_ALL:
            result = new String[1];
            result[0] = "That's too hard - whine, whine, whine";
            break;
        case MESSAGE_TYPE_DEBUG_INFO:
            if (count > infoSources.length) {
                count= infoSources.length;
            }
            result = new String[count];
            synchronized (infoSources) {
                int j;
                for (int i=0; i<count; i++) {
                    // With size 4 and infoIndex 1, i=0 reads slot 0 and i=1 reads -1+4=3. Since
                    // count never exceeds the length, adding the length once is enough.
                    j = infoIndex-1-i;
                    if (j<0) j+=infoSources.length;
                    if (infoSources[j] == null) break;   // buffer is empty-ish
                    result[i] = infoTimestamps[j]+"|"+infoSources[j]+"|"+infoMessages[j];
                }
            }
            break;
        case MESSAGE_TYPE_DEBUG_ERROR:
            if (count > errorSources.length) {
                count= errorSources.length;
            }
            result = new String[count];
            synchronized (errorSources) {
                int j;
                for (int i=0; i<count; i++) {
                    j = errorIndex-1-i;
                    if (j<0) j+=errorSources.length;
                    if (errorSources[j] == null) break;   // buffer is empty-ish
                    result[i] = errorTimestamps[j]+"|"+errorSources[j]+"|"+errorMessages[j];
                }
            }
            break;
        }

        return result;
    }

    public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t) {
        if (isError)
            error(time, traceFor.getClassName(), msg, t);
        else
            info(time, traceFor.getClassName(), msg, t);
    }

    protected void info(Date timestamp, String source, String message, Throwable t) {
        synchronized (infoSources) {
            infoTimestamps[infoIndex] = timestamp;
            infoSources[infoIndex] = source;
            infoMessages[infoIndex] = message;

            // Wrapping to zero makes a full buffer overwrite its oldest entry next.
            if (++infoIndex >= infoSources.length) {
                infoIndex = 0;
            }
        }
    }

    protected void error(Date timestamp, String source, String message, Throwable t) {
        synchronized (errorSources) {
            errorTimestamps[errorIndex] = timestamp;
            errorSources[errorIndex] = source;
            errorMessages[errorIndex] = message;

            if (++errorIndex >= errorSources.length) {
                errorIndex = 0;
            }
        }
    }
}
