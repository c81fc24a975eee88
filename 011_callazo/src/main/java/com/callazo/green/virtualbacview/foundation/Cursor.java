package com.callazo.green.virtualbacview.foundation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Class used to represent cursor in virtual bacview
 */
public class Cursor {
	
	/**
	 * @param cellSize the size of each cell in the grid
	 * @param rowCount the number of rows of cells to be laid out
	 * @param columnCount the number of columns of cells to be laid out
	 * @param gridWidth the with of the grid laid out on top of the cell in that direction
	 */
	public Cursor(Dimension cellSize, int rowCount, int columnCount, int gridWidth){
		this.cellSize = cellSize;
		this.rowCount = rowCount;
		this.columnCount = columnCount; 
		this.gridWidth = gridWidth;
	}
	private Dimension cellSize = new Dimension();

	/**
	 * @param rowCount the number of rows in the grid out which the cursor is moving
	 */
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	private int rowCount = 0;
	
	private int columnCount = 0;
	private int gridWidth = 0;
	
	
	private int row = 0;
	public int getRow(){return row;}
	
	private int column = 0;
	public int getColumn(){return column;}
	
	
	/**
	 * Row-major index; e.g. with 4 columns, index 9 gives row 2, column 1. Throws
	 * ArithmeticException if columnCount is 0.
	 */
	public void setPosition(int index){
		int row = index/columnCount;
		int column = index%columnCount;

		setPosition(row, column);
	}
	public void setPosition(int row, int column){
		// Out-of-range positions are ignored and the cursor stays put; negatives are not rejected.
		if(row < rowCount && column < columnCount){
			this.column = column;
			this.row = row;
		}
	}
	
	private boolean isDisplayed = false;
	
	/**
	 * @param isDisplayed sets whether the cursor should be displayed or not
	 */
	public void setDisplayed(boolean isDisplayed){
		this.isDisplayed = isDisplayed;
	}
	
	/**
	 * @return true it the cursor is viewable.
	 */
	public boolean isDisplayed(){ return isDisplayed;}
	
	/**
	 * @param g the graphics context to paint to
	 */
	public void paint(Graphics g){
		if(isDisplayed()){
			Point cellsTopLeft = new Point();
			// Each cell is offset by the grid lines before it plus the leading one; e.g. a cell of
			// width 10 with grid 1 at column 2 gives x = 23.
			cellsTopLeft.x = column*(cellSize.width+gridWidth)+gridWidth;
			cellsTopLeft.y = row*(cellSize.height+gridWidth)+gridWidth;
			
			// Drawn as an underline two pixels above the bottom of the cell.
			g.drawLine(cellsTopLeft.x, cellsTopLeft.y+cellSize.height-2, 
					   cellsTopLeft.x+cellSize.width-1, cellsTopLeft.y+cellSize.height-2);
			
			
		}
	}
	
	public enum MOVEMENT_DIRECTION{INCREMENT, DECREMENT};
	
	/**
	 * @param direction the direction the cursor should move when movement functions are called
	 */
	public void setMovementDirection(MOVEMENT_DIRECTION direction){movementDirection = direction;}
	private MOVEMENT_DIRECTION movementDirection = MOVEMENT_DIRECTION.INCREMENT;
	
	/**
	 * Moves one cell in reading order, wrapping between rows; at the first or last cell it does
	 * not move and does not wrap around.
	 */
	public void moveCursor(){

		if(movementDirection == MOVEMENT_DIRECTION.INCREMENT){
			if(column+1 >= columnCount){
				if(row+1 < rowCount){
					column = 0;
					row++;
				}
			}else
				column++;
		}else{
			if(column-1 < 0){
				if(row-1 > -1){
					column = columnCount-1;
					row--;
				}
			}else
				column--;
		}
	}
}
