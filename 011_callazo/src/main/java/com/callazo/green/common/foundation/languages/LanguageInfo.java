package com.callazo.green.common.foundation.languages;

import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * Pairs a resource lookup with a language/font relation; every locale-dependent lookup uses the
 * relation's locale.
 */
public class LanguageInfo {

    private ResourceLookup resourceLookup;
    private LanguageFontRelation languageFontRelation;

    public LanguageInfo(ResourceLookup resourceLookup, LanguageFontRelation languageFontRelation) {
        this.languageFontRelation = languageFontRelation;
        this.resourceLookup = resourceLookup;
    }

    /**
     * Shallow copy: both instances share the same lookup and relation objects.
     */
    public LanguageInfo(LanguageInfo languageInfo) {
        this(languageInfo.resourceLookup, languageInfo.languageFontRelation);
    }

    public void set(LanguageInfo languageInfo) {
        this.resourceLookup = languageInfo.resourceLookup;
        this.languageFontRelation = languageInfo.languageFontRelation;
    }

    public Locale getLocale() {
        return languageFontRelation.getLocale();
    }

    public ResourceLookup getResourceLookup() {
        return resourceLookup;
    }

    public Font getFont() {
        return languageFontRelation.getFont();
    }

    /**
     * <span class="ja"><spanp class="ja">Return the location-specific text for a resource reference.</span></span>
     *
     * @param resourceKey
     *            the identifier for the resource base whose resource text is
     *            wanted
     * @return the location-specific text for a resource reference.
     *         
     */
    public String getText(String resourceKey) {
        return resourceLookup.getText(languageFontRelation.getLocale(), resourceKey);
    }

    /**
     * The text is used as a MessageFormat pattern, so a single quote in a resource must be doubled
     * to appear in the output.
     */
    public String getText(String resourceKey, Object... parameters) {
        String format = resourceLookup.getText(languageFontRelation.getLocale(), resourceKey);
        return format != null ? MessageFormat.format(format, parameters) : null;
    }

    /**
     * <span class="ja"><spanp class="ja"><spanp class="ja">Return the mnemonic for a location-specific resource
     * reference.</span></span></span>
     *
     * @param resourceKey
     *            the identifier for the resource-base whose mnemonic is wanted
     * @return the mnemonic for a location-specific resource reference.
     */
    public int getMnemonic(final String resourceKey) {
        final String resource = resourceLookup.getText(languageFontRelation.getLocale(), resourceKey);
        // The mnemonic is the first character of the text. A missing resource gives 0, but an
        // empty string throws StringIndexOutOfBoundsException.
        return resource != null ? resource.charAt(0) : 0;
    }

    /**
     * <span class="ja"><span class="ja"><span class="ja">Returns the image
     * represented by the given identifier and locale.</span></span></span>
     *
     * @param resourceKey
     *            id of the resource base.
     * @return image icon that is location-specific
     */
    public ImageIcon getImageIcon(final String resourceKey) {
        return resourceLookup.getImageIcon(languageFontRelation.getLocale(), resourceKey);
    }

    /**
     * <span class="ja"><span class="ja"><span class="ja">Return an image for a
     * given resource reference.</span></span></span>
     */
    public Image getImage(final String resourceKey) {
        final ImageIcon icon = getImageIcon(resourceKey);
        return icon != null ? icon.getImage() : null;
    }

    /**
     * <span class="ja"><span class="ja"><span class="ja">Read an image as a
     * resource from the jar file.</span></span></span>
     */
    public Image readImageAsResource(String imagePath) {
        if (imagePath == null) {
            return null;
        }
        // Adds a leading slash so the path resolves from the classpath root rather than from this
        // class's package.
        if (!imagePath.startsWith("/")) {
            imagePath = '/' + imagePath;
        }
        InputStream inputStream = getClass().getResourceAsStream(imagePath);
        if (inputStream == null) {
            // A missing resource throws, while a resource that cannot be read as an image returns
            // null.
            throw new RuntimeException("Failed to locate jar image resource: " + imagePath);
        }
        try {
            return ImageIO.read(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    public ImageIcon readImageIconAsResource(String imagePath) {
        Image image = readImageAsResource(imagePath);
        if (image == null) {
            return null;
        }
        return new ImageIcon(image);
    }

    public BufferedImage getBufferedImage(final String imageName) {
        return resourceLookup.getBufferedImage(languageFontRelation.getLocale(), imageName);
    }

    /**
     * This overloads equals rather than overriding equals(Object), so collections and other
     * Object-based callers will not use it; it also ignores the resource lookup.
     */
    public boolean equals(LanguageInfo languageInfo) {
        if (languageInfo != null) {
            return languageFontRelation.getLocale().equals(languageInfo.languageFontRelation.getLocale()) &&
                    languageFontRelation.getFont().equals(languageInfo.languageFontRelation.getFont());
        } else {
            return false;
        }
    }
    public KeyStroke getKeyStroke(String resourceKey){
        return resourceLookup.getKeyStroke(languageFontRelation.getLocale(), resourceKey);
    }

}
