/*
 * Shows a modal Swing dialog where the user picks how a device ID is set: auto-assign, keep the
 * current ID, or type a specific number. show() builds the widgets on its first call and reuses
 * them after that. It then sets the labels and preselects a radio button from the caller's values,
 * and blocks until OK, Cancel or the window's close box hides the dialog. After show returns, the
 * caller reads getSelectedChoice and getDeviceID from the same widgets. The digits-only text
 * document and the radio listener both call enableAppropriately, so OK is disabled while the
 * specific option is chosen and the field is empty.
 */
package com.callazo.green.injector;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DeviceIDDialog
{
    private JFrame parent;
    private JDialog dialog;

    private JRadioButton autoAssignDeviceIDRadioButton;
    private JRadioButton useCurrentDeviceIDRadioButton;
    private JRadioButton useSpecificDeviceIDRadioButton;
    private JTextField deviceIDTextField;
    private JButton okButton;

    /**
     * Set only by close: true through OK, false through Cancel or the close box. show resets it to
     * false at the start of each call, so an OK from an earlier showing does not carry over.
     */
    private boolean userSavedChoices;

    public enum Choice { AUTO_ASSIGN, USE_CURRENT, USE_SPECIFIC }

    public DeviceIDDialog(JFrame parent)
    {
        this.parent = parent;
    }

    /**
     * The dialog is modal, so setVisible(true) does not return until close hides it. The returned
     * flag therefore reflects the button that ended this showing. The widgets are reused across
     * calls, so the labels, the field text and the selection are rewritten every time.
     */
    public boolean show(int currentDeviceID, Choice choice)
    {
        userSavedChoices = false;
        setupUI();
        initializeRadioButtons(currentDeviceID, choice);
        enableAppropriately();
        dialog.setVisible(true);
        return userSavedChoices;
    }

    private void setupUI()
    {
        // Widgets are built once. Later calls keep the same components, and initializeRadioButtons
        // overwrites their text and selection.
        if (dialog != null)
        {
            return;
        }

        dialog = new JDialog(parent, true);
        dialog.setTitle("Set Device ID");
        // The close box is routed through close(false), so closing the window counts as Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });

        {
            JPanel mainPanel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(mainPanel);

            mainPanel.add(createRadioButtons(), BorderLayout.CENTER);
            mainPanel.add(createOKCancelButtons(), BorderLayout.SOUTH);

            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        }

        dialog.setSize(400, 200);
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    private Component createRadioButtons()
    {
        // Put the three radio buttons in a vertical box layout
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        autoAssignDeviceIDRadioButton = new JRadioButton();
        useCurrentDeviceIDRadioButton = new JRadioButton();
        useSpecificDeviceIDRadioButton = new JRadioButton();
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(autoAssignDeviceIDRadioButton);
        buttonGroup.add(useCurrentDeviceIDRadioButton);
        buttonGroup.add(useSpecificDeviceIDRadioButton);

        // NumbersOnlyDocument admits only digits, whether typed or pasted. The 6 sets the display
        // width in columns and does not limit the length.
        deviceIDTextField = new JTextField(new NumbersOnlyDocument(), "", 6);

        panel.add(getLeftJustifiedComponent(autoAssignDeviceIDRadioButton));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getLeftJustifiedComponent(useCurrentDeviceIDRadioButton));
        panel.add(Box.createVerticalStrut(5));
        // The specific-ID button is added inside the panel that also holds the text field, so the
        // button and the field share one row.
        panel.add(getLeftJustifiedComponent(getUseSpecificDeviceIDPanel()));

        // One shared listener re-evaluates the OK button whenever any of the three radio buttons
        // is clicked.
        RadioButtonChangeListener radioButtonChangeListener = new RadioButtonChangeListener();
        autoAssignDeviceIDRadioButton.addActionListener(radioButtonChangeListener);
        useCurrentDeviceIDRadioButton.addActionListener(radioButtonChangeListener);
        useSpecificDeviceIDRadioButton.addActionListener(radioButtonChangeListener);

        return panel;
    }

    private class RadioButtonChangeListener extends AbstractAction
    {
        public void actionPerformed(ActionEvent e)
        {
            enableAppropriately();
        }
    }

    /**
     * Horizontal glue after the component pushes it to the left edge of its row inside the
     * vertical box.
     */
    private JComponent getLeftJustifiedComponent(JComponent component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    private JComponent getUseSpecificDeviceIDPanel()
    {
        JPanel useSpecificPanel = new JPanel();
        useSpecificPanel.setLayout(new BoxLayout(useSpecificPanel, BoxLayout.X_AXIS));
        useSpecificPanel.add(useSpecificDeviceIDRadioButton);
        useSpecificPanel.add(deviceIDTextField);
        useSpecificPanel.add(Box.createHorizontalGlue());

        // Placing the row at NORTH of a BorderLayout keeps it at the top at its preferred height,
        // so the text field is not stretched vertically by the outer box.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(useSpecificPanel, BorderLayout.NORTH);

        return panel;
    }

    private Component createOKCancelButtons()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        okButton = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

        return panel;
    }

    /**
     * Every way of hiding the dialog goes through here. It records the outcome before hiding, so
     * show can return that outcome once setVisible unblocks.
     */
    private void close(boolean saveSettings)
    {
        userSavedChoices = saveSettings;
        dialog.setVisible(false);
    }

    private void initializeRadioButtons(int currentDeviceID, Choice choice)
    {
        autoAssignDeviceIDRadioButton.setText("Use auto-assign device ID");
        // The current ID is also copied into the text field, so the specific option starts from
        // it. For example, 1234 gives the label Use assigned device ID "1234" and the field text
        // 1234.
        useCurrentDeviceIDRadioButton.setText("Use assigned device ID \"" + currentDeviceID + "\"");
        useSpecificDeviceIDRadioButton.setText("Set device ID to ");
        deviceIDTextField.setText(Integer.toString(currentDeviceID));

        // choice must not be null, because switching on a null enum throws NullPointerException.
        switch (choice)
        {
            case USE_SPECIFIC:
                useSpecificDeviceIDRadioButton.setSelected(true);
                break;
            case USE_CURRENT:
                useCurrentDeviceIDRadioButton.setSelected(true);
                break;
            case AUTO_ASSIGN:
            default:
                autoAssignDeviceIDRadioButton.setSelected(true);
                break;
        }
    }

    /**
     * Reads the live button state, so it is meaningful after show returns. The button group keeps
     * at most one button selected, and auto-assign is the fallback.
     */
    public Choice getSelectedChoice()
    {
        if (useSpecificDeviceIDRadioButton.isSelected())
        {
            return Choice.USE_SPECIFIC;
        }

        if (useCurrentDeviceIDRadioButton.isSelected())
        {
            return Choice.USE_CURRENT;
        }

        return Choice.AUTO_ASSIGN;
    }

    /**
     * The field holds only digits, so parsing fails only when the field is empty or the value
     * exceeds the int range (for example 99999999999). Both cases return -1.
     */
    public int getDeviceID()
    {
        String text = deviceIDTextField.getText();
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    private class NumbersOnlyDocument extends PlainDocument
    {
        public void insertString(int offs, String text, AttributeSet attributes) throws BadLocationException
        {
            // Non-digit characters are dropped rather than rejecting the whole insert. For
            // example, pasting "12a3" inserts "123".
            StringBuilder stringToAdd = new StringBuilder();
            for (int index = 0; index < text.length(); ++index)
            {
                char c = text.charAt(index);
                if (Character.isDigit(c))
                {
                    stringToAdd.append(c);
                }
            }

            // When nothing is left after filtering, the insert is skipped entirely.
            if (stringToAdd.length() > 0)
            {
                super.insertString(offs, stringToAdd.toString(), attributes);
            }
        }

        /**
         * Overriding both insertUpdate and remove keeps the OK button in step with every text
         * change, including the setText done in initializeRadioButtons.
         */
        protected void insertUpdate(DefaultDocumentEvent event, AttributeSet attributes)
        {
            super.insertUpdate(event, attributes);
            enableAppropriately();
        }

        public void remove(int offs, int len) throws BadLocationException
        {
            super.remove(offs, len);
            enableAppropriately();
        }
    }

    private void enableAppropriately()
    {
        // Only the specific option needs input, and for it OK is enabled only when the field is
        // non-empty. The other two options always allow OK.
        if (useSpecificDeviceIDRadioButton.isSelected())
        {
            String text = deviceIDTextField.getText();
            okButton.setEnabled(text.length() > 0);
        }
        else
        {
            okButton.setEnabled(true);
        }
    }
}
