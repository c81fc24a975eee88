/*
 * Label whose text, font and icon are looked up by resource keys in a LanguageInfo. The
 * constructor applies the given language, and languageInfoChanged repeats the lookups for a new
 * one. A null key leaves that part of the label unset.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JLabel;

public class InternationalizedLabel extends JLabel implements InternationalizationObserver
{
    private String textResource;
    private String imageResource;

    public InternationalizedLabel(String textResource, LanguageInfo languageInfo)
    {
        this(textResource,null,languageInfo);
    }

    public InternationalizedLabel(String textResource, String imageResource, LanguageInfo languageInfo)
    {
        this.textResource  = textResource;
        this.imageResource = imageResource;

        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // Text and font are set together, so a label with only an image key keeps its default
        // font.
        if (textResource != null)
        {
            setText(languageInfo.getText(textResource));
            setFont(languageInfo.getFont());
        }
        if (imageResource != null)
        {
            setIcon(languageInfo.getImageIcon(imageResource));
        }
    }
}
