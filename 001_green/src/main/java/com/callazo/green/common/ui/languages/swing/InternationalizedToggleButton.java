/*
 * Toggle button backed by an InternationalizedAbstractAction, whose text, icon and tooltip are
 * re-read from the action for each LanguageInfo. The flags choose which of the text and image
 * appear. Unlike the menu items, it sets no mnemonic or accelerator.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JToggleButton;

public class InternationalizedToggleButton extends JToggleButton implements InternationalizationObserver
{
    public static final int SHOW_TEXT = 0x01;
    public static final int SHOW_IMAGE = 0x02;
    public static final int SHOW_SELECTED_BORDER = 0x04;

    /**
     * Combined masks: SHOW_TEXT_AND_IMAGE is 0x01 | 0x02 = 0x03, and SHOW_IMAGE_WITH_BORDER is
     * 0x02 | 0x04 = 0x06.
     */
    public static final int SHOW_TEXT_AND_IMAGE = SHOW_TEXT | SHOW_IMAGE;
    public static final int SHOW_IMAGE_WITH_BORDER = SHOW_IMAGE | SHOW_SELECTED_BORDER;

    private int flags = 0;

    public InternationalizedToggleButton(InternationalizedAbstractAction action, LanguageInfo languageInfo)
    {
        // The two-argument form shows text only, with no image.
        this(action,languageInfo,SHOW_TEXT);
    }
    public InternationalizedToggleButton(InternationalizedAbstractAction action, LanguageInfo languageInfo, int flags)
    {
        super(action);

        this.flags = flags;
        // This clears the name that super(action) copied from the action, so image-only buttons
        // carry no label; the text branch in languageInfoChanged never refills it.
        if ((flags & SHOW_TEXT) == 0)
        {
            setText(null);
        }

        languageInfoChanged(languageInfo);
    }

    @Override
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        InternationalizedAbstractAction action = (InternationalizedAbstractAction) getAction();

        if ((flags & SHOW_TEXT) != 0)
        {
            setFont(languageInfo.getFont());
            setText(action.getText(languageInfo));
        }
        if ((flags & SHOW_IMAGE) != 0)
        {
            setIcon(action.getImage(languageInfo));
        }

        setToolTipText(action.getTooltip(languageInfo));
    }
}
