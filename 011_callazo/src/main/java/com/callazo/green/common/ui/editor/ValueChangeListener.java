/*
 * Funnels Swing input events into one Editable.valuesChanged call carrying the event's source
 * component, so a single instance can serve every control of an editor. Enter, focus loss,
 * actions, state changes and settled list selections each notify the editor; other key and focus
 * events are ignored.
 */
package com.callazo.green.common.ui.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;

public class ValueChangeListener implements ActionListener, KeyListener, FocusListener, ChangeListener
{
    /**
     * Editor notified for every forwarded event; fixed at construction.
     */
    private Editable editable;

    public ValueChangeListener(Editable editor)
    {
        editable = editor;
    }

    public void keyPressed(KeyEvent e)
    {
        // Only Enter commits typed text; otherwise edits reach the editor on focus loss.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            editable.valuesChanged(e.getSource());
        }
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }

    public void focusLost(FocusEvent e)
    {
        editable.valuesChanged(e.getSource());
    }

    public void actionPerformed(ActionEvent e)
    {
        editable.valuesChanged(e.getSource());
    }

    public void stateChanged(ChangeEvent e)
    {
        editable.valuesChanged(e.getSource());
    }

    public void focusGained(FocusEvent e)
    {

    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Skips intermediate events while a selection is still being dragged, so the editor sees
        // each final selection once.
        if (!e.getValueIsAdjusting()) {
            editable.valuesChanged(e.getSource());
        }
    }
}
