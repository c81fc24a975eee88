package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

/**
 * <p/>
 * Replacement function for call native2ascii command line utility.  Will
 * perform the same function with given arguments, or can be plugged directly
 * into components and functions that use properties files for input.
 *
 */
public class Native2Ascii
{
   /**
    * These constants indicate whether backslashes are to be escaped
    * in addition to converting non-ASCII characters.
    */
   public final static boolean ConvertSpecialChars = true;
   public final static boolean IgnoreSpecialChars = false;

   private BufferedReader nativeIsReader = null;
   private BufferedWriter unicodeOsWriter = null;

   private boolean escapeSpecialChars = false;

   /**
    * Input is decoded with the given charset; output uses the platform default encoding, and after
    * escaping it contains only ASCII, whitespace or characters at or below '~'.
    */
   private Native2Ascii(InputStream nativeIs, OutputStream uuOs, String cannonEncodingName, boolean escapeSpecialChars)
      throws Exception
   {
      this.escapeSpecialChars = escapeSpecialChars;
      // Null and empty charset names are rejected with different messages so the two cases can be
      // told apart.
      if (cannonEncodingName == null || cannonEncodingName.equals(""))
         throw (new Exception((cannonEncodingName == null ? "Null" : "Empty") + " characater set name " +
                              "provided on object construction"));
      else
         try
         {
            nativeIsReader = new BufferedReader(new InputStreamReader(nativeIs, cannonEncodingName));
            unicodeOsWriter = new BufferedWriter(new OutputStreamWriter(uuOs));
         }
         catch (UnsupportedEncodingException excp)
         {
            // If the input charset is unknown, whatever was opened is closed before the exception
            // is rethrown.
            try
            {
               if (nativeIsReader != null) nativeIsReader.close();
               if (unicodeOsWriter != null) unicodeOsWriter.close();
            }
            catch (Exception closeExcp)
            {
            }

            throw excp;
         }
   }

   private boolean convert()
      throws Exception
   {
      try
      {
         // Lines are split by readLine, so the original line endings are lost and each line is
         // written with the platform separator, including after the last line.
         String newline = System.getProperty("line.separator");
         String nativeLine = null;
         while ((nativeLine = nativeIsReader.readLine()) != null)
         {
            unicodeOsWriter.write(convertString(nativeLine, escapeSpecialChars));
            // Write out the line separator
            unicodeOsWriter.write(newline);
         };
         // Return success
         return (true);
      }
      catch (IOException excp)
      {
         throw new Exception(excp.toString());
      }
      finally
      {
         // Both streams are always closed, including the caller's input and output streams. If
         // closing the reader fails, the writer is not closed and may not be flushed.
         try
         {
            // Close the streams.  If either call throws an
            // exception it'll be ignored.
            nativeIsReader.close();
            unicodeOsWriter.close();
         }
         catch (IOException excp)
         {
         }
      }
   }

   /**
    * This is the main conversion method.  The caller hands the method a native
    * encoded input stream, and an output stream to receive the ascii encoded
    * results.  The canonical character set name indicates the character set to
    * expect when converting from bytes to characters as the stream is read.
    *
    * @param nativeIs               The input stream containing the native encoded, 8-bit bytes.
    * @param uuOs                   The output stream to receive the ascii encoded results.
    * @param canonEncodingName      the character set expected to be returned from the input stream.
    * @param escapeSpecialChars     if true, backslashes are doubled in addition to converting non-ascii characters
    * @throws Exception
    */
   public static void convert(InputStream nativeIs, OutputStream uuOs, String canonEncodingName, boolean escapeSpecialChars)
      throws Exception
   {
      try
      {
         // Create an instance of this class
         Native2Ascii converter = new Native2Ascii(nativeIs, uuOs, canonEncodingName, escapeSpecialChars);

         // Start conversion
         converter.convert();
      }
      catch (Exception excp)
      {
         // Every failure is rewrapped as a plain Exception that carries only the message text; the
         // cause and the specific exception type are lost.
         throw new Exception(excp.toString());
      }
   }

   /**
    * Converts the native encoded input stream in memory, escaping backslashes,
    * and returns the ascii encoded result as a new input stream.
    *
    * @param nativeIs               The input stream containing the native encoded bytes.
    * @param canonEncodingName      the character set expected to be returned from the input stream.
    * @return An input stream containing the ascii encoded result.
    * @throws Exception
    */
   public static InputStream convert(InputStream nativeIs, String canonEncodingName)
      throws Exception
   {
      // The whole result is buffered in memory before it is returned as a stream, with backslashes
      // always doubled.
      try
      {
         // Create an output stream to receive the conversion results
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         // Create an instance of this class
         Native2Ascii converter = new Native2Ascii(nativeIs, baos, canonEncodingName, ConvertSpecialChars);

         // Start conversion
         converter.convert();

         // Convert to an input stream
         return (new ByteArrayInputStream(baos.toByteArray()));
      }
      catch (Exception excp)
      {
         throw new Exception(excp.toString());
      }
   }

   static public void usage(String[] args)
   {
      // Exits the JVM with status 1 unless exactly three arguments are given.
      if (args.length != 3)
      {
         System.out.println("Usage: java Native2Ascii [charset] [inputfile] [outputfile]");
         System.exit(1);
      }
   }

   static public void main(final String[] args)
   {
      usage(args);
      try
      {
         final String encodingName = args[0];
         FileInputStream nativeStream = new FileInputStream(args[1]);
         FileOutputStream uuStream = new FileOutputStream(args[2]);
         // The convert call itself closes both file streams, so the close calls that follow only
         // repeat that.
         Native2Ascii.convert(nativeStream, uuStream, encodingName, Native2Ascii.ConvertSpecialChars);
         nativeStream.close();
         uuStream.close(); // Open the property file to verify
         // that the entries are properly encoded
         Properties uuProps = new Properties();
         FileInputStream uuPropStream = new FileInputStream(args[2]);
         uuProps.load(uuPropStream); //convert back to test and for proper conversion
         System.out.println("ODD1=" + uuProps.getProperty("ODD1"));
         System.out.println("ODD2=" + uuProps.getProperty("ODD2"));
         System.out.println("testStr=" + uuProps.getProperty("testStr"));
         System.out.println("testQuoted=" + uuProps.getProperty("testQuoted"));
      }
      catch (FileNotFoundException excp)
      {
         System.out.println(excp.toString());
      }
      catch (Exception excp)
      {
         System.out.println(excp.toString());
      }
   }

   /**
    * Convert the native encoded string argument into ascii string with
    * each char with code beyond '~' escaped as a unicode escape
    *
    * @param nativeString Native encoded string
    * @param escapeSpecialChars if backslashes are to be doubled
    * @return ascii encoded string with chars escaped which have value > '~'
    */
   public static String convertString(String nativeString, boolean escapeSpecialChars)
   {
      StringBuffer buffer = new StringBuffer();
      char[] chars = nativeString.toCharArray();
      for (int x = 0; x < chars.length; ++x)
      {
         char nativeCharacter = chars[x];
         // White space is passed through unchanged
         if (Character.isWhitespace(nativeCharacter))
         {
            buffer.append(nativeCharacter);
            continue;
         }
         // Doubling the backslash keeps it literal when the text is later read as a properties
         // file.
         if (escapeSpecialChars && nativeCharacter == '\\')
         {
            buffer.append(nativeCharacter);
            buffer.append(nativeCharacter);
            continue;
         }
         if (nativeCharacter > '~')
         {
            // Convert character beyond ascii range
            buffer.append('\\');
            buffer.append('u');
            // A char is unsigned and 16 bits wide, so shifting right by 12 yields the top digit,
            // from 0 to 15.
            buffer.append(Character.forDigit(nativeCharacter >> 12, 16));
            buffer.append(Character.forDigit((nativeCharacter & 0x0f00) >> 8, 16));
            buffer.append(Character.forDigit((nativeCharacter & 0xf0) >> 4, 16));
            buffer.append(Character.forDigit(nativeCharacter & 0x0f, 16));
         }
         else
         {
            buffer.append(nativeCharacter);
         }
      }
      // Return escaped and concatenated buffer
      return (buffer.toString());
   }
}
