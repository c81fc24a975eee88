/*
 * Gives a group of components one common width: the widest preferred width is found first, then
 * applied as preferred and maximum width while each component keeps its own preferred height.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.Component;
import java.awt.Dimension;

public class SwingSizeUtility {
    public static void makeSameWidth(Component ... components) {
        // Computed before any size is set. Example: preferred widths 80 and 120 make both 120
        // wide; with no components nothing changes.
        Dimension maximumDimension = determineMaximumPreferredWidthAndHeight(components);
        for (int index = 0; index < components.length; index++) {
            Component component = components[index];
            Dimension preferredSize = component.getPreferredSize();
            Dimension newSize = new Dimension(maximumDimension.width, preferredSize.height);
            component.setPreferredSize(newSize);
            component.setMaximumSize(newSize);
        }
    }

    /**
     * Returns 0 by 0 for an empty argument list.
     */
    public static Dimension determineMaximumPreferredWidthAndHeight(Component ... components) {
        int maximumWidth = 0;
        int maximumHeight = 0;
        for (int index = 0; index < components.length; index++) {
            Component component = components[index];
            Dimension preferredSize = component.getPreferredSize();
            maximumHeight = Math.max(maximumHeight, preferredSize.height);
            maximumWidth = Math.max(maximumWidth, preferredSize.width);
        }

        return new Dimension(maximumWidth, maximumHeight);
    }
}
