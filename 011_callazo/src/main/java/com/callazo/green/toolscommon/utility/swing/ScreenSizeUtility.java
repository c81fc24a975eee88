/*
 * Computes the screen area a window can use, that is its screen's bounds minus insets such as
 * taskbars, and shrinks windows that are larger than that area. Results are cached per
 * GraphicsConfiguration in a static map, so insets are read only the first time each configuration
 * is seen and later changes to them are not picked up.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.HashMap;

import javax.swing.SwingUtilities;

/**
 * Determines the usable screen size for a window, taking screen insets such as taskbars into account.
 */
public class ScreenSizeUtility {
    /**
     * The cached Dimension itself is returned to callers, so changing a returned value changes
     * later results for that configuration.
     */
    private static HashMap<GraphicsConfiguration,Dimension> configSizeMap = new HashMap<GraphicsConfiguration, Dimension>();

    public static Dimension getScreenSizeForWindow(Window window) {
        GraphicsConfiguration configuration = window.getGraphicsConfiguration();
        Dimension dimension = configSizeMap.get(configuration);
        if (dimension == null) {
            Rectangle bounds = configuration.getBounds();
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Insets screenInsets = toolkit.getScreenInsets(configuration);
            Rectangle newBounds = subtractInsets(bounds, screenInsets);
            dimension = newBounds.getSize();
            configSizeMap.put(configuration, dimension);
        }
        return dimension;
    }

    private static Rectangle subtractInsets(Rectangle bounds, Insets insets) {
        // Example: bounds 0,0,1920,1080 with a 40-pixel bottom inset give 0,0,1920,1040.
        return new Rectangle(bounds.x+insets.left, bounds.y+insets.top, bounds.width-insets.left-insets.right, bounds.height-insets.top-insets.bottom);
    }

    public static Dimension getSizeToEnsureWindowFitsOnScreen(Window window) {
        Dimension currentSize = window.getSize();
        Dimension newSize = new Dimension(currentSize);
        Dimension screenSize = getScreenSizeForWindow(window);
        newSize.height = Math.min(screenSize.height, newSize.height);
        newSize.width = Math.min(screenSize.width, newSize.width);
        return newSize;
    }

    public static void ensureWindowFitsOnScreen(final Window window) {
        final Dimension dimension = getSizeToEnsureWindowFitsOnScreen(window);
        // The resize is queued with invokeLater, so it happens later on the event thread, and only
        // when a side was actually clamped.
        if (!dimension.equals(window.getSize())) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    window.setSize(dimension);
                }
            });
        }
    }
}
