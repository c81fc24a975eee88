package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JComponent;
import javax.swing.JSpinner;

/**
 * Spinner whose editor shows its value in the font of the current language.
 */
public class InternationalizedSpinner extends JSpinner implements InternationalizationObserver
{
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        setFont(languageInfo.getFont());
        JComponent editor = getEditor();
        // Only the default editors expose a text field; a custom editor gets just the spinner
        // font.
        if (editor instanceof JSpinner.DefaultEditor)
            ((JSpinner.DefaultEditor) editor).getTextField().setFont(languageInfo.getFont());
    }
}
