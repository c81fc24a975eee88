/*
 * Menu whose title, font, mnemonic and optional icon are looked up by resource keys in a
 * LanguageInfo, first in the constructor and again on each languageInfoChanged call. The mnemonic
 * is resolved through InternationalizedAbstractAction's static getMnemonic, using this menu's own
 * key.
 */
package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.ImageIcon;
import javax.swing.JMenu;

public class InternationalizedMenu extends JMenu implements InternationalizationObserver
{
    private String resourceKey;
    private String mnemonicResourceKey;
    private String imageResourceKey;

    public InternationalizedMenu(LanguageInfo languageInfo, String resourceKey, String mnemonicResourceKey)
    {
        this(languageInfo,resourceKey,mnemonicResourceKey,null);
    }

    public InternationalizedMenu(
            LanguageInfo languageInfo,
            String resourceKey,
            String mnemonicResourceKey,
            String imageResourceKey)
    {
        // super receives the translated title before the keys are stored. languageInfoChanged then
        // sets the title again, together with the font and mnemonic.
        super(languageInfo.getText(resourceKey));
        this.resourceKey = resourceKey;
        this.mnemonicResourceKey = mnemonicResourceKey;
        this.imageResourceKey = imageResourceKey;

        languageInfoChanged(languageInfo);
    }

    public void languageInfoChanged(LanguageInfo newLanguageInfo)
    {
        setText(newLanguageInfo.getText(resourceKey));
        setFont(newLanguageInfo.getFont());
        // The mnemonic key is passed straight to the shared lookup, unlike the image key, which is
        // checked below.
        setMnemonic(InternationalizedAbstractAction.getMnemonic(mnemonicResourceKey,newLanguageInfo));

        // Only the icon is optional; without an image key the menu keeps whatever icon it already
        // has.
        if (imageResourceKey != null)
        {
            ImageIcon image = newLanguageInfo.getImageIcon(imageResourceKey);
            setIcon(image);
        }
    }
}
