package com.callazo.green.common.foundation.table;

import java.awt.Point;

/**
 * The CellPosition is used to describe the location of a single cell in a two dimensional cell table. The row and
 * column fields and the setCellPosition method are public, so a CellPosition can be changed after construction.
 * @see com.callazo.green.common.foundation.table.CellRange
 */
public class CellPosition<CP extends CellPosition> {
    /**
     * The constants match the values compareTo returns, so callers may test them against the
     * result directly or compare it with zero.
     */
    public static final int LESS_THAN = -1;
    public static final int EQUAL = 0;
    public static final int GREATER_THAN = 1;

    /**
     * Both fields start at -1, which isValid treats as unset. Any value at or below -1 also counts
     * as unset.
     */
    public int row = -1;
    public int getRow(){return row;}

    public int column = -1;
    public int getColumn(){return column;}

    /**
     * Convenience method to determine if this cell position has a row or column index that is valid. If at least
     * one of the fields isn't set, this will be considered an invalid cell position. You could still order
     * cell positions using the compareTo method, however.
     * @return True if the cell position has valid fields
     */
    public boolean isValid(){
        return row > -1 && column > -1;
    }

    /**
     * Returns this cell position as a Point whose x value is the row and whose y value is the column.
     * @return Point holding the row and column values
     */
    public Point getLocation(){
        // Point's x holds the row and y holds the column, the reverse of screen coordinates where
        // x is the column.
        return new Point(row, column);
    }

    /**
     * Constructs a new CellPosition from the passed in one by copying the row and column values
     * @param cellPosition Cell Position to copy from
     */
    public CellPosition(CellPosition cellPosition){
        this.row = cellPosition.row;
        this.column = cellPosition.column;
    }

    /**
     * Constructs a new CellPosition using the passed in row and column values.
     * @param row Row value
     * @param column Column value
     */
    public CellPosition(int row, int column){
        this.row = row;
        this.column = column;
    }

    /**
     * Convenience for creating a deep, equal copy of the CellPosition. This is preferred instead of calling
     * the CellPosition(CellPositon) if the subclasses call this method when they need a new instance, then their implementation
     * will always be used.
     * @return New instance of the CellPosition with the same row/column values
     */
    public CellPosition copy(){
        // This always builds a plain CellPosition, so a subclass must override copy for CellRange
        // to keep its type.
        return new CellPosition<CellPosition>(row, column);
    }

    /**
     * Helper method that allows you to pass in a cell position to copy instead of creating new CellPositions
     * @param cellPosition Cell Position to copy row/column values from
     */
    public void setCellPosition(CellPosition cellPosition){
        row = cellPosition.row;
        column = cellPosition.column;
    }

    /**
     * Convenience method for determining the order of two cell positions. This class assumes that rows are more
     * important than columns when ordering. If the passed in CP is null, the result is treated as greater than this
     * CP.
     *
     * @param CP CellPosition to compare to this one
     * @return -1 if this dependent cell comes before the row/column in the table than the one passed in.
     * 1 if this dependent cell comes after the row/column in the table than the one passed in and 0 if they have the
     * same row/column.
     */
    public int compareTo(CP CP){
        // A null argument returns LESS_THAN, so this position orders before null.
        if(CP != null){
            // Rows decide first. The column is only looked at when the rows match, so (1,9) orders
            // before (2,0).
            if(row == CP.row){
                if(column < CP.column)
                    return LESS_THAN;
                else if(column > CP.column)
                    return GREATER_THAN;
            }
            else{
                if(row < CP.row)
                    return LESS_THAN;
                else if(row > CP.row)
                    return GREATER_THAN;
            }
            // Reached only when both row and column are equal.
            return EQUAL;
        }
        return LESS_THAN;
    }

    /**
     * Convenience method for determining the order of this CellPosition and the passed in object. If the passed
     * in object isn't a CellPosition, then false is returned.
     * @param cellPositionObject Catch all object to try and see if its a CellPosition
     * @return True if cellPositionObject is a CellPosition and compareTo returns EQUAL
     */
    public boolean equals(Object cellPositionObject){
        // The cast to CP is unchecked, so any CellPosition subclass is compared by row and column
        // alone. Two different subclasses with the same indices are equal.
        if(cellPositionObject instanceof CellPosition)
            return equals((CP)cellPositionObject);
        else
            return false;
    }

    /**
     * Convenience method for determining the order of this CellPosition and the passed in instance. The compareTo
     * method should handle proper subclass equality.
     * @param CP CellPosition to compare to this one
     * @return True if compareTo returns EQUAL for the instances
     */
    public boolean equals(CP CP){
        // A null argument compares as LESS_THAN, so equals(null) is always false. hashCode is
        // overridden to match.
        return compareTo(CP) == EQUAL;
    }

    public int hashCode(){
        return 31 * row + column;
    }

    public String toString(){
        return "CellPosition.row = " + row + ", CellPosition.column = " + column;
    }
}
