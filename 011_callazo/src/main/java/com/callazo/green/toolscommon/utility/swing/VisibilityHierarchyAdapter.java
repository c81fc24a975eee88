/*
 * Hierarchy listener that reacts only to showing-state changes and forwards them to componentShown
 * or componentHidden, which do nothing unless overridden.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * Provides the (scrollbar) components with a notification when they become shown/hidden.
 */
public class VisibilityHierarchyAdapter implements HierarchyListener {
    public void hierarchyChanged(HierarchyEvent e) {
        // Other hierarchy changes are ignored.
        if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            if (e.getComponent().isShowing())
                componentShown();
            else
                componentHidden();
        }
    }

    public void componentShown() {
    }

    public void componentHidden() {
    }
}
