package com.callazo.green.common.ui;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * A utility to compute a rectangle to pass to scrollRectToVisible from within a JComponent.
 */
public class ScrollUtility
{
    /**
     * @param canvasComponent                     - canvas component whose visible area is used
     * @param scrollToRect                        - canvas coordinates of the rectangle to scroll to
     * @param unusableBoundsInScreenCoordinates   - when we ask for a bounding rectangle, it also needs to not overlap with something
     * @param method                              - defines the algorithm for finding a usable rectangle
     */
    public static Rectangle getRectangleToEnsureVisible(JComponent canvasComponent, Rectangle scrollToRect, Rectangle unusableBoundsInScreenCoordinates, Method method)
    {
        // A null target means there is nothing to scroll to, and scrollRectangleToVisible then
        // does nothing.
        if (scrollToRect == null) {
            return null;
        }

        Rectangle visibleRect = canvasComponent.getVisibleRect();
        // When the target is larger than the visible area in either dimension, no quadrant can
        // hold it. The result is a full-size view whose top-left corner sits 20 pixels above and
        // to the left of the target's corner, and the unusable bounds are ignored.
        if (scrollToRect.width > visibleRect.width || scrollToRect.height > visibleRect.height) {
            return new Rectangle(scrollToRect.x - 20, scrollToRect.y - 20, visibleRect.width, visibleRect.height);
        }

        // convert the area that must not be overlapped into canvas coordinates
        Rectangle unusableBoundsInCanvasCoordinates = getUnusableBoundsInCanvasCoordinates(unusableBoundsInScreenCoordinates, canvasComponent);

        // Each sector holds the free span between the edge of the visible area and the unusable
        // box. It can be zero or negative when the box reaches past that edge.
        SectorSizes sectorSizes = new SectorSizes(visibleRect, unusableBoundsInCanvasCoordinates);
        UsableSizeOfQuadrant quadrant = method.getQuadrant(scrollToRect, sectorSizes);

        Dimension usableVisibleDimension = new Dimension();
        Point offset = new Point();
        // The usable area spans the whole visible width or height along one side. Its offset is
        // zero for North and West, and for South and East it is whatever is left at the far edge.
        initializeUsableVisibleDimensionAndOffset(quadrant, visibleRect, usableVisibleDimension, offset);

        Rectangle finalRectangle = method.getFinalRectangle(usableVisibleDimension, scrollToRect, visibleRect.getSize(), offset, quadrant);

        return finalRectangle;
    }

    /**
     * Returns null when there is no unusable area, and SectorSizes then treats the whole visible
     * area as usable in every direction.
     */
    private static Rectangle getUnusableBoundsInCanvasCoordinates(Rectangle unusableBoundsInScreenCoordinates, JComponent canvasComponent)
    {
        if (unusableBoundsInScreenCoordinates == null) {
            return null;
        }
        // Only the location is converted from screen to canvas coordinates; the size stays the
        // same in both coordinate spaces.
        Point convertedToCanvasCoordinates = unusableBoundsInScreenCoordinates.getLocation();
        SwingUtilities.convertPointFromScreen(convertedToCanvasCoordinates, canvasComponent);
        Rectangle unusableBoundsInCanvasCoordinates = new Rectangle(convertedToCanvasCoordinates, unusableBoundsInScreenCoordinates.getSize());
        return unusableBoundsInCanvasCoordinates;
    }

    private static void initializeUsableVisibleDimensionAndOffset(UsableSizeOfQuadrant quadrant, Rectangle visibleRect, Dimension usableVisibleDimension, Point offset)
    {
        switch (quadrant.quadrant) {
            case North:
                usableVisibleDimension.setSize(visibleRect.width, quadrant.usableSize);
                break;
            case South:
                usableVisibleDimension.setSize(visibleRect.width, quadrant.usableSize);
                // For example, with a visible height of 400 and 150 usable, the usable strip
                // starts at y offset 250.
                offset.y = visibleRect.height - quadrant.usableSize;
                break;
            case West:
                usableVisibleDimension.setSize(quadrant.usableSize, visibleRect.height);
                break;
            case East:
                usableVisibleDimension.setSize(quadrant.usableSize, visibleRect.height);
                offset.x = visibleRect.width - quadrant.usableSize;
                break;
            default:
                // This cannot be reached while the enum has only these four values.
                throw new RuntimeException("Unknown quadrant: " + quadrant.quadrant);
        }
    }

    /**
     * Just find a rectangle, don't scroll to it.
     *
     * @param canvasComponent - canvas component whose visible area is used
     * @param scrollToRect    - canvas coordinates of the rectangle to scroll to
     */
    public static Rectangle getRectangleToEnsureVisible(JComponent canvasComponent, Rectangle scrollToRect)
    {
        return getRectangleToEnsureVisible(canvasComponent, scrollToRect, null, LARGEST_AREA_METHOD);
    }

    /**
     * Find a rectangle and scroll the canvas component to it.
     *
     * @param canvasComponent                     - canvas component to scroll
     * @param scrollToRect                        - canvas coordinates of the rectangle to scroll to
     * @param unusableBoundsInScreenCoordinates   - when we ask for a bounding rectangle, it also needs to not overlap with something
     * @param method                              - defines the algorithm for finding a usable rectangle
     */
    public static void scrollRectangleToVisible(JComponent canvasComponent, Rectangle scrollToRect, Rectangle unusableBoundsInScreenCoordinates, Method method)
    {
        Rectangle finalRectangle = getRectangleToEnsureVisible(canvasComponent, scrollToRect, unusableBoundsInScreenCoordinates, method);
        if (finalRectangle == null) {
            return;
        }
        canvasComponent.scrollRectToVisible(finalRectangle);

        canvasComponent.repaint();
    }

    /**
     * Find a rectangle and scroll the canvas component to it.
     *
     * @param canvasComponent - canvas component to scroll
     * @param scrollToRect    - canvas coordinates of the rectangle to scroll to
     */
    public static void scrollRectangleToVisible(JComponent canvasComponent, Rectangle scrollToRect)
    {
        scrollRectangleToVisible(canvasComponent, scrollToRect, null, LARGEST_AREA_METHOD);
    }

    public static final LargestArea LARGEST_AREA_METHOD = new LargestArea();

    public static final PreferAboveOrBelow PREFER_ABOVE_OR_BELOW_METHOD = new PreferAboveOrBelow();

    private static enum Quadrant
    {
        North("North"), South("South"), East("East"), West("West");
        String text;

        Quadrant(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    private static class UsableSizeOfQuadrant
    {
        int usableSize;
        Quadrant quadrant;

        public UsableSizeOfQuadrant(int usableSize, Quadrant quadrant)
        {
            this.usableSize = usableSize;
            this.quadrant = quadrant;
        }
    }

    private static class SectorSizes
    {
        UsableSizeOfQuadrant northQuadrant;
        UsableSizeOfQuadrant southQuadrant;
        UsableSizeOfQuadrant westQuadrant;
        UsableSizeOfQuadrant eastQuadrant;

        public SectorSizes(Rectangle visibleRectangle, Rectangle unusableBoundsInCanvasCoordinates)
        {
            if (unusableBoundsInCanvasCoordinates == null) {
                northQuadrant = new UsableSizeOfQuadrant(visibleRectangle.height, Quadrant.North);
                southQuadrant = new UsableSizeOfQuadrant(visibleRectangle.height, Quadrant.South);
                westQuadrant = new UsableSizeOfQuadrant(visibleRectangle.width, Quadrant.West);
                eastQuadrant = new UsableSizeOfQuadrant(visibleRectangle.width, Quadrant.East);
            }
            else {
                // For example, with visible y 100 and height 400, and the unusable box at y 300
                // with height 50: North is 300-100=200 and South is 500-350=150.
                northQuadrant = new UsableSizeOfQuadrant(unusableBoundsInCanvasCoordinates.y - visibleRectangle.y,
                        Quadrant.North);
                southQuadrant = new UsableSizeOfQuadrant((visibleRectangle.y + visibleRectangle.height) -
                        (unusableBoundsInCanvasCoordinates.y + unusableBoundsInCanvasCoordinates.height),
                        Quadrant.South);
                westQuadrant = new UsableSizeOfQuadrant(unusableBoundsInCanvasCoordinates.x - visibleRectangle.x,
                        Quadrant.West);
                eastQuadrant = new UsableSizeOfQuadrant((visibleRectangle.x + visibleRectangle.width) -
                        (unusableBoundsInCanvasCoordinates.x + unusableBoundsInCanvasCoordinates.width),
                        Quadrant.East);
            }
        }
    }

    /**
     * There are a few ways to pick the quadrant and final rectangle.
     */
    public static abstract class Method
    {
        /**
         * @param scrollToRect - canvas coordinates of the rectangle to scroll to
         * @param sectorSizes  - sizes of the usable area in the sectors
         */
        protected abstract UsableSizeOfQuadrant getQuadrant(Rectangle scrollToRect, SectorSizes sectorSizes);

        /**
         * @param usableVisibleDimension
         * @param scrollToRect
         * @param visibleRectSize
         * @param offset
         * @param sizeOfQuadrant
         */
        protected abstract Rectangle getFinalRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension visibleRectSize, Point offset, UsableSizeOfQuadrant sizeOfQuadrant);
    }

    /**
     * Use the largest area regardless of orientation
     */
    private static class LargestArea extends Method
    {
        /**
         * The quadrant will be the quadrant that contains the largest area.
         *
         * @param scrollToRect - canvas coordinates of the rectangle to scroll to
         * @param sectorSizes  - sizes of the usable area in the sectors
         */
        @Override
        protected UsableSizeOfQuadrant getQuadrant(Rectangle scrollToRect, SectorSizes sectorSizes)
        {
            List<UsableSizeOfQuadrant> usableSizeOfQuadrants = new ArrayList<UsableSizeOfQuadrant>();
            usableSizeOfQuadrants.add(sectorSizes.northQuadrant);
            usableSizeOfQuadrants.add(sectorSizes.southQuadrant);
            usableSizeOfQuadrants.add(sectorSizes.westQuadrant);
            usableSizeOfQuadrants.add(sectorSizes.eastQuadrant);
            // Sorted in descending order of usableSize. Collections.sort is stable, so on a tie
            // the first of North, South, West and East in that order wins.
            Collections.sort(usableSizeOfQuadrants, new Comparator<UsableSizeOfQuadrant>()
            {
                public int compare(UsableSizeOfQuadrant o1, UsableSizeOfQuadrant o2)
                {
                    if (o1.usableSize > o2.usableSize) {
                        return -1;
                    }
                    if (o1.usableSize < o2.usableSize) {
                        return 1;
                    }
                    return 0;
                }
            });
            return usableSizeOfQuadrants.get(0);
        }

        @Override
        protected Rectangle getFinalRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension visibleRectSize, Point offset, UsableSizeOfQuadrant sizeOfQuadrant)
        {
            // this doesn't center it in the whole visible rectangle.  it centers in the usable area.
            return centerRectangle(usableVisibleDimension, scrollToRect, visibleRectSize, offset);
        }
    }

    /**
     * Prefer top or bottom, then if it doesn't fit, choose the larger of left or right.
     */
    private static class PreferAboveOrBelow extends Method
    {

        /**
         * The quadrant will be selected in the following order:<br>
         * The larger of north and south, if its usable size is more than the rectangle height
         * Otherwise the larger of west and east
         * <p/>
         *
         * @param scrollToRect - canvas coordinates of the rectangle to scroll to
         * @param sectorSizes  - sizes of the usable area in the sectors
         */
        @Override
        protected UsableSizeOfQuadrant getQuadrant(Rectangle scrollToRect, SectorSizes sectorSizes)
        {
            UsableSizeOfQuadrant usableSizeOfQuadrant;
            // On a tie South is chosen; the comparison is strict.
            if (sectorSizes.northQuadrant.usableSize > sectorSizes.southQuadrant.usableSize) {
                usableSizeOfQuadrant = sectorSizes.northQuadrant;
            }
            else {
                usableSizeOfQuadrant = sectorSizes.southQuadrant;
            }
            // North or South is used only when it is strictly taller than the target. Otherwise
            // the choice falls to the wider of West and East, and East wins a tie.
            if (usableSizeOfQuadrant.usableSize > scrollToRect.height) {
                return usableSizeOfQuadrant;
            }

            if (sectorSizes.westQuadrant.usableSize > sectorSizes.eastQuadrant.usableSize) {
                return sectorSizes.westQuadrant;
            }
            return sectorSizes.eastQuadrant;
        }

        @Override
        protected Rectangle getFinalRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension visibleRectSize, Point offset, UsableSizeOfQuadrant sizeOfQuadrant)
        {
            return centerRectangle(usableVisibleDimension, scrollToRect, visibleRectSize, offset);
        }
    }

    /**
     * The target's center is placed at the center of the usable area, then moved back by the
     * area's offset so the result is the position of the full view. For example, a usable height
     * of 150, an offset of 250, and a target at y 1000 with height 20 give y = 1000+10-75-250 =
     * 685. Halves are taken with integer division.
     */
    public static Rectangle centerRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension totalVisibleDimension, Point offsetOfFinalRect)
    {
        int halfVisibleWidth = usableVisibleDimension.width / 2;
        int halfVisibleHeight = usableVisibleDimension.height / 2;
        int halfScrollWidth = scrollToRect.width / 2;
        int halfScrollHeight = scrollToRect.height / 2;

        int x = scrollToRect.x + halfScrollWidth - halfVisibleWidth; // put the center in the center
        int y = scrollToRect.y + halfScrollHeight - halfVisibleHeight; // put the center in the center

        x -= offsetOfFinalRect.x; // shift by the offset of the usable area within the visible area
        y -= offsetOfFinalRect.y; // shift by the offset of the usable area within the visible area

        Rectangle finalRectangle = new Rectangle(x, y, totalVisibleDimension.width, totalVisibleDimension.height);
        return finalRectangle;
    }

    private static void dump(String name, Rectangle rectangle)
    {
        System.out.println(name + ": x: " + rectangle.x + " y: " + rectangle.y + " width: " + rectangle.width + " height: " + rectangle.height);
    }
}
