/*
 * Extends Properties with a chained defaults table, typed getters and a signed load. load reads
 * the stream, then hashes the preset string plus every own key and value in sorted key order,
 * skipping the base name's .hash entry, and compares the hex result with that stored entry.
 * getProperty trims surrounding white space and one pair of enclosing quotes. The typed getters
 * parse that trimmed text and return a default when the value is absent or fails to parse.
 * getRawProperty bypasses trimming but still walks the defaults chain.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.TreeSet;

public class CJProperties extends Properties
{
    /**
     * Set by setSourceFile and used only by toString; load never reads it.
     */
    private File sourceFile;

    public CJProperties(CJProperties defaults)
    {
        super(defaults);
    }

    public CJProperties()
    {
        super();
    }

    public void setSourceFile(File file)
    {
        sourceFile = file;
    }

    public File getSourceFile()
    {
        return sourceFile;
    }

    /**
     * Replaces the inherited protected defaults table after construction, which is how copy makes
     * a new instance refer to the same defaults.
     */
    public void setDefaults(Properties defaults)
    {
        this.defaults = defaults;
    }

    public Properties getDefaults()
    {
        return defaults;
    }

    public String toString()
    {
        // Without defaults the output is the plain table; with defaults it also shows the source
        // file and the defaults' own text on separate lines.
        if (defaults == null)
            return super.toString();
        else
            return sourceFile + "\n" + super.toString() + "\n" + defaults.toString();
    }

    public void load(InputStream inputStream, String signatureBaseName, String preset) throws CJException
    {
        try
        {
            // Entries are loaded before the digest is checked, so a bad signature still leaves
            // them in this table.
            load(inputStream);
            // checksum the data and make sure that it matches the stored signature
            String digestString = calculateDigestString(signatureBaseName, preset);
            // The stored signature is read through the trimming getProperty, so white space or
            // quotes around it do not affect the comparison.
            String signatureString = getProperty(signatureBaseName + ".hash");
            if (!digestString.equals(signatureString))
                throw new CJException("Bad signature " + signatureBaseName + ".hash");
        }
        catch (CJException cje)
        {
            // Signature failures propagate unchanged; only I/O errors are wrapped below.
            throw cje; // pass signature failure to caller
        }
        catch (IOException ioe)
        {
            throw new CJException("Failure reading file - " + ioe);
        }
    }

    /**
     * Compute and return the Hash of the entire properties file
     * The Hash variable itself is skipped
     * The keys are hashed in sorted order by using TreeSet
     */
    private String calculateDigestString(String signatureBaseName, String preset) throws CJException
    {
        try
        {
            // A missing type reads as an empty string and is rejected like any value other than 1.
            String type = getProperty(signatureBaseName + ".type", "");
            if (!type.equals("1"))
                throw new CJException("Signature type outdated or not supported");
            // SHA names SHA-1, which yields a 20-byte digest.
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(StringFormatter.clarify(preset).getBytes());
            // Sorting the own keys makes the digest independent of hash-table order; keys held
            // only in the defaults are not in keySet and are not hashed.
            for (Object key : new TreeSet<Object>(keySet()))
                if (!key.equals(signatureBaseName + ".hash"))
                {
                    digest.update(((String) key).getBytes());
                    // Values pass through the overridden getProperty, so they are hashed after
                    // trimming and quote removal.
                    digest.update(getProperty((String) key).getBytes());
                }
            return hashToString(digest.digest());
        }
        catch (NoSuchAlgorithmException nsae)
        {
            System.out.println("Hash failure - SHA does not exist on this platform?");
            // An empty digest string will not equal a non-empty stored signature, so load then
            // reports a bad signature.
            return "";
        }
    }

    /**
     * Return the hash in the form of a hex string (giving a dash every four bytes)
     */
    private static String hashToString(byte[] hash)
    {
        // A 20-byte digest gives five groups of eight hex digits joined by four dashes, 44
        // characters.
        StringBuffer buf = new StringBuffer(45);
        for (int i = 0; i < hash.length; i++)
        {
            int val = hash[i] & 0xFF;
            // Pads single-digit bytes, so 0x05 is written as 05 rather than 5.
            if (val < 0x10)
                buf.append('0');
            buf.append(Integer.toHexString(val));
            // With 20 bytes, dashes follow bytes 4, 8, 12 and 16 only, never after the last byte.
            if ((i + 1) % 4 == 0 && i + 1 < hash.length)
                buf.append('-');
        }
        return buf.toString();
    }

    /**
     * Interpret a property as a decimal value, returning it as an integer.
     * If the property is not found, or cannot be parsed as a decimal integer,
     * then -1 is returned
     */
    public int getIntProperty(String name)
    {
        return getIntProperty(name, -1);
    }

    public int getIntProperty(String name, int defaultValue)
    {
        String value = getProperty(name);
        try
        {
            // The value is already trimmed, so " 42 " parses as 42, while "4.2" or "abc" returns
            // the default.
            return value == null ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public float getFloatProperty(String name)
    {
        // NaN marks a missing or unparsable value; callers must test it with Float.isNaN, since
        // NaN never equals itself.
        return getFloatProperty(name, Float.NaN);
    }

    public float getFloatProperty(String name, float defaultValue)
    {
        String value = getProperty(name);
        try
        {
            return value == null ? defaultValue : Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public long getLongProperty(String name)
    {
        return getLongProperty(name, -1);
    }

    public long getLongProperty(String name, long defaultValue)
    {
        String value = getProperty(name);
        try
        {
            return value == null ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    public boolean getBooleanProperty(String name)
    {
        return getBooleanProperty(name, false);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String value = getProperty(name);
        if (value == null || value.length() == 0)
            return defaultValue;
        else
        {
            char ch = value.charAt(0);
            // Only the first character counts: "yes", "True" and "1" are true, while "no", "0" and
            // any other text are false.
            return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
        }
    }

    /**
     * For getProperty, we trim any leading or trailing white space, and if the property is enclosed in quotes,
     * we remove those quotes
     */
    public String getProperty(String name)
    {
        return trim(super.getProperty(name));
    }

    public String getProperty(String name, String defaultValue)
    {
        return trim(super.getProperty(name, defaultValue));
    }

    /**
     * Get the property with no trimming or quote removal
     */
    public String getRawProperty(String name)
    {
        return getRawProperty(name, null);
    }

    public String getRawProperty(String name, String defaultValue)
    {
        // Reads this table directly, skipping trimming; a non-String entry counts as missing.
        Object obj = super.get(name);
        String value = (obj instanceof String) ? (String) obj : null;
        if (value == null && defaults != null)
            value = (defaults instanceof CJProperties) ? ((CJProperties) defaults).getRawProperty(name) : defaults.getProperty(name);
        return value == null ? defaultValue : value;
    }

    private String trim(String value)
    {
        if (value == null)
            return value;

        value = value.trim();
        // A value of exactly two quote marks is left unchanged; a quoted value such as "abc" loses
        // only its outer quotes.
        if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\""))
            value = value.substring(1, value.length() - 1);
        return value;
    }

    /**
     * Make a copy of this Properties
     */
    public CJProperties copy(boolean keepDefaults)
    {
        CJProperties newProps = new CJProperties();
        // putAll copies only this table's own entries; defaults are kept by reference when
        // keepDefaults is true, and otherwise lookups that relied on them return null.
        newProps.putAll(this);
        if (keepDefaults)
        {
            newProps.setDefaults(defaults);
        }
        return newProps;
    }
}
