package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;

import java.util.StringTokenizer;

/**
 * A CcnBuffer decodes information from the low level data stream
 * that comes back from the unit.
 */
public class CcnBuffer extends Buffer
{
   private final static CJTrace trace = new CJTrace(CcnBuffer.class);
   /**
    * Room for 128 two-byte values plus the 9-byte header: 128 * 2 + 9 = 265 bytes.
    */
   private final static int MAX_SIZE = 128 * 2 + 9;
   private final static int HEADER_SIZE = 9;

   public CcnBuffer()
   {
      super(MAX_SIZE);
   }

   /**
    * Constructs a buffer from the provided data
    *
    * @param buffer the data
    * @param size   number of bytes of data
    */
   public CcnBuffer(byte[] buffer, int size)
   {
      super(buffer, 0, size);
   }

   public void encodeInteger(int value, int bytes) throws CommException
   {
      // Bytes are written most significant first; for value 0x1234 and bytes 2 this writes 0x12
      // then 0x34. Higher bits than the byte count holds are dropped.
      bytes -= 1;
      for (; bytes >= 0; bytes--)
      {
         byte b = (byte) (value >> (bytes * 8));
         writeByte(b);
      }
   }

   /**
    * Reads big-endian and sign-extends from the first byte, so 0xFF 0xFE with bytes 2 gives -2,
    * while 0x7F 0xFE gives 32766.
    */
   public int decodeInteger(int bytes) throws CommException
   {
      int r = 0;
      byte b1 = readByte();
      bytes--;
      // A byte with its top bit set is negative in Java, so shifting it unmasked fills the upper
      // bits with ones and makes the result negative.
      if ((b1 & 0x80) == 0x80)
         r |= b1 << (bytes * 8);
      else
         r |= (b1 & 0x00FF) << (bytes * 8);
      // Assumes bytes is at least 1; with bytes 1 this leaves the loop below with nothing to read.
      bytes--;
      for (; bytes >= 0; bytes--)
      {
         r |= (readByte() & 0x00FF) << (bytes * 8);
      }
      return r;
   }

   /**
    * Encode a variable length character string based on the length of the string.
    *
    * @param value  the character string to be added
    * @throws CommException on broken connection
    */
   public void encodeCharString(String value)
           throws CommException
   {
      byte[] bytes = value.getBytes();
      writeBytes(bytes, 0, bytes.length);
   }

   /**
    * Encode the fixed length string (length specified by length field)
    * Used for items that require a fixed length to be sent.
    *
    * @param value  the String to encode
    * @param length the number of bytes to write
    * @throws CommException on broken connection
    */
   public void encodeCharString(String value, int length)
           throws CommException
   {
      byte[] bytes = value.getBytes();
      // Writes exactly length bytes taken from the string's bytes in the platform default charset.
      writeBytes(bytes, 0, length);
   }

   /**
    * Encode a fixed length string.  Here, if the space is needed, we
    * will pad the string with the pad byte up to len.
    *
    * @param value The String to encode
    * @param len   The desired length.
    * @param pad   Padbyte
    * @throws CommException on broken connection
    */
   public void encodeCharString(String value, int len, byte pad)
           throws CommException
   {
      byte[] bytes = value.getBytes();
      writeBytes(bytes, 0, len, pad);
   }

   /**
    * Decode a fixed length character string.  A null reached before length
    * ends the string; trailing spaces are not trimmed.
    *
    * @param length length of the character string to be read
    * @return the string decoded
    * @throws CommException on broken connection
    */
   public String decodeCharString(int length)
           throws CommException
   {
      return decodeCharStringWithTrim(length, false);
   }


   /** Extract the data from the buffer where a null can terminate the string,
    *  trailing spaces can optionally be trimmed.
    *
    * @param length Max length to decode
    * @param doTrim If set to <code>true</code> then trailing spaces will be trimmed.
    * @return the string decoded
    * @throws CommException on broken connection
    */
    private String decodeCharStringWithTrim(int length, boolean doTrim)
            throws CommException
   {
      byte[] bytes = readBytes(length);
      int i = 0;
      boolean trimming = false;
      // Scans to the first zero byte; the loop keeps running after it, but only the first zero
      // sets the length.
      while (i < length)
      {
         if (!trimming)
         {
            if (bytes[i] == 0)
            {
               length = i;
               trimming = true;
            }
         }
         i++;
      }
      if (doTrim)
      {
         // Trimming happens after the zero cut, so only spaces before the terminator are removed;
         // "AB  " followed by zero gives "AB".
         while (length > 0)
         {
            if (bytes[length - 1] == 32)
               length--;
            else
               break;
         }
      }
      String value = new String(bytes, 0, length);
      return value;
   }

   /**
    * Decode a null terminated character string of at most 80 characters.
    *
    * @return the string decoded
    * @throws CommException on broken connection or a string that is too long
    */
   public String decodeCharStringNull() throws CommException
   {
      byte [] bytes = new byte[80];
      int length = 0;
      // Stops at a zero byte or at the end of the data; the zero itself is consumed but not
      // stored.
      while (hasMore())
      {
         // The check runs before the next read, so an 80-character string still passes if the
         // buffer ends or a zero follows it.
         if (length == bytes.length)
            throw new CommException("The buffer contains a string longer" +
                                    " than the max of " + bytes.length + " characters.  Don't know"
                                    + " how to handle it.", CommException.BUFFER_SIZE_TOO_SMALL);
         byte b1 = readByte();
         if (b1 == 0)
         {
            break;
         }
         bytes[length++] = b1;
      }
      String value = new String(bytes, 0, length);
      return value;
   }

   /* Extract the data from a float object
   *
   * @return the float that was decoded
   * @throws CommException on broken connection
   */
   public float decodeFloat()
           throws CommException
   {
      int ivalue = decodeInteger(4);
      return Float.intBitsToFloat(ivalue);
   }

/**
    * Encode a FIXED LENGTH byte array into the buffer.   Put the number of bytes specified by len.
    * Note: this is not a variable length writer.  Note also that byte arrays are not encoded with
    * a length byte into the stream
    *
    * @param bytes  the byte array passed in to be written
    * @param offset number of bytes to offset before reading
    * @param len    the number of bytes to put into the array
    * @throws CommException on broken connection
    */
   public void encodeBytes(byte[] bytes, int offset, int len)
           throws CommException
   {
      writeBytes(bytes, offset, len);
   }

   /**
    * Extract a fixed length byte array from the buffer specified by len.
    *
    * @param length the length to read
    *
    * @throws CommException on broken connection
    * @return A byte array.
    */
   public byte[] decodeBytes(int length)
           throws CommException
   {
      return readBytes(length);
   }

   /**
    * Encode a single byte into the buffer
    *
    * @param value the byte to be written
    * @throws CommException on broken connection
    */
   public void encodeByte(byte value)
           throws CommException
   {
      writeByte(value);
   }

   /**
    * Write a float into the array of bytes in the buffer.
    *
    * @param value The float to write into the buffer
    * @throws CommException General Protocol errors.
    */
   public void encodeFloat(float value)
           throws CommException
   {
      int ivalue = Float.floatToIntBits(value);
      for (int i = 3; i >= 0; i--)
         writeByte((byte) (ivalue >> (i * 8)));
   }

   /**
    * Advances the read pointer and extracts a single byte from this buffer.
    *
    * @throws CommException on broken connection
    * @return a byte containing the next byte in the buffer.
    */
   public byte decodeByte()
           throws CommException
   {
      return readByte();
   }

   public byte peekByte()
           throws CommException
   {
      return super.peekByte();
   }

   /**
    * Decode a single boolean (really just a single byte so we advanceReadIdx
    * 1 byte here)
    *
    * @return a boolean result.
    * @throws CommException on broken connection
    */
   public boolean decodeBoolean()
           throws CommException
   {
      byte value = readByte();
      if (value == 0)
         return false;
      return true;
   }

   private static final int[] crc_table_1 =
           {
                   0, 49345, 49537, 320, 49921, 960, 640, 49729, 50689, 1728, 1920,
                   51009, 1280, 50625, 50305, 1088 };
   private static final int[] crc_table_2 =
           {
                   0, 52225, 55297, 5120, 61441, 15360, 10240, 58369, 40961, 27648,
                   30720, 46081, 20480, 39937, 34817, 17408
           };

   /**
    * Calculate a 2 byte CRC and put it back into the buffer
    *
    * @param buf the buffer to calculate a CRC for
    * @throws CommException on Broken connection.
    */
   protected static void calculateCRC(CcnBuffer buf)
           throws CommException
   {
      int crc_seed;
      int crc_generator_1;
      int crc_generator_2;
      int crc = 0;

      byte[] data = buf.getData();
      // Runs over the whole data array, so the CRC covers every byte returned by getData before
      // the two CRC bytes are appended.
      for (int i = 0; i < data.length; i++)
      {
         // Table-driven 16-bit CRC handled one nibble at a time: the low and high nibble of the
         // seed each select a table entry.
         crc_seed = crc ^ data[i];
         crc_generator_1 = crc_table_1[(((crc_seed)) & 0x0F)];
         crc_generator_2 = crc_table_2[(((crc_seed)) & 0xF0) >> 4];
         crc = (crc >> 8) ^ (crc_generator_1 ^ crc_generator_2);
      }
      // The CRC is appended low byte first.
      buf.writeByte((byte) (crc & 0xFF));
      buf.writeByte((byte) (crc >> 8));
   }


   /**
    * The type code selects the wire format; len is used only by types 16, 17 and 32 to 34. Types
    * 0, 1, 2, 9, 10 and 12 take 1 or 2 bytes per field.
    */
   public void encodeByType(int type, byte len, String newValue) throws CommException
   {
     char c;
     byte b;
     int newIntValue;
     float f;

     switch(type)
     {
       case 6:
            byte [] bytes = new byte[3];
            encodeBytes(bytes, 0, bytes.length);
            System.out.println("BEST float encoding is not implemented, encoding 0x00");
           break;
       case 1:
       case 49:
       case 50:
            // Values outside -128 to 255 are written with their upper bits dropped, since only one
            // byte is kept.
            newIntValue = Integer.parseInt(newValue);
            encodeInteger(newIntValue, 1);
            break;
       case 2:
            // a value with a decimal part is truncated
            int index = newValue.indexOf(".");
            if (index != -1)
            {
              // Parsing as a double and casting truncates toward zero, so "12.7" becomes 12 and
              // "-3.9" becomes -3.
              double da = Double.parseDouble(newValue);
              newIntValue = (int) da;
            }
            else
              newIntValue = Integer.parseInt(newValue);
            encodeInteger(newIntValue, 2);
            break;
       case 7:
       case 48:
            f = Float.parseFloat(newValue);
            encodeFloat(f);
            break;
       case 0:
            b = 0;
            // Type 0 is eight flags, first character into the most significant bit; "10000000"
            // gives 0x80, and T, 1 or the char value 1 set a bit.
            newValue = CJIO.padNumToLength(newValue, 8);
            for (int i = 0; i < 8; i++)
            {
                c = newValue.charAt(i);
                if (c == 'T' || c == '1' || c == '\1')
                    b |= (128 >> (i%8));
            }
            encodeByte(b);
            break;
       case 9:
            b = Byte.parseByte(newValue);
            encodeByte(b);
            break;
       case 16:  // use length from param
            encodeCharString(newValue, len);
            break;
       case 17:
            byte[] bcdBytes = new byte[len];
            encodeBytes(bcdBytes, 0, bcdBytes.length);
            System.out.println("BCD characterstring encoding is not implemented, encoding 0x00");
            break;
       case 18:
       case 19:
       case 20:
       case 21:
       case 22:
       case 23:
       case 24:
       case 25:
            encodeCharString(newValue, 8);
            break;
       case 32:
       case 33:
       case 34:  // pad with spaces up to the length from param
            encodeCharString(newValue, len, (byte) 32);
            break;
       case 10:
            newIntValue = Integer.parseInt(newValue);
            encodeInteger(newIntValue, 2);
            break;
       case 12:
            // "HH:MM" and "HH:MM:SS" are both accepted; anything after a second colon is ignored.
            // A string with no colon makes substring throw.
            int index1 = newValue.indexOf(":");
            String hrstr = newValue.substring(0, index1);
            String minstr = newValue.substring(index1+1);
            index1 = minstr.indexOf(":");
            if (index1 > 0)
                minstr = minstr.substring(0, index1);
            int newIntHrs = Integer.parseInt(hrstr);
            int newIntMin = Integer.parseInt(minstr);

            encodeInteger(newIntHrs, 1);
            encodeInteger(newIntMin, 1);
            break;
       case 51:
            // two times, from and to, as "HH:MM HH:MM"
            StringTokenizer strtok = new StringTokenizer(newValue, ": ");

            String strhrs = strtok.nextToken();
            int newHourFrom = Integer.parseInt(strhrs);
            String strmin = strtok.nextToken();
            int newMinFrom = Integer.parseInt(strmin);
            strhrs = strtok.nextToken();
            int newHourTo = Integer.parseInt(strhrs);
            strmin = strtok.nextToken();
            int newMinTo = Integer.parseInt(strmin);

            if (trace.detail) trace.info("Resulting values are: " + newHourFrom + " " + newMinFrom + " " +
                                        newHourTo + " " + newMinTo);
            encodeInteger(newHourFrom, 1);
            encodeInteger(newMinFrom, 1);
            encodeInteger(newHourTo, 1);
            encodeInteger(newMinTo, 1);
            break;
       default:
          if (trace.on) trace.error("Data type " + type + " is not known.  Can not encode new value of " +
                  newValue + " into the buffer.  Notify R&D.");
          throw new CommException(ErrorNumber.INVALID_VALUE,
                  "Unknown data type " + type + " can not encode new value into buffer.");
     }

   }

   /**
    * Unknown types return an empty string rather than failing, unlike encodeByType which throws.
    */
   public String decodeByType(int type, byte len) throws CommException
   {
      byte b;
      int ivalue;
      float f;

      switch (type)
      {
         case 6:
            byte []bytes = new byte[3];
            bytes[0] = decodeByte();
            bytes[1] = decodeByte();
            bytes[2] = decodeByte();
            System.out.println("BEST float decoding is not implemented, returning raw value");
            return "BEST:" + CJIO.byteArrayToString(bytes);
         case 49:
         case 50:
         case 1:
            ivalue = decodeInteger(1);
            // Masking turns the sign-extended byte back into 0 to 255.
            return "" + (ivalue &0x000000FF);
         case 2:
            ivalue = decodeInteger(2);
            // Type 2 is shown unsigned (0 to 65535), while type 10 below keeps the sign from
            // decodeInteger.
            return "" + (ivalue & 0x0000FFFF);
         case 7:
         case 48:
            ivalue = decodeInteger(4);
            f = Float.intBitsToFloat(ivalue);
            String valueStr = String.valueOf(f);
            return valueStr;
         case 9:
            ivalue = decodeInteger(1);
            return CJIO.numToString(ivalue);
          case 10:
             ivalue = decodeInteger(2);
             return "" + ivalue;
          case 0:
            b = decodeByte();
            StringBuffer sb = new StringBuffer(8);
            for (int i = 0; i < 8; i++)
            {
                if ((b & (128>>(i%8))) != 0)
                    sb.append('1');
                else
                    sb.append('0');
            }
            return sb.toString();
          case 18:
          case 19:
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
             String value = decodeCharString(8);
             return value;
          case 12:
            // two bytes of time information, returned in the HH:MM:00:00 format
            int hours = decodeInteger(1);
            int minutes = decodeInteger(1);
            // The format differs from what type 12 encoding reads back only in the extra ":00:00",
            // which the encoder ignores.
            return "" + hours + ":" + minutes + ":00:00";
         case 51:   // DLS time
           int hour1 = decodeInteger(1);
           int mm1 = decodeInteger(1);
           int hour2 = decodeInteger(1);
           int mm2 = decodeInteger(1);
           return "" + hour1 + ":" + mm1 + " " + hour2 + ":" + mm2;
          case 16:
             value = decodeCharString(len);
             return value;
          case 32:
          case 33:
          case 34:
             value = decodeCharStringWithTrim(len, true);
             return value;
          case 17:
            byte[] bytes1 = new byte[len];
            for (int i = 0; i < len; i++)
            {
              bytes1[i] = decodeByte();
            }
            System.out.println("BCD characterstring decoding is not implemented, returning raw value.");
            return "BCD:" + CJIO.byteArrayToString(bytes1);
         default:
           return "";
      }
   }

   private String formatFloat(float f, int beforeDecimal, int afterDecimal)
   {
      return "";
   }

   /**
    * Decodes then encodes the same five bit patterns as type 0 values to show the flags round
    * trip.
    */
   public static void main(String [] args)
   {
     int size = 5;
     byte [] bytes = new byte[]{(byte)0x80, (byte)0x10, (byte)0x01, (byte)0x08, (byte)0x33};
     byte []sizes = new byte[]{(byte)0x80, 80, 16, 64, 96};
     CcnBuffer buf = new CcnBuffer(bytes, size);
     for (int i = 0; i < size; i++)
     {
       try
       {
         String result = buf.decodeByType(0, sizes[i]);
         System.out.println("Result=" + result);
       }
       catch(CommException e)
       {
          e.printStackTrace();
       }
     }

     String []strs = new String []{"10000000", "10000", "1", "1000", "110011"};
     bytes = new byte[size];
     buf = new CcnBuffer(bytes, size);
     // Writing starts from the beginning of the five-byte array so each encoded flag byte lands in
     // order.
     buf.resetWritePointers(0, 0);
     for (int i = 0; i < size; i++)
     {
       try
       {
         buf.encodeByType(0, sizes[i], strs[i]);
       }
       catch(CommException e)
       {
          e.printStackTrace();
       }
     }
     System.out.println("Result=" + CJIO.byteArrayToString(buf.getData()));
   }
}
