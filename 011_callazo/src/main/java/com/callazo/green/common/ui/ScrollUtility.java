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
 * Scrolls a component so that a target rectangle is shown in a useful spot of the visible area.
 * <p>
 * A target that fits in the visible rectangle is centered in the usable part of the visible area
 * (the visible area minus any region covered by other components). A target that is wider or taller than
 * the visible rectangle is placed near the upper left corner of the visible area.
 */
public class ScrollUtility
{

    public static final LargestArea LARGEST_AREA_METHOD = new ScrollUtility.LargestArea();
    public static final PreferAboveOrBelow PREFER_ABOVE_OR_BELOW_METHOD = new ScrollUtility.PreferAboveOrBelow();

    /**
     * Computes the rectangle to pass to scrollRectToVisible so that the target rectangle is shown.
     * <p>
     * If the target does not fit in the visible rectangle, the returned rectangle has the size of the visible
     * rectangle and starts 20 pixels above and to the left of the target.
     * <p>
     * Otherwise the visible rectangle is split into north, south, west and east quadrants around the unusable
     * bounds (a region covered by other components, given in screen coordinates; may be null). The method picks one
     * quadrant and builds a rectangle that centers the target in that quadrant.
     *
     * @return the rectangle to scroll to, or null if scrollToRect is null
     */
    public static Rectangle getRectangleToEnsureVisible(JComponent canvasComponent, Rectangle scrollToRect,
                                                        Rectangle unusableBoundsInScreenCoordinates, Method method)
    {

        // A null target means nothing to scroll to, so callers get null and
        // scrollRectangleToVisible does nothing.
        if(scrollToRect == null)
            return null;

        // we take the visible part of the canvas component...
        Rectangle visibleRect = canvasComponent.getVisibleRect();

        // the target is too large to be centered, so show it near the upper left corner with a small margin
        if(scrollToRect.width > visibleRect.width || scrollToRect.height > visibleRect.height)
        {
            // The result keeps the full visible size so scrollRectToVisible moves the viewport
            // rather than just making part of the target visible. With a target at (100, 50), it
            // starts at (80, 30).
            Rectangle r = new Rectangle(scrollToRect.x-20, scrollToRect.y-20, visibleRect.width, visibleRect.height);
            return r;
        }

        // The unusable bounds arrive in screen coordinates and must be converted before being
        // compared with the visible rectangle, which is in canvas coordinates.
        Rectangle unusableBoundsInCanvasCoordinates = getUnusableBoundsInCanvasCoordinates(unusableBoundsInScreenCoordinates, canvasComponent);

        SectorSizes sectorSizes = new SectorSizes(visibleRect, unusableBoundsInCanvasCoordinates);
        UsableSizeOfQuadrant quadrant = method.getQuadrant(scrollToRect, sectorSizes);

        // we set the new and probably shrunken dimensions for the non-unusable bound part of the viewport
        Dimension usableVisibleDimension = new Dimension();
        // Offset stays (0, 0) for north and west, whose usable part starts at the top or left edge
        // of the visible rectangle.
        Point offset = new Point();
        initializeUsableVisibleDimensionAndOffset(quadrant, visibleRect, usableVisibleDimension, offset);

        Rectangle finalRectangle = method.getFinalRectangle(usableVisibleDimension, scrollToRect, visibleRect.getSize(), offset, quadrant);

        return finalRectangle;
    }

    private static Rectangle getUnusableBoundsInCanvasCoordinates(Rectangle unusableBoundsInScreenCoordinates,
                                                                  JComponent canvasComponent)
    {
        if(unusableBoundsInScreenCoordinates == null)
            return null;
        // get the rectangle for the unusable bounds relative to the canvas coordinates
        Point convertedToCanvasCoordinates = unusableBoundsInScreenCoordinates.getLocation();
        // This converts the point in place, so the location copy taken above is what changes. Only
        // the corner is converted and the size is kept as it is.
        SwingUtilities.convertPointFromScreen(convertedToCanvasCoordinates, canvasComponent);
        Rectangle unusableBoundsInCanvasCoordinates = new Rectangle(convertedToCanvasCoordinates, unusableBoundsInScreenCoordinates.getSize());
        return unusableBoundsInCanvasCoordinates;
    }

    private static void initializeUsableVisibleDimensionAndOffset(UsableSizeOfQuadrant quadrant,
                                                                  Rectangle visibleRect, Dimension usableVisibleDimension, Point offset)
    {

        switch(quadrant.quadrant)
        {
            case North:
            {
                usableVisibleDimension.setSize(visibleRect.width, quadrant.usableSize);
            }
            break;
            case South:
            {
                usableVisibleDimension.setSize(visibleRect.width, quadrant.usableSize);
                // The south part sits at the bottom of the viewport. With a height of 500 and a
                // usable size of 200, it starts 300 pixels down.
                offset.y = visibleRect.height - quadrant.usableSize;
            }
            break;
            case West:
            {
                usableVisibleDimension.setSize(quadrant.usableSize, visibleRect.height);
            }
            break;
            case East:
            {
                usableVisibleDimension.setSize(quadrant.usableSize, visibleRect.height);
                // The east part sits at the right edge of the viewport, so its start is the
                // visible width minus the usable width.
                offset.x = visibleRect.width - quadrant.usableSize;
            }
            break;
            default:
                // This is reached only if a new Quadrant constant is added without a case here.
                throw new RuntimeException("Unknown quadrant: " + quadrant.quadrant);
        }
    }


    public static Rectangle getRectangleToEnsureVisible(JComponent canvasComponent, Rectangle singleCell)
    {
        return getRectangleToEnsureVisible(canvasComponent, singleCell, null, LARGEST_AREA_METHOD);
    }


    public static void scrollRectangleToVisible(JComponent canvasComponent, Rectangle target,
                                                Rectangle unusableBoundsInScreenCoordinates, Method method)
    {
        Rectangle rectangleToEnsureVisible = getRectangleToEnsureVisible(canvasComponent, target, unusableBoundsInScreenCoordinates, method);

        if(rectangleToEnsureVisible == null)
            return;
        canvasComponent.scrollRectToVisible(rectangleToEnsureVisible);
        canvasComponent.repaint();
    }


    public static void scrollRectangleToVisible(JComponent canvasComponent, Rectangle singleCell)
    {
        scrollRectangleToVisible(canvasComponent, singleCell, null, LARGEST_AREA_METHOD);
    }


    private static enum Quadrant
    {
        North("North"), South("South"), East("East"), West("West");
        String text;

        private Quadrant(String text)
        {
            this.text = text;
        }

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
            if(unusableBoundsInCanvasCoordinates == null)
            {
                // Without unusable bounds every quadrant spans the whole viewport in its
                // direction, so any choice centers the target in the full visible area.
                northQuadrant = new UsableSizeOfQuadrant(visibleRectangle.height, Quadrant.North);
                southQuadrant = new UsableSizeOfQuadrant(visibleRectangle.height, Quadrant.South);
                westQuadrant = new UsableSizeOfQuadrant(visibleRectangle.width, Quadrant.West);
                eastQuadrant = new UsableSizeOfQuadrant(visibleRectangle.width, Quadrant.East);
            }
            else
            {
                // north height is simply the y of the visible bounds to the y of the unusable bounds (since we can't put anything in the unusable bounds anyway)
                northQuadrant = new UsableSizeOfQuadrant(unusableBoundsInCanvasCoordinates.y-visibleRectangle.y, Quadrant.North);

                // south height runs from the bottom of the unusable bounds to the bottom of the visible rect
                southQuadrant = new UsableSizeOfQuadrant(visibleRectangle.y + visibleRectangle.height - (unusableBoundsInCanvasCoordinates.y + unusableBoundsInCanvasCoordinates.height),Quadrant.South);
                // These sizes go negative when the unusable bounds lie outside the visible
                // rectangle on that side; the selection methods then rank them lowest.
                westQuadrant = new UsableSizeOfQuadrant(unusableBoundsInCanvasCoordinates.x-visibleRectangle.x, Quadrant.West);
                eastQuadrant = new UsableSizeOfQuadrant(visibleRectangle.x + visibleRectangle.width - (unusableBoundsInCanvasCoordinates.x + unusableBoundsInCanvasCoordinates.width), Quadrant.East);

            }
        }
    }


    public static abstract class Method
    {
        protected abstract UsableSizeOfQuadrant getQuadrant(Rectangle scrollToRect, SectorSizes sectorSizes);


        protected abstract Rectangle getFinalRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension size, Point offset, UsableSizeOfQuadrant quadrant);

    }


    /**
     * Picks the quadrant with the largest usable size.
     */
    private static class LargestArea extends Method
    {

        protected UsableSizeOfQuadrant getQuadrant(Rectangle scrollToRect, SectorSizes sectorSizes)
        {
            List<UsableSizeOfQuadrant> usableSizeOfQuadrants = new ArrayList<UsableSizeOfQuadrant>();
            usableSizeOfQuadrants.add(sectorSizes.northQuadrant);
            usableSizeOfQuadrants.add(sectorSizes.southQuadrant);
            usableSizeOfQuadrants.add(sectorSizes.westQuadrant);
            usableSizeOfQuadrants.add(sectorSizes.eastQuadrant);
            // The sort is descending by usable size and Collections.sort is stable, so ties keep
            // the order north, south, west, east.
            Collections.sort(usableSizeOfQuadrants, new Comparator<UsableSizeOfQuadrant>()
            {

                public int compare(UsableSizeOfQuadrant o1, UsableSizeOfQuadrant o2)
                {
                    if(o1.usableSize > o2.usableSize)
                        return -1;
                    if(o1.usableSize < o2.usableSize)
                        return 1;

                    return 0;
                }
            });
            return usableSizeOfQuadrants.get(0);
        }

        /**
         * Centers the scroll rectangle in the usable dimension; the result has the size of the visible rectangle.
         */
        protected Rectangle getFinalRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension size, Point offset, UsableSizeOfQuadrant quadrant)
        {
            // The result has the full visible size, as the offset assumes, so the target lands in
            // the center of the usable area.
            return centerRectangle(usableVisibleDimension, scrollToRect, size, offset);
           
        }

    }

    /**
     * Picks the larger of the north and south quadrants if it is taller than the scroll rectangle,
     * otherwise the larger of the west and east quadrants.
     */
    private static class PreferAboveOrBelow extends Method
    {

        protected UsableSizeOfQuadrant getQuadrant(Rectangle scrollToRect, SectorSizes sectorSizes)
        {
            UsableSizeOfQuadrant usableSizeOfQuadrant;
            // On a tie, south wins over north; likewise, east wins over west below.
            if(sectorSizes.northQuadrant.usableSize > sectorSizes.southQuadrant.usableSize)
                usableSizeOfQuadrant = sectorSizes.northQuadrant;
            else
                usableSizeOfQuadrant = sectorSizes.southQuadrant;

            // The taller of north or south is used only if it strictly exceeds the target height.
            // Otherwise the wider of west or east is used, even if it is narrower than the target.
            if(usableSizeOfQuadrant.usableSize > scrollToRect.height)
                return usableSizeOfQuadrant;

            return sectorSizes.westQuadrant.usableSize > sectorSizes.eastQuadrant.usableSize ? sectorSizes.westQuadrant : sectorSizes.eastQuadrant;
        }

        /**
         * Centers the scroll rectangle in the usable dimension; the result has the size of the whole visible rectangle.
         */
        protected Rectangle getFinalRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension size, Point offset, UsableSizeOfQuadrant quadrant)
        {

            return centerRectangle(usableVisibleDimension, scrollToRect, size, offset);

        }

    }

    private static void dump(String name, Rectangle rectangle)
    {
        System.out.println(name + ": x: " + rectangle.x + " y: " + rectangle.y + " width: " + rectangle.width + " height: " + rectangle.height);
    }

    /**
     * This places the target's center at the center of the usable area and then shifts the result
     * back by the offset, so the usable area lands inside the viewport. For example, a target at
     * x=400 with width 100 and a usable width of 600 gives x=400+50-300=150; an east offset of 200
     * makes it -50. Integer halves round down, so odd sizes can be one pixel off center.
     */
    public static Rectangle centerRectangle(Dimension usableVisibleDimension, Rectangle scrollToRect, Dimension totalVisibleDimension, Point offsetOfFinalRect)
    {
        int halfVisibleWidth = usableVisibleDimension.width/2;
        int halfVisibleHeight = usableVisibleDimension.height/2;
        
        // align the rectangle to it's middle
        int halfScrollWidth = scrollToRect.width/2;
        int halfScrollHeight = scrollToRect.height/2;
        
        // grab the upper left corner of where we want to scroll
        int x = scrollToRect.x+halfScrollWidth-halfVisibleWidth;
        int y = scrollToRect.y+halfScrollHeight-halfVisibleHeight;

        // This subtracts the offset so the returned rectangle's origin is the viewport origin, not
        // the usable part's origin.
        x -= offsetOfFinalRect.x;
        y -= offsetOfFinalRect.y;

        Rectangle finalRectangle = new Rectangle(x, y, totalVisibleDimension.width, totalVisibleDimension.height);

        return finalRectangle;
    }


}
