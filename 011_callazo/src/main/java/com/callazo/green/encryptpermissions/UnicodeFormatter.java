package com.callazo.green.encryptpermissions;

/**
 * Writes bytes as text of two hexadecimal digits a byte, and reads such text back, so ciphered
 * bytes can travel in XML and properties.
 */
public class UnicodeFormatter
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String convertBytesToString(byte[] bytes)
    {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Masking drops the sign extension of >>, so byte -1 becomes "ff", not an index out of
            // range.
            builder.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * Throws IllegalArgumentException for text of odd length or with a character that is no
     * hexadecimal digit.
     */
    public static byte[] convertStringToBytes(String text)
    {
        // Empty text passes and gives an empty array.
        if (text.length() % 2 != 0)
            throw new IllegalArgumentException("Odd number of hexadecimal digits");
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
        {
            // Character.digit accepts uppercase digits too, so "FF" and "ff" read the same.
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0)
                throw new IllegalArgumentException("Not a hexadecimal digit at " + (2 * i));
            // With high 15 and low 15 this is 255, which the cast stores as -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
