package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

import java.util.Arrays;

/**
 * This class manages a byte buffer that may be read or written from the head or tail.
 * Additionally it is possible to push/pop a byte before/after the data buffer.
 */
public class Buffer implements Cloneable
{
    private final static CJTrace trace = new CJTrace(Buffer.class);
    /**
     * Middle endian is declared, but every read and write method rejects it with error 111.
     */
    public enum Endian{Big,Middle,Little}

    /**
     * Returns a hash code for the receiver. Any two objects that return
     * <code>true</code> when passed to <code>equals</code> must
     * return the same value for this method.
     *
     * @return the receiver's hash
     * @see #equals
     */
    public int hashCode()
    {
        // head and tail are part of the hash because equals compares them. The whole backing array
        // is hashed, including bytes outside head..tail.
        int result = 17;                     // start value
        int mult = 37;

        result = mult * result + head;
        result = mult * result + tail;

        if (data != null)
        {
            int arrayHash = 17;             // start value

            for (int i = 0; i < data.length; i++)
                arrayHash = mult * arrayHash + data[i];  // calc new value

            result = mult * result + arrayHash;
        }
        return result;
    }


    /**
     * Compares this object to the specified object.  The result is <code>true</code> if and only if the argument is not
     * <code>null</code> and is a <code>Buffer</code> object with the same head, tail and identical data array.
     *
     * @param that object to compare with this object.
     * @return <code>true</code> if the objects are the same; <code>false</code> otherwise.
     */
    public boolean equals(Object that)
    {
        if (!(that instanceof Buffer))
            return false;

        Buffer buffer = (Buffer) that;

        if (this.head != buffer.head)
            return false;

        if (this.tail != buffer.tail)
            return false;

        if (this.data == null && buffer.data == null)
            return true;

        if (this.data == null || buffer.data == null)
            return false;

        if (this.data.length != buffer.data.length)
            return false;

        // Bytes outside the head..tail window also count, so two buffers with the same visible
        // data can differ.
        return Arrays.equals(this.data, buffer.data);
    }

    
    /**
     * This constructor sets up the buffer data to the byte array provided. It will be treated like all the bytes are used for data.
     *
     * @param existingBuffer of bytes that are used.
     */
    public Buffer(byte[] existingBuffer)
    {
        // The caller's array is used directly, not copied. Its whole length counts as data.
        data = existingBuffer;
        head = 0;
        tail = data.length;
    }


    /**
     * This constructor sets up the buffer data to an existing buffer, but allows the buffer start and end to be defined.
     * Typically used to specify the buffer data is split between a header and trailer, but some data in the byte array is ignored.
     *
     * @param existingBuffer of bytes that are used.
     * @param head           write cursor for the head of the buffer to define the start of the data.
     * @param tail           read cursor for the tail of the buffer to define the end of the data.
     */
    public Buffer(byte[] existingBuffer, int head, int tail)
    {
        // head and tail are not checked against the array length or against each other.
        data = existingBuffer;
        this.head = head;
        this.tail = tail;
    }


    /**
     * Constructor for creating a buffer data block with the specified length.  This call is similar to a "malloc"
     *
     * @param size of data that this buffer will hold.
     */
    public Buffer(int size)
    {
        data = new byte[size];
        head = 0;
        tail = 0;
    }

    /**
     * Clone the contents and data into a new buffer.
     *
     * @return the cloned buffer or <code>null</code>.
     */
    public synchronized Object clone()
    {
        Buffer b = null;
        try
        {
            b = (Buffer) super.clone();
            // The data array is cloned, so the copy and the original do not share bytes.
            b.data = (byte[]) data.clone();
            return b;
        }
        catch (CloneNotSupportedException e)
        {
            return null;
        }
    }

    /**
     * @return the total buffer length of this message
     */
    public int getLength()
    {
        return data.length;
    }

    /**
     * @return the actual data for this message between the two cursors
     */
    public int getBufferSize()
    {
        return tail - head;
    }

    /**
     * Check to see if the buffer is empty (which means that a reading a byte will throw an exception).
     *
     * @return is the buffer is empty.
     */
    public boolean isEmpty()
    {
       return getBufferSize() == 0;
    }


    /**
     * Check to see if there are any bytes left in the buffer.
     *
     * @return true is the buffer has content.
     */
    public boolean hasMore()
    {
        return !isEmpty();
    }


    /**
     * To check to see if reading an offset byte from the head will throw an exception.
     *
     * @param offset to check
     * @return true is the location would be out of bounds.
     */
    public boolean isOutOfBounds(int offset)
    {
        // Offset 0 is out of bounds only when head is past tail. An offset equal to the remaining
        // size passes this check, so callers such as ASNBuffer can test that that many bytes are
        // left; peekLocation tests offset + 1 for the byte at offset.
        return head + offset > tail;
    }


    /**
     * Check to see if the buffer is empty or the actual buffer is valid within the head/tail bounds.
     *
     * @return true is the buffer is empty or out of bounds.
     */
    public boolean isEmptyOrInvalid()
    {
        return isEmpty() || isOutOfBounds(0);
    }


    /**
     * @return a copy of the data in the buffer.
     */
    public byte[] getData()
    {
        byte[] copy = new byte[tail - head];

        System.arraycopy(data, head, copy, 0, tail - head);

        return copy;
    }


    /**
     * This method sets both the head and tail positions in one call.
     */
    public void resetWritePointers(int head, int tail)
    {
        this.head = head;
        this.tail = tail;
    }


    /**
     * Get the location of the head for reading or writing from the start of the buffer.
     *
     * @return the head cursor.
     */
    public int getReadCursor()
    {
        return head;
    }


    /**
     * Set the location of the head for reading or writing from the start of the buffer.
     */
    public void setReadCursor(int cursor)
    {
        head = cursor;
    }


    /**
     * Get the location of the tail for writing or reading from the end of the buffer.
     *
     * @return the tail cursor.
     */
    public int getWriteCursor()
    {
        return tail;
    }


    /**
     * Set the location of the tail for writing or reading from the end of the buffer.
     */
    public void setWriteCursor(int cursor)
    {
        tail = cursor;
    }


    /**
     * This method adds only one byte to the tail of the buffer.
     *
     * @param b byte to write.
     * @throws CommException if the buffer will overflow.
     */
    public void writeByte(byte b) throws CommException
    {
        // Overflow is checked against the array capacity, not any logical limit; the error code is
        // 100.
        if (tail >= data.length)
            throw new CommException((short) 100);

        data[tail++] = b;
    }

    /**
     * Write the next length number of bytes starting from the offset into this buffer.
     *
     * @param bytes  the source bytes to push to this buffer.
     * @param offset the first byte in the source bytes to push.
     * @param length the number of bytes to push.
     * @throws CommException if the buffer will overflow.
     */
    public void writeBytes(byte[] bytes, int offset, int length) throws CommException
    {
        writeBytes(bytes, offset, length, (byte) 0);
    }

    /**
     * Writes a number of bytes. If the source array is not long enough for this specified length, then padByte is written appropriate number of times.
     *
     * @param bytes   a byte array.
     * @param offset  the first element in the array to written
     * @param length  the number of bytes to write (0 or more).
     * @param padByte byte to use as padding when the array does not contain enough elements.
     */
    public void writeBytes(byte[] bytes, int offset, int length, byte padByte) throws CommException
    {
        for (int i = 0; i < length; i++)
        {
            // Source bytes past the end of the array are replaced with padByte. For example,
            // writing 4 bytes from {1,2} at offset 0 gives 1 2 0 0.
            if (offset + i < bytes.length)
                writeByte(bytes[offset + i]);
            else
                writeByte(padByte);
        }
    }

    /**
     * Used to write signed or unsigned long with a specified size and endianness. Note that if the number of bytes to write is less than 8, no sanity checks are done to make sure that the
     * value is in the appropriate range.
     *
     * @param value    to write
     * @param length   number of bytes to write from 0 to 8 bytes
     * @param endian   order of the bytes to write
     * @throws CommException if the middle endian is specified.
     */
    public void writeBytesFromLong(long value, int length, Endian endian) throws CommException
    {
        switch (endian)
        {
            case Big:
                // The most significant of the length low bytes is written first. For example,
                // 0x1234 with length 2 gives 12 34.
                for (int i = length - 1; i >= 0; i--)
                    writeByte((byte)(value >> (8 * i)));
                break;

            case Little:
                // Index i holds the byte shifted by 8*i, so index 0 is the least significant and
                // is written first. For example, 0x1234 with length 2 gives 34 12.
                byte[] bytes = new byte[length];

                for (int i = length - 1; i >= 0; i--)
                    bytes[i] = (byte)(value >> (8 * i));
                for (int i = 0; i < bytes.length; i++)
                    writeByte(bytes[i]);
                break;

            case Middle:
                throw new CommException((short) 111);

            default:
                throw new CommException((short) 111);
        }
    }


    /**
     * Used to write the first "length" bytes of an array in a specified endianness.
     *
     * @param value    bytes to write
     * @param length   number of bytes to write
     * @param endian   order of the bytes to write
     * @throws CommException if the middle endian is specified.
     */
    public void writeBytesFromArray(byte[] value, int length, Endian endian) throws CommException
    {
        switch (endian)
        {
            case Big:
                for (int i = 0; i<length; i++)
                    writeByte(value[i]);
                break;

            case Little:
                // Little endian writes the first length bytes in reverse order.
                for (int i = length - 1; i >= 0; i--)
                    writeByte(value[i]);
                break;

            case Middle:
                throw new CommException((short) 111);

            default:
                throw new CommException((short) 111);
        }
    }

    /**
     * This routine "unwrites" bytes to the end of the buffer.  This routine allows reuse of a buffer.
     * It assumes that the caller will be properly removing a set number of bytes.
     * Note: This will only "unwrite" data that is still within the valid region of the data.  If the data has rolled off the current
     * buffer propoerly, this routine will do nothing at all.
     *
     * @param n Number of bytes to unwrite.  Since we have no counter on this side of the operation, we will just subtract this length to the buffer's end pointer.
     */
    public void unwrite(int n)
    {
        // Nothing changes if n would move tail before head.
        if (tail >= head + n)
            tail -= n;
    }

    /**
     * Writes a byte to the very first byte of the buffer. This makes it possible to have a local header/trailer to a packet buffer.
     *
     * @param b byte to write as header
     */
    public void writeHeaderByte(byte b)
    {
        // With no room before head, the byte is dropped without any signal.
        if (head == 0)
            return;                 // fail -- throw an exception?

        data[--head] = b;
    }


    /**
     * Returns the last byte that was written to the very last byte of the buffer. This makes it possible to have a local header/trailer to a packet data.
     */
    public byte readTrailerByte()
    {
        // No bounds check is done; an empty buffer moves tail below head, and tail 0 throws an
        // ArrayIndexOutOfBoundsException.
        return data[--tail];
    }


    /**
     * Used to peek at the next byte in the buffer. If the buffer is empty, then an exception is thrown.
     *
     * @return any byte from the buffer layer.
     * @throws CommException if the buffer is empty, then an exception is thrown.
     */
    protected byte peekByte() throws CommException
    {
        if (head >= tail)
            throw new CommException((short) 101);

        return data[head];
    }


    /**
     * Used to peek at the next byte in the buffer at an offset. If the buffer is empty, then an exception is thrown.
     * If the offset is past the end of the buffer, and exception is thrown.
     *
     * @param offset from the start of the buffer.
     * @return any byte from the buffer layer.
     * @throws CommException if the buffer is empty, or the offset is larger than the length of the buffer.
     */
    public byte peekLocation(int offset) throws CommException
    {
        if (isEmpty() || isOutOfBounds(offset + 1))
            throw new CommException((short) 101);

        return data[head + offset];
    }


    /**
     * Return the next byte in the buffer and advance the head. If the buffer is empty, an exception is thrown.
     *
     * @return any returns the byte.
     * @throws CommException if the buffer is empty, then an exception is thrown.
     */
    public byte readByte() throws CommException
    {
        if (head < 0)
            throw new CommException((short) 101);
        if (head >= tail)
            throw new CommException((short) 101);

        return data[head++];
    }


    /**
     * Returns the unsigned long per the size input. This is required because there is no native "unsigned" in Java for longs, chars, integers, and shorts.
     *
     * @param length Number of bytes to stick in the long.
     * @return long consisting of "length" bytes.
     * @throws CommException if the buffer is empty, then an exception is thrown.
     */
    public long readUnsBytesIntoLong(int length, Endian endian) throws CommException
    {
        if (length == 0)
            return 0;

        long value = 0;

        switch (endian)
        {
            case Big:
                // Masking with 0xff stops sign extension from the byte. For example, big-endian FF
                // 01 gives 0xFF01.
                for (int i = length - 1; i >= 0; i--)
                    value |= ((long)readByte()&0xff) << (8 * i);
                break;

            case Little:
                // All the bytes are read first, then combined least significant first. For
                // example, 01 FF gives 0xFF01.
                byte[] bytes = new byte[length];

                for (int i = 0; i<bytes.length; i++)
                    bytes[i] = readByte();
                for (int i = 0; i<bytes.length; i++)
                    value |= ((long)bytes[i]&0xff) << (8 * i);
                break;

            case Middle:
                throw new CommException((short) 111);

            default:
                throw new CommException((short) 111);
        }
        return value;
    }


    /**
     * Returns the specified number of bytes of the buffer.
     * It returns the bytes the same way that they are read. It is up to the calling code to handle the differences. this routine does NOT do any conversion.
     *
     * @param length the number of bytes from the buffer to read.
     * @return a array of wanted size, or null if length is 0.
     */
    public byte[] readUnsBytesIntoArray(int length, Endian endian) throws CommException
    {
        // A length of 0 returns null, not an empty array.
        if (length == 0)
            return null;

        byte[] value = new byte[length];

        switch (endian)
        {
            case Big:
                for (int i = 0; i<length; i++)
                    value[i] = readByte();
                break;

            case Little:
                // Little endian fills the array from the end, so the result holds the bytes in
                // reverse order of reading.
                for (int i = length - 1; i >= 0; i--)
                    value[i] = readByte();
                break;

            case Middle:
                throw new CommException((short) 111);

            default:
                throw new CommException((short) 111);
        }
        return value;
    }

    /**
     * Returns the signed long value that is "length" bytes long.
     *
     * @param length number of bytes to include in the long
     * @param endian for the returned number from the buffer
     * @return long containing the signed value.
     * @throws CommException if the buffer is empty, or an underflow condition is encountered.
     */
    public long readSignedBytesIntoLong(int length, Endian endian) throws CommException
    {
        return signExtendBytes(readUnsBytesIntoLong(length, endian), length);
    }


    /**
     * Routine to sign extend bytes held in a long to make them valid 64-bit signed values.
     *
     * @param value  to be extended to 64 bits.
     * @param size   number of bytes in the value.
     * @return the value sign-extended bytes.
     */
    public static long signExtendBytes(long value, int size)
    {
        // The top bit of the size-byte value decides the sign. For example, 0xFF with size 1 gives
        // -1, and 0x7F stays 127. Size must be between 1 and 8.
        if ((value & (1L << (size * 8 - 1))) == 0)
        {
            for (int i = size; i < 8; i++)
                value &= ~(0xFFL << (8 * i));
        }
        else
        {
            for (int i = size; i < 8; i++)
                value |= 0xFFL << (8 * i);
        }
        return value;
    }

    /**
     * Return a given number of bytes from the buffer. If the length to return exceeds the length of the bytes that are remaining an exception is thrown.
     *
     * @param length number of bytes to return.
     * @return the bytes read from the buffer
     * @throws CommException if the length is negative, or greater than the remaining bytes in the buffer.
     */
    public byte[] readBytes(int length) throws CommException
    {
        if (length < 0)
            throw new CommException("Length to read out of buffer is negative.", (short) 101);

        byte[] ab = new byte[length];

        // If fewer bytes remain than length, the bytes read before the exception stay consumed.
        for (int i = 0; i < length; i++)
            ab[i] = readByte();

        return ab;
    }

    /**
     * toString converts the values from the buffer to a string representation.
     *
     * @return a string formatted buffer for printing.
     */
    public String toString()
    {
        StringBuffer sbuffer = new StringBuffer();

        sbuffer.append("(" + head + "-" + tail + ") ");
        sbuffer.append("Buffer: ");
        for (int i = head; i < tail; i++)
           sbuffer.append(Integer.toHexString(data[i] & 0xff) + " ") ;

        return sbuffer.toString();
    }

    public void debugDump(String prefix)
    {
        if(trace.verbose)
        {
          trace.info(prefix);
          trace.info("(" + head + "-" + tail + ") ");
          String sbuffer = "Buffer: ";
          for (int i = head; i < tail; i++)
               sbuffer = sbuffer + Integer.toHexString(data[i] & 0xff) + " ";
          trace.info(sbuffer);
        }
    }



    /**
     * Large operations are inefficient without pointers, so we use pointers to the tail (write) and head (read) operations.
     */
    private byte[] data;
    /**
     * head is the start of the data and the read cursor; tail is the end and the write cursor.
     * Normally 0 <= head <= tail <= data.length, but the setters do not enforce it.
     */
    private int head;
    private int tail;
}
