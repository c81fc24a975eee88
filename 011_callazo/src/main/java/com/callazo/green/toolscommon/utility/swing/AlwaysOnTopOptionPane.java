/*
 * Shows JOptionPane dialogs that stay above all other windows: each method builds the pane, wraps
 * it in a dialog from createDialog, sets always-on-top and then blocks in setVisible until the
 * modal dialog closes.
 */
package com.callazo.green.toolscommon.utility.swing;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class AlwaysOnTopOptionPane {
    /**
     * Shows a modal option dialog kept above other windows and returns the index of the chosen
     * option, or {@link JOptionPane#CLOSED_OPTION} when the window is closed without a choice.
     */
    public static int showOptionPane(Window parent, String title, Object message, int messageType, int optionType) {
        JOptionPane optionPane = new JOptionPane(message, messageType, optionType);
        // One-element array so the anonymous listener can write a result that the method reads
        // later; it starts at 0.
        final int[] buttonPressed = new int[1];
        JDialog dialog = optionPane.createDialog(parent, title);
        dialog.setAlwaysOnTop(true);
        // On window closing, a null pane value is recorded as CLOSED_OPTION; an Integer value read
        // after the dialog returns replaces whatever was recorded here.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                Integer result = (Integer) optionPane.getValue();
                buttonPressed[0] = result == null ? JOptionPane.CLOSED_OPTION : result.intValue();
            }
        });
        dialog.setVisible(true);
        Object value = optionPane.getValue();
        if (value instanceof Integer) {
            buttonPressed[0] = (Integer) value;
        }
        return buttonPressed[0];
    }

    public static void showMessageDialog(Window parent, String title, Object message, int messageType) {
        JOptionPane optionPane = new JOptionPane(message, messageType);
        JDialog dialog = optionPane.createDialog(parent, title);
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
    }
}
