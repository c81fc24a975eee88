package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Disallows the entry of invalid numeric strings and pops up the tool tip below
 * the field when invalid values are entered.
 *
 * Also pops up a tool tip warning when the entered value is above or below the allowed boundaries.
 */
public class OctetDocument extends PlainDocument {
    private JComponent owningComponent;
    private LanguageInfo languageInfo;
    private static final String DefaultNumericValidationTip = "numeric values only";
    private static final String DefaultAboveBoundsValidationTip = "must be less than {0}";
    private static final String DefaultBelowBoundsValidationTip = "must be greater than {0}";


    public OctetDocument(JComponent owningComponent) {
        this(owningComponent, (LanguageInfo)null);
    }

    public OctetDocument(JComponent owningComponent, LanguageInfo languageInfo) {
        this.owningComponent = owningComponent;
        // The listener hides any open tip when the field loses focus, so a warning does not
        // outlive its field.
        this.owningComponent.addFocusListener(new MyFocusListener());
        this.languageInfo = languageInfo;
    }

    /**
     * Allow the characters to be inserted into the text field if they are the numbers 0 through 9
     * and don't cause the entered value to be outside of a threshold.
     * If the characters do not match this criteria, then a tool tip is displayed
     * next to the text field informing the user how to enter the data.
     *
     * @param offset the starting offset (this needs to be greater than or equal to 0,
     *   and less than or equal to the length of the current contents of the document)
     * @param  string the string to insert
     * @param  attributeSet the attributes for the inserted content
     */
    public void insertString(int offset, String string, AttributeSet attributeSet) throws BadLocationException {
        boolean aboveBoundary = false;
        boolean belowBoundary = false;
        try {
            // Take temporarily insert the string into the current text.
            // If the entire resulting string creates a valid integer, and in that integers
            // lies within an allowed threshold, then we'll allow the insert to persist.
            StringBuffer testBuffer = new StringBuffer(getText(0, getLength()));
            testBuffer.insert(offset, string);
            String testString = testBuffer.toString();

            // Integer.valueOf rejects an empty or non-digit result, so pasting "1a" or typing a
            // space is refused; a leading "+" or "-" is accepted by the parser and then judged
            // only by the bounds.
            int value = Integer.valueOf(testString); // throws NumberFormatException
            // The assignment inside the test records which bound failed, so the catch block can
            // choose the matching tip; both flags stay false for a parse failure.
            if (belowBoundary = value < lowBoundary) {
                throw new NumberFormatException("Number out of bounds");
            } else if (aboveBoundary = value > highBoundary) {
                throw new NumberFormatException("Number out of bounds");
            }

            // The real insert runs only after the whole would-be text has passed; a refused insert
            // leaves the document unchanged and throws nothing to the caller.
            super.insertString(offset, string, attributeSet);
            ValidationPopup.hideValidationTip();
        } catch (NumberFormatException nfe) {
            if (aboveBoundary) {
                ValidationPopup.popupValidationTip(owningComponent, getAboveBoundsValidationTip());
            } else if (belowBoundary) {
                ValidationPopup.popupValidationTip(owningComponent, getBelowBoundsValidationTip());
            } else {
                ValidationPopup.popupValidationTip(owningComponent, getNumericValidationTip());
            }
        }
    }

    private String getNumericValidationTip() {
        if (languageInfo != null) {
            return languageInfo.getText("ipconfig.validation-tip.numeric-values-only");
        } else {
            return DefaultNumericValidationTip;
        }
    }

    private String getAboveBoundsValidationTip() {
        String message = DefaultAboveBoundsValidationTip;
        if (languageInfo != null) {
            message = languageInfo.getText("ipconfig.validation-tip.above-boundary");
        }
        // The tip names the first disallowed value, so with highBoundary 255 it reads "must be
        // less than 256".
        message = MessageFormat.format(message, new Object[]{highBoundary + 1});
        return message;
    }

    private String getBelowBoundsValidationTip() {
        String message = DefaultBelowBoundsValidationTip;
        if (languageInfo != null) {
            message = languageInfo.getText("ipconfig.validation-tip.below-boundary");
        }
        // With lowBoundary 0 this yields "must be greater than -1", the last value below the
        // allowed range.
        message = MessageFormat.format(message, new Object[]{lowBoundary - 1});
        return message;
    }

    private class MyFocusListener implements FocusListener {
        public void focusGained(FocusEvent e) {
        }

        public void focusLost(FocusEvent e) {
            ValidationPopup.hideValidationTip();
        }
    }

    public void setLanguageInfo(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
    }

    /**
     * Static bounds are shared by every OctetDocument, fixing each field to the 0..255 range.
     */
    private static Integer highBoundary = 255;
    private static Integer lowBoundary = 0;
}
