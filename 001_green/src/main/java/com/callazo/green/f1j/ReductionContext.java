/*
 * Copies the non-blank rows of a source range into a block written directly under a definition
 * range, then names that block. The constructor snapshots the text of each source row that has a
 * non-empty cell and remembers that row's index. sendData clears the name's previous cells and
 * writes the snapshot text row after row. It then copies each original source row over its output
 * row with copyRange, and assigns the target name to a block as tall as the rows written and as
 * wide as the source.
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

class ReductionContext extends AbstractAddinContext {
    private static final CJTrace trace = new CJTrace(ReductionContext.class);

    private RangeObject source = null;
    private RangeObject dest = null;
    /**
     * Sets the destination columns; when it is a range, its top-left corner is also passed on when
     * naming.
     */
    private RangeObject definition = null;
    private String targetName = null;
    /**
     * One list of cell texts per non-blank source row, in source order; srcRows holds the matching
     * sheet row index at the same position.
     */
    private ArrayList rows = null;
    private ArrayList srcRows = null;

    public ReductionContext(FuncContext fc) {
        source = new RangeObject(fc.getArgument(0));
        definition = new RangeObject(fc.getArgument(1));
        dest = new RangeObject(definition.getSheet(), definition.getRow2() + 1,
                definition.getCol1(), definition.getRow2() + 1,
                definition.getCol2());
        targetName = getText(fc.getArgument(2));
        /*
            Identify the contents of the range which will be copied
            during sendData(). Parse the input/source range on a
            row-by-row basis; use getText() to obtain a list of
            the strings in each row.
        */
        rows = new ArrayList();
        srcRows = new ArrayList();
        // Blank source rows are dropped, so the output is compacted: rows 5, 6 and 7 with row 6
        // empty give two output rows taken from rows 5 and 7.
        for (int row = source.getRow1(); row <= source.getRow2(); row++) {
            if (!isEmpty(source.getSheet(),
                    row, source.getCol1(),
                    row, source.getCol2())) {
                ArrayList cols = new ArrayList();
                for (int col = source.getCol1(); col <= source.getCol2(); col++) {
                    cols.add(source.getSheet().getText(row, col));
                }
                rows.add(cols);
                srcRows.add(new Integer(row));
            }
        }
        associatedAddin = "WREDUCEROW";
        descriptor = " with destination range named " + targetName;
    }

    public boolean sendData() {
        boolean retVal = true;

        // A single-cell or unreadable source is refused before any cell is touched.
        if (!source.isRange()) {
            return false;
        }
        try {
            if (targetName != null) {
                RangeObject.clearNamedRange(dest, targetName);
            }
            // Output starts on the row just below the definition and moves down one row per
            // snapshot entry.
            int currentDestRow = dest.getRow1();
            short flags = 4;
            for (int row = 0; row < rows.size(); row++) {
                ArrayList rowCols = (ArrayList) rows.get(row);

                // write the current set of literals overtop each row of input/source
                int srcCol = 0;
                // The destination width comes from the definition range. If it is wider than the
                // source, only the source's columns are written.
                for (int col = dest.getCol1(); col <= dest.getCol2() && srcCol < rowCols.size(); col++) {
                    String newValue = (String) rowCols.get(srcCol);
                    dest.getSheet().setEntry(currentDestRow, col, newValue);
                    srcCol++;
                }

                // after copying in any new literals, copy source row settings directly to the ouput for each line of output
                int srcRow = ((Integer) srcRows.get(row)).intValue();
                // The destination rectangle spans the definition's columns and the source
                // rectangle spans the source's own columns; flags is passed to copyRange
                // unchanged.
                dest.getSheet().copyRange(currentDestRow, dest.getCol1(), currentDestRow, dest.getCol2(),
                        source.getSheet(), srcRow, source.getCol1(),
                        srcRow, source.getCol2(), flags);
                currentDestRow++;
            }

            // name the output range
            try {
                // The number of rows actually written, which is zero when every source row was
                // blank.
                int destHeight = currentDestRow - dest.getRow1();
                // definition is never null here because the constructor always builds it, so only
                // isRange decides the branch.
                if (definition != null && definition.isRange()) {
                    AddinBase.assignAbsoluteRangeToName(targetName, dest.getSheet(),
                            dest.getRow1(), dest.getCol1(),
                            destHeight, source.getColCount(),
                            definition.getRow1(), definition.getCol1());
                } else if (targetName != null) {
                    AddinBase.assignAbsoluteRangeToName(targetName, dest.getSheet(),
                            dest.getRow1(), dest.getCol1(),
                            destHeight, source.getColCount());
                }
            }
            catch (F1Exception ex){
            // The rejected name is the message text before the first colon.
            String badName = ex.getMessage().substring(0, ex.getMessage().indexOf(":"));
                trace.error( "sendData(): " + ex.toString());
                ReportingManager.addErrorMessage(this.getAddinName() + " function call " + descriptor + " " +
                        "failed : cannot use \"" + badName + "\" for defined name",getBook());
                // Raised as CJException so the outer handler skips the generic copy-failure
                // message, and retVal stays true in that case.
                throw new CJException(ex.toString());
            }
        } catch (F1Exception ex) {
            trace.error( "sendData(): " + ex.toString());
            ReportingManager.addErrorMessage(this.getAddinName() + " function call " + descriptor + " " +
                    "failed : cannot copy data to destination",getBook());
            retVal = false;
        } catch (CoreDataSession.ZombieException ex1) {
            // Passed on to the caller rather than reported here.
            throw ex1;
        } catch (CJException cjex) {
            //Do nothing. The error message has already been reported
        }

        return retVal;
    }

    public Book getBook() {
        return dest.getSheet().getBook();
    }

    /**
     * True only when every cell of the inclusive block has empty text; the first non-empty cell
     * ends the scan.
     */
    private boolean isEmpty(Sheet sheet, int startRow, int startCol, int endRow, int endCol) {
        for (int row = startRow; row <= endRow; row++) {
            for (int col = startCol; col <= endCol; col++) {
                String cellText = sheet.getText(row, col);
                if (cellText.length() > 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
