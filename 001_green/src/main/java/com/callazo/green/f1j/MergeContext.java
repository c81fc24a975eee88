/*
 * Merges several two-column time and value ranges into one time-aligned table written directly
 * below a header row, then names the result. The constructor reads the header, the target name, a
 * tolerance and the source ranges, and turns each source row into a TimeValueEntry tagged with the
 * index of its range. sendData clears the cells the name covered before on the destination sheet,
 * sorts all entries by time and passes them to copyData. copyData lays out one output row per time
 * window and assigns the name over the filled block. numMergedRows holds the row count of the last
 * successful copy.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.f1j.addin.FuncContext;
import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

class MergeContext extends AbstractAddinContext {
    private static final CJTrace trace = new CJTrace(MergeContext.class);

    /**
     * A single row directly below the header with the same columns; copyData uses its sheet, first
     * row and first column as the write origin.
     */
    private RangeObject dest = null;
    public int numMergedRows = 0;
    private RangeObject header = null;
    private String newName = null;
    /**
     * Tolerance in the same units as the entry times; entries within acc of a row's first time
     * share that row. The constructor truncates the argument, so 1500.7 becomes 1500, and leaves 0
     * when the argument is not a number.
     */
    private long acc = 0;
    /**
     * Source ranges in argument order; the index of a range here is the rangeNumber of its entries
     * and selects output column rangeNumber + 1.
     */
    private List ranges = new ArrayList();
    private List tvEntries = new ArrayList();

    public MergeContext(FuncContext fc) {
        // Argument layout: 0 is the header range, 1 the destination name, 2 the tolerance, and 3
        // onward the source ranges.
        int numArgs = fc.getArgumentCount();
        header = new RangeObject(fc.getArgument(0));
        dest = new RangeObject(header.getSheet(), header.getRow2() + 1,
                header.getCol1(), header.getRow2() + 1,
                header.getCol2());
        newName = getText(fc.getArgument(1));
        associatedAddin = "WMERGE";
        descriptor = "with destination range named " + newName;
        if (fc.getArgument(2).isNumber()) {
            acc = (int) fc.getArgument(2).getNumber();
        }
        try {
            for (int i = 3; i < numArgs; i++) {
                ranges.add(i - 3, new RangeObject(fc.getArgument(i)));
                addToList((RangeObject)ranges.get(i-3), tvEntries, i - 3);
            }
        } catch (Exception ex) {
            trace.error( "constructor failed :" + ex.toString());
            ReportingManager.addErrorMessage("WMERGE function call " + descriptor + " failed " +
                            ": " + ex.toString(), getBook());
            // On any failure the partly built entry list is discarded, so sendData writes no data
            // rows.
            tvEntries = new ArrayList();
        }
    }

    public Book getBook() {
        return dest.getSheet().getBook();
    }

    public boolean sendData() {
        boolean success = true;
        // Reset first so that a failed copy reports zero rows; copyData sets this only after the
        // name is assigned.
        numMergedRows = 0;
        try {
            if (newName != null) {
                RangeObject.clearNamedRange(dest, newName);
            }
        } catch (Exception cnrex ) {
            //RangeObject.clearNamedRange() is supposed to quietly fail if the named
            //range does not exist.
        }
        try {
            // Collections.sort is stable, so entries with equal times keep insertion order: lower
            // range numbers first, then source row order.
            Collections.sort(tvEntries, new tveComparator());
            copyData(tvEntries);
        } catch (F1Exception f1jex) {
            trace.error( "sendData():" + f1jex.toString());
            ReportingManager.addErrorMessage("WMERGE function call " + descriptor + " failed " +
                            ": cannot copy data to destination", getBook());
            success = false;
        } catch (CoreDataSession.ZombieException zex) {
            // Passed on to the caller rather than turned into a failed-call message; a CJException
            // from copyData, caught next, has already had its message reported, and success stays
            // true for it.
            throw zex;
        } catch (CJException cjex) {
        } catch (Exception ex) {
            trace.error( "sendData():" + ex.toString());
            ReportingManager.addErrorMessage("WMERGE function call " + descriptor + " failed " +
                            ": " + ex.toString(), getBook());
            success = false;
        }
        return success;
    }

    /**
     * Reads every row of the range, taking the first column as a spreadsheet time converted to a
     * long by ReportingTimeUtils and the column to its right as the value; any further columns are
     * ignored.
     */
    private void addToList(final RangeObject range, List list, int rangeNumber) {
        Sheet sheet = range.getSheet();
        int startRow = range.getRow1(), startCol = range.getCol1(), endRow = range.getRow2();
        for (int i = startRow; i <= endRow; i++) {
            long millis = ReportingTimeUtils.convertTimeToDate(sheet.getNumber(i, startCol));
            TimeValueEntry tve = new TimeValueEntry(millis,
                    sheet.getNumber(i, startCol + 1), rangeNumber);
            list.add(tve);
        }
    }

    /**
     * Opens a new output row whenever an entry's time passes the current row's first time plus
     * acc; otherwise the entry fills its range's column unless that column already holds a value.
     * With acc 1000 and times 0 (range 0), 500 (range 1), 800 (range 0) and 1500 (range 1), row
     * one gets range 0 from 0 and range 1 from 500. The 800 entry is dropped because column 1 is
     * taken, and row two starts at 1500.
     */
    private void copyData(List entries)
            throws F1Exception, CJException {
        Sheet    dSheet               = dest.getSheet();
        int dStartRow           = dest.getRow1();
        int dStartCol           = dest.getCol1();
        // Starts one above the first destination row because each new row increments it before
        // writing.
        int dCurrRow            = dStartRow - 1;
        int maxRows             = 0;
        int maxCols             = ranges.size() + 1; // constraint: this is assumed to be the width of the header row
        long current            = Long.MIN_VALUE;
        // Maps rangeNumber to the value already written in the current output row; it is cleared
        // whenever a row opens.
        Hashtable currentRow    = new Hashtable();

        Iterator iter = entries.iterator();

        // populate a hashtable of cells -- to track the current row that we're dumping data into
        // if we enter data into a "matching" row (a time w/i "acc" of the last record),
        // then we will only enter data where there is none. To back up this assumption that we
        // are not overwriting data, we insert the data into a hashtable and check if that key
        // is already "in use"
        while (iter.hasNext()) {
            final TimeValueEntry tve = (TimeValueEntry) iter.next();
            if (tve.time > current + acc ) {
                // if the time read > (current - previous to current) + acceptability,
                // we're going into a new row
                currentRow.clear();
                dCurrRow++;
                maxRows++;
                // The time column gets the row's first entry time converted back to a spreadsheet
                // number and written as text.
                dSheet.setEntry(dCurrRow, dStartCol,
                        Double.toString(ReportingTimeUtils.convertDateToTime(tve.time)));
                dSheet.setEntry(dCurrRow, dStartCol + tve.rangeNumber + 1,
                        Double.toString(tve.value));
                currentRow.put( new Integer(tve.rangeNumber), new Double(tve.value) );
                // current anchors the window at the row's first time, not its latest, so a row
                // spans at most acc from its start.
                current = tve.time;
            } else {
                // Because entries are sorted, any entry reaching here lies between current and
                // current + acc, so this test holds for it.
                if (tve.time > current - 1 &&
                        tve.time <= current + acc + 1) {
                    // if we've made it here, we're entering data w/in the same row.
                    // An exception is thrown when the cell has no data yet, and the
                    // catch block then enters the value.
                    try {
                        Double oldEntry = (Double)currentRow.get( new Integer(tve.rangeNumber));
                        if (oldEntry == null)
                            throw new Exception();
                    } catch (Exception ex) {
                        dSheet.setEntry(dCurrRow, dStartCol + tve.rangeNumber + 1,
                                Double.toString(tve.value));
                        currentRow.put( new Integer(tve.rangeNumber), new Double(tve.value) );
                    }
                }
            }
        }
        try {
            // Names the block at the destination origin that is maxRows tall and maxCols wide,
            // with column labels from getColumnHeaders.
            AddinBase.assignAbsoluteRangeToName(newName, dSheet,
                    dStartRow, dStartCol, maxRows, maxCols, getColumnHeaders());
        }
        catch (F1Exception ex){
        // The rejected name is taken as the message text before its first colon.
        String badName = ex.getMessage().substring(0, ex.getMessage().indexOf(":"));
            trace.error( "copyData(): " + ex.toString());
            ReportingManager.addErrorMessage(this.getAddinName() + " function call " + descriptor + " " +
                    "failed : cannot use \"" + badName + "\" for defined name",getBook());
            throw new CJException(ex.toString());
        }
        numMergedRows = maxRows;
    }
    
    /**
     * Builds one label per header column from newName, an underscore and the header cell text; the
     * name Merged with headers Time and Flow gives Merged_Time and Merged_Flow.
     */
    private String[] getColumnHeaders( ) {
        String[] colHeaders = new String[header.getColCount()];
        for (int i = 0; i < header.getColCount(); i++) {
            colHeaders[i] = newName + "_" +
                    header.getSheet().getText(header.getRow1(), header.getCol1() + i);
        }
        return colHeaders;
    }

    //---------------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------------

    public class TimeValueEntry {
        /**
         * time is the value from ReportingTimeUtils.convertTimeToDate, value is the number beside
         * it, and rangeNumber is the zero-based source range index, that is, the argument index
         * minus 3.
         */
        public long time;
        public double value;
        public int rangeNumber;

        public TimeValueEntry(long time, double value, int rangeNumber) {
            this.time = time;
            this.value = value;
            this.rangeNumber = rangeNumber;
        }
    }


    /**
     * Orders entries by ascending time only; range number and value are not compared.
     */
    public class tveComparator implements  Comparator {
        public int compare(Object o1, Object o2) {
            return  Long.compare(((TimeValueEntry) o1).time, ((TimeValueEntry) o2).time);
        }
    }
}
