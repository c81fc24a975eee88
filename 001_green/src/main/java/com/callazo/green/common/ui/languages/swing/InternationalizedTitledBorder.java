/*
 * Titled border whose title is looked up by a resource key in a LanguageInfo. The title is set
 * once in the constructor, and languageInfoChanged sets it again along with the language's font.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.border.TitledBorder;

public class InternationalizedTitledBorder extends TitledBorder implements InternationalizationObserver
{
    private String resourceKey;

    public InternationalizedTitledBorder(String resourceKey, LanguageInfo languageInfo)
    {
        // Only the title is set here, so the title font stays at the border's default until
        // languageInfoChanged is first called.
        super(languageInfo.getText(resourceKey));
        this.resourceKey = resourceKey;
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        setTitle(languageInfo.getText(resourceKey));
        setTitleFont(languageInfo.getFont());
    }
}
