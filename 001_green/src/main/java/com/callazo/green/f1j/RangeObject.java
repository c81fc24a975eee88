/*
 * Describes a rectangular block of cells by book, sheet number and zero-based inclusive row and
 * column bounds, built from coordinates or from an add-in argument value. getSheet looks the sheet
 * up from the book by number on each call. The single-value getters read the top-left cell. The
 * static clearNamedRange looks up a defined name, parses its absolute A1 reference and blanks
 * those cells when the name points at the given range's sheet.
 */
package com.callazo.green.f1j;

import com.callazo.green.common.CJTrace;
import com.f1j.addin.Value;
import com.f1j.ss.Book;
import com.f1j.ss.Sheet;
import com.f1j.util.F1Exception;

public class RangeObject {

    private static final CJTrace trace = new CJTrace(RangeObject.class);

    /**
     * The bounds and counts stay -1 when the object is built from a value that is neither a cell
     * nor a range.
     */
    int col1 = -1;
    int col2 = -1;
    int row1 = -1;
    int row2 = -1;
    int rowCount = -1;
    int colCount = -1;
    int sheetNumber = -1;
    Book book = null;
    boolean isCellFlag = false;
    boolean isRangeFlag = false;

    public RangeObject(Sheet sheet, int r1, int c1, int r2, int c2) {
        sheetNumber = sheet.getSheetNumber();
        book = sheet.getBook();
        row1 = r1;
        row2 = r2;
        col1 = c1;
        col2 = c2;
        // A single cell sets isCellFlag and clears isRangeFlag; any larger block is the opposite.
        isCellFlag = (r1 == r2 && c1 == c2);
        isRangeFlag = !isCellFlag;
        rowCount = (isCellFlag ? 1 : r2 - r1 + 1);
        colCount = (isCellFlag ? 1 : c2 - c1 + 1);
    }

    public RangeObject(Value val) {
        // Other values leave every field at its default: -1 coordinates, a null book and both
        // flags false.
        if (val.isCell() || val.isRange()) {
            sheetNumber = val.getSheet().getSheetNumber();
            book = val.getSheet().getBook();
            isCellFlag = val.isCell();
            isRangeFlag = val.isRange();
            row1 = val.getRow1();
            col1 = val.getCol1();
            row2 = val.getRow2();
            col2 = val.getCol2();
            rowCount = (isCellFlag ? 1 : val.getRowCount());
            colCount = (isCellFlag ? 1 : val.getColCount());
        }
    }

    /**
     * Turns upper-case column letters into a zero-based index in base 26 with digits 1 to 26: A
     * gives 0, Z gives 25, and AA gives 1*26+1-1 = 26.
     */
    public static int convertColString(String col) {
        int returnVal = 0; //return value
        for (int i = 0; i < col.length(); i++) {
            returnVal *= 26; // multiply existing value by 26 for new place value
            returnVal = returnVal + (col.charAt(i) - 'A' + 1);
        }
        return returnVal - 1;
    }

    public Sheet getSheet() {
        return book.getSheet(sheetNumber);
    }

    public Book getBook() {
        return book;
    }

    public int getRow1() {
        return row1;
    }

    public int getCol1() {
        return col1;
    }

    public int getRow2() {
        return row2;
    }

    public int getCol2() {
        return col2;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColCount() {
        return colCount;
    }

    /**
     * Only the book changes; getSheet then looks up the same sheetNumber in the new book.
     */
    public void setBook(Book newBook) {
        book = newBook;
    }

    public void setSheet(Sheet sheet) {
        book = sheet.getBook();
        sheetNumber = sheet.getSheetNumber();
    }

    /**
     * Ignored when val exceeds row2, so row1 never passes row2, and rowCount follows the new
     * bounds; the other three setters keep the same rule for their own side.
     */
    public void setRow1(int val) {
        if (val <= row2) {
            row1 = val;
            rowCount = row2 - row1 + 1;
        }
    }

    public void setCol1(int val) {
        if (val <= col2) {
            col1 = val;
            colCount = col2 - col1 + 1;
        }
    }

    public void setRow2(int val) {
        if (val >= row1) {
            row2 = val;
            rowCount = row2 - row1 + 1;
        }
    }

    public void setCol2(int val) {
        if (val >= col1) {
            col2 = val;
            colCount = col2 - col1 + 1;
        }
    }

    public boolean isCell() {
        return isCellFlag;
    }

    public boolean isRange() {
        return isRangeFlag;
    }

    /**
     * Only the book and sheet of rangeObject are used; the cells cleared come from the defined
     * name's own reference. An undefined name returns without change.
     */
    public static void clearNamedRange(RangeObject rangeObject, String name)
            throws F1Exception {
        String formula = null;
        Book book = rangeObject.getBook();
        Sheet sheet = rangeObject.getSheet();
        try {
            formula = book.getDefinedName(name, 0, 0);
        } catch (Exception ex) {
            // silently fail on undefined name
            return;
        }

        //strip sheet name
        if (formula.indexOf("!") >= 0) {
            // Quotes are stripped before comparing with the sheet's name; a mismatch means the
            // name belongs to another sheet, and nothing is cleared.
            String sheetName = stripQuotes(formula.substring(0, formula.indexOf("!")));
            if (!sheetName.equals(sheet.getName())) {
                return;
            }
            formula = formula.substring(formula.indexOf("!") + 1);
        }

        //parse row/col
        int fieldNum = 0, row1 = 0, row2 = 0, col1 = 0, col2 = 0;
        // Each $ starts a field: the column of the first cell, its row, then the column and row of
        // the second cell. $B$3:$D$10 gives fields B, 3, D and 10, so col1 is 1, row1 is 2, col2
        // is 3 and row2 is 9.
        int index = formula.indexOf("$");
        while (index != -1) {
            int nextIndex = formula.indexOf("$", index + 1);
            nextIndex = (nextIndex == -1 ? formula.length() : nextIndex);
            String field = formula.substring(index + 1, nextIndex);
            if (field.indexOf(":") >= 0) { // row and col of second cell for 2-cell ranges
                field = field.substring(0, field.indexOf(":"));
            }
            switch (fieldNum) {
                case 0:
                    col1 = convertColString(field);
                    break;
                case 1:
                    // Rows in the reference are 1-based, hence the minus one.
                    row1 = Integer.parseInt(field) - 1;
                    break;
                case 2:
                    col2 = convertColString(field);
                    break;
                case 3:
                    row2 = Integer.parseInt(field) - 1;
                default:
                    break;
            }
            fieldNum++;
            // Drops the text up to this $ so the next search finds the following field.
            formula = formula.substring(index + 1);
            index = formula.indexOf("$");
        } // end - parsing loop

        try {
            clearRange(sheet, row1, col1, row2, col2);
        } catch (F1Exception f1jex) {
            ReportingManager.addErrorMessage("Cannot clear range named " + name + " for sheet named " + sheet.getName()
                     ,sheet.getBook());
            // The error is reported against the sheet's book and then rethrown to the caller.
            throw f1jex;
        }
    }

    /**
     * Blanks each cell of the inclusive rectangle, row by row, by setting its text to an empty
     * string; a failure is logged and rethrown, and cells already blanked stay blank.
     */
    private static void clearRange(Sheet sheet, int row1, int col1, int row2, int col2)
            throws F1Exception {
        try {
            for (int row = row1; row <= row2; row++) {
                for (int col = col1; col <= col2; col++) {
                    sheet.setText(row, col, "");
                }
            }
        } catch (F1Exception excp) {
            trace.error("Settext exception in clearRange : [" + excp.toString() + "]");
            throw excp;
        }
    }

    public String getEntry() {
        return book.getSheet(sheetNumber).getEntry(row1, col1);
    }
    
    public String getFormula() throws F1Exception {
        return book.getSheet(sheetNumber).getFormula(row1, col1);
    }

    public boolean getLogical() throws F1Exception {
        return book.getSheet(sheetNumber).getLogical(row1, col1);
    }

    public double getNumber() {
        return book.getSheet(sheetNumber).getNumber(row1, col1);
    }

    public String getText() {
        return book.getSheet(sheetNumber).getText(row1, col1);
    }

    /**
     * True when the top-left cell's text parses as a double, and empty text gives false; errors
     * other than NumberFormatException are ignored and leave the result true.
     */
    public boolean checkNumber( ) {
        boolean retVal = true;
        String entry = this.getText();
        try {
            Double.parseDouble(entry);
        } catch ( NumberFormatException ex ) {
            retVal = false;
        } catch (Throwable e ) {
            //Assume a good anyway
        }
        return retVal;
    }
    
    /**
     * Removes single quotes and keeps the text between them, so 'My Sheet' becomes My Sheet.
     */
    private static String stripQuotes(String in) {
        int startIndex = in.indexOf("'");
        if (startIndex < 0) {
            return in;
        } else {
            StringBuffer out = new StringBuffer();
            while ((startIndex = in.indexOf("'")) >= 0) {
                String frontPart = in.substring(0, startIndex);
                out.append(frontPart);
                if (startIndex < in.length()) {
                    in = in.substring(startIndex + 1);
                } else {
                    in = "";
                }
            }
            return out.toString();
        }
    }

}
