package com.callazo.green.common.foundation.languages;

import com.callazo.salamander.api.service.SalamanderResources;

import java.awt.Font;
import java.awt.Image;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * This class represents an instance of SalamanderResources whose specific purpose
 * is to provide an accessor to a given LanguageInfo instance.  All resource
 * lookups are delegated to that LanguageInfo instance.
 */
public class LanguageInfoSalamanderResources implements SalamanderResources
{
    /**
     * Set once in the constructor; every accessor below forwards to it, and a null here would
     * surface only at the first lookup.
     */
    private final LanguageInfo languageInfo;

    public LanguageInfoSalamanderResources(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
    }

    //Accessor to the LanguageInfo instance provided to the Constructor.
    public LanguageInfo getLanguageInfo()
    {
        return languageInfo;
    }

    public Locale getLocale()
    {
        return languageInfo.getLocale();
    }

    public Font getFont()
    {
        return languageInfo.getFont();
    }

    public String getText(String key)
    {
        return languageInfo.getText(key);
    }

    /**
     * The varargs overload passes params through unchanged, so argument formatting follows
     * LanguageInfo's rules.
     */
    public String getText(String key, Object... params)
    {
        return languageInfo.getText(key, params);
    }

    public int getMnemonic(String key)
    {
        return languageInfo.getMnemonic(key);
    }

    public ImageIcon getImageIcon(String key)
    {
        return languageInfo.getImageIcon(key);
    }

    public ImageIcon readImageIconAsResource(String path)
    {
        return languageInfo.readImageIconAsResource(path);
    }

    public Image getImage(String path)
    {
        return languageInfo.getImage(path);
    }

    public Image readImageAsResource(String path)
    {
        return languageInfo.readImageAsResource(path);
    }

    public KeyStroke getKeyStroke(String key)
    {
        return languageInfo.getKeyStroke(key);
    }
}
