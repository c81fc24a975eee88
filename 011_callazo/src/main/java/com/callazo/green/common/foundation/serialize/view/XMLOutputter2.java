/*
 * Extends JDOM's XMLOutputter so that element text and attribute values are written with every
 * char outside printable ASCII as a decimal numeric entity. Both escape hooks share
 * escapeInternal, which differs between them only in how it treats the double quote.
 */
package com.callazo.green.common.foundation.serialize.view;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

import org.jdom.output.XMLOutputter;

public class XMLOutputter2 extends XMLOutputter {
    /**
     * This will convert high-ascii characters to &#nnn; so they can be read properly.
     *
     * @param text
     * @return The escaped string.
     * @see org.jdom.output.XMLOutputter#escapeAttributeEntities
     */
    @SuppressWarnings({"RedundantMethodOverride"})
    @Override
    public String escapeAttributeEntities(final String text) {
        return escapeInternal(text, false);
    }

    /**
     * This will convert high-ascii characters to &#nnn; so they can be read properly.
     * @param text
     * @return The escaped string.
     * @see org.jdom.output.XMLOutputter#escapeElementEntities
     */
    @SuppressWarnings({"RedundantMethodOverride"})
    @Override
    public String escapeElementEntities(final String text) {
        return escapeInternal(text, true);
    }


    /**
     * Printable ASCII, 0x20 to 0x7E, is copied except for the markup chars. Anything else becomes
     * &#n; in decimal, so é (0xE9) becomes &#233; and a tab becomes &#9;.
     */
    private String escapeInternal(final String text, boolean isElement) {
        // Null passes through as null.
        if (text == null) {
            return null;
        }

        final StringBuffer stringBuffer = new StringBuffer(text.length());
        StringCharacterIterator iterator = new StringCharacterIterator(text);
        for (char c = iterator.first(); c != CharacterIterator.DONE; c = iterator.next()) {

            final int character = c;
            if (character >= 0x20 && character < 0x7F) {
                switch (character) {
                    case '<' :
                        stringBuffer.append("&lt;");
                        break;
                    case '>' :
                        stringBuffer.append("&gt;");
                        break;
                    case '&' :
                        stringBuffer.append("&amp;");
                        break;
                    case '"' :
                        // A quote needs escaping only in an attribute, whose value sits inside
                        // quotes; element text keeps it as is.
                        if (isElement) {
                            stringBuffer.append('\"');
                        }
                        else {
                            stringBuffer.append("&quot;");
                        }
                        break;
                    default:
                        stringBuffer.append(c);
                }
            }
            else if (character < 0x10FFFF &&
                    (character <= 0xD800 || character > 0xDFFF)) {
                // Code units from 0xD801 through 0xDFFF match neither branch and are left out of
                // the output.
                stringBuffer.append("&#")
                        .append(Integer.toString(character))
                        .append(";");

            }
        }

        // Encode any remaining non-breaking spaces as a numeric entity.
        String unicodeString = stringBuffer.toString();
        char nbsp = '\u00a0';
        String aString = nbsp + "";
        unicodeString = unicodeString.replaceAll(aString, "&#160;");

        return unicodeString;
    }
}
