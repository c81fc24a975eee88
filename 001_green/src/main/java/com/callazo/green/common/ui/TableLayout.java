package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * Lays out components on a fixed grid whose size is set at construction. Each row is as tall as
 * its tallest cell plus rowBuffer, and each column as wide as its widest cell plus columnBuffer.
 */
public class TableLayout implements LayoutManager2 {
    private int[] rowHeights;
    private int[] columnWidths;
    private int rowBuffer;
    private int columnBuffer;
    private CellInformation[][] cells;

    public static class Constraints {
        int row = 0;
        int column = 0;

        public Constraints(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * This class holds all the cell information for a given cell.
     * This class also has method(s) for putting the component in a cell
     * correctly.
     */
    private class CellInformation {
        /** The component that we hold information about. */
        private Component component;

        /** The insets for this component, taken from its border. */
        private Insets insets;

        /** Create a CellInformation object for the given component. */
        public CellInformation(Component component) {
            this.component = component;
            updateInsets();
        }

        /**
         * This method will set the component to fill the given
         * cell size.  The width and height include the space
         * for the component's border.
         */
        public void setComponentBounds(int x, int y, int cellWidth, int cellHeight) {
            // The cell size includes the border insets, so they are subtracted here. A 100-pixel
            // cell with 2-pixel left and right insets gives a 96-pixel component.
            int newWidth = cellWidth - (insets.left + insets.right);
            int newHeight = cellHeight - (insets.top + insets.bottom);

            component.setLocation(x, y);
            component.setSize(newWidth, newHeight);
        }

        /**
         * Get the width needed for this component.  The width
         * includes the components border and any insets needed.
         *
         * @return The width needed for this component.
         */
        private int getWidth() {
            // Insets are read again on every measure, because the component's border may have
            // changed since it was added.
            updateInsets();

            return component.getPreferredSize().width + insets.left + insets.right;
        }

        /**
         * Get the height needed for this component.  The height
         * includes the components border and any insets needed.
         *
         * @return The height needed for this component.
         */
        private int getHeight() {
            updateInsets();

            return component.getPreferredSize().height + insets.top + insets.bottom;
        }

        /** Update the insets for this component. */
        public void updateInsets() {
            if (component instanceof JComponent) {
                Border border = ((JComponent) component).getBorder();
                if (border != null) {
                    insets = border.getBorderInsets(component);
                } else {
                    insets = new Insets(0, 0, 0, 0);
                }
            } else {
                insets = new Insets(0, 0, 0, 0);
            }
        }

    }

    /**
     * Create a TableLayout object given the number of rows and columns.  There will be no
     * buffer space around any of the cells.
     *
     * @param rows    The number of rows to display.
     * @param columns The number of columns to display.
     */
    public TableLayout(int rows, int columns) {
        this(rows, columns, 0, 0);
    }

    /**
     * Create a TableLayout object give the number of rows, columns and extra buffer
     * space around all the cells.  When determining the width and height of each row or
     * column, the rowBuffer and the columnBuffer will be included in each case.
     *
     * @param rows         The number of rows to display.
     * @param columns      The number of columns to display.
     * @param rowBuffer    The extra vertical space around each cell.  This value will be included
     *                     when determining the height of each row.
     * @param columnBuffer The extra horizontal space around each cell.  This value will be included
     *                     when determining the width of each column.
     */
    public TableLayout(int rows, int columns, int rowBuffer, int columnBuffer) {
        rowHeights = new int[rows];
        columnWidths = new int[columns];

        cells = new CellInformation[rows][columns];

        this.rowBuffer = rowBuffer;
        this.columnBuffer = columnBuffer;
    }

    public void invalidateLayout(Container parent) {
        // Rather than just clearing cached state, this recomputes the size and may resize and
        // validate the top-level window.
        Dimension size = calculateSize(parent);

        updateContainerSize(parent, size);
    }

    private Dimension calculateSize(Container parent) {
        int totalHeight = determineRowHeights();
        int totalWidth = determineColumnWidths();

        if (parent instanceof JComponent) {
            Border border = ((JComponent) parent).getBorder();
            if (border != null) {
                Insets borderInsets = border.getBorderInsets(parent);

                totalWidth += borderInsets.left + borderInsets.right;
                totalHeight += borderInsets.top + borderInsets.bottom;
            }
        }

        return new Dimension(totalWidth, totalHeight);
    }

    private void updateContainerSize(Container parent, Dimension size) {
        // Returning early when the size is unchanged stops a layout from triggering another
        // validate on the top-level window, and so another layout, without end.
        if (parent.getSize().equals(size)) {
            return;
        }

        parent.setSize(size);

        parent.invalidate();

        // The walk goes up to the root so that the whole window lays out again around the new
        // size.
        Container top = parent;
        while (top.getParent() != null) {
            top = top.getParent();
        }

        top.validate();
    }

    public void layoutContainer(Container parent) {
        doLayout(parent);
    }

    private void doLayout(Container parent) {
        Dimension size = calculateSize(parent);

        int startingX = 0;
        int x = 0;
        int y = 0;
        int columnWidth = 0;
        int rowHeight = 0;

        if (parent instanceof JComponent) {
            Border border = ((JComponent) parent).getBorder();
            if (border != null) {
                Insets borderInsets = border.getBorderInsets(parent);

                startingX = borderInsets.left;
                y = borderInsets.top;
            }
        }

        for (int row = 0; row < rowHeights.length; row++) {
            x = startingX;
            rowHeight = rowHeights[row];

            // The buffer counts toward the row height but not the component, so a 20-pixel row
            // with a rowBuffer of 4 gives a 16-pixel cell. The leftover space falls below the
            // cell.
            int finalHeight = rowHeight - rowBuffer;

            for (int column = 0; column < columnWidths.length; column++) {
                columnWidth = columnWidths[column];

                CellInformation cellInformation = cells[row][column];

                if (cellInformation != null) {
                    // Unlike the height, the width gets one extra pixel back. A 50-pixel column
                    // with a columnBuffer of 4 gives a 47-pixel cell.
                    int finalWidth = columnWidth - columnBuffer + 1;
                    cellInformation.setComponentBounds(x, y, finalWidth, finalHeight);
                }

                x += columnWidth;
            }

            y += rowHeight;
        }

        // Positions come from the sizes worked out above, and only then is the parent resized. If
        // the size changed, the whole window is validated again.
        updateContainerSize(parent, size);
    }

    /**
     * This will calculate the needed height for all the rows in the table.
     * As a by product it will return the total height these rows require.
     *
     * @return The total height the rows require.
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

            height += rowBuffer;

            rowHeights[row] = height;

            totalHeight += height;
        }

        return totalHeight;
    }

    /**
     * This will calculate the needed width for all the columns in the table.
     * As a by product it will return the total width these columns require.
     *
     * @return The total width the columns require.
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

    public void addLayoutComponent(Component component, Object constraintsObject) {
        // Only Constraints objects are accepted; any other constraint causes a ClassCastException.
        // A row or column outside the grid throws ArrayIndexOutOfBoundsException. Adding to a cell
        // that is already filled replaces the earlier entry.
        Constraints constraints = (Constraints) constraintsObject;
        CellInformation cellInformation = new CellInformation(component);
        cells[constraints.row][constraints.column] = cellInformation;
    }

    public void addLayoutComponent(String name, Component comp) {
        // Not used since we enforce the use of the Constraints object.
    }

    public void removeLayoutComponent(Component comp) {
        boolean removedIt = false;

        // Only the first cell holding the component is cleared.
        for (int row = 0; row < rowHeights.length && !removedIt; row++) {
            for (int column = 0; column < columnWidths.length && !removedIt; column++) {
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

    public float getLayoutAlignmentY(Container parent) {
        return 0;
    }

    /**
     * Minimum, preferred and maximum sizes are all the same, so the grid never stretches or
     * shrinks.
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
