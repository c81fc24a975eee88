package com.callazo.green.xeikon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

/**
 * class implementing a buffer of bytes for storing a IEC-1131 microblock or drawing.
 * Exceptions are thrown when buffer operations manage to step off the ends of the buffer.
 * The standard read/write routines call 'ensureAvailable' or 'makeAvailable' before any
 * read/write operations occur in order to verify that the operation is valid.
 */
class LegacyBuffer
{
    /** the actual buffer of bytes */
    private byte[] bytes;
    /** the current read/write index, which will always be less-than-or-equal-to 'limit' */
    private int index;
    /** the limit of the data, usually only applies to file operations when reading whole files */
    private int limit;
    /** the extra space added beyond the requested size when growing the buffer */
    private int growIncrement = 10000;
    /** boolean reflecting state of the autogrow flag */
    private boolean autogrow;
    /** debugging print stream, when non-null keywords are dumped on read/write as they are processed */
    private PrintStream debugStream;
    /** debugging map, when non-null a mapping is constructed between buffer offsets and keyword names */
    private Map debugMap;
    /** value used to fill unused/skipped space in the buffers */
    private int fillByte;
    /** array size used in read() */
    private static final int BYTE_ARRAY_SIZE= 100000;
    /** chunk size used in read() */
    private static final int READ_CHUNK= 5000;

    /**
     * constructs a 'LegacyBuffer' with an empty 'bytes' array
     */
    public LegacyBuffer()
    {
        bytes= new byte[0];
    }

    /**
     * constructs a 'LegacyBuffer' with the specified size 'bytes' array
     * @param size the initial size of the bytes array
     */
    public LegacyBuffer(int size)
    {
        bytes= new byte[size];
    }

    /**
     * clears the read/write index and any existing read limit setting
     */
    public void clear()
    {
        index= 0;
        limit= 0;
    }

    /**
     * sets the 'autogrow' behavior
     * @param autogrow true to set autogrow, false to clear autogrow
     */
    public void setAutogrow(boolean autogrow)
    {
        this.autogrow= autogrow;
    }

    /**
     * sets the value used to fill unused/skipped space
     * @param fillByte the fill byte value
     */
    public void setFillByte(int fillByte)
    {
        this.fillByte= fillByte;
    }

    /**
     * get current value of the fill byte
     * @return fill byte
     */
    public int getFillByte()
    {
        return fillByte;
    }

    /**
     * returns how much data is available to read at the current read index
     * @return the 'limit' minus the 'index'
     */
    public int available()
    {
        return limit - index;
    }

    /**
     * tests if the desired amount of data is available, but doesn't force growth if autogrow=true
     * @param count the desired number of bytes to be available
     * @return true if the desired number of bytes are currently available (before autogrow), false otherwise
     */
    public boolean isAvailable(int count)
    {
        return count <= available();
    }

    /**
     * ensures that the desired number of bytes are available for reading by growing (if necessary)
     * to this size and setting the buffer's limit to the correct value
     * @param count the desired number of bytes to be available
     * @throws LegacyBufferException if unable to make available
     */
    public void makeAvailable(int count) throws LegacyBufferException
    {
        // The limit is counted from the current index, so with index 40 and count 8 the limit
        // becomes 48, growing the array first when autogrow is set.
        setLimit(index + count);
    }

    /**
     * sets the buffers limit, growing the buffer if necessary
     * @param newLimit the desired new limit
     * @throws LegacyBufferException if the buffer can't be grown that large
     */
    public void setLimit(int newLimit) throws LegacyBufferException
    {
        // Only growth past the array length needs autogrow; a limit at or below the length is
        // simply stored, even one below the index.
        if (newLimit > bytes.length)
        {
            if (!autogrow)
                throw new LegacyBufferException("can't set read limit at index " + limit + ", max is " + bytes.length);
            growTo(newLimit);
        }
        limit= newLimit;
    }

    /**
     * returns the buffer's current read limit
     * @return the read limit
     */
    public int getLimit()
    {
        return limit;
    }

    /**
     * clears the buffer's currrent read limit so the maximum buffer size is the max read allowed
     */
    public void clearLimit()
    {
        limit= bytes.length;
    }

    /**
     * returns the current read/write index
     * @return the current read/write index
     */
    public int getIndex()
    {
        return index;
    }

    /**
     * sets the current read/write index
     * @param newIndex the new index
     */
    public void setIndex(int newIndex)
    {
        index= newIndex;
    }

    /**
     * ensures that the desired "count" of bytes are available before reading anything
     * this routine looks at the autogrow flag and takes the appropriate action:
     * if autogrow is set, then the buffer is grown as needed
     * if autogrow is clear, then an exception is raised if there isn't enough remaining data
     * @param count the number of desired available bytes
     * @throws LegacyBufferException if the range would step past the end of the buffer
     */
    public void ensureAvailable(int count) throws LegacyBufferException
    {
        // With autogrow set, writers extend the limit instead of failing, so on a fresh buffer the
        // limit trails the index and available() is usually zero before each write.
        if (autogrow && count > available())
            makeAvailable(count);
        else if (count > available())
            throw new LegacyBufferException("ran out of data: need " + count + " but only " + available() +
                                            " available at index " + index);
    }

    /**
     * ensures that no data is available before reading anything
     * (this is used to verify that an entire buffer has been parsed)
     * @throws LegacyBufferException if there is any data available at all
     */
    public void ensureNoneAvailable() throws LegacyBufferException
    {
        if (available() != 0)
            throw new LegacyBufferException("found " + available() + " bytes of unexpected data at index " + index);
    }

    /**
     * grows the bytes array to be at least newSize bytes long
     * @param newSize the new array size
     */
    private void growTo(int newSize)
    {
        // A request that already fits returns early, so a shrinking limit never reallocates or
        // loses data.
        if (newSize <= bytes.length)
            return;
        // The array grows past the request by growIncrement, so a run of small writes does not
        // reallocate on every call; asking for 10 bytes on an empty buffer makes an array of
        // 10010.
        byte[] newbytes= new byte[newSize + growIncrement];
        System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
        bytes= newbytes;
    }

    /**
     * loads a file into this buffer
     * @param filename the name of the input file
     * @throws LegacyBufferException if an I/O error occurs reading the file
     */
    public void load(String filename) throws LegacyBufferException
    {
        try
        {
            FileInputStream input= new FileInputStream(filename);

            load(input);
            input.close();
        }
        catch (IOException e)
        {
            throw new LegacyBufferException("error reading file \"" + filename + "\":" + e.getMessage());
        }
    }

    /**
     * loads a stream into this buffer
     * @param input the stream to read
     * @throws LegacyBufferException if an I/O error occurs reading the stream
     */
    public void load(InputStream input) throws LegacyBufferException
    {
        // Loading always resets the index and turns autogrow on, so a loaded buffer stays growable
        // for later writes.
        index= 0;
        setAutogrow(true);
        try
        {
            // Debug output is paused around the bulk read and resumed before the limit is set from
            // the new array length.
            suspendDebug();
            bytes= read(input);
            resumeDebug();
            // The limit becomes the loaded length, so available() reports exactly the bytes that
            // came from the stream.
            clearLimit();
        }
        catch (IOException e)
        {
            throw new LegacyBufferException("error: ran out of data reading stream " +
                                            "(file is not be as long as I think it is?)");
        }
    }


    /**
     * reads a stream into a byte array
     * @param inputStream the stream to read
     * @return the byte array of data from the stream
     * @throws IOException if something happens reading from the stream
     */
    private byte[] read(InputStream inputStream) throws IOException
    {
        byte[] tempBytes= new byte[BYTE_ARRAY_SIZE];
        int totalRead= 0;

        // Reading stops once available() reports zero, so a stream that has data still pending but
        // none ready yields a shorter array.
        while (inputStream.available() > 0)
        {
            // The array is enlarged before each read once fewer than READ_CHUNK free bytes remain,
            // so the fixed-size read below always fits; e.g. after 96000 bytes the array grows
            // from 100000 to 200000.
            if (totalRead > tempBytes.length - READ_CHUNK)  // if bytes read already close to length of bytes
                tempBytes= reallocate(tempBytes);           // then reallocate a new byte array with additional BYTE_ARRAY_SIZE bytes

            int read= inputStream.read(tempBytes, totalRead, READ_CHUNK); // now we know there is enough room in bytes, read READ_CHUNK at a time

            // A read of -1 adds nothing, so the total never goes down at end of stream.
            if (read != -1)
                totalRead += read;
        }

        // The result is trimmed to exactly the bytes read; an empty stream gives a zero-length
        // array.
        byte[] destination = new byte[totalRead];
        ByteBuffer byteBuffer = ByteBuffer.wrap(tempBytes);
        byteBuffer.get(destination); // transfer bytes from source to destination

        return destination;
    }

    /**
     * Makes a new byte array with more length.
     * @param oldTempBytes Byte array which is running out of space
     * @return byte array which is larger by BYTE_ARRAY_SIZE bytes
     */
    private byte[] reallocate(byte[] oldTempBytes)
    {
        byte[] newTempByte = new byte[oldTempBytes.length + BYTE_ARRAY_SIZE]; // create a new byte array with additional BYTE_ARRAY_SIZE bytes
        ByteBuffer byteBuffer = ByteBuffer.wrap(oldTempBytes);
        byteBuffer.get(newTempByte, 0, oldTempBytes.length); //transfer data from old array to new one
        return newTempByte;
    }

    /**
     * saves this buffer to a file
     * @param filename the name of the output file
     * @throws LegacyBufferException if an I/O error occurs writing the file
     */
    public void save(String filename) throws LegacyBufferException
    {
        try
        {
            FileOutputStream outputStream= new FileOutputStream(filename);

            save(outputStream);
            outputStream.close();
        }
        catch (IOException e)
        {
            throw new LegacyBufferException("error writing file \"" + filename + "\"" + e.getMessage());
        }
    }

    /**
     * saves this buffer to a stream and releases the buffer's bytes
     * @param output where output will be written or exception thrown
     * @throws LegacyBufferException if an I/O error occurs writing the stream
     */
    public void save(OutputStream output) throws LegacyBufferException
    {
        try
        {
            // Only bytes before the index are written, so the index, not the limit, marks the end
            // of written data.
            output.write(bytes, 0, index);
            // The array is dropped after writing, so any later read, write or save on this buffer
            // fails until the buffer is reloaded.
            bytes= null;
        }
        catch (IOException e)
        {
            throw new LegacyBufferException("error: problem writing output file: " + e.getMessage());
        }
    }

    /*
     * PEEKERS
     */
    /**
     * reads a byte from the buffer WITHOUT advancing the index
     * @param index the index of the byte to be read
     * @return the byte as an integer in the range 0-255
     */
    public int peekByte(int index)
    {
        // Masking with 0xff turns the signed Java byte into 0-255, e.g. byte -1 becomes 255.
        int b = bytes[index] & 0xff;

        return b;
    }


    /**
     * reads a bit from the buffer WITHOUT advancing the index
     * @param index the index of the byte containing the bit to be read
     * @param bitOffset which bit to read (0 (LSB) to 7 (MSB))
     * @return the value of the appropriate bit of the designated byte
     */
    public boolean peekBit(int index, int bitOffset)
    {
        boolean b;

        b= (peekByte(index) & (1 << bitOffset)) !=0;

        return b;
    }

    /**
     * reads the specified number of bytes from the buffer WITHOUT advancing the index
     * @param index the start index of the bytes to be read
     * @param size the number of bytes to be read
     * @return an array of the appropriate bytes
     */
    public byte[] peekBytes(int index, int size)
    {
        byte[] result= new byte[size];
        System.arraycopy(bytes, index, result, 0, size);
        return result;
    }

    /**
     * reads an unsigned short from the buffer WITHOUT advancing the index
     * (buffers hold unsigned shorts little-endian)
     * @param index the index of the start of the short to be read in the buffer
     * @return an integer in the range 0-65535 that reflects the client's format
     */
    public int peekUnsigned16(int index)
    {
        int low= peekByte(index);
        int high= peekByte(index+1);
        // The first byte is the low half: bytes 0x34 then 0x12 give 0x1234.
        int result= (high << 8) + low;

        return result;
    }

    /**
     * reads a signed short from the buffer WITHOUT advancing the index
     * (buffers hold unsigned shorts little-endian)
     * @param index the index of the start of the short to be read in the buffer
     * @return an integer in the range -32768-32767 that reflects the client's format
     */
    public int peekSigned16(int index)
    {
        int result= peekUnsigned16(index);

        // Setting the upper 16 bits extends the sign, so 0xFFFF becomes -1 and 0x8000 becomes
        // -32768.
        if ((result & 0x8000) != 0)
            result|= 0xffff0000;

        return result;
    }

    /**
     * reads a float stored as two 16-bit little-endian halves WITHOUT advancing the index
     * @param index the index of the start of the float to be read in the buffer
     * @return the float value
     */
    public float peekFloat(int index)
    {
        int low= peekUnsigned16(index);
        int high= peekUnsigned16(index+2);
        // The low 16-bit word comes first, and the combined 32 bits are taken as the raw float bit
        // pattern.
        int bits= (high << 16) + low;
        float a= Float.intBitsToFloat(bits);

        return a;
    }

    /**
     * reads a timestamp from the buffer
     * buffers store times as unsigned 32-bit counts of the number of seconds since
     * the epoch (1/1/1970) in Pacific Daylight Time
     * this routine does as little munging as possible to generate a corresponding java.util.Date
     * @param index the location of the raw value of the timestamp to read
     * @return the corresponding 'Date' object
     */
    public Date peekTimestamp(int index)
    {
        int low= peekUnsigned16(index);
        int high= peekUnsigned16(index + 2);
        // The shift happens in int before widening, so a high word of 0x8000 or above gives a
        // negative value here.
        long longVal= ((long) (high << 16) + low) * 1000;
        Date result;

        // A zero value is left at the epoch instead of being shifted by the seven-hour offset.
        if (longVal != 0)
            longVal= longVal - (7 * 60 * 60 * 1000);   // convert from GMT -7 time to real GMT time
        Calendar calendar= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(longVal);          // convert epoch to GMT recognizing GMT and Pacific daylight time

        // take results from above and convert to current time zone - all this silliness
        // is because in Java, there is no way to access just the day epoch value of a time
        int year= calendar.get(Calendar.YEAR);
        int month= calendar.get(Calendar.MONTH);
        int day= calendar.get(Calendar.DAY_OF_MONTH);
        // HOUR holds 0-11, which is why AM_PM is copied along with it.
        int hour= calendar.get(Calendar.HOUR);
        int minute= calendar.get(Calendar.MINUTE);
        int second= calendar.get(Calendar.SECOND);
        int millis= calendar.get(Calendar.MILLISECOND);
        int ampm= calendar.get(Calendar.AM_PM);

        calendar= new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        calendar.set(Calendar.AM_PM, ampm);
        result= calendar.getTime();

        return result;
    }


    /**
     * reads an unsigned 32-bit int from the buffer WITHOUT advancing the index
     * (buffers hold unsigned shorts little-endian)
     * @param index the index of the start of the int to be read in the buffer
     * @return a long that reflects the client's format
     */
    public long peekUnsigned32(int index)
    {
        int low= peekUnsigned16(index);
        int high= peekUnsigned16(index + 2);
        long result= ((long) high << 16) + low;

        return result;
    }


    /**
     * peek null-terminated string
     */
    public String peekString(int index)
    {
        StringBuffer buff= new StringBuffer();
        int ch;

        // The scan runs until a zero byte with no length bound, so a buffer with no terminator
        // fails with an index error at the array end.
        while ((ch= peekByte(index++)) != 0)
            buff.append((char) ch);
        String s = buff.toString();

        return s;
    }

    /**
     * peek string of given length
     */
    public String peekString(int index, int length)
    {
        StringBuffer buff;
        int ch;

        // A zero length returns an empty string without touching the buffer.
        if (length == 0)
            return "";
        buff= new StringBuffer(length);
        for (int i= 0; i < length; i++)
        {
            ch= peekByte(index + i);
            // Reading stops at the first zero byte, so the result can be shorter than the
            // requested length.
            if (ch == 0)
                break;
            buff.append((char) ch);
        }
        String s = buff.toString();

        return s;
    }

    /**
     * peek bounded string
     */
    public String peekBString(int index)
    {
        int length= peekUnsigned16(index);
        // The 2-byte little-endian length is followed directly by the characters.
        return peekString(index + 2, length);
    }

    /*
     * READERS
     */
    /**
     * reads a byte from the buffer at the current index and then increments the index
     * @param fieldName a name to be associated with this data for debugging purposes
     * @return the byte as an integer in the range 0-255
     */
    public int readByte(String fieldName) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        return readByte();
    }


    /**
     * reads a byte from the buffer at the current index and then increments the index
     * @return the byte as an integer in the range 0-255
     */
    public int readByte() throws LegacyBufferException
    {
        ensureAvailable(1);
        int b= peekByte(index);
        debug("(1@" + (index) + ":" + Integer.toHexString(0x100 + b).substring(1) + ") ");
        index++;
        return b;
    }

    /**
     * reads the specified number of bytes from the buffer and increment the index by that number
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param nbytes the number of bytes to read
     * @return the array of the appropriate bytes
     */
    public byte[] readBytes(String fieldName, int nbytes) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        return readBytes(nbytes);
    }

    /**
     * reads the specified number of bytes from the buffer and increment the index by that number
     * @param nbytes the number of bytes to read
     * @return the array of the appropriate bytes
     */
    public byte[] readBytes(int nbytes) throws LegacyBufferException
    {
        ensureAvailable(nbytes);
        byte[] b= peekBytes(index, nbytes);
        debug("\n(" + nbytes + "@" + (index) + ":");
        for (int i= 0; i < nbytes; i++)
            debug(Integer.toHexString(0x100 + (b[i] & 0xFF)).substring(1) + " ");
        debug(")\n ");
        index+= nbytes;
        return b;
    }

    /**
     * reads an unsigned short from the buffer (and increments the index)
     * (buffers hold unsigned shorts little-endian)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @return an integer in the range 0-65535 that reflects the client's format
     */
    public int readUnsigned16(String fieldName) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        return readUnsigned16();
    }

    /**
     * reads an unsigned short from the buffer at the current index and advances the index
     * (buffers hold unsigned shorts little-endian)
     * @return an integer in the range 0-65535 that reflects the client's format
     */
    public int readUnsigned16() throws LegacyBufferException
    {
        ensureAvailable(2);
        int b= peekUnsigned16(index);
        debug("(2@" + index + ":" + Integer.toHexString(0x10000 + b).substring(1) + ") ");
        index += 2;
        return b;
    }

    /**
     * reads a signed short from the buffer (and increments the index)
     * (buffers hold unsigned shorts little-endian)
     * @param bs a name to be associated with this data for debugging purposes
     * @return an integer in the range -32768-32767 that reflects the client's format
     */
    public int readSigned16(String bs) throws LegacyBufferException
    {
        debug(bs);
        setFieldInfo(bs);
        return readSigned16();
    }

    /**
     * reads a signed short from the buffer at the current index and advances the index
     * (buffers hold unsigned shorts little-endian)
     * @return an integer in the range -32768-32767 that reflects the client's format
     */
    public int readSigned16() throws LegacyBufferException
    {
        int b= readUnsigned16();
        if ((b & 0x8000) != 0)
            b|= 0xffff0000;
        return b;
    }

    /**
     * reads a float from the buffer (and increments the index)
     * (buffers hold floats as two 16-bit little-endian halves - this is ugly and I can't
     *  guarantee that this code to read them in is right)
     * @param bs a name to be associated with this data for debugging purposes
     * @return a float that reflects the client's format
     */
    public float readFloat(String bs) throws LegacyBufferException
    {
        debug(bs);
        setFieldInfo(bs);
        return readFloat();
    }

    /**
     * reads a float from the buffer at the current index and advances the index
     * @return a float that reflects the client's format
     */
    public float readFloat() throws LegacyBufferException
    {
        ensureAvailable(4);
        float b= peekFloat(index);
        debug("(f@" + index + ":" + b + ") ");
        index+= 4;
        return b;
    }

    /**
     * reads a time from the buffer
     * buffers store times as unsigned 32-bit counts of the number of seconds since
     * the epoch (1/1/1970) in Pacific Daylight Time
     * this routine does as little munging as possible to generate a corresponding java.util.Date
     * (and increments the index)
     * @param bs a name to be associated with this data for debugging purposes
     * @return the corresponding 'Date' object
     */
    public Date readTimestamp(String bs) throws LegacyBufferException
    {
        debug(bs);
        setFieldInfo(bs);
        return readTimestamp();
    }

    /**
     * reads a time from the buffer at the current index and advances the index
     * buffers store times as unsigned 32-bit counts of the number of seconds since
     * the epoch (1/1/1970) in Pacific Daylight Time
     * this routine does as little munging as possible to generate a corresponding java.util.Date
     * @return the corresponding 'Date' object
     */
    public Date readTimestamp() throws LegacyBufferException
    {
        ensureAvailable(4);
        Date result= peekTimestamp(index);
        debug("(4@" + index + ":" + result + ") ");
        index+= 4;
        return result;
    }

    /**
     * reads an unsigned 32-bit int from the buffer and increments the index
     * (buffers hold unsigned shorts little-endian)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @return a long that reflects the client's format
     */
    public long readUnsigned32(String fieldName) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        return readUnsigned32();
    }

    /**
     * reads an unsigned 32-bit int from the buffer at the current index and advances the index
     * (buffers hold unsigned shorts little-endian)
     * @return a long that reflects the client's format
     */
    public long readUnsigned32() throws LegacyBufferException
    {
        ensureAvailable(4);
        long b= peekUnsigned32(index);
        debug("(4@" + index + ":" + Long.toHexString(0x100000000L + b).substring(1) + ") ");
        index+= 4;
        return b;
    }

    /**
     * reads a string from the buffer and increments the index
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param len the maximum number of bytes allocated to this string in the buffer
     *               (the data may be null-terminated)
     * @return the string value read in
     */
    public String readString(String fieldName, int len) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        return readString(len);
    }

    /**
     * reads a string from the buffer and increments the index
     * @param len the maximum number of bytes allocated to this string in the buffer
     *               (the data may be null-terminated)
     * @return the string value read in
     */
    public String readString(int len) throws LegacyBufferException
    {
        ensureAvailable(len);
        String s= peekString(index, len);
        debug("(" + len + "@" + index + ":" + s + ") ");
        index+= len;
        return s;
    }

    /**
     * reads a bounded string from the buffer and increments the index
     * a bounded string contains an integer length and then that many bytes
     * (buffers hold unsigned shorts little-endian)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @return the string value read in
     */
    public String readBString(String fieldName) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        return readBString();
    }

    /**
     * reads a bounded string from the buffer and increments the index
     * a bounded string contains an integer length and then that many bytes
     * (buffers hold unsigned shorts little-endian)
     * @return the string value read in, or null for a zero length
     */
    public String readBString() throws LegacyBufferException
    {
        // Only two bytes for the length are checked here, without growing, whether or not autogrow
        // is set.
        if (!isAvailable(2))
        {
            String error= "missing BString";
            debug("(n/a@" + (index - 2) + ") ");
            throw new LegacyBufferException(error);
        }
        int len= peekUnsigned16(index);
        // The index moves past the length before the body check, so a later exception leaves the
        // index two bytes further on.
        index+= 2;

        // A zero length gives null rather than an empty string, matching how writeBString stores
        // null and empty strings.
        if (len == 0)
        {
            debug("(0@" + (index - 2) + ") ");
            return null;
        }

        ensureAvailable(len);
        // The stored length counts a trailing null, so one fewer character is read; "abc" is
        // stored with length 4.
        String s= peekString(index, len - 1);
        // A zero byte inside the body shortens the string, and this check turns that into an
        // exception.
        if (len - 1 != s.length())
            throw new LegacyBufferException("Internal error: BString length: " + len + "!=" + s.length());
        debug("(" + len + "@" + (index - 2) + ":" + s + ") ");
        // The index advances over the full length, including the terminator byte.
        index+= len;
        return s;
    }

    /**
     * skip the specified number of bytes in the buffer
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param nbytes the number of bytes to skip
     */
    public void readSkip(String fieldName, int nbytes) throws LegacyBufferException
    {
        debug(fieldName);
        readSkip(nbytes);
    }

    /**
     * skip the specified number of bytes in the buffer
     * @param nbytes the number of bytes to skip
     */
    public void readSkip(int nbytes) throws LegacyBufferException
    {
        ensureAvailable(nbytes);
        debug("(" + nbytes + "@" + index + ": ");
        for (int i= 0; i < nbytes; i++)
            debug(Integer.toHexString(0x100 + (bytes[index + i] & 0xFF)).substring(1) + " ");
        debug(") ");
        index+= nbytes;
    }


    /*
      POKERS
     */
    /**
     * write a byte into the buffer WITHOUT advancing the index
     * @param index the location in the buffer to place the value
     * @param value the value to deposit
     */
    public void pokeByte(int index, int value)
    {
        bytes[index]= (byte) value;
    }

    /**
     * write a bit into the buffer WITHOUT advancing the index
     * (this routine does a read/modify/write, so be careful out there...)
     * @param index the location in the buffer containing the bit to set
     * @param bitOffset where the bit to set is within the byte at that location
     * @param value true to set the bit, false to clear it
     */
    public void pokeBit(int index, int bitOffset, boolean value)
    {
        // This reads and rewrites the whole byte, changing only the chosen bit.
        if (value)
            bytes[index]|= (1 << bitOffset);
        else
            bytes[index]&= ~(1 << bitOffset);
    }

    /**
     * write the designated section of byte array into the buffer WITHOUT advancing the index
     * @param index the location in the buffer to place the data
     * @param value the byte array to store
     * @param offset where to start in the designated byte array
     * @param length the number of bytes to copy into the buffer
     */
    public void pokeBytes(int index, byte[] value, int offset, int length)
    {
        System.arraycopy(value, offset, bytes, index, length);
    }

    /**
     * write the designated byte array into the buffer WITHOUT advancing the index
     * @param index the location in the buffer to place the data
     * @param value the byte array to store
     */
    public void pokeBytes(int index, byte value[])
    {
        pokeBytes(index, value, 0, value.length);
    }

    /**
     * deposit an unsigned 16-bit int into the buffer WITHOUT advancing the index
     * (buffers hold shorts little-endian)
     * @param index the location in the buffer to place the data
     * @param value the short/word to store
     */
    public void pokeUnsigned16(int index, int value)
    {
        pokeByte(index, value);
        // Only the low 16 bits are stored; bits above 16 in the value are dropped.
        pokeByte(index+1, value >> 8);
    }

    /**
     * deposit an signed 16-bit int into the buffer WITHOUT advancing the index
     * (buffers hold shorts little-endian)
     * (the signed issue in java is entirely broken - yes, pokeSigned16 is the same as pokeUnsigned16)
     * @param index the location in the buffer to place the data
     * @param value the short/word to store
     */
    public void pokeSigned16(int index, int value)
    {
        pokeUnsigned16(index, value);
    }

    /**
     * deposit a float into the buffer WITHOUT advancing the index
     * (buffers hold floats as two 16-bit little-endian halves - this is ugly and I can't
     *  guarantee that this code to read them in is right)
     * @param index the location in the buffer to place the data
     * @param value the float to store
     */
    public void pokeFloat(int index, float value)
    {
        int bits = Float.floatToIntBits(value);
        pokeUnsigned16(index, bits);
        // The low word is written first, matching peekFloat.
        pokeUnsigned16(index+2,bits>>16);
    }


    /**
     * deposit a java.util.Date in the buffer in Pacific Daylight encoded in 32 bits
     * @param index the location in the buffer to place the data
     * @param value the java.util.Date holding the value
     */
    public void pokeTimestamp(int index, Date value)
    {
        Calendar calendar= new GregorianCalendar();
        calendar.setTime(value);
        int year= calendar.get(Calendar.YEAR);
        int month= calendar.get(Calendar.MONTH);
        int day= calendar.get(Calendar.DAY_OF_MONTH);
        int hour= calendar.get(Calendar.HOUR);
        int minute= calendar.get(Calendar.MINUTE);
        int second= calendar.get(Calendar.SECOND);
        int millis= calendar.get(Calendar.MILLISECOND);
        int ampm= calendar.get(Calendar.AM_PM);

        // The local clock fields are carried into a GMT calendar, reversing the conversion done in
        // peekTimestamp.
        calendar= new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, millis);
        calendar.set(Calendar.AM_PM, ampm);
        long time= calendar.getTimeInMillis();

        // Seven hours are added, undoing the subtraction in peekTimestamp.
        time+= (7 * 60 * 60 * 1000);
        // Any date in 1970 is stored as zero, so zero round-trips; other times in 1970 are lost.
        if (year == 1970)
            time= 0;
        // Milliseconds are dropped by dividing down to whole seconds.
        int result= (int) (time / 1000);

        pokeUnsigned16(index, result);
        pokeUnsigned16(index+2,result>>16);
    }

    /**
     * deposit an unsigned 32-bit int into the buffer WITHOUT advancing the index
     * (buffers hold shorts little-endian)
     * @param index the location in the buffer to place the data
     * @param value the short/word to store
     */
    public void pokeUnsigned32(int index, long value)
    {
        pokeUnsigned16(index, (int) value);
        // The cast to int keeps the low 32 bits before splitting into two little-endian words.
        pokeUnsigned16(index + 2, ((int) value) >> 16);
    }

    /**
     * deposit a string into the buffer, padding/truncating the string to the designated length
     * @param index the location in the buffer to place the data
     * @param value the java String buff to store
     * @param length the number of bytes the string should take in the buffer
     */
    public void pokeString(int index, String value, int length)
    {
        // Exactly length bytes are written: the characters, then one zero byte, then fillByte for
        // the rest; longer strings are cut short with no terminator.
        for (int i= 0; i < length; i++)
        {
            if (i < value.length())
                pokeByte(index + i, value.charAt(i));
            else if (i == value.length())
                pokeByte(index + i, 0);
            else
                pokeByte(index + i, fillByte);
        }
    }


    /*
      WRITERS
    */
    /**
     * write a byte into the buffer and increments the index
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the value to deposit
     */
    public void writeByte(String fieldName, int value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeByte(value);
    }

    /**
     * write a byte into the buffer and increments the index
     * @param value the value to deposit
     */
    public void writeByte(int value) throws LegacyBufferException
    {
        ensureAvailable(1);
        pokeByte(index, value);
        // Adding 0x100 and dropping the first digit prints the byte as two hex digits.
        debug("(1@" + index + ":" + Integer.toHexString(0x100 + value).substring(1) + ") ");
        index++;
    }


    /**
     * write the designated section of byte array into the buffer and increments the index
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the byte array to store
     * @param offset where to start in the designated byte array
     * @param length the number of bytes to copy into the buffer
     */
    public void writeBytes(String fieldName, byte value[], int offset, int length) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeBytes(value, offset, length);
    }

    /**
     * write the designated section of byte array into the buffer and increments the index
     * @param value the byte array to store
     * @param offset where to start in the designated byte array
     * @param length the number of bytes to copy into the buffer
     */
    public void writeBytes(byte value[], int offset, int length) throws LegacyBufferException
    {
        ensureAvailable(length);
        pokeBytes(index, value, offset, length);
        debug("\nwb(" + length + "@" + index + ":");
        for (int i= 0; i < length; i++)
            debug(Integer.toHexString(0x100 + (value[offset + i] & 0xFF)).substring(1) + " ");
        debug(")\n ");
        index+= length;
    }


    /**
     * write an unsigned short to the buffer and increment the index
     * (buffers hold shorts little-endian)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the short/word to store
     */
    public void writeUnsigned16(String fieldName, int value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeUnsigned16(value);
    }


    /**
     * write an unsigned short to the buffer and increment the index
     * @param value the short/word to store
     */
    public void writeUnsigned16(int value) throws LegacyBufferException
    {
        ensureAvailable(2);
        pokeUnsigned16(index, value);

        debug("(2@" + index + ":");
        debug(Integer.toHexString(0x10000 + value).substring(1) + ") ");

        index+= 2;
    }


    /**
     * write an signed short to the buffer and increment the index
     * (buffers hold shorts little-endian)
     * (the signed issue in java is entirely broken - yes, pokeSigned16 is the same as pokeUnsigned16)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the short/word to store
     */
    public void writeSigned16(String fieldName, int value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeSigned16(value);
    }


    /**
     * write an signed short to the buffer and increment the index
     * (buffers hold shorts little-endian)
     * (the signed issue in java is entirely broken - yes, pokeSigned16 is the same as pokeUnsigned16)
     * @param value the short/word to store
     */
    public void writeSigned16(int value) throws LegacyBufferException
    {
        writeUnsigned16(value);
    }

    /**
     * write a float into the buffer and increments the index
     * (buffers hold floats as two 16-bit little-endian halves - this is ugly and I can't
     *  guarantee that this code to read them in is right)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the float to store
     */
    public void writeFloat(String fieldName, float value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeFloat(value);
    }

    /**
     * write a float to the buffer and increments the index
     * (buffers hold floats as two 16-bit little-endian halves - this is ugly and I can't
     *  guarantee that this code to read them in is right)
     * @param value the float to store
     */
    public void writeFloat(float value) throws LegacyBufferException
    {
        ensureAvailable(4);
        pokeFloat(index, value);
        debug("(f@" + index + ":" + value + ") ");
        index+= 4;
    }

    /**
     * write a timestamp into the buffer and increments the index
     * (buffers hold timestamps as two 16-bit little-endian halves)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the Date value to store
     */
    public void writeTimestamp(String fieldName, Date value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeTimestamp(value);
    }

    /**
     * write a timestamp to the buffer and increments the index
     * (buffers hold timestamps as two 16-bit little-endian halves)
     * @param value the Date value to store
     */
    public void writeTimestamp(Date value) throws LegacyBufferException
    {
        ensureAvailable(4);
        pokeTimestamp(index, value);
        debug("(4@" + index + ":" + value.toString() + ") ");
        index+= 4;
    }

    /**
     * write an unsigned int to the buffer and increment the index
     * (buffers hold ints little-endian)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the int/word to store
     */
    public void writeUnsigned32(String fieldName, long value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeUnsigned32(value);
    }

    /**
     * write an unsigned int to the buffer and increment the index
     * (buffers hold ints little-endian)
     * @param value the int/word to store
     */
    public void writeUnsigned32(long value) throws LegacyBufferException
    {
        ensureAvailable(4);
        pokeUnsigned32(index, value);

        debug("(4@" + index + ":");
        debug(Long.toHexString(value + 0x100000000L).substring(1) + ") ");

        index+= 4;
    }


    /**
     * write a string to the buffer and increment the index, padding/truncating the string if necessary
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the string to store
     * @param length the number of bytes the string should occupy
     */
    public void writeString(String fieldName, String value, int length) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeString(value, length);
    }

    /**
     * write a string to the buffer and increment the index, padding/truncating the string if necessary
     * @param value the java String object to store
     * @param length the number of bytes the string should occupy
     */
    public void writeString(String value, int length) throws LegacyBufferException
    {
        ensureAvailable(length);
        pokeString(index, value, length);
        debug("(" + length + "@" + index + ":" + value + ") ");
        index+= length;
    }

    /**
     * write a bounded string to the buffer and increment the index
     * keywords are just like bounded strings, except that they do *NOT*
     * include the null terminator in the string or count,which is *ALWAYS* there
     * a bounded string contains an integer length, the actual data characters
     *    and a null terminator, so make all lengths one bigger to account for that
     * (buffers hold unsigned shorts little-endian)
     *
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the java String object to store
     */
    public void writeKeywordBString(String fieldName, String value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeBString(value);
    }

    /**
     * write a bounded string to the buffer and increment the index
     * keywords are just like bounded strings, except that they do *NOT*
     * include the null terminator in the string or count,which is *ALWAYS* there
     * a bounded string contains an integer length, the actual data characters
     *    and a null terminator, so make all lengths one bigger to account for that
     * (buffers hold unsigned shorts little-endian)
     *
     * @param value the java String object to store
     */
    public void writeKeywordBString(String value) throws LegacyBufferException
    {
        if (value == null)
            writeUnsigned16(0);
        else
        {
            // The length counts the trailing null, so "ab" is written as length 3 followed by the
            // bytes 'a' 'b' 0.
            int actuallen= value.length() + 1;
            writeUnsigned16(actuallen);
            writeString(value, actuallen);
        }
    }

    /**
     * write a bounded string to the buffer and increment the index
     * a bounded string contains an integer length and then that many bytes
     * (buffers hold unsigned shorts little-endian)
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param value the java String object to store
     */
    public void writeBString(String fieldName, String value) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeBString(value);
    }

    /*
     write an actual bounded string -- it contains an integer length and then that many bytes
     * (buffers hold unsigned shorts little-endian)
     * @param value the java String object to store
     */
    public void writeBString(String value) throws LegacyBufferException
    {
        // Null and empty strings are both written as a lone zero length, and readBString reads
        // both back as null.
        if ((value == null) || (value.length() == 0))
            writeUnsigned16("BsLen", 0);
        else
        {
            // One is added for the null terminator, which pokeString writes when the length
            // exceeds the text.
            int actuallen= value.length() + 1;

            writeUnsigned16("BsLen", actuallen);
            writeString("BsVal", value, actuallen);
        }
    }

    /**
     * write the specified number of fill bytes into the buffer
     * @param fieldName a name to be associated with this data for debugging purposes
     * @param nbytes the number of bytes to skip
     */
    public void writeSkip(String fieldName, int nbytes) throws LegacyBufferException
    {
        debug(fieldName);
        setFieldInfo(fieldName);
        writeSkip(nbytes);
    }

    /**
     * write the specified number of fill bytes into the buffer
     * @param nbytes the number of bytes to skip
     */
    public void writeSkip(int nbytes) throws LegacyBufferException
    {
        ensureAvailable(nbytes);
        // The fill loop must run before the dump, since the dump prints the bytes just filled.
        for (int i= 0; i < nbytes; i++)
            bytes[index + i]= (byte) fillByte;
        debug("(" + nbytes + "@" + index + ":skip ");
        for (int i= 0; i < nbytes; i++)
            debug(Integer.toHexString(0x100 + (bytes[index + i] & 0xFF)).substring(1) + " ");
        debug(") ");
        index+= nbytes;
    }

    /*
     * DEBUGGING SUPPORT
     */
    /** nesting count of debug output suspensions, output is printed only when zero */
    private int suspendDebugCount= 0;

    /**
     * assigns a stream for debugging output
     * @param debugStream the print stream to use for debugging output
     */
    public void assignDebugStream(PrintStream debugStream)
    {
        this.debugStream= debugStream;
    }

    /**
     * assigns a hashmap for field debug info mapping index:fieldname
     *
     * @param debugMap the Integer:String map to store debug info in
     * @return the previous debug map
     */
    @SuppressWarnings("unchecked")
    public Map assignDebugMap(Map debugMap)
    {
        Map oldMap = this.debugMap;
        this.debugMap= debugMap;
        return oldMap;
    }


    /**
     * get the assigned debug map
     * @return the assigned debug map
     */
    public Map getDebugMap()
    {
        return debugMap;
    }

    /**
     * suspends debugging, maybe to be resumed later
     */
    private void suspendDebug()
    {
        suspendDebugCount++;
    }


    /**
     * resumes debugging
     */
    private void resumeDebug()
    {
        // The count never goes below zero, so an unmatched resume has no effect.
        if (suspendDebugCount != 0)
            suspendDebugCount--;
    }

    /**
     * dumps debugging info
     * @param s the text to print to the debug stream
     */
    private void debug(String s)
    {
        if ((debugStream != null) && (suspendDebugCount == 0))
            debugStream.print(s);
    }

    /**
     * logs buffer offset vs field name info
     * @param fieldInfo the string describing the current field (keyword/casekeyword name, etc...)
     */
    private void setFieldInfo(String fieldInfo)
    {
        if (debugMap != null)
            debugMap.put(new Integer(index), fieldInfo);
    }
}
