/*
 * Check box whose text, font and icon are looked up by resource keys in a LanguageInfo. The
 * constructor applies the given language once, and languageInfoChanged repeats the lookups for
 * each new LanguageInfo. A null key leaves that part of the button unset.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JCheckBox;

public class InternationalizedCheckBox extends JCheckBox implements InternationalizationObserver
{
    private String textResourceKey;
    private String imageResourceKey;

    public InternationalizedCheckBox(String textResourceKey, LanguageInfo languageInfo)
    {
        this(textResourceKey,null, languageInfo);
    }

    public InternationalizedCheckBox(String textResourceKey, String imageResourceKey, LanguageInfo languageInfo)
    {
        this.textResourceKey = textResourceKey;
        this.imageResourceKey = imageResourceKey;
        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Font and text are set together, so a check box with only an image key keeps its default
        // font.
        if (textResourceKey != null)
        {
            setFont(languageInfo.getFont());
            setText(languageInfo.getText(textResourceKey));
        }
        if (imageResourceKey != null)
        {
            setIcon(languageInfo.getImageIcon(imageResourceKey));
        }
    }
}
