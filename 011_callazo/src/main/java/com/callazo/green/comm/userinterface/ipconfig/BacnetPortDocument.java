/*
 * Plain document that accepts an insertion only if the resulting text parses as an integer from 1
 * to 65536. A rejected insertion leaves the text unchanged and shows a ValidationPopup tip next to
 * the owning component. The tip says numeric values only, above the bound or below the bound,
 * using LanguageInfo texts when one is set and English defaults otherwise. A focus listener on the
 * owner hides the tip when focus leaves, and a successful insert also hides it. Removals are not
 * checked here.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class BacnetPortDocument extends PlainDocument
{
    private JComponent owningComponent;

    public BacnetPortDocument(JComponent owningComponent)
    {
        this(owningComponent,null);
    }

    public BacnetPortDocument(JComponent owningComponent, LanguageInfo languageInfo)
    {
        this.owningComponent = owningComponent;
        // The owner must be non-null because the listener is attached to it in the constructor.
        this.owningComponent.addFocusListener(new MyFocusListener() );

        this.languageInfo = languageInfo;
    }

    private class MyFocusListener implements FocusListener
    {

        public
        void focusGained(FocusEvent e)
        {}

        public void focusLost(FocusEvent e)
        {
            ValidationPopup.hideValidationTip();
        }
    }


    public void insertString
            (int offset, String  string, AttributeSet attributes)
            throws BadLocationException
    {
        boolean tooHigh = false;
        boolean tooLow = false;

        // Builds the resulting text in a buffer and rejects the insert
        // unless it parses as an int within the port bounds.
        try
        {
            // Example: with text 80, inserting 8 at offset 2 gives 808, which is within bounds and
            // is inserted. Inserting x gives 80x, which fails to parse with neither flag set, so
            // the numeric tip is chosen.
            StringBuffer buf = new StringBuffer(this.getText(0,this.getLength()));
            buf.insert(offset,string);

            String theText = buf.toString();
            int port = Integer.valueOf(theText).intValue();

            // The flags are assigned inside the conditions so that the catch block can tell a
            // bounds failure from a parse failure.
            if(tooLow = (port < lowBoundary))
                throw new NumberFormatException("Number out of bounds");

            if(tooHigh = (port > highBoundary))
                throw new NumberFormatException("Number out of bounds");

            super.insertString(offset,string,attributes);
            ValidationPopup.hideValidationTip();
        }
        catch(NumberFormatException nfe)
        {
            if(tooHigh)
            {
                ValidationPopup.popupValidationTip(owningComponent,getAboveBoundsValidationTip());
            }
            else if(tooLow)
            {
                ValidationPopup.popupValidationTip(owningComponent,getBelowBoundsValidationTip());
            }
            else
            {
                ValidationPopup.popupValidationTip(owningComponent,getNumericValidationTip());
            }
        }

    }


    private String getNumericValidationTip()
    {
        String numericValue = DefaultNumericValidationTip;
        if(languageInfo != null)
            numericValue = languageInfo.getText("ipconfig.validation-tip.numeric-values-only") ;

        return numericValue;
    }


    private String getAboveBoundsValidationTip()
    {
        String aboveBounds = DefaultAboveBoundsValidationTip;
        if(languageInfo != null)
            aboveBounds = languageInfo.getText("ipconfig.validation-tip.above-boundary");
        // The limit is shown as highBoundary + 1, so the default reads "must be less than 65537",
        // with digits grouped by MessageFormat's locale number format.
        aboveBounds = MessageFormat.format(aboveBounds,highBoundary + 1);
        return aboveBounds;
    }

    private String getBelowBoundsValidationTip()
    {
        String belowBounds = DefaultBelowBoundsValidationTip;
        if(languageInfo != null)
            belowBounds = languageInfo.getText("ipconfig.validation-tip.below-boundary");
        // Shown as lowBoundary - 1, which gives "must be greater than 0" with the default bounds.
        belowBounds = MessageFormat.format(belowBounds,lowBoundary - 1);
        return belowBounds;
    }

    private static final String DefaultNumericValidationTip = "numeric values only";
    private static final String DefaultAboveBoundsValidationTip = "must be less than {0}";
    private static final String DefaultBelowBoundsValidationTip = "must be greater than {0}";

    public void setLanguageInfo(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    private LanguageInfo languageInfo;

    private static Integer highBoundary = 65536;
    private static Integer lowBoundary = 1;

}
