package com.callazo.green.common.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * Counts nested wait requests, so the wait cursor and glass pane stay up until every begin has a
 * matching end.
 */
public class WaitCursorAssistant {

    private int cursorWaitCount = 0;

    public int getCursorWaitCount() {
        return cursorWaitCount;
    }

    private Component glassPane = null;

    private Component getGlassPane() {
        return glassPane;
    }

    private Window window = null;

    /**
     * An empty listener still makes the glass pane take mouse events while it is visible, which
     * blocks clicks to the window beneath.
     */
    private MouseListener listener = new MouseAdapter() { };

    private WaitCursorAssistant() {
    }

    public WaitCursorAssistant(Component glassPane, Window window) {
        this(glassPane, window, null);
    }

    public WaitCursorAssistant(Component glassPane, Window window, MouseListener listener) {
        this.glassPane = glassPane;
        this.window = window;
        if (listener != null) {
            this.listener = listener;
        }

        // Add the listener. It only gets called when the glass pane is active/visible.
        getGlassPane().addMouseListener(this.listener);
    }

    /** Sets the cursor to wait and makes the glass pane visible. Keeps track of how many are waiting. */
    public synchronized void beginWaitCursor() {
        ++cursorWaitCount;
        window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        getGlassPane().setVisible(true);
    }

    /** Removes the glass pane and switches the cursor back to default (assuming no other waits), in case that
     * frame was active. Keeps track of how many are waiting.
     */
    public synchronized void endWaitCursor() {
        // Extra end calls never push the count below zero, so the next begin still takes effect.
        if (cursorWaitCount > 0) {
            --cursorWaitCount;
        }

        // On the last wait...
        if (cursorWaitCount == 0) {
            window.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            getGlassPane().setVisible(false);
        }
    }

    /** Finds the parent JFrame or JDialog of the component and tries to create a WaitCursorAssistant for it.
     *
     * @param component The component to start the search from.
     * @return The WaitCursorAssistant or null if one could not be found.
     */
    public static WaitCursorAssistant getWaitCursorAssistant(Component component) {
        Component parent = component;

        // The search starts at the component's parent, so a frame or dialog passed in directly is
        // not matched. Each call also registers a new listener on the glass pane.
        while (parent.getParent() != null) {
            parent = parent.getParent();

            if (parent instanceof JFrame) {
                return new WaitCursorAssistant(((JFrame) parent).getGlassPane(), (Window) parent);
            } else if (parent instanceof JDialog) {
                return new WaitCursorAssistant(((JDialog) parent).getGlassPane(), (Window) parent);
            }

        }

        return null;
    }
}
