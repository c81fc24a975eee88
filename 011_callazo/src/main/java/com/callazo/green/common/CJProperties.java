package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * This class just extends Properties to add methods to parse strings into the appropriate
 * primitive.  If the property has no value or the value cannot be converted to that primitive,
 * the passed default value is returned.  The default values for booleans is false.  The default
 * values for other primitives is -1 so they are recognizable and NaN for floats.
 * <p/>
 * In addition, this class enables easy file IO and signature checking.
 */

public class CJProperties extends Properties
{
    /**
     * Set only by setSourceFile or after a successful load(File), and never cleared.
     */
    private File sourceFile;

    /**
     * Constructs an empty properties object with no defaults
     */
    public CJProperties()
    {
    }

    /**
     * Constructs an empty properties object with the specified defaults
     */
    public CJProperties(Properties defaults)
    {
        super(defaults);
    }

    /**
     * Sets the source file for this <code>CJProperties</code>.  The file is not read by this method.
     *
     * @param file source file
     */
    public void setSourceFile(File file)
    {
        sourceFile = file;
    }

    /**
     * Returns the source file set by {@link #setSourceFile(java.io.File)} or any of the load methods.
     *
     * @return the source file or null if not set
     */
    public File getSourceFile()
    {
        return sourceFile;
    }

    /**
     * Sets the specified default properties or if null, no defaults
     *
     * @param defaults properties to be set as defaults
     */
    public void setDefaults(Properties defaults)
    {
        //noinspection AssignmentToCollectionOrArrayFieldFromParameter
        this.defaults = defaults;
    }

    /**
     * Returns the default properties object or null if none has been set.
     *
     * @return default properties or null if none
     */
    public Properties getDefaults()
    {
        return defaults;
    }

    /**
     * Returns a string representation of the properties contained in this Properties object.
     *
     * @return a string representation of the properties
     */
    @Override
    public synchronized String toString()
    {
        // The file appears only when defaults exist, and it prints as "null" if none was set.
        return (defaults == null) ? super.toString() : sourceFile + "\n" + super.toString() + "\n" + defaults.toString();
    }

    /**
     * Loads the specified file into the properties (it does not clear existing properties, it adds to them)
     *
     * @param file properties to load
     * @throws IOException if there was an error reading the properties
     */
    public void load(File file) throws IOException
    {
        InputStream inputStream = null;
        try
        {
            // Existing entries are kept; keys in the file overwrite them.
            inputStream = new BufferedInputStream(new FileInputStream(file));
            load(inputStream);
            // Recorded only after the load succeeds, so a failed read keeps the previous source
            // file.
            setSourceFile(file);
        }
        finally
        {
            FileHelper.closeQuiet(inputStream);
        }
    }

    /**
     * Loads the InputStream into the properties (it does not clear existing properties, it adds to them) and checks the signature.
     * <p/>
     * A signature is stored as a sha-1 in the hex encoded "signatureBaseName.hash" property where signatureBaseName is supplied by the
     * caller.  The preset is just some additional salt.
     * <p/>
     * It is possible for a hacker to change 2 values swapping their positions but that does not seem to be a problem since
     * it is about as difficult to do this as replacing the entire entry.
     *
     * @param signatureBaseName the base property name of the hash for this signature check
     * @param preset      the starting preset
     * @param inputStream properties to load
     * @throws CJException if there was an error reading the properties or the signature was different than expected signature
     */
    public void load(InputStream inputStream, String signatureBaseName, String preset) throws CJException
    {
        try
        {
            // Loaded entries merge with existing ones, and all of them, not just the file's, go
            // into the digest.
            load(inputStream);
            String expectedSignature = calculateDigestString(signatureBaseName, preset);
            String actualSignature = getProperty(signatureBaseName + ".hash");
            // A missing hash property gives null here and is reported as a bad signature.
            if (!expectedSignature.equals(actualSignature))
                throw new CJException("Bad signature " + signatureBaseName + ".hash");
        }
        catch (CJException cje)
        {
            throw cje;
        }
        catch (IOException ioe)
        {
            throw new CJException("Failure reading file - " + ioe);
        }
    }

    private String calculateDigestString(String signatureBaseName, String preset) throws CJException
    {
      try
      {
          {
              // getProperty trims, so " 1 " is accepted as type 1.
              String type = getProperty(signatureBaseName + ".type", "");
              //noinspection StringEquality
              if (!type.equals("1"))
                  throw new CJException("Signature type outdated or not supported");
          }

          // "SHA" is SHA-1, which gives 20 bytes.
          MessageDigest sha = MessageDigest.getInstance("SHA");
          sha.update(StringFormatter.clarify(preset).getBytes());
          // Sorting the keys makes the digest independent of the order of lines in the file.
          // keySet holds only this table's own entries, so defaults are not signed.
          Set sortedSet = new TreeSet(this.keySet());
          for (Object aSortedSet : sortedSet)
          {
              String key = (String) aSortedSet;
              if (!key.equals(signatureBaseName + ".hash"))
              {
                  sha.update(key.getBytes());
                  // getProperty is the trimming override, so the digest covers values with padding
                  // and outer quotes removed. Keys use the platform charset and values
                  // windows-1252; changing either changes every signature.
                  sha.update(getProperty(key).getBytes("windows-1252"));
              }
          }
          return hashToString(sha.digest());
      }
      catch (NoSuchAlgorithmException nsae)
      {
          System.out.println("Hash failure - SHA does not exist on this platform?");
      }
      catch (UnsupportedEncodingException e)
      {
          System.out.println("Specified encoding is not supported on this platform: " + e.getMessage());
      }
      return "";
    }


    private static String hashToString(@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
                                       byte[] hash)
    {
        // A 20-byte SHA-1 gives 40 hex digits plus 4 dashes, which is 44 characters.
        StringBuffer buf = new StringBuffer(45);
        for (int i = 0; i < hash.length; i++)
        {
            int val = hash[i] & 0xFF;
            // Pads bytes below 16 to two digits, so 0x0A becomes "0a".
            if (val < 16)
                buf.append('0');
            buf.append(Integer.toHexString(val));
            // A dash follows every fourth byte except the last, as in "0a1b2c3d-...".
            if ( ((i + 1) % 4) == 0 && (i + 1) < hash.length)
                buf.append('-');
        }
        return buf.toString();
    }

    /**
     * Returns the integer value of the specified property or -1 if there is an error or property is not set.
     * <p/>
     * Any errors are ignored.
     *
     * @param name the name of the property to retrieve
     * @return the numeric value of the property
     */
    public int getIntProperty(String name)
    {
        return getIntProperty(name, -1);
    }

    /**
     * Returns the integer value of the specified property or the default integer value if there is an error or property is not set.
     * <p/>
     * Any errors are ignored.
     *
     * @param name         the name of the property to retrieve
     * @param defaultValue the default value to return
     * @return the numeric value of the property
     */
    public int getIntProperty(String name, int defaultValue)
    {
        String value = getProperty(name);
        try
        {
            // The value is already trimmed and unquoted, so " 42 " or "\"42\"" parses as 42.
            return (value == null) ? defaultValue : Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the float value of the specified property or NaN if there is an error or property is not set.
     * <p/>
     * Any errors are ignored.
     *
     * @param name the name of the property to retrieve
     * @return the numeric value of the property
     */
    public float getFloatProperty(String name)
    {
        return getFloatProperty(name, Float.NaN);
    }

    /**
     * Returns the float value of the specified property or the specified default value if there is an error or property is not set.
     * <p/>
     * Any errors are ignored.
     *
     * @param name         the name of the property to retrieve
     * @param defaultValue the default value to return
     * @return the numeric value of the property
     */
    public float getFloatProperty(String name, float defaultValue)
    {
        String value = getProperty(name);
        try
        {
            return (value == null) ? defaultValue : Float.parseFloat(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the long value of the specified property or -1 if there is an error or property is not set.
     * <p/>
     * Any errors are ignored.
     *
     * @param name the name of the property to retrieve
     * @return the numeric value of the property
     */
    public long getLongProperty(String name)
    {
        return getLongProperty(name, -1L);
    }

    /**
     * Returns the long value of the specified property or the specified default value if there is an error or property is not set.
     * <p/>
     * Any errors are ignored.
     *
     * @param name         the name of the property to retrieve
     * @param defaultValue the default value to return
     * @return the numeric value of the property
     */
    public long getLongProperty(String name, long defaultValue)
    {
        String value = getProperty(name);
        try
        {
            return (value == null) ? defaultValue : Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Returns the long value of the specified property or the default value if there is an error or property is not set.
     * The value that is returned is the MAX of that value and the enforced minimum value.  This allows you to enforce
     * a minimum level for this value.
     * <p/>
     * Any errors are ignored.
     *
     * @param name         the name of the property to retrieve
     * @param defaultValue the default value to return
     * @param enforcedMinValue the minimum value to enforce
     * @return the numeric value of the property
     */
    public long getLongProperty(String name, long defaultValue, long enforcedMinValue)
    {
        try
        {
            // A missing property makes parseLong(null) throw NumberFormatException, so it also
            // takes the default. Value "3" with minimum 10 gives 10, and a missing value with
            // default 5 and minimum 10 also gives 10.
            return Math.max(Long.parseLong(getProperty(name)), enforcedMinValue);
        }
        catch (NumberFormatException e)
        {
            return Math.max(defaultValue, enforcedMinValue);
        }
    }

    /**
     * Returns true if this property value is one of the recognized boolean true values, any other value is false as are properties that do not exist.
     *
     * @param name the name of the property to test
     * @return true or false
     */
    public boolean getBooleanProperty(String name)
    {
        return getBooleanProperty(name, false);
    }

    /**
     * Returns the value of this property as a boolean.
     * If the first letter of this property is t,T or y,Y or 1 then the value is returned as true, any other value is false.
     * Properties that do not exist or are empty return the default value.
     *
     * @param name         the name of the property to retrieve
     * @param defaultValue the default value to return
     * @return true or false
     */
    public boolean getBooleanProperty(String name, boolean defaultValue)
    {
        String value = getProperty(name);
        if (value == null || value.length() == 0)
            return defaultValue;
        // Only the first character counts: "yes", "true" and "10" are true, while "on" and "no"
        // are false.
        char ch = value.charAt(0);
        return ch == 'T' || ch == 't' || ch == 'Y' || ch == 'y' || ch == '1';
    }

    /**
     * Searches for the property with the specified key in this property list. If the key is not found in this property list, the default property list, and its defaults, recursively, are then checked. The method
     * returns null if the property is not found.
     *
     * @param name the property key
     * @return the value in this property list with the specified key value with quotes removed or null if not found
     */
    @Override
    public String getProperty(String name)
    {
        // Trimming and quote removal also apply to values found in the defaults chain.
        return trim(super.getProperty(name));
    }

    /**
     * Searches for the property with the specified key in this property list. If the key is not found in this property list, the default property list, and its defaults, recursively, are then checked. The method
     * returns null if the property is not found.
     *
     * @param name         the property key
     * @param defaultValue if {@code null} is returned by the {@code getProperty()} method
     * @return the value in this property list with the specified key value with quotes removed or null if not found
     */
    @Override
    public String getProperty(String name, String defaultValue)
    {
        return trim(super.getProperty(name, defaultValue));
    }

    /**
     * Searches for the property with the specified key in this property list. If the key is not found in this property list, the default property list, and its defaults, recursively, are then checked. The method
     * returns null if the property is not found.
     *
     * @param name the property key
     * @return the value in this property list with the specified key value or null if not found
     */
    public String getRawProperty(String name)
    {
        return getRawProperty(name, null);
    }

    /**
     * Searches for the property with the specified key in this property list. If the key is not found in this property list, the default property list, and its defaults, recursively, are then checked. The method
     * returns null if the property is not found.
     *
     * @param name         the property key
     * @param defaultValue if {@code null} is returned by the {@code getProperty()} method
     * @return the value in this property list with the specified key value or null if not found
     */
    public String getRawProperty(String name, String defaultValue)
    {
        // Reads the table directly, so non-String values count as missing and nothing is trimmed.
        Object obj = super.get(name);
        String value = (obj instanceof String) ? (String) obj : null;
        if (value == null && defaults != null)
            value = (defaults instanceof CJProperties) ? ((CJProperties) defaults).getRawProperty(name) : defaults.getProperty(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Trims the value by any blank padding characters and removes any leading and trailing quotes.
     *
     * @param value to trim
     * @return the trimmed value
     */
    private String trim(String value)
    {
        if (value == null)
            return value;
        value = value.trim();
        // Needs more than two characters, so a bare pair of quotes is kept. "\"abc\"" becomes abc,
        // and a quote on only one side stays.
        if (value.length() > 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
            value = value.substring(1, value.length() - 1); // removes leading and trailing quotes
        return value;

    }

    public CJProperties copy(boolean keepDefaults)
    {
        CJProperties newProps = new CJProperties();
        // Only this table's own entries are copied. The source file is not carried over, and
        // defaults are shared by reference.
        newProps.putAll(this);
        if (keepDefaults)
            newProps.setDefaults(this.defaults);
        return newProps;
    }

}
