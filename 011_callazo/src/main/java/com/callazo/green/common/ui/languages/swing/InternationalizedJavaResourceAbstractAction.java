package com.callazo.green.common.ui.languages.swing;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import javax.swing.Icon;

/**
 * An InternationalizedAbstractAction whose image is a classpath resource path, the same in every
 * language, instead of a resource key.
 */
public abstract class InternationalizedJavaResourceAbstractAction extends InternationalizedAbstractAction
{
    public InternationalizedJavaResourceAbstractAction(LanguageInfo languageInfo, String textKey, String imagePath,
                                                       String mnemonicKey, String tooltipKey, String acceleratorKey)
    {
        // The resource path travels in the image-key slot; getImage below reads it back.
        super(languageInfo, textKey, imagePath, mnemonicKey, tooltipKey, acceleratorKey);
    }

    public Icon getImage(LanguageInfo languageInfo)
    {
        // The superclass constructor already calls this override, so the icon a widget copies is
        // the resource image too.
        return getImageKey() != null ? languageInfo.readImageIconAsResource(getImageKey()) : null;
    }
}
