/*
 * Menu item backed by an InternationalizedAbstractAction. Flags decide whether the action's text
 * and image appear, while the tooltip, mnemonic and accelerator are refreshed from the action on
 * every languageInfoChanged call. The constructor applies the initial language once.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.JMenuItem;

public class InternationalizedMenuItem extends JMenuItem implements InternationalizationObserver
{
    public static final int SHOW_TEXT = 0x01;
    public static final int SHOW_IMAGE = 0x02;
    public static final int SHOW_TEXT_AND_IMAGE = 0x03;

    private int flags = 0;

    public InternationalizedMenuItem(InternationalizedAbstractAction action, LanguageInfo languageInfo, int flags)
    {
        super(action);

        this.flags = flags;
        // super(action) copies the action's name into the item's text. Clearing it keeps
        // image-only items unlabeled, since the text branch below is skipped without SHOW_TEXT.
        if ((this.flags & SHOW_TEXT) == 0)
        {
            setText(null);
        }
        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        // The cast needs the installed action to remain an InternationalizedAbstractAction;
        // setting any other Action type makes this throw ClassCastException.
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
        setMnemonic(action.getMnemonic(languageInfo));
        setAccelerator(action.getAccelerator(languageInfo));
    }
}
