package com.callazo.green.common.foundation.languages;

import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Looks up texts, images and key strokes by resource key for a locale.
 */
public interface ResourceLookup {
    String getText(Locale locale, String resourceKey);
    ImageIcon getImageIcon(Locale locale, String resourceKey);
    BufferedImage getBufferedImage(Locale locale, String resourceKey);
    KeyStroke getKeyStroke(Locale locale, String resourceKey);
}
