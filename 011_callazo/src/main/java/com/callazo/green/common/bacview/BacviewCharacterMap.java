/*
 * Converts between a one-byte character set and Java chars in both directions. A static
 * initializer fills a byte-to-char table once, when the class loads, and derives the char-to-byte
 * table from it, so both lookups share that data and need no setup call. A lookup that misses
 * either table falls back to plain arithmetic: a byte is widened as an unsigned value, and a char
 * is narrowed to its low eight bits. The string converter runs each char through the char-to-byte
 * lookup and widens the result again, which yields a string of chars in the 0 to 255 range.
 */
package com.callazo.green.common.bacview;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps characters between the Bacview single byte character set and Unicode.
 */
public class BacviewCharacterMap
{
    /**
     * Keys are signed Java bytes, so table codes from 128 upward are stored as negatives. Both
     * tables are filled only in the static block below and are never changed afterwards.
     */
    private static HashMap<Byte, Character> BACVIEW_TO_UNICODE_MAP;
    /**
     * Built from the forward table, so it holds one entry per distinct char value rather than one
     * per byte.
     */
    private static HashMap<Character, Byte> UNICODE_TO_BACVIEW_MAP;

    /**
     * Build the character mapping between "Bacview encoding" to "Unicode encoding".
     */
    static {
        // Runs once at class initialisation, which completes before any static method here can
        // read the tables.
        BACVIEW_TO_UNICODE_MAP = new HashMap<Byte, Character>();

        // Special Values
        BACVIEW_TO_UNICODE_MAP.put((byte)0,   '\u00A0');
        BACVIEW_TO_UNICODE_MAP.put((byte)1,   '\u2191');
        BACVIEW_TO_UNICODE_MAP.put((byte)2,   '\u2193');
        BACVIEW_TO_UNICODE_MAP.put((byte)3,   '\u2195');
        BACVIEW_TO_UNICODE_MAP.put((byte)4,   '\\');
        BACVIEW_TO_UNICODE_MAP.put((byte)5,   '~');
        BACVIEW_TO_UNICODE_MAP.put((byte)6,   '\u00B1');  // Plus/Minus
        BACVIEW_TO_UNICODE_MAP.put((byte)7,   '\u2588');  // Full Character
        // Bytes 7 through 15 all map to the same char, so the reverse table can return only one of
        // these nine bytes for it.
        BACVIEW_TO_UNICODE_MAP.put((byte)8,   '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)9,   '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)10,  '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)11,  '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)12,  '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)13,  '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)14,  '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)15,  '\u2588');
        BACVIEW_TO_UNICODE_MAP.put((byte)32,  '\u00A0');
        BACVIEW_TO_UNICODE_MAP.put((byte)92,  '\u00A5');
        BACVIEW_TO_UNICODE_MAP.put((byte)126, '\u2192');
        BACVIEW_TO_UNICODE_MAP.put((byte)127, '\u2190');

        // Upper half of the byte range
        BACVIEW_TO_UNICODE_MAP.put((byte)161, '\u00BA');
        // (byte)161 is -95, and (byte)255 is -1. getUnicodeEquivalent passes its byte through
        // unchanged, so callers must pass these same signed values for the lookups to hit.
        BACVIEW_TO_UNICODE_MAP.put((byte)162, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)163, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)164, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)165, '\u2022');
        BACVIEW_TO_UNICODE_MAP.put((byte)166, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)167, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)168, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)169, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)170, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)171, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)172, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)173, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)174, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)175, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)176, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)177, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)178, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)179, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)180, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)181, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)182, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)183, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)184, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)185, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)186, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)187, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)188, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)189, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)190, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)191, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)192, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)193, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)194, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)195, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)196, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)197, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)198, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)199, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)200, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)201, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)202, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)203, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)204, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)205, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)206, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)207, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)208, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)210, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)211, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)212, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)213, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)214, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)215, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)216, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)217, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)218, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)219, '\u25A1');
        BACVIEW_TO_UNICODE_MAP.put((byte)220, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)221, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)222, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)223, '\u00B0');  // Degrees
        BACVIEW_TO_UNICODE_MAP.put((byte)224, '\u03B1');
        BACVIEW_TO_UNICODE_MAP.put((byte)225, '\u00E4');
        BACVIEW_TO_UNICODE_MAP.put((byte)226, '\u03B2');
        BACVIEW_TO_UNICODE_MAP.put((byte)227, '\u03B5');
        BACVIEW_TO_UNICODE_MAP.put((byte)228, '\u03BC');
        BACVIEW_TO_UNICODE_MAP.put((byte)229, '\u03C3');
        BACVIEW_TO_UNICODE_MAP.put((byte)230, '\u03C1');
        BACVIEW_TO_UNICODE_MAP.put((byte)231, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)232, '\u221A');
        BACVIEW_TO_UNICODE_MAP.put((byte)233, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)234, '\u0458');
        BACVIEW_TO_UNICODE_MAP.put((byte)235, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)236, '\u00A2');
        BACVIEW_TO_UNICODE_MAP.put((byte)237, '\u20A4');
        BACVIEW_TO_UNICODE_MAP.put((byte)238, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)239, '\u00F6');
        BACVIEW_TO_UNICODE_MAP.put((byte)240, '\u0440');
        BACVIEW_TO_UNICODE_MAP.put((byte)241, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)242, '\u03B8');
        BACVIEW_TO_UNICODE_MAP.put((byte)243, '\u221E');
        BACVIEW_TO_UNICODE_MAP.put((byte)244, '\u03A9');
        BACVIEW_TO_UNICODE_MAP.put((byte)245, '\u00FC');
        BACVIEW_TO_UNICODE_MAP.put((byte)246, '\u03A3');
        BACVIEW_TO_UNICODE_MAP.put((byte)247, '\u03C0');
        BACVIEW_TO_UNICODE_MAP.put((byte)248, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)249, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)250, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)251, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)252, '\u263C');
        BACVIEW_TO_UNICODE_MAP.put((byte)253, '\u00F7');
        BACVIEW_TO_UNICODE_MAP.put((byte)254, '\u00A0');
        BACVIEW_TO_UNICODE_MAP.put((byte)255, '\u2592');

        // Reverse mapping; where several bytes share a Unicode character, the last one iterated wins
        UNICODE_TO_BACVIEW_MAP = new HashMap<Character, Byte>();
        // The forward table has to be complete before this point, because the reverse table is
        // only a snapshot of it.
        Set<Byte> BacviewToUnicodeMapKeys = BACVIEW_TO_UNICODE_MAP.keySet();

        for (Byte key : BacviewToUnicodeMapKeys)
        {
            // Several bytes share a value, such as 0, 32 and 254, or most codes from 162 to 252.
            // For those bytes, getUnicodeEquivalent followed by getBacviewEquivalent can give back
            // a different byte than the one that went in.
            UNICODE_TO_BACVIEW_MAP.put(BACVIEW_TO_UNICODE_MAP.get(key), key);
        }
    }


    /**
     * Looks the char up in the reverse table first. Only when that misses does it truncate the
     * char to its low eight bits.
     */
    public static byte getBacviewEquivalent(char unicodeChar)
    {
        if (UNICODE_TO_BACVIEW_MAP.containsKey(unicodeChar))
        {
            return UNICODE_TO_BACVIEW_MAP.get(unicodeChar);
        }
        else
        {
            return (byte)unicodeChar;
        }
    }


    /**
     *  Returns the equivalent Bacview Character; where Bacview does not have a mapping
     *  the low byte of the unicode value is kept.
     *
     * @param unicodeChar char
     * @return char
     */

    public static char getBacviewCharEquivalent(char unicodeChar)
    {
        // Widening masks with 0xFF, so a mapped byte of -95 comes back as char 161 rather than as
        // a sign-extended value.
        return promoteRawByte8BitToChar16Bit(getBacviewEquivalent(unicodeChar));
    }

    /**
     * Returns true when the byte has an explicit entry in the forward table. Otherwise, the byte's
     * unsigned value must be a char that the platform's Unicode data defines.
     */
    public static boolean isACharacter(byte bacviewChar)
    {
        // The containsKey check runs first, so a mapped byte returns true without ever consulting
        // Character.isDefined.
        return ((BACVIEW_TO_UNICODE_MAP.containsKey(bacviewChar)) || (Character.isDefined(promoteRawByte8BitToChar16Bit(bacviewChar))));
    }


    /**
     * Returns the equivalent Unicode Character.
     *
     * @param bacviewChar byte
     * @return char
     */

    public static char getUnicodeEquivalent(byte bacviewChar)
    {
        // Checks the forward table, so codes with an entry get their listed char.
        if (BACVIEW_TO_UNICODE_MAP.containsKey(bacviewChar))
        {
            return BACVIEW_TO_UNICODE_MAP.get(bacviewChar);
        }
        else
        {
            // Any code without an entry is taken as-is: byte 65 yields 'A', and byte -64 yields
            // char 192.
            return promoteRawByte8BitToChar16Bit(bacviewChar);
        }
    }


    /**
     * Treats the byte as an unsigned 8 bit charcode and widens it to a
     * 16 bit char.
     *
     * @param rawChar byte
     * @return char
     */
    public static char promoteRawByte8BitToChar16Bit(byte rawChar)
    {
        // The mask clears the sign extension that a byte-to-int widening introduces. For example,
        // -1 becomes 0xFF (255) instead of 0xFFFF.
        return (char) (rawChar & 0xFF);
    }


    /**
     * Convert a Unicode string to a Bacview string based on the decimal
     * value of each character.
     *
     * @param stringToConvert String
     * @return String
     */
    public static String convertToBacviewCharacterString(String stringToConvert)
    {
        // Each char in the input produces exactly one char in the output, so the output length is
        // known in advance. A null argument throws a NullPointerException here.
        StringBuffer bacviewCharacterStringBuffer = new StringBuffer(stringToConvert.length());

        char[]characterArray = stringToConvert.toCharArray();

        // The loop works on UTF-16 code units, so each half of a surrogate pair is converted on
        // its own. An empty input returns an empty string.
        for (char character : characterArray)
        {
            // The byte result is widened back to a char, because StringBuffer appends chars. This
            // keeps each output char in the 0 to 255 range.
            bacviewCharacterStringBuffer.append(getBacviewCharEquivalent(character));
        }

        return bacviewCharacterStringBuffer.toString();
    }
}
