/*
 * Holds the rows shown by the tracer list and keeps them within the maximum from TracerSettings,
 * inserting each batch at the top or bottom as the settings say and firing the matching Swing list
 * events. Batches come from the frame's updater on the event thread. TraceInfo is the per-row
 * record, and its text serves both for saving messages to a file and for an expandable stack
 * trace.
 */
package com.callazo.green.common.trace;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A List Model that keeps lasts n entries. Flushes oldest entries when more entries are added.
 * All access should be from a Swing thread.
 */
class TracerListModel extends AbstractListModel {
    private final TracerSettings settings;
    private final List list = new ArrayList();

    TracerListModel(TracerSettings settings) {
        this.settings = settings;
    }

    public int getSize() {
        return list.size();
    }

    public Object getElementAt(int index) {
        return list.get(index);
    }

    public TraceInfo get(int idx) {
        return (TraceInfo) list.get(idx);
    }

    public void remove(int idx) {
        list.remove(idx);
        fireIntervalRemoved(this, idx, idx);
    }

    public void clear() {
        int oldSize = list.size();
        list.clear();
        fireIntervalRemoved(this, 0, oldSize);
    }

    /**
     * Adds all elements to the list, flushing out oldest elements if number of elements exceeds maximum
     *
     * @param l list to be added to list
     */
    public void addAll(List l) {
        if (settings.isAddedToTop())
            addAllTop(l);
        else
            addAllBottom(l);
    }

    private void addAllTop(List l) {
        // Batches arrive oldest first, so they are reversed in the caller's own list to put the
        // newest entry at row 0: a batch [a, b, c] is inserted as c, b, a.
        if (l.size() > 1)
            Collections.reverse(l);
        list.addAll(0, l);
        // The event index is inclusive, so the reported interval ends at the last inserted row.
        // The end index of the removal events below is also inclusive.
        if (l.size() > 0)
            fireIntervalAdded(this, 0, l.size() - 1);

        int size = list.size();
        int max = settings.getMaximumNumberOfElements();
        // Trims from the end, which holds the oldest rows in this mode: with max 500 and 510 rows,
        // rows 500 to 509 are removed.
        if (size > max) {
            list.subList(max, size).clear();
            fireIntervalRemoved(this, max, size - 1);
        }
    }

    private void addAllBottom(List l) {
        int oldSize = list.size();
        list.addAll(l);
        int size = list.size();
        fireIntervalAdded(this, oldSize, size - 1);

        int max = settings.getMaximumNumberOfElements();
        // Trims from the front, where the oldest rows are in this mode: 510 rows with max 500 give
        // diff 10, removing rows 0 to 9.
        if (size > max) {
            int diff = size - max;
            list.subList(0, diff).clear();
            fireIntervalRemoved(this, 0, diff - 1);
        }
    }

    public void saveStatements(String filePathAndName) throws IOException {
        // Any existing content of the file is replaced; each row is written through its toString,
        // so rows with a stack trace span several lines.
        FileWriter fileWriter = new FileWriter(new File(filePathAndName));
        PrintWriter outWriter = new PrintWriter(fileWriter);
        for (int index = 0; index < getSize(); index++) {
            TraceInfo info = (TraceInfo) list.get(index);
            outWriter.println(info);
        }
        outWriter.close();
    }

    public void toggleExceptionShown(int idx) {
        TraceInfo info = (TraceInfo) list.get(idx);
        // Rows without a stack trace have nothing to expand, so they fire no change event.
        if (info.exceptionTrace != null) {
            info.isExpanded = !info.isExpanded;
            fireContentsChanged(this, idx, idx);
        }
    }

    public static final class TraceInfo {
        private final CJTrace trace;
        private final String className;

        public final Date time;
        public final String descMsg;
        public final boolean isError;

        /**
         * Set only when a Throwable was given; null means the row cannot expand and toString
         * leaves out the STACK TRACE part.
         */
        public String exceptionTrace;
        public boolean isExpanded;
        /**
         * Each entry keeps its own formatter, which formats time as hours, minutes, seconds then
         * day, month and two-digit year.
         */
        private DateFormat df = new java.text.SimpleDateFormat("HH:mm:ss dd/MM/yy");

        public TraceInfo(CJTrace traceFor, Date date, String msg, Throwable t, boolean error) {
            this.trace = traceFor;
            this.time = date;
            this.descMsg = msg;
            this.isError = error;
            if (t != null)
                exceptionTrace = CJIO.traceToString(t);
            String classFQName = traceFor.getClassName();
            int indexOfLastDot = classFQName.lastIndexOf('.');
            // Class name without its package: a.b.Foo gives Foo, and a name with no dot is kept
            // whole.
            this.className = (indexOfLastDot == -1) ? classFQName : classFQName.substring(indexOfLastDot + 1);
        }

        public String getClassFQName() {
            return trace.getClassName();
        }

        public String getClassName() {
            return className;
        }

        public Color getColor() {
            return trace.getColor();
        }

        public CJTrace getTrace() {
            return trace;
        }

        public String toString() {
            return df.format(time) + ": "
                    + trace.getClassName() + ": " + descMsg
                    + (exceptionTrace == null ? "" : "\r\nSTACK TRACE: " + exceptionTrace);
        }

    }
}
