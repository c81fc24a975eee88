package com.callazo.green.common.foundation;

import java.awt.Rectangle;

/**
 * Grows to the smallest rectangle holding every point given to it.
 */
public class SmallestRectangle {
    private Rectangle rectangle;

    /**
     * Starts (or restarts) the rectangle as the single point x, y.
     */
    public void setLocation(int x, int y) {
        rectangle = new Rectangle(x, y, 0, 0);
    }

    public void sizeToAccomodate(int x, int y) {
        if (rectangle == null) {
            setLocation(x, y);
        } else {
            // Grows the bounds just enough to reach the point. After (1, 2) and (4, 6) the
            // rectangle is x 1, y 2, width 3, height 4.
            rectangle.add(x, y);
        }
    }

    /**
     * Null when no point was given yet.
     */
    public Rectangle getRectangle() {
        // Hands out a copy, so callers cannot change the bounds kept here.
        return rectangle == null ? null : new Rectangle(rectangle);
    }
}
