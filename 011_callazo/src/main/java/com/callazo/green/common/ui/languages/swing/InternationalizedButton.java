package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JButton;

/**
 * Button driven by an action; the flags pick which of its text and image are shown.
 */
public class InternationalizedButton extends JButton implements InternationalizationObserver
{
    public static final int SHOW_TEXT = 0x01;
    public static final int SHOW_IMAGE = 0x02;
    public static final int SHOW_TEXT_AND_IMAGE = SHOW_TEXT | SHOW_IMAGE;

    private int flags = 0;

    public InternationalizedButton(InternationalizedAbstractAction action, LanguageInfo languageInfo)
    {
        this(action, languageInfo, SHOW_TEXT_AND_IMAGE);
    }

    public InternationalizedButton(InternationalizedAbstractAction action, LanguageInfo languageInfo, int flags)
    {
        // This copies the action's name and icon, which the flag checks below may then clear.
        super(action);

        this.flags = flags;
        // The action's name and icon are copied when the button is built; they are cleared when
        // the flags exclude them.
        if ((flags & SHOW_TEXT) == 0)
        {
            setText(null);
        }
        if ((flags & SHOW_IMAGE) == 0)
        {
            setIcon(null);
        }

        // The current language is applied at once. With flags of 0 the button shows neither text
        // nor image.
        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // The action must still be an InternationalizedAbstractAction; another action set later
        // throws ClassCastException here.
        InternationalizedAbstractAction action = (InternationalizedAbstractAction) getAction();

        if ((flags & SHOW_TEXT) != 0)
        {
            // The font is set only when text is shown.
            setFont(languageInfo.getFont());
            setText(action.getText(languageInfo));
        }
        if ((flags & SHOW_IMAGE) != 0)
        {
            setIcon(action.getImage(languageInfo));
        }

        // The tooltip and mnemonic are set whatever the flags are, so image-only buttons keep
        // both.
        setToolTipText(action.getTooltip(languageInfo));
        setMnemonic(action.getMnemonic(languageInfo));
    }
}
