/*
 * Shows a modal early access warning over a frame, gated by a persistent user preference and an
 * hourly throttle. Constructing an instance, directly or through displayEarlyAccessWarning, runs
 * shouldDisplayWarning; if it passes, setupUI builds a large red heading, an HTML message and a
 * centered OK button. The call then blocks until OK disposes the dialog. The throttle state,
 * lastTimeWarned and warningCounter, is static, so all instances share it and it lasts only for
 * the running JVM, while the on/off flag lives in the Preferences node for this package.
 */
package com.callazo.green.common.ui.earlyaccess;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.text.html.HTMLEditorKit;

public class EarlyAccessWarningDialog {
    private JDialog dialog;

    /** A preference ID for whether or not to display the warning. */
    public static final String EARLY_ACCESS_WARNING_DIALOG_PREF_ID = "display-warning";

    /** The last time the warning was displayed to the user.  Set to null if never. */
    private static Calendar lastTimeWarned = null;

    /** The counter used to control how many times the warning is displayed.  It is reset when the next warning time has passed. */
    private static int warningCounter = 0;

    /**
     * The new object is not kept; its constructor does all the work and returns only after the
     * dialog closes.
     */
    public static void displayEarlyAccessWarning(JFrame parent) {
        new EarlyAccessWarningDialog(parent);
    }

    public EarlyAccessWarningDialog(JFrame parent) {
        show(parent);
    }

    private void show(JFrame parent) {
        if (!shouldDisplayWarning()) {
            return;
        }

        setupUI(parent);

        // The dialog is modal, so setVisible(true) returns only after close disposes it.
        dialog.setVisible(true);
    }

    private void setupUI(JFrame parent) {
        JPanel mainPanel = new JPanel(new BorderLayout());

        mainPanel.add(getEarlyAccessLabel(), BorderLayout.NORTH);
        mainPanel.add(getWarningMessage(mainPanel.getBackground()), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        dialog = new JDialog(parent, true);

        dialog.getContentPane().add(mainPanel);

        dialog.setTitle("Early Access Release");
        // The window's close control does nothing, which leaves the OK button as the only way to
        // dismiss the dialog.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setSize(400, 300);


        dialog.setLocationRelativeTo(dialog.getParent());

        // pack resizes the dialog to its contents' preferred size, so the final size comes from
        // the panel rather than the 400 by 300 set above.
        dialog.pack();
    }


    private Component getButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JButton closeButton = new JButton(new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // Glue on both sides of the button centers it horizontally.
        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    private Component getWarningMessage(Color backgroundColor) {
        JEditorPane editorPane = new JEditorPane("text/html; charset=ISO-8559-1", "");
        editorPane.setEditorKit(new HTMLEditorKit());
        // Using the panel's background makes the read-only HTML pane look like part of the panel.
        editorPane.setBackground(backgroundColor);
        editorPane.setOpaque(true);
        editorPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        editorPane.setEditable(false);

        String message = "<html>" +
                "<p align=center>This is an early access release!</p>" +
                "<p align=center><strong>Saved</strong> or <strong>compiled</strong> files may not work with the final release version.</p>" +
                "</html>";

        editorPane.setText(message);

        return editorPane;
    }

    private Component getEarlyAccessLabel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JLabel label = new JLabel("Early Access Release!");
        Font oldFont = label.getFont();
        // The heading uses a bold font 10 points larger than the label's default font.
        label.setFont(oldFont.deriveFont(Font.BOLD, oldFont.getSize() + 10));
        label.setForeground(Color.red);

        panel.add(Box.createHorizontalGlue());
        panel.add(label);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    private void close() {
        dialog.dispose();
    }


    private boolean shouldDisplayWarning() {
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);

        // The flag defaults to true when it has never been stored.
        boolean displayWarning = prefs.getBoolean(EARLY_ACCESS_WARNING_DIALOG_PREF_ID, true);

        if (!displayWarning) {
            return false;
        }

        // The first check in this JVM records the current time and always shows the warning.
        if (lastTimeWarned == null) {
            lastTimeWarned = Calendar.getInstance();

            return true;
        }

        // Warn again once an hour has passed since the last warning time
        Calendar nextWarningTime = (Calendar) lastTimeWarned.clone();
        // For example, if the last reset was at 10:00, any check after 11:00 shows the warning,
        // sets lastTimeWarned to now and resets the counter.
        nextWarningTime.add(Calendar.HOUR, 1);

        Calendar currentTime = Calendar.getInstance();

        if (currentTime.after(nextWarningTime)) {
            lastTimeWarned = currentTime;
            warningCounter = 0;

            return true;
        }

        // If we still haven't warned three times, display again
        if (warningCounter < 3) {
            // Within the hour, the checks pass while the counter is 0, 1 and 2, so there are up to
            // four showings per window, counting the first one.
            ++warningCounter;

            return true;
        }

        return false;
    }

    /**
     * Reads only the stored flag and ignores the hourly throttle.
     */
    public static boolean displayWarning() {
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);

        boolean displayWarning = prefs.getBoolean(EARLY_ACCESS_WARNING_DIALOG_PREF_ID, true);

        return displayWarning;
    }

    /**
     * Storing false makes every later shouldDisplayWarning return false, so no more dialogs appear
     * until the flag is set to true.
     */
    public static void displayWarning(boolean displayWarning) {
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);

        prefs.putBoolean(EARLY_ACCESS_WARNING_DIALOG_PREF_ID, displayWarning);
    }
}
