/*
 * Returns a rectangle's four corner points, clockwise from the top-left, using the last pixel
 * inside it. Rectangle(10,20,5,3) gives (10,20), (14,20), (14,22) and (10,22).
 */
package com.callazo.green.common.foundation;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class PointUtility {
    public static Point[] getRectanglePoints(Rectangle rectangle) {
        Point[] handles = new Point[4];

        Point location = rectangle.getLocation();
        Dimension dimension = rectangle.getSize();

        handles[0] = location;

        handles[1] = new Point();
        handles[1].x = location.x + dimension.width - 1;
        handles[1].y = location.y;

        handles[2] = new Point();
        handles[2].x = location.x + dimension.width - 1;
        handles[2].y = location.y + dimension.height - 1;

        handles[3] = new Point();
        handles[3].x = location.x;
        handles[3].y = location.y + dimension.height - 1;
        return handles;
    }

}
