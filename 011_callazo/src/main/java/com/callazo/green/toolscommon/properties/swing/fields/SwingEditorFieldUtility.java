/*
 * Maps an editor field's error state onto a Swing text field's border, tooltip and foreground
 * color. The shared look is kept in public static fields whose defaults are read from the current
 * look-and-feel's text-field entries when the class loads, so a change to them affects every later
 * call.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class SwingEditorFieldUtility
{
    public static Color noErrorTextColor = UIManager.getColor("TextField.foreground");
    public static Color fatalErrorTextColor = Color.red;
    public static Color warningErrorTextColor = Color.yellow.darker();

    public static Border noErrorTextBorder = UIManager.getBorder("TextField.border");

    /**
     * One-pixel line in the error color, with one pixel of empty padding inside it.
     */
    public static Border fatalErrorTextBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(fatalErrorTextColor), BorderFactory.createEmptyBorder(1, 1, 1, 1));

    public static Border warningErrorTextBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(warningErrorTextColor), BorderFactory.createEmptyBorder(1, 1, 1, 1));

    public static void indicateValidity(JTextField textField, EditorFieldError error)
    {
        Color fgColor = noErrorTextColor;
        Border border = noErrorTextBorder;
        String tipText = null;

        // A null error or level None restores the defaults and clears the tooltip; Fatal gets the
        // red style, and any other level falls to the warning style.
        if (error != null && error.getErrorLevel() != ErrorLevel.None)
        {
            tipText = error.getMessage();
            if (error.getErrorLevel() == ErrorLevel.Fatal)
            {
                border = fatalErrorTextBorder;
                fgColor = fatalErrorTextColor;
            }
            else
            {
                border = warningErrorTextBorder;
                fgColor = warningErrorTextColor;
            }
        }

        textField.setBorder(border);
        textField.setToolTipText(tipText);
        textField.setForeground(fgColor);
    }
}
