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
import javax.swing.text.html.HTMLEditorKit;

public class EarlyAccessWarningDialog
{
    private JDialog dialog;

    /**
     * Preferences key that turns the warning off entirely; a missing key means the warning is
     * shown.
     */
    public static final String EARLY_ACCESS_WARNING_DIALOG_PREF_ID = "display-warning";

    /**
     * Throttling state is static, so it is shared by every dialog in this JVM and reset only on
     * restart.
     */
    private static Calendar lastTimeWarned = null;
    private static int warningCounter = 0;

    public static void displayEarlyAccessWarning(JFrame parent)
    {
        new EarlyAccessWarningDialog(parent);
    }

    /**
     * Constructor.  Shows the dialog if the warning is due.
     * @param parent - The parent jframe
     */
    public EarlyAccessWarningDialog(JFrame parent)
    {
        show(parent);
    }

    /**
     * Shows the dialog.
     * @param parent - The parent frame
     */
    private void show(JFrame parent)
    {
        if (!shouldDisplayWarning())
        {
            return;
        }
        setupUI(parent);
        dialog.setVisible(true);
    }

    /**
     * Sets up all of the UI for the form.
     * @param parent - The parent frame
     */
    private void setupUI(JFrame parent)
    {
        JPanel mainPanel = new JPanel(new BorderLayout());

        mainPanel.add(getEarlyAccessLabel(), BorderLayout.NORTH);
        mainPanel.add(getWarningMessage(mainPanel.getBackground()), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        dialog = new JDialog(parent, true);   //Create a modal dialog.
        dialog.getContentPane().add(mainPanel);
        dialog.setTitle("Early Access Release");
        // The window close button does nothing; only the OK button dismisses the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        dialog.setSize(400, 300);

        dialog.setLocationRelativeTo(dialog.getParent());

        // pack runs after setSize, so the laid-out preferred size replaces 400x300.
        dialog.pack();
    }

    /**
     * Creates the panel with the close button.
     * @return The panel with the button.
     */
    private Component getButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JButton closeButton = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    /**
     * Creates a read-only HTML editor pane holding the warning message.
     * @param backgroundColor - The background color to set on the editor pane.
     * @return the component for displaying the message.
     */
    private Component getWarningMessage(Color backgroundColor)
    {
        // The charset parameter is part of the content type string only; the text is set later as
        // a Java string.
        JEditorPane editorPane = new JEditorPane("text/html; charset=ISO-8559-1", "");
        editorPane.setEditorKit(new HTMLEditorKit());

        // Matching the panel background keeps the message looking like a label, not an input
        // field.
        editorPane.setBackground(backgroundColor);
        editorPane.setOpaque(true);

        editorPane.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        editorPane.setEditable(false);

        String message = "<html><p align=center>This is an early access release!</p><p align=center><strong>Saved</strong> or <strong>compiled</strong> files may not work with the final release version.</p></html>";

        editorPane.setText(message);

        return editorPane;
    }

    /**
     * @return A panel with a centered, large red "Early Access Release!" label.
     */
    private Component getEarlyAccessLabel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        JLabel label = new JLabel("Early Access Release!");

        Font oldFont = label.getFont();
        label.setFont(oldFont.deriveFont(Font.BOLD, oldFont.getSize() + 10));

        label.setForeground(Color.red);

        panel.add(Box.createHorizontalGlue());
        panel.add(label);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Closes the window.
     */
    private void close()
    {
        dialog.dispose();
    }

    /**
     * Decides whether the warning is due: it is shown when enabled in the preferences,
     * at most a few extra times within an hour of the last warning.
     * @return true if the dialog should be shown.
     */
    private boolean shouldDisplayWarning()
    {
        // Per-user preference stored under this class's package node.
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);
        boolean displayWarning = prefs.getBoolean(EARLY_ACCESS_WARNING_DIALOG_PREF_ID, true);

        if (!displayWarning)
        {
            //The user has said not to bother with this.
            return false;
        }

        if (lastTimeWarned == null)
        {
            //First time seeing the warning in this session; this gives a starting point.
            lastTimeWarned = Calendar.getInstance();
            return true;
        }
        else
        {
            // Cloned so that adding an hour does not shift lastTimeWarned.
            Calendar nextWarningTime = (Calendar)lastTimeWarned.clone();
            nextWarningTime.add(Calendar.HOUR, 1);

            Calendar currentTime = Calendar.getInstance();

            // After the hour has passed the window restarts from now and the extra-display count
            // resets.
            if (currentTime.after(nextWarningTime))
            {
                //We've passed to the next time to be warned!
                lastTimeWarned = currentTime;
                warningCounter = 0;
                return true;
            }
            else
            {
                // Within the hour the first warning is followed by up to three more, so at most
                // four per window.
                if (warningCounter < 3)
                {
                    //This allows us to show the warning multiple times in the same session, but no more than 3.
                    warningCounter ++;
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * @return Whether or not we should display the warning at all.
     */
    public static boolean displayWarning()
    {
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);
        return prefs.getBoolean(EARLY_ACCESS_WARNING_DIALOG_PREF_ID, true);
    }

    /**
     * Stores the on/off switch that shouldDisplayWarning reads.
     */
    public static void displayWarning(boolean displayWarning)
    {
        Preferences prefs = Preferences.userNodeForPackage(EarlyAccessWarningDialog.class);
        prefs.putBoolean(EARLY_ACCESS_WARNING_DIALOG_PREF_ID, displayWarning);
    }
}
