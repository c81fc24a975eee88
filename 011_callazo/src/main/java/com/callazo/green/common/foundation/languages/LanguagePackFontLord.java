/*
 * Reads a language pack's default.font-info XML entry and records, for each locale, the UI font to
 * use and the smallest size it may be scaled to. initializeForLocale parses the entry and passes
 * each font element to readFontElement. That method skips elements not listed for the current OS
 * and registers the rest, so a later matching element replaces an earlier one for the same locale.
 * Fonts embedded in the pack are created from their zip entries and kept in a list for callers.
 * getDefaultFont falls back to a plain 12-point Dialog font for locales that were never
 * initialized.
 */
package com.callazo.green.common.foundation.languages;

import com.callazo.green.common.CJProduct;

import java.awt.Font;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LanguagePackFontLord {
    public static final String DEFAULT_FONT_INFO_ENTRY_NAME = "default.font-info";
    private static final String FONT_TAG = "font";
    private static final String OS_TAG = "os";
    private static final String VALUE_ATTRIBUTE = "value";
    private static final String ENTRY_NAME_ATTRIBUTE = "entry-name";
    private static final String MINIMUM_SIZE_ATTRIBUTE = "minimum-size";
    private static final String SIZE_ATTRIBUTE = "size";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String IS_EMBEDDED_ATTRIBUTE = "is-embedded";
    private static final String FONT_TYPE_ATTRIBUTE = "font-type";
    /**
     * Holds one entry per initialized locale; each successfully read font element overwrites the
     * entry.
     */
    private HashMap<Locale, FontInfo> localeFontMap = new HashMap<Locale, FontInfo>();
    /**
     * Holds every font created from a pack entry, kept even when a later element replaces it in
     * localeFontMap.
     */
    private List<Font> manuallyLoadedFonts = new ArrayList<Font>();

    /**
     * defaultFont already carries the element's size, raised to minimumSize when it was lower.
     */
    private class FontInfo {
        private Font defaultFont;
        private int minimumSize;

        private FontInfo(Font defaultFont, int minimumSize) {
            this.defaultFont = defaultFont;
            this.minimumSize = minimumSize;
        }
    }

    public Font getDefaultFont(Locale locale) {
        FontInfo fontInfo = localeFontMap.get(locale);
        if (fontInfo == null) {
            return getFallBackFont();
        }
        return fontInfo.defaultFont;
    }

    private Font getFallBackFont() {
        return new Font("Dialog", Font.PLAIN, 12);
    }

    /**
     * For a known locale, a size below the minimum returns the default font at its own size, not
     * at the minimum. With 14 points and a minimum of 10, asking for 8 gives 14 and asking for 12
     * gives 12. Unknown locales get Dialog resized to whatever size is asked for.
     */
    public Font getDefaultFont(Locale locale, int size) {

        FontInfo fontInfo = localeFontMap.get(locale);
        if (fontInfo == null) {
            Font font = getFallBackFont();
            if (font.getSize() != size) {
                font = font.deriveFont(font.getStyle(), size);
            }
            return font;
        } else {
            if (size < fontInfo.minimumSize) {
                return fontInfo.defaultFont;
            }
            return fontInfo.defaultFont.deriveFont(fontInfo.defaultFont.getStyle(), size);
        }
    }

    public void initializeForLocale(ZipFile languagePack, Locale locale) {
        ZipEntry zipEntry = languagePack.getEntry(DEFAULT_FONT_INFO_ENTRY_NAME);
        if (zipEntry != null) {
            try {
                SAXBuilder builder = new SAXBuilder();
                // Turning off external general and parameter entities stops the parser from
                // resolving entity references to outside files or URLs.
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                InputStream inputStream = languagePack.getInputStream(zipEntry);
                final Document document = builder.build(inputStream);
                readFontInfoFile(languagePack, document, locale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Registers Dialog at 12 points with a minimum of 12 only when no entry exists, so an
        // entry from an earlier call for this locale is kept.
        if (localeFontMap.get(locale) == null) {
            Font font = getFallBackFont();
            localeFontMap.put(locale, new FontInfo(font, font.getSize()));
        }
    }

    private void readFontInfoFile(ZipFile languagePack, Document document, Locale locale) {
        Element element = document.getRootElement();
        final Iterator iterator = element.getChildren(FONT_TAG).iterator();
        while (iterator.hasNext()) {
            final Element fontElement = (Element)iterator.next();
            readFontElement(languagePack, fontElement, locale);
        }

    }

    private void readFontElement(ZipFile languagePack, Element fontElement, Locale locale) {
        if (!isSupportedOS(fontElement)) {
            return;
        }
        String isEmbedded = fontElement.getAttributeValue(IS_EMBEDDED_ATTRIBUTE);
        String fontName = fontElement.getAttributeValue(NAME_ATTRIBUTE);
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric attribute, and
        // that ends reading inside initializeForLocale.
        int size = Integer.parseInt(fontElement.getAttributeValue(SIZE_ATTRIBUTE));
        int minimumSize = Integer.parseInt(fontElement.getAttributeValue(MINIMUM_SIZE_ATTRIBUTE));
        final String entryName = fontElement.getAttributeValue(ENTRY_NAME_ATTRIBUTE);
        // For example, a size of 10 with a minimum of 12 becomes 12.
        if (minimumSize > size) {
            // Raise the size to the minimum and report the inconsistency.
            size = minimumSize;
            System.out.println("The minimum font size is larger than the specified font size for " + locale);
        }
        Font font = null;
        if ("true".equals(isEmbedded)) {
            String fontTypeText = fontElement.getAttributeValue(FONT_TYPE_ATTRIBUTE);
            font = readEmbeddedFont(languagePack, entryName, getFontType(fontTypeText));
            // An embedded font that cannot be read leaves the locale's existing entry unchanged.
            if (font != null) {
                font = font.deriveFont(font.getStyle(), size);
                FontInfo info = new FontInfo(font, minimumSize);
                localeFontMap.put(locale, info);

            }
        } else {
            font = new Font(fontName, Font.PLAIN, size);
            FontInfo info = new FontInfo(font, minimumSize);
            localeFontMap.put(locale, info);
        }
    }

    /**
     * An element with no os children never matches, so it is never used.
     */
    private boolean isSupportedOS(Element fontElement) {
        String ourOS = CJProduct.getOS();
        final Iterator iterator = fontElement.getChildren(OS_TAG).iterator();
        while (iterator.hasNext()) {
            final Element osElement = (Element)iterator.next();
            String osName = osElement.getAttributeValue(VALUE_ATTRIBUTE);
            if (ourOS.equals(osName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the entry is absent or Font.createFont fails; only fonts actually created
     * join manuallyLoadedFonts.
     */
    private Font readEmbeddedFont(ZipFile languagePack, String entryName, int fontType) {
        ZipEntry zipEntry = languagePack.getEntry(entryName);
        if (zipEntry == null) {
            return null;
        }
        Font font = null;
        try {
            InputStream inputStream = languagePack.getInputStream(zipEntry);
            font = Font.createFont(fontType, inputStream);
            manuallyLoadedFonts.add(font);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    /**
     * Only the exact text "type-1" selects Type 1; anything else, including a missing attribute,
     * means TrueType.
     */
    private int getFontType(String fontTypeText) {
        int fontType = Font.TRUETYPE_FONT;
        if ("type-1".equals(fontTypeText)) {
            fontType = Font.TYPE1_FONT;
        }
        return fontType;
    }

    public List<Font> getManuallyLoadedFonts() {
        return Collections.unmodifiableList(manuallyLoadedFonts);
    }
}
