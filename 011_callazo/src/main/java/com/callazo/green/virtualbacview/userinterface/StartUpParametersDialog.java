/*
 * Modal dialog that collects a row count and a serial port before the virtual Bacview starts. The
 * row count field's document checks every insertion as it happens. When the resulting text would
 * be empty or non-numeric it shows a timed tooltip under the field, and it refuses text longer
 * than five characters without a tip. The OK button, the Enter key and the window's close button
 * all go through close(), which hides the dialog only when the count is from 4 to 100. Callers
 * pre-fill with setRowCount and setCommPort and then call setVisible(true), which blocks because
 * the dialog is modal. After that they read the values back with getRowCount and getCommPort.
 */
package com.callazo.green.virtualbacview.userinterface;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.virtualbacview.foundation.VirtualBacview;

import gnu.io.CommPortIdentifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class StartUpParametersDialog extends JDialog {

/**
 * Passing true to JDialog makes the dialog modal. init must finish before any getter or setter is
 * used, because it creates the combo box and the row count field.
 */
public StartUpParametersDialog(Frame parent, LanguageInfo iLanguageInfo) {
    super(parent, iLanguageInfo.getText("virtualbacview.startup.settings.title"), true);
    init(iLanguageInfo);
}

private JButton okButton;
private JComboBox commPortBox;

/**
 * Builds the row count row, the port row and a centered OK button, stacks them vertically with
 * 10-pixel gaps, and sends every way of closing to close().
 */
private void init(final LanguageInfo iLanguageInfo) {
    // Create the main panel
    //
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    Component rowCountPanel = initRowCountPanel(iLanguageInfo);
    // The combo box lists whatever ports VirtualBacview reports; with an empty list there is
    // nothing to select and getCommPort returns null.
    Component commPortPanel = initCommPortPanel(iLanguageInfo, VirtualBacview.getCommPortIdentifiers());
    // Create the button panel
    //
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    okButton = new JButton(iLanguageInfo.getText("virtualbacview.title.ok"));
    okButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            close();
        }
    });
    // Glue on both sides keeps the OK button centered as the dialog widens.
    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createHorizontalGlue());
    // Add the sub panels to the main panel
    //       
    mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    mainPanel.add(rowCountPanel);
    mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    mainPanel.add(commPortPanel);
    mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    mainPanel.add(buttonPanel);
    mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    // Configure the dialog
    //
    Container contentPane = getContentPane();
    contentPane.add(mainPanel);
    // The window's close button does nothing by itself; the windowClosing handler below sends it
    // through close(), so the dialog cannot be dismissed with an out-of-range count.
    setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowListener() {
        public void windowActivated(WindowEvent event) {
        }

        public void windowClosed(WindowEvent event) {
        }

        public void windowClosing(WindowEvent event) {
            close();
        }

        public void windowDeactivated(WindowEvent event) {
        }

        public void windowDeiconified(WindowEvent event) {
        }

        public void windowIconified(WindowEvent event) {
        }

        public void windowOpened(WindowEvent event) {
        }
    });
    // Equate the Enter key with the OK button
    //
    equateEnterWithClose();
}

/**
 * Lays out the label and the row count field in a row with 10-pixel outer margins and a 5-pixel
 * gap, and installs the validating document on the field.
 */
private Component initRowCountPanel(LanguageInfo iLanguageInfo) {
    JPanel fieldPanel = new JPanel();
    // Set the layout of the field panel
    //
    fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.X_AXIS));
    // Initialize the row count label and field
    //
    JLabel rowCountLabel = new JLabel(iLanguageInfo.getText("virtualbacview.startup.settings.rowcount"));
    rowCountField = new JTextField();
    // The minimum and preferred widths are 50 and the maximum width is unbounded, while all three
    // heights are MAX_FIELD_HEIGHT, so BoxLayout may widen the field but never make it taller.
    rowCountField.setMinimumSize(new Dimension(50, MAX_FIELD_HEIGHT));
    rowCountField.setMaximumSize(new Dimension(Integer.MAX_VALUE, MAX_FIELD_HEIGHT));
    rowCountField.setPreferredSize(new Dimension(50, MAX_FIELD_HEIGHT));
    // This document replaces the field's default one, so all later text, including the text from
    // setRowCount, passes through its insertString check.
    rowCountField.setDocument(new RowCountDocumentValidator(iLanguageInfo));
    // Add the sub panels to the field panel
    //
    fieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    fieldPanel.add(rowCountLabel);
    fieldPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    fieldPanel.add(rowCountField);
    fieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    // Return the field panel
    //
    return fieldPanel;
}

/**
 * Uses the same layout as the row count row, with an 80-pixel starting width for the port combo
 * box.
 */
private Component initCommPortPanel(final LanguageInfo iLanguageInfo, final List<CommPortIdentifier> iCommPorts) {
    JPanel commPortPanel = new JPanel();
    // Set the layout of the comm port panel
    //
    commPortPanel.setLayout(new BoxLayout(commPortPanel, BoxLayout.X_AXIS));
    // Initialize the comm port label and combo box
    //
    JLabel commPortLabel = new JLabel(iLanguageInfo.getText("virtualbacview.startup.settings.commport"));
    commPortBox = new JComboBox(iCommPorts.toArray());
    commPortBox.setMinimumSize(new Dimension(80, MAX_FIELD_HEIGHT));
    commPortBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, MAX_FIELD_HEIGHT));
    commPortBox.setPreferredSize(new Dimension(80, MAX_FIELD_HEIGHT));
    // Because the box is not editable, the selection can only be one of the listed
    // CommPortIdentifier objects.
    commPortBox.setEditable(false);
    // Ports are shown by name through CommPortRenderer rather than by their toString.
    commPortBox.setRenderer(new CommPortRenderer());
    // Add the sub panels to the comm port panel
    //
    commPortPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    commPortPanel.add(commPortLabel);
    commPortPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    commPortPanel.add(commPortBox);
    commPortPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    // Return the comm port panel
    //
    return (commPortPanel);
}

/**
 * The OK button, the Enter key and the window close button all call this. When postValidation
 * fails, the dialog stays open with a tip shown, and a caller blocked in setVisible(true) keeps
 * waiting.
 */
private void close() {
    RowCountDocumentValidator rowCountDocumentValidator = (RowCountDocumentValidator) rowCountField.getDocument();
    if (rowCountDocumentValidator.postValidation()) {
        setVisible(false);
    }
}

/**
 * Packs the dialog and centers it on the parent on every call, including setVisible(false), before
 * delegating. Because the dialog is modal, setVisible(true) does not return until close() hides
 * it.
 */
public void setVisible(boolean iVisibility) {
    // Center the dialog on top of its parent frame
    //
    pack();
    setLocationRelativeTo(getParent());
    // Show the dialog
    //
    super.setVisible(iVisibility);
}

/**
 * Returns the selected port, or null when the list was empty.
 */
public CommPortIdentifier getCommPort() {
    return ((CommPortIdentifier) commPortBox.getSelectedItem());
}

public void setCommPort(CommPortIdentifier iCommPortIdentifier) {
    commPortBox.setSelectedItem(iCommPortIdentifier);
}

/**
 * Fixed height shared by the row count field and the port combo box.
 */
private int MAX_FIELD_HEIGHT = 22;
private JTextField rowCountField;

/**
 * Parses the field text; once close() has accepted it, this is a whole number from 4 to 100.
 */
public int getRowCount() {
    return (Integer.valueOf(rowCountField.getText()));
}

/**
 * The text goes through the validating document, so the value appears only if it is non-negative
 * and has at most five digits.
 */
public void setRowCount(int iRowCount) {
    rowCountField.setText(String.valueOf(iRowCount));
}

/**
 * Document for the row count field that rejects edits as they happen and runs the final range
 * check for close(). The error tip it shows is kept in validationPopup and validationTip, and the
 * timer hides it after four seconds.
 */
private class RowCountDocumentValidator extends PlainDocument {
    private LanguageInfo languageInfo;

    public RowCountDocumentValidator(LanguageInfo iLanguageInfo) {
        // Call the super class
        //
        super();
        // Create the display timer
        //        
        timer = new Timer(4000, new TimerAction());
        // The timer is one-shot, so each tip is hidden once, 4000 ms after it was shown, unless an
        // earlier hide stops the timer.
        timer.setRepeats(false);
        // Remember the input parameters
        //
        languageInfo = iLanguageInfo;
    }

    /**
     * Maximum number of characters accepted while typing; five digits also keep the later parseInt
     * within int range, since the largest accepted value is 99999.
     */
    private int ALLOWED_LENGTH = 5;
    protected Color VALIDATION_TIP_FOREGROUND_COLOR = new Color(244, 52, 0);
    protected Popup validationPopup = null;
    protected JToolTip validationTip = null;
    protected Timer timer = null;

    /**
     * Checks the text the field would hold after an edit. Empty and non-numeric text show a tip,
     * while text that is too long is refused with no tip, and only a passing value clears an old
     * tip. For example, with "12" in the field, typing "a" fails isNumeric and "12a" is never
     * inserted.
     */
    public boolean realtimeValidation(String iValue) {
        // Validate the value
        //       
        if (iValue.length() < 1) {
            popupValidationTip(languageInfo.getText("virtualbacview.startup.settings.validation.entervalidvalue"));
            return (false);
        }
        if (!isNumeric(iValue)) {
            popupValidationTip(languageInfo.getText("virtualbacview.startup.settings.validation.numericonly"));
            return (false);
        }
        if (iValue.length() > ALLOWED_LENGTH) {
            return (false);
        }
        hideValidationTip();
        return (true);
    }

    /**
     * Final check run by close(): the text must be present and parse to 4 through 100 inclusive.
     * So "3" and "101" show the bounds tip and keep the dialog open, while "4" and "100" pass.
     */
    public boolean postValidation() {
        // Validate the row count field
        //
        if (rowCountField.getText().length() <= 0) {
            popupValidationTip(languageInfo.getText("virtualbacview.startup.settings.validation.entervalidvalue"));
            return (false);
        }
        int RowCount = Integer.parseInt(rowCountField.getText());
        if ((RowCount < 4) || (RowCount > 100)) {
            popupValidationTip(languageInfo.getText("virtualbacview.startup.settings.validation.boundscheck"));
            return (false);
        }
        hideValidationTip();
        return (true);
    }

    /**
     * Returns true for an empty string, so callers check for empty text first.
     */
    public boolean isNumeric(String iValue) {
        // Iterate through the characters and check values
        //
        for (int i = 0; i < iValue.length(); i++) {
            if (!Character.isDigit(iValue.charAt(i))) {
                return (false);
            }
        }
        return (true);
    }

    /**
     * Always removes the previous tip first, so at most one tip is shown. Nothing is shown while
     * the field is off screen, because getLocationOnScreen needs a showing component.
     */
    protected void popupValidationTip(String iValidationTipText) {
        // Hide any open validation tips
        //
        hideValidationTip();
        // Show the error popup only if the field is visible
        // and we have an error message
        //
        if (!rowCountField.isShowing()) {
            return;
        }
        if ((iValidationTipText != null) && (iValidationTipText.length() > 0)) {
            // Create the validation tip
            //
            validationTip = rowCountField.createToolTip();
            validationTip.setTipText(iValidationTipText);
            validationTip.setForeground(VALIDATION_TIP_FOREGROUND_COLOR);
            // Show the validation tip
            //
            Point ComponentLocation = rowCountField.getLocationOnScreen();
            // Places the tip 10 pixels right of the field's left edge and 10 pixels below its
            // bottom; for example, a field at screen (200, 150) with height 22 gives (210, 182).
            Point OffsetFromComponent = new Point(ComponentLocation.x + 10,
                    rowCountField.getHeight() + ComponentLocation.y + 10);
            PopupFactory popupFactory = PopupFactory.getSharedInstance();
            validationPopup = popupFactory.getPopup(rowCountField, validationTip,
                    (int) OffsetFromComponent.getX(), (int) OffsetFromComponent.getY());
            validationPopup.show();
            // Starts the one-shot countdown that hides this tip.
            timer.start();
        }
    }

    /**
     * Does nothing to the popup when no tip is shown. It also stops a pending timer, so the
     * countdown restarts for each new tip and an old countdown cannot hide a newer tip early.
     */
    protected void hideValidationTip() {
        // Remove any existing tip and popup
        //
        if (validationPopup != null) {
            validationPopup.hide();
            if (validationTip != null) {
                // Uninstalls the tooltip's UI delegate before the references are dropped.
                validationTip.getUI().uninstallUI(validationTip);
            }
            validationPopup = null;
            validationTip = null;
        }
        if (timer.isRunning()) {
            timer.stop();
        }
    }

    /**
     * Fired once by the timer to hide the current tip.
     */
    protected class TimerAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            hideValidationTip();
        }
    }

    /**
     * Builds the full text the insertion would produce and hands it to realtimeValidation. The
     * insertion reaches the document only if the whole result passes, so a pasted "1a" is dropped
     * entirely rather than partly.
     */
    public void insertString(int iIndex, String iValue, javax.swing.text.AttributeSet iAttributeSet) {
        // Construct the test string
        //
        try {
            // Create a new string buffer and set its value to the current field text
            //
            StringBuffer TestBuffer = new StringBuffer(getText(0, getLength()));
            // Insert the new value into the desired location
            //        
            TestBuffer.insert(iIndex, iValue);
            // Convert the buffer to a string and validate
            //
            String TestString = TestBuffer.toString();
            if (realtimeValidation(TestString)) {
                // The realtime validation was successful so allow the string to be inserted into the fields
                //
                super.insertString(iIndex, iValue, iAttributeSet);
            }
        }
        catch (BadLocationException LocationException) {
        }
    }

}

/**
 * Binds Enter on the root pane for the whole focused window, so pressing it anywhere in the dialog
 * runs the same close() check as OK.
 */
private void equateEnterWithClose() {
    // Define the key accelerators
    //
    ActionListener enterListener = new ActionListener() {
        public void actionPerformed(ActionEvent actionEvent) {
            close();
        }
    };
    JRootPane RootPane = getRootPane();
    RootPane.registerKeyboardAction(enterListener,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
}

/**
 * Shows each port by its getName(), with selected rows in white on red and other rows in black on
 * white. setOpaque(true) is needed for the background colors to be painted.
 */
private class CommPortRenderer extends JLabel implements ListCellRenderer {
    public CommPortRenderer() {
        setOpaque(true);
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value != null) {
            setText(((CommPortIdentifier) value).getName());
        }
        setBackground(isSelected ? Color.red : Color.white);
        setForeground(isSelected ? Color.white : Color.black);
        return (this);
    }

}


}
