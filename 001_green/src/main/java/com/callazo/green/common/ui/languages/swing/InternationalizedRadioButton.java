/*
 * Radio button whose text, font and icon are looked up by resource keys in a LanguageInfo. The
 * constructor applies the given language, and languageInfoChanged repeats the lookups for a new
 * one. A null key leaves that part unset, and the button joins no button group on its own.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JRadioButton;

public class InternationalizedRadioButton  extends JRadioButton implements InternationalizationObserver
{
    private String textResourceKey;
    private String imageResourceKey;

    public InternationalizedRadioButton(String textResourceKey, LanguageInfo languageInfo)
    {
        this(textResourceKey,null, languageInfo);
    }

    public InternationalizedRadioButton(String textResourceKey, String imageResourceKey, LanguageInfo languageInfo)
    {
        this.textResourceKey = textResourceKey;
        this.imageResourceKey = imageResourceKey;
        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Font is set only together with text, so an image-only button keeps its default font.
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
