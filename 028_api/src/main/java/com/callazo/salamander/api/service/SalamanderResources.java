/*
 * Gives access by name to locale-aware UI resources: plain or parameterized text, mnemonics,
 * icons, images and keystrokes, along with the locale and font in use.
 */
package com.callazo.salamander.api.service;

import java.awt.Font;
import java.awt.Image;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public interface SalamanderResources {
    Locale getLocale();

    Font getFont();

    String getText(String resourceName);

    String getText(String resourceName, Object... parameters);

    int getMnemonic(String resourceName);

    ImageIcon getImageIcon(String resourceName);

    ImageIcon readImageIconAsResource(String resourceName);

    Image getImage(String resourceName);

    Image readImageAsResource(String resourceName);

    KeyStroke getKeyStroke(String resourceName);
}
