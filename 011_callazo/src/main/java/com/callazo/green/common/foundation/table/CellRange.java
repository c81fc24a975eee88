package com.callazo.green.common.foundation.table;

/**
 * The CellRange is used to hold two CellPositions as one object.
 * A CellRange is a cheap and clean way to have two CellPositions for a linear range. Also, this class does not contain
 * any logic specifically for working with either an IDependentCell or ICellTableModel. The implication here is that
 * even if the CellRange could be seen as working with an ICellTableModel, it is up to the user to ensure that
 * one CellRange does not span another.
 */
public class CellRange<CP extends CellPosition> {

    /**
     * start and end are always the same objects as anchor and drifter, ordered by
     * resetStartAndEnd. They must be reset whenever either of those changes.
     */
    public CP start = null;
    /**
     * A CellRange by default keeps its cell postions ordered so that the start position has
     * a cell position before, or equal to, the end position.
     *
     * @return The CellPosition for this cell range that occurs before or equal to the one returned by getEnd
     */
    public CP getStart() {
        return start;
    }

    public CP end = null;

    /**
     * A CellRange by default keeps its cell positions ordered so that the start position has
     * a cell position before, or equal to, the end position.
     *
     * @return The CellPosition for this cell range that occurs after or equal to the one returned by getStart
     */
    public CP getEnd() {
        return end;
    }

    /**
     * A CellRange is defined by two CellPositions. One will be the anchor position and the other the drifter
     * position. This can be used to be sure the starting point of the selection will never change, while the other
     * can float around a two dimensional space without loosing the anchor position. This particular position will always
     * define the anchor for this range.
     *
     * @return This cell range's anchor position
     */
    public CP anchor = null;

    public CP getAnchorPosition() {
        return anchor;
    }

    /**
     * A CellRange is defined by two CellPositions. One will be the anchor position and the other the drifter
     * position. This can be used to be sure the starting point of the selection will never change, while the other
     * can float around a two dimensional space without loosing the anchor position. This particular position will
     * usually change as the user continues to update the cell range positions.
     *
     * @return This cell range's drift position
     * @see com.callazo.green.common.foundation.table.CellRange#getAnchorPosition
     */
    public CP drifter = null;
    public CP getDriftingPosition(){return drifter;}

    /**
     * Constructs a CellRange by setting both the anchor and drifting positions to copies of the given position.
     * @param CP position to set both start and stop positions to
     */
    public CellRange(CP CP){
        // Both anchor and drifter are separate copies of CP, so later changes to one do not move
        // the other.
        this(CP, CP);
    }

    /**
     * Constructs a CellRange from two positions. The starting and ending
     * positions are determine by comparing them using their compareTo method.
     * @param startCP The position for this range's anchor point
     * @param endCP The position for this range's drifting point
     */
    public CellRange(CP startCP, CP endCP){
        // Copies keep the caller's positions from being aliased and moved from outside. copy()
        // must return a CP, or the unchecked cast fails later where CP is used.
        anchor = (CP)startCP.copy();
        drifter = (CP)endCP.copy();
        resetStartAndEnd();
    }

    /**
     * Private constructor for internal use only
     */
    private CellRange(){};

    /**
     * Sets the start and end positions based upon anchor and drifter positions. The result
     * will always be either anchor being the start, or drifter being the start. The anchor is used as the start
     * if the positions have a compare of 0
     */
    private void resetStartAndEnd(){
        // On a tie the anchor becomes start, so start and end always hold distinct objects that
        // are equal by compareTo.
        int compareResult = anchor.compareTo(drifter);
        if(compareResult == CellPosition.EQUAL || compareResult == CellPosition.LESS_THAN){
            start = anchor;
            end = drifter;
        }
        else{
            start = drifter;
            end = anchor;
        }
    }

    /**
     * Creates a new, exactly equal CellRange that can be altered without changing this one.
     * @return New CellRange that is equal to this one in construction
     */
    public CellRange copy(){
        // The result is a raw CellRange. Its anchor and drifter are copied again by the
        // constructor, so it shares nothing with this range.
        return new CellRange(anchor.copy(), drifter.copy());
    }

    /**
     * When the anchor position for a CellRange doesn't change then the user plans to use it for displaying an
     * expanding area as the user moves around a linear spreadsheet. This particular method will force the
     * end position of the cell range to either be the start position, or after the start position.
     * @param endLocation New end position for the cell range.
     */
    public void updateDriftingLocation(CP endLocation){
        drifter = (CP)endLocation.copy();
        resetStartAndEnd();
    }

    /**
     * A cell range becomes equal when both start and end positions are the same position
     */
    public void equalize(CP cellPosition){
        anchor = (CP)cellPosition.copy();
        drifter = (CP)cellPosition.copy();
        resetStartAndEnd();
    }

    /**
     * Convenience method for determining if a dependent is between the start dependent and end dependent
     * inclusively.
     * @param CP Dependent Cell position to compare against this range
     * @return True if the dependent cell position row/column is after, or equal to, the cell range's
     * start dependent row/column and before, or equal to, the cell range's end row/column.
     */
    public boolean withinInRange(CP CP){
        // This is a linear row-major test: with start (1,5) and end (2,1), the position (1,9) is
        // inside. Compare it with isCellPositionLinearRange.
        return start.compareTo(CP) <= 0 && end.compareTo(CP) >= 0;
    }

    /**
     * Convenience method for determining if a cell position is in a two dimensional linear range by use of the
     * x and y position values.
     *
     * @param cellPosition Cell position to compare against this range.
     * @return True if the cell position falls within the two dimensional range of this
     * object, false otherwise.
     */
    public boolean isCellPositionLinearRange(CP cellPosition) {
        // This is a rectangular test on the start and end fields. With start (1,5) and end (2,1),
        // columns 1 to 5 pass, since the columns are taken in either order, unlike withinInRange's
        // linear test.
        return start.row <= cellPosition.row && end.row >= cellPosition.row
                && Math.min(start.column, end.column) <= cellPosition.column
                && Math.max(start.column, end.column) >= cellPosition.column;
    }

    /**
     * Convenience method for finding the smaller of the two input positions. The comparison order used
     * is by row and then by column position.
     *
     * @param one First cell position to compare
     * @param two Second cell position to compare
     * @return The cell position that is smaller of the two input positions.
     */
    public CP getStartingCellPosition(CP one, CP two) {
        CP lesserCellPosition = one;
        // Ties return one. A null two counts as greater, so one is returned.
        if (one.compareTo(two) == CellPosition.GREATER_THAN) {
            lesserCellPosition = two;
        }
        return lesserCellPosition;
    }

    /**
     * Convenience method for finding the greater of the two input positions. The comparison order
     * used is by row and then by column position.
     *
     * @param one First cell position to compare
     * @param two Second cell position to compare
     * @return The cell position that is greater of the two input positions.
     */
    public CP getEndingCellPosition(CP one, CP two) {
        CP greaterCellPosition = one;
        // Ties return one. A null two makes one compare LESS_THAN, so the null is returned.
        if (one.compareTo(two) == CellPosition.LESS_THAN) {
            greaterCellPosition = two;
        }
        return greaterCellPosition;
    }

    /**
     * The x values become rows and the y values become columns. Swapping each pair makes start the
     * top-left and end the bottom-right corner. For example, (3,1,5,2) gives start (1,2) and end
     * (3,5).
     */
    public static CellRange buildTopLeftBottomRightCellRange(int x1, int x2, int y1, int y2) {
        if (x1 > x2) {
            int temp = x1;
            x1 = x2;
            x2 = temp;
        }

        if (y1 > y2) {
            int temp = y1;
            y1 = y2;
            y2 = temp;
        }
        return new CellRange<CellPosition>(new CellPosition(x1, y1), new CellPosition(x2, y2));
    }

    /**
     * Determins if the passed in CellPosition is wrapped inside of this CellRange. For
     * non-null values, this method treats the start cell position as INCLUSIVE and the
     * end cell position as EXCLUSIVE.
     *
     * @param withinRangePosition The positiion of the cell in question
     * @return True if the passed in CellPosition in wrapped, false if it is not wrapped
     */
    public boolean withinRangeEndExclusive(CellPosition withinRangePosition) {
        // Start is inclusive and end is exclusive, so a single-cell range contains no position.
        int compareToSartResult = withinRangePosition.compareTo(start);
        int compareToEndResult = withinRangePosition.compareTo(end);
        return (compareToSartResult == CellPosition.EQUAL || compareToSartResult == CellPosition.GREATER_THAN) &&
                compareToEndResult == CellPosition.LESS_THAN;
    }

    /**
     * Determines if the specified row value falls between the start and end row values of this cell range (inclusive)
     *
     * @param rowIndex The row index to test
     * @return True if the index falls within and inclusive of the start row and end row specified by start and end index
     * values
     */
    public boolean rowWithinSpan(int rowIndex) {
        return rowIndex >= start.row && rowIndex <= end.row;
    }

    public boolean isSpanning() {
        // Here spanning means covering more than one cell, in any row or column.
        return spansCells();
    }

    public boolean spansRows() {
        return start.row != end.row;
    }

    public boolean spansCells() {
        return spansRows() || start.column != end.column;
    }

    public String toString(){
        return "CellRange.start - " + start + "| CellRange.end - " + end;
    }

}
