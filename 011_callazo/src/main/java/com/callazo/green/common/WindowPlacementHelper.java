package com.callazo.green.common;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;

/**
 * Utility class to help figure out where to place a new window on the current desktop.
 */
public class WindowPlacementHelper {

    /**
     * Helps ensure that a window will be visible on the current desktop.
     * This method will modify the bounds of the aComponent parameter. It calls
     * {@link #positionWindowInVisibleRange(java.awt.Rectangle, boolean)} with the window bounds.  If the
     * aFitFullWindow flag is true, it will set the new component bounds so that the entire window is within
     * the desktop's bounds.  Otherwise, it'll simply set the bounds so that the window is within half its width
     * or height of the desktop's bounds.
     *
     * @param aComponent    the component to be placed
     * @param aFitFullWindow if true, the full window must fit within the visible range
     * @see #positionWindowInVisibleRange(java.awt.Rectangle, boolean)
     * @see java.awt.Component#getBounds()
     */
    public static void positionWindowInVisibleRange(Component aComponent, boolean aFitFullWindow) {
        Rectangle bounds = aComponent.getBounds();
        positionWindowInVisibleRange(bounds, aFitFullWindow);
        aComponent.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /**
     * {@link #positionWindowInVisibleRange(java.awt.Rectangle, boolean)}  This delegates
     * to that method with aFitFullWindow set to false.
     *
     * @param aDesiredWindowLocation the desired window size and location
     * @return the repositioned window location
     */
    public static Rectangle positionWindowInVisibleRange(Rectangle aDesiredWindowLocation) {
        return positionWindowInVisibleRange(aDesiredWindowLocation, false);
    }

    /**
     * Cached on first use and never refreshed, so monitors added or moved later are not seen.
     */
    static Rectangle desktopBounds = null;

    /**
     * Returns a modified rectangle that ensures, in a windowed environment, that aDesiredWindowLocation is visible.
     *
     * @param aDesiredWindowLocation the desired window size and location
     * @param aFitFullWindow         a flag, if true, that dictates that the whole window must fit within the
     *                               desktop bounds;  if false then part of the window can be shifted off the desktop area.
     * @return a possibly modified Rectangle that contains the window's size and desired location
     * @see java.awt.GraphicsEnvironment
     */
    public static Rectangle positionWindowInVisibleRange(Rectangle aDesiredWindowLocation, boolean aFitFullWindow) {
        if (desktopBounds == null) {
            determineDesktopBounds();
        }

        if (aFitFullWindow) {
            if (aDesiredWindowLocation.x < desktopBounds.x) {
                aDesiredWindowLocation.x = desktopBounds.x;
            } else
                if (aDesiredWindowLocation.x + aDesiredWindowLocation.width > desktopBounds.width + desktopBounds.x) {
                    aDesiredWindowLocation.x = (desktopBounds.x + desktopBounds.width - aDesiredWindowLocation.width);
                }

            if (aDesiredWindowLocation.y < desktopBounds.y) {
                aDesiredWindowLocation.y = desktopBounds.y;
            } else
                if (aDesiredWindowLocation.y + aDesiredWindowLocation.height > desktopBounds.height + desktopBounds.y) {
                    aDesiredWindowLocation.y = (desktopBounds.y + desktopBounds.height - aDesiredWindowLocation.height);
                }
        } else {
            // Horizontally the window may hang up to half its width off either side before it is
            // pulled back in.
            if (aDesiredWindowLocation.x < desktopBounds.x - aDesiredWindowLocation.width / 2) {
                aDesiredWindowLocation.x = desktopBounds.x;
            } else
                if (aDesiredWindowLocation.x + aDesiredWindowLocation.width > desktopBounds.width + desktopBounds.x + aDesiredWindowLocation.width / 2) {
                    aDesiredWindowLocation.x = (desktopBounds.x + desktopBounds.width - aDesiredWindowLocation.width);
                }

            // Vertically the top edge is never allowed above the desktop, so a title bar stays
            // reachable.
            if (aDesiredWindowLocation.y < desktopBounds.y) {
                aDesiredWindowLocation.y = desktopBounds.y;
            } else
                if (aDesiredWindowLocation.y + aDesiredWindowLocation.height > desktopBounds.height + desktopBounds.y + aDesiredWindowLocation.height / 2) {
                    aDesiredWindowLocation.y = (desktopBounds.y + desktopBounds.height - aDesiredWindowLocation.height);
                }
        }
        return aDesiredWindowLocation;
    }

    private static void determineDesktopBounds() {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gs[] = ge.getScreenDevices();
        // This array is never used.
        JFrame f[] = new JFrame[gs.length];

        Rectangle virtualBounds = new Rectangle();
        for (int j = 0; j < gs.length; j++) {
            GraphicsConfiguration gc[] = gs[j].getConfigurations();
            for (int i = 0; i < gc.length; i++) {
                // Union of all screen bounds, so gaps between monitors of different sizes count as
                // desktop too.
                virtualBounds = virtualBounds.union(gc[i].getBounds());
            }
        }

        desktopBounds = virtualBounds;        
    }

}
