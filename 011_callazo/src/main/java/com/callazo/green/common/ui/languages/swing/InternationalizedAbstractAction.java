package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * An action whose text, image, mnemonic, tooltip and accelerator are resource keys, looked up in
 * whatever LanguageInfo the widget showing it passes. A null key means the action has none of that.
 * The name and icon looked up at construction are what a widget copies when built from the action.
 */
public abstract class InternationalizedAbstractAction extends AbstractAction
{
    private final String textKey;
    private final String imageKey;
    private final String mnemonicKey;
    private final String tooltipKey;
    private final String acceleratorKey;

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textKey)
    {
        // The action has text only: no image, mnemonic, tooltip or accelerator.
        this(languageInfo, textKey, null, null, null, null);
    }

    public InternationalizedAbstractAction(LanguageInfo languageInfo, String textKey, String imageKey,
                                           String mnemonicKey, String tooltipKey, String acceleratorKey)
    {
        this.textKey = textKey;
        this.imageKey = imageKey;
        this.mnemonicKey = mnemonicKey;
        this.tooltipKey = tooltipKey;
        this.acceleratorKey = acceleratorKey;
        // NAME and SMALL_ICON hold the construction language only. Later language changes reach
        // widgets through the getters, not these values.
        putValue(NAME, getText(languageInfo));
        // getImage is virtual, so a subclass's override is already used here; the keys are
        // assigned above so that it can read them.
        putValue(SMALL_ICON, getImage(languageInfo));
    }

    public String getText(LanguageInfo languageInfo)
    {
        // A null key gives no text rather than a lookup.
        return textKey != null ? languageInfo.getText(textKey) : null;
    }

    public Icon getImage(LanguageInfo languageInfo)
    {
        return imageKey != null ? languageInfo.getImageIcon(imageKey) : null;
    }

    /**
     * @return the mnemonic key code, or 0 for none
     */
    public int getMnemonic(LanguageInfo languageInfo)
    {
        return getMnemonic(mnemonicKey, languageInfo);
    }

    /**
     * @return the mnemonic key code the resource names, or 0 for a null key
     */
    public static int getMnemonic(String mnemonicKey, LanguageInfo languageInfo)
    {
        // Zero is the "no mnemonic" value that setMnemonic accepts.
        return mnemonicKey != null ? languageInfo.getMnemonic(mnemonicKey) : 0;
    }

    public String getTooltip(LanguageInfo languageInfo)
    {
        return tooltipKey != null ? languageInfo.getText(tooltipKey) : null;
    }

    public KeyStroke getAccelerator(LanguageInfo languageInfo)
    {
        // The action keeps no KeyStroke itself; each call looks it up in the language passed.
        return acceleratorKey != null ? languageInfo.getKeyStroke(acceleratorKey) : null;
    }

    protected String getImageKey()
    {
        return imageKey;
    }
}
