package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.border.Border;

public class TableLayout implements LayoutManager2 {

	public static class Constraints {
		int row = 0;
		int column = 0;
		
		public Constraints(int row, int column) {
			this.row = row;
			this.column = column;
		}
	}

	/**
	 * Holds one component and the border insets last read for it.
	 */
	private class CellInformation {
		private Component component;
		private Insets insets;
		
		public CellInformation(Component component) {
			this.component = component;
			updateInsets();
		}
		
		/**
		 * Example: a 100x30 cell around a component with 2-pixel borders on every side gives the
		 * component a 96x26 size.
		 */
		public void setComponentBounds(int x, int y, int cellWidth, int cellHeight) {

			// adjust the size to respect any inset regions on the component
			int newWidth = cellWidth - (insets.left + insets.right);
			int newHeight = cellHeight - (insets.top + insets.bottom);
			
			component.setLocation(x, y);
			component.setSize(newWidth, newHeight);					
		}
	
		/**
		 * @return the width, in pixels, of this component including decorations like borders
		 */
		private int getWidth() {
			// Hidden components count as zero size, so an all-hidden row or column shrinks to just
			// its buffer.
			if (component.isVisible() == false) return 0;
			
			updateInsets();
			return component.getPreferredSize().width + (insets.left + insets.right);
		}

		/**
		 * @return the height, in pixels, of this component including decorations like borders
		 */
		private int getHeight() {
			if (component.isVisible() == false) return 0;
			
			updateInsets();
			return component.getPreferredSize().height + (insets.top + insets.bottom);
		}
		
		/**
		 * Checks for a change in border for this component (implying a size change might be needed)
		 */
		public void updateInsets() {
			// Insets are rebuilt on every size query so a changed border is seen; non-JComponents
			// and hidden ones get zero insets.
			if (component.isVisible() && component instanceof JComponent) {
				Border border = ((JComponent)component).getBorder();
				if (border != null) {
					insets = border.getBorderInsets(component);
				}
				else {
					insets = new Insets(0,0,0,0);
				}
			}
			else {
				insets = new Insets(0,0,0,0);
			}
		}
	}
	
	private int rowBuffer;
	private int columnBuffer;
	/**
	 * Reentrancy guard: validating the top window calls back into this layout, which would call
	 * setSize again.
	 */
	private boolean isCurrentUpdatingContainerSize = false;


	/**
	 * Recomputed by determineRowHeights and determineColumnWidths on every size calculation; each
	 * entry includes its buffer.
	 */
	private int rowHeights[];
	private int columnWidths[];
	private CellInformation cells[][];

	public TableLayout(int rows, int columns) {
		this(rows, columns, 0, 0);
	}

	public TableLayout(int rows, int columns, int rowBuffer, int columnBuffer) {
		rowHeights = new int[rows];
		columnWidths = new int[columns];
		cells = new CellInformation[rows][columns];
		this.rowBuffer = rowBuffer;
		this.columnBuffer = columnBuffer;
	}

	/**
	 * Invalidating recomputes the size at once and resizes the container if it changed.
	 */
	public void invalidateLayout(Container parent) {
		Dimension size = calculateSize(parent);
		updateContainerSize(parent, size);
	}


	/**
	 * Figures out the intended size for the container based on the rows/columns used
	 * @param parent container to base the calculations off of
	 * @return the size needed to optimally layout this panel
	 */
	private Dimension calculateSize(Container parent) {
		int totalHeight = determineRowHeights();
		int totalWidth = determineColumnWidths();
		if (parent instanceof JComponent) {
			Border border = ((JComponent) parent).getBorder();
			if (border != null) {
				Insets borderInsets = border.getBorderInsets(parent);
				totalWidth += (borderInsets.left + borderInsets.right);
				totalHeight += (borderInsets.top + borderInsets.bottom);
			}
		}
		return new Dimension(totalWidth, totalHeight);
	}

	/**
	 * This logic deals with the recursive nature of setSize (must be careful). We try to prevent the iteration if
	 * we detect that it's happening.
	 * @param parent the parent to resize.
	 * @param size the size to become.
	 */
	private void updateContainerSize(Container parent, Dimension size) {
		// Returning early on an equal size is what normally stops the resize from recursing.
		if (parent.getSize().equals(size))
			return; // already the required size.

		if (isCurrentUpdatingContainerSize)
			return; // catch an infinite loop.

		isCurrentUpdatingContainerSize = true;
		parent.setSize(size);
		parent.invalidate();
		Container top = parent;
		while (top.getParent() != null)  // get the top most root. Usually a JFrame.
			top = top.getParent();
		// Validating from the root cascades layout down to this container after its size changes.
		top.validate(); // validate the whole thing. This will cause a resize of the table and allow the layout of the container.
		isCurrentUpdatingContainerSize = false;
	}

	public void layoutContainer(Container parent) {
		doLayout(parent);
	}

	private void doLayout(Container parent) {

		// get size needed for this container
		Dimension size = calculateSize(parent);

		// place each row at its proper initial position
		int startingX = 0;
		int y = 0;
		
		// account for borders on the container
		if (parent instanceof JComponent) {
			Border border = ((JComponent) parent).getBorder();
			if (border != null) {
				Insets borderInsets = border.getBorderInsets(parent);
				startingX = borderInsets.left;
				y = borderInsets.top;
			}
		}
		
		for (int row = 0; row < rowHeights.length; row++) {
			int x = startingX;
			int rowHeight = rowHeights[row];
			// The row buffer is part of rowHeights, so it is subtracted back out to leave a gap
			// below each cell.
			int finalHeight = rowHeight - rowBuffer;

			for (int column = 0; column < columnWidths.length; column++) {
				int columnWidth = columnWidths[column];

				CellInformation cellInformation = cells[row][column];
				if (cellInformation != null) {
					// Example: a column of width 60 with a columnBuffer of 5 gives a cell 56 wide.
					int finalWidth = columnWidth - columnBuffer+1;
					cellInformation.setComponentBounds(x, y, finalWidth, finalHeight);
				}

				x += columnWidth;
			}

			y += rowHeight;
		}

		// have the container resize if it needs it
		updateContainerSize(parent, size);
	}


	/**
	 * @return the total height in pixels that all rows will need to be
	 */
	private int determineRowHeights() {
		int totalHeight = 0;
		for (int row = 0; row < rowHeights.length; row++) {
			int height = 0;
			for (int column = 0; column < columnWidths.length; column++) {

				CellInformation info = cells[row][column];

				if (info != null) {
					height = Math.max(info.getHeight(), height);
				}
			}
			// Example: cells 20 and 24 high with a rowBuffer of 4 give a row 28 high.
			height += rowBuffer;
			rowHeights[row] = height;
			totalHeight += height;
		}
		return totalHeight;
	}


	/**
	 * @return the total width in pixels that all columns will need to be
	 */
	private int determineColumnWidths() {
		int totalWidth = 0;
		for (int column = 0; column < columnWidths.length; column++) {
			int width = 0;
			for (int row = 0; row < rowHeights.length; row++) {

				CellInformation info = cells[row][column];

				if (info != null) {
					width = Math.max(info.getWidth(), width);
				}
			}
			width += columnBuffer;
			columnWidths[column] = width;
			totalWidth += width;
		}
		return totalWidth;
	}


	public void addLayoutComponent(Component component, Object constraints) {
		// Constraints must be a TableLayout.Constraints within the row and column counts, or this
		// throws; a later add to the same cell replaces the earlier one.
		Constraints layoutConstraints = (Constraints)constraints;
		CellInformation cellInformation = new CellInformation(component);
		cells[layoutConstraints.row][layoutConstraints.column] = cellInformation;
	}

	public void addLayoutComponent(String name, Component comp) {
		// Only the constraint-based add is supported, so Container.add without Constraints fails
		// here.
		throw new RuntimeException("Not implemented!");
	}

	public void removeLayoutComponent(Component comp) {
		boolean removedIt = false;
		// Only the first cell holding the component is cleared.
		for (int row = 0; row < rowHeights.length && removedIt == false; row++) {
			for (int column = 0; column < columnWidths.length && removedIt == false; column++) {

				CellInformation info = cells[row][column];

				if (info != null && info.component == comp) {
					cells[row][column] = null;
					removedIt = true;
				}
			}
		}
	}

	public float getLayoutAlignmentX(Container parent) {
		return 0;
	}

	public float getLayoutAlignmentY(Container paren) {
		return 0;
	}
	
	/**
	 * Minimum, preferred and maximum are all the same, so the container gets exactly the computed
	 * size.
	 */
	public Dimension maximumLayoutSize(Container parent) {
		return getLayoutSize(parent);
	}

	public Dimension minimumLayoutSize(Container parent) {
		return getLayoutSize(parent);
	}

	public Dimension preferredLayoutSize(Container parent) {
		return getLayoutSize(parent);
	}

	private Dimension getLayoutSize(Container parent) {
		return calculateSize(parent);
	}
}
