package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Helpers for panels laid out with SpringLayout.
 */
public class SpringUtilities
{
    /**
     * Lays the first rows * cols children of parent out as a grid, filled row by row. Each column
     * is as wide as its widest cell and each row as tall as its tallest cell; the grid starts at
     * (initialX, initialY) with xPad and yPad between the cells. parent must use a SpringLayout.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols,
                                       int initialX, int initialY, int xPad, int yPad)
    {
        // Throws ClassCastException when the parent uses another layout manager.
        SpringLayout layout = (SpringLayout)parent.getLayout();

        // With zero rows or columns the loops do nothing, and the parent's edges end at initialX
        // and initialY.
        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++)
        {
            // Springs are evaluated at layout time, so the column width follows later size changes
            // of its cells.
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++)
                width = Spring.max(width, getConstraints(parent, layout, r, c, cols).getWidth());
            for (int r = 0; r < rows; r++)
            {
                SpringLayout.Constraints constraints = getConstraints(parent, layout, r, c, cols);
                constraints.setX(x);
                constraints.setWidth(width);
            }
            // The next column starts after this one's width plus xPad. With initialX 5, widths 40
            // and 60 and xPad 3, the columns start at 5 and 48, and x ends at 111. The trailing
            // pad is therefore part of the parent's east edge.
            x = Spring.sum(x, Spring.sum(width, Spring.constant(xPad)));
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++)
        {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++)
                height = Spring.max(height, getConstraints(parent, layout, r, c, cols).getHeight());
            for (int c = 0; c < cols; c++)
            {
                SpringLayout.Constraints constraints = getConstraints(parent, layout, r, c, cols);
                constraints.setY(y);
                constraints.setHeight(height);
            }
            // As for x, y ends yPad past the last row, and the parent's south edge includes that
            // pad.
            y = Spring.sum(y, Spring.sum(height, Spring.constant(yPad)));
        }

        // the parent ends where the last column and the last row end
        SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
        parentConstraints.setConstraint(SpringLayout.SOUTH, y);
        parentConstraints.setConstraint(SpringLayout.EAST, x);
    }

    private static SpringLayout.Constraints getConstraints(Container parent, SpringLayout layout,
                                                           int row, int col, int cols)
    {
        // The parent must hold at least rows * cols children; cell (r, c) is child r * cols + c,
        // so a missing one throws ArrayIndexOutOfBoundsException.
        Component c = parent.getComponent(row * cols + col);
        return layout.getConstraints(c);
    }
}
