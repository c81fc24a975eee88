package com.callazo.green.toolscommon.utility.swing;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Empty PopupMenuListener, so a listener overrides only the notifications it wants.
 */
public class PopupMenuAdapter implements PopupMenuListener {
    /**
     * None of these methods keeps state, so one instance may serve several menus.
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
