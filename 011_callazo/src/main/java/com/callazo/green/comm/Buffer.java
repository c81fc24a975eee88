package com.callazo.green.comm;

import com.callazo.green.common.CJTrace;

import java.util.Arrays;

/**
 * A byte buffer with support to append and remove from either end. It is also able to grow in size
 * as more is appended (although its use is not recommended). A marker is set at the head of the buffer
 * used to contain the offset of the first unread character. This is incremented as data is read from
 * the buffer. Similarly, the buffer tail maintains a count of the offset of the last unread character.
 * This is incremented as data is appended to the tail of the buffer. Once a character is read from the
 * buffer it is no longer accessible. In addition, if no data is consumed from the buffer it is possible to
 * reset it to a known state via the {@code captureContext()} and {@code reset()} methods.
 * <p/>
 * When reading data the methods {@link #readBytes_fast(int)} and {@link #readBytes_fast(int ,int)},
 * {@link #readByte(int)}
 * and {@link #readBytes(int, int)} exist in parallel but the fast methods will run more efficiently.
 * 
 */

public class Buffer implements Cloneable {

	/**
	 * The tracer for this buffer.
	 */
	private static final CJTrace trace = new CJTrace(Buffer.class);

	/**
	 * Default size to grow the buffer when capacity limit reached.
	 */
	private final static byte GROW_SIZE = 20;

	/**
	 * The data within this buffer.
	 */
	private byte[] data;

	/**
	 * Marker for the head of the buffer.
	 */
	private int head;

	/**
	 * Starting head (when buffer initialised).
	 */
	private int startHead;

	/**
	 * Marker for the tail of the buffer.
	 */
	private int tail;

	/**
	 * Starting tail (when buffer initialised).
	 */
	private int startTail;

	/**
	 * Enumeration used for indicating the bit mapping value when adding with
	 * numeric types
	 */
	public static enum Endian {
		/**
		 * The big endian
		 */
		Big,
		/**
		 * The middle endian
		 */
		Middle,
		/**
		 * The little endian
		 */
		Little
	};

	/**
	 * The hash code for this buffer.
	 * 
	 * @return the hash code.
	 */
	@Override
	public int hashCode() {
		// Mixes head, tail and every byte of the whole backing array, including bytes outside the
		// head..tail window, so two buffers with equal unread data but different stale bytes hash
		// differently.
		int result = 17;
		result = 37 * result + head;
		result = 37 * result + tail;
		if (data != null) {
			int arrayHash = 17;
			for (int i = 0; i < data.length; i++) {
				arrayHash = 37 * arrayHash + data[i];
			}
			result = 37 * result + arrayHash;
		}
		return result;
	}

	/**
	 * Compare this Buffer to another object
	 * 
	 * @param that
	 *            the object to compare against.
	 * @return True if both objects are the same.
	 */
	@Override
	public boolean equals(Object that) {
		// Equality matches hashCode: same head, same tail and identical backing arrays, not just
		// identical unread bytes.
		if (!(that instanceof Buffer))
			return false;
		Buffer buffer = (Buffer) that;
		if (head != buffer.head)
			return false;
		if (tail != buffer.tail)
			return false;
		if (data == null && buffer.data == null)
			return true;
		if (data != null && buffer.data != null) {
			if (data.length != buffer.data.length)
				return false;
			return Arrays.equals(data, buffer.data);
		}
		return false;

	}

	/**
	 * Creates a Buffer from an existing set of bytes. Note, that the memory used is that passed. It is not safe to
	 * make further modifications. Use {@link #writeBytes(byte[], int, int)} to set data after construction.
	 * 
	 * @param existingBuffer
	 *            the data to place into the Buffer.
	 */
	public Buffer(byte existingBuffer[]) {
		this.data = existingBuffer;
		this.head = 0;
		this.startHead = 0;
		// Whole array counts as unread data, so a fresh buffer over an array of 10 bytes has head
		// 0, tail 10 and reset() returns to that.
		this.startTail = this.tail = this.data.length;
	}

	/**
	 * Creates a Buffer from an existing set of bytes. Note, that the memory used is that passed. It is not safe to
	 * make further modifications.
	 *
	 * @param existingBuffer the data to place into the Buffer.
	 * @param head the initial head position.
	 * @param tail the initial tail position.
	 */
	public Buffer(byte[] existingBuffer, int head, int tail) {
		this.data = existingBuffer;
		// No range check is made here; head above tail makes getBufferSize() negative and
		// isOutOfBounds(0) true.
		this.head = head;
		this.startHead = head;
		this.tail = tail;
		this.startTail = tail;
	}

	/**
	 * Constructs an empty buffer that will be filled as data is received.
	 * 
	 * @param size
	 *            the buffer size (indeterminate as to use).
	 */
	public Buffer(int size) {
		// Starts empty with tail 0; capacity is size and writes grow the array past it.
		this.data = new byte[size];
		this.head = 0;
		this.startHead = 0;
		this.tail = 0;
		this.startTail = 0;
	}

	/**
	 * Resets the internal buffer pointers to their start states.
	 */
	public void reset() {
		// Restores the positions saved at construction or by the last captureContext(); bytes
		// written since then stay in the array but fall outside the window.
		this.head = this.startHead;
		this.tail = this.startTail;
	}

	/**
	 * Saves the current state of the internal buffer pointers.
	 */
	public void captureContext() {
		this.startHead = head;
		this.startTail = tail;
	}

	/*
	 * Returns a copy of this buffer, including a copy of its whole data array.
	 * 
	 * @return a copy of the Buffer
	 * 
	 * @see java.lang.Object#clone()
	 * 
	 */
	@Override
	public synchronized Object clone() {
		Buffer b = null;
		try {
			b = (Buffer) super.clone();
			// The array is copied so the two buffers can be written independently; head, tail and
			// the saved positions are copied by super.clone().
			b.data = this.data.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while this class implements Cloneable, so callers only see null if
			// that is removed.
			return null;
		}
		return b;
	}

	/**
	 * Get the total length of the buffer.
	 * 
	 * @return int the length of the buffer.
	 */
	public int getLength() {
		// Capacity of the backing array, not the amount unread; use getBufferSize() for that.
		return this.data.length;
	}

	/**
	 * Gets the size of the unread buffer (amount between end of filled and marker).
	 * 
	 * @return how much data remains to be read.
	 */
	public int getBufferSize() {

		return tail - head;
	}

	/**
	 * Checks that the buffer is empty.
	 * 
	 * @return True if the buffer is empty
	 */
	public boolean isEmpty() {
		return getBufferSize() == 0;
	}

	/**
	 * Checks whether there is data in the buffer.
	 * 
	 * @return true if there is data in the buffer.
	 */
	public boolean hasMore() {
		return !isEmpty();
	}

	/**
	 * Check position in buffer if it is available to read.
	 * 
	 * @param offset
	 *            the offset into the buffer to check.
	 * @return True if beyond the bounds of the buffer
	 */
	public boolean isOutOfBounds(int offset) {
		// Offset equal to the unread count is not out of bounds, so with head 2 and tail 5, offset
		// 3 returns false even though index head+3 is past the data.
		return head + offset > tail;
	}

	/**
	 * Check that the buffer is empty or not.
	 * 
	 * @return True if the buffer is empty or in an invalid state
	 */
	public boolean isEmptyOrInvalid() {
		// isOutOfBounds(0) is only true when head has passed tail, the state left by a bad cursor
		// setting.
		return (isEmpty() || isOutOfBounds(0));
	}

	/**
	 * Return the data from the head to the tail of the buffer.
	 * 
	 * @return byte[] The available bytes for read
	 */
	public byte[] getData() {
		// Returns a copy, so changes to the result never reach this buffer; throws if head exceeds
		// tail.
		byte[] copy = new byte[tail - head];
		System.arraycopy(data, head, copy, 0, tail - head);
		return (copy);
	}

	/**
	 * Set the new cursors for the buffer.
	 * 
	 * @param head
	 *            the initial head position.
	 * @param tail
	 *            the initial tail position.
	 */
	public void resetWritePointers(int head, int tail) {
		// Both cursors are set with no checks; captured start positions are left untouched, so
		// reset() still goes back to them.
		this.head = head;
		this.tail = tail;
	}

	/**
	 * Get the cursor to read the data
	 * 
	 * @return read cursor
	 */
	public int getReadCursor() {
		return this.head;
	}

	/**
	 * Set the location in the buffer for reading data
	 * 
	 * @param cursor
	 *            the cursor for reading data
	 */
	public void setReadCursor(int cursor) {
		this.head = cursor;
	}

	/**
	 * Get the cursor to write the data
	 * 
	 * @return write cursor
	 */
	public int getWriteCursor() {
		return this.tail;
	}

	/**
	 * Set the location in the buffer for writing data
	 * 
	 * @param cursor
	 *            the cursor for writing data
	 */
	public void setWriteCursor(int cursor) {
		this.tail = cursor;
	}

	/**
	 * Allocates new memory space and returns a new buffer. The data within
	 * this buffer is copied into the new byte buffer.
	 * 
	 * @param grow_size
	 *            Constant to expand our capacity if exceeded.
	 * @return the newly allocated buffer.
	 */
	private byte[] expandCapacity(int grow_size) {
		int newSize = data.length + grow_size;
		// Addition overflowed past Integer.MAX_VALUE, so the size is clamped instead of going
		// negative.
		if (newSize < 0)
			newSize = Integer.MAX_VALUE;
		byte[] newData = new byte[newSize];
		// Old contents keep their offsets, so head and tail stay valid in the new array.
		System.arraycopy(data, 0, newData, 0, Math.min(data.length, newSize));
		return newData;
	}

	/**
	 * Allocates new memory space and returns a new buffer. The data within
	 * this buffer is copied into the new byte buffer.
	 * 
	 * @return the newly allocated buffer.
	 */
	private byte[] expandCapacity() {
		return expandCapacity(GROW_SIZE);
	}

	/**
	 * Copy a {@link byte} into the first free {@link byte} location. As spaces
	 * within the buffer is used, the end of the Buffer moves up. If the data
	 * can not be copied within the buffer then the buffer is expanded.
	 * 
	 * @param b
	 *            the data to be added to the Buffer
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeByte(byte b) throws CommException {
		// Grows by GROW_SIZE when full; the second check only fails if the array could not grow,
		// which happens once it is at Integer.MAX_VALUE.
		if (tail >= data.length) {
			// Get some more memory space
			this.data = expandCapacity();
			// We really can't grow anymore -- return the error
			if (tail >= data.length)
				throw new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
		}
		data[tail++] = b;
	}

	/**
	 * Place the required number of bytes in the buffer. Null byte values will
	 * be used after the array is exhausted to fill the length if required. If
	 * the data can not be placed within the buffer then the buffer is expanded.
	 * 
	 * @param bytes
	 *            the data to be added
	 * @param offset
	 *            the offset to start in the data.
	 * @param length
	 *            number of bytes to copy from the offset.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeBytes(byte[] bytes, int offset, int length) throws CommException {
		writeBytes(bytes, offset, length, (byte) 0x00);
	}

	/**
	 * Place the required number of bytes in the buffer. If the data can not be placed within the buffer then the
	 * buffer is expanded.
	 * 
	 * @param bytes
	 *            the data to be added
	 * @param offset
	 *            the offset to start in the data.
	 * @param length
	 *            number of bytes to copy from the offset.
	 * @param padByte
	 *            the byte value to write to the buffer if the input data array length is less than the length
	 *            parameter.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeBytes(byte[] bytes, int offset, int length, byte padByte) throws CommException {
		// Writes exactly length bytes; once offset+i runs past bytes, padByte fills the rest, e.g.
		// 3 source bytes with length 5 gives 3 data bytes then 2 pads.
		for (int i = 0; i < length; i++) {
			if (offset + i < bytes.length) {
				writeByte(bytes[offset + i]);
			} else {
				writeByte(padByte);
			}
		}
	}

	/**
	 * Place the required number of bytes in the buffer. If the data can not be placed within the buffer then the
	 * buffer is expanded. NOte that this method will use native copy functions to place the data so therefore is
	 * faster than {@link #writeBytes(byte[], int, int)}. However, this incurs additional native calls and for small
	 * amounts of data these calls over take the speed benefits gained by the native copy.
	 * 
	 * @param b
	 *            the data to be added
	 * @param offset
	 *            the offset to start in the data.
	 * @param length
	 *            number of bytes to copy from the offset.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeBytes_fast(byte b[], int offset, int length) throws CommException {
		writeBytes_fast(b, offset, length, tail);
	}

	/**
	 * Place the required number of bytes in the buffer. If the data can not be placed within the buffer then the
	 * buffer is expanded. NOte that this method will use native copy functions to place the data so therefore is
	 * faster than {@link #writeBytes(byte[], int, int)}. However, this incurs additional native calls and for small
	 * amounts of data these calls over take the speed benefits gained by the native copy.
	 * 
	 * @param b
	 *            the data to be added
	 * @param offset
	 *            the offset to start in the data.
	 * @param length
	 *            number of bytes to copy from the offset.
	 * @param seek
	 *            the location in the internal buffer in which to write the bytes.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeBytes_fast(byte b[], int offset, int length, int seek) throws CommException {
		int savedsize = this.data.length;
		// Grows by length each pass rather than GROW_SIZE; the loop repeats until seek+length
		// fits, and stops with an error once growth no longer adds room.
		while (length > (this.data.length - seek)) {
			savedsize = this.data.length;
			// Get some more memory space
			this.data = expandCapacity(length);
			if (savedsize >= this.data.length)
				throw new CommException(CommException.BUFFER_NO_MORE_DATA);
		}
		try {
			// Bad offset, negative length or too short a source surface as CommException rather
			// than a runtime exception.
			System.arraycopy(b, offset, data, seek, length);
		}
		catch (IndexOutOfBoundsException ex) {
			throw new CommException(CommException.BUFFER_NO_MORE_DATA, ex.getMessage());
		} catch (ArrayStoreException ae) {
			throw new CommException(CommException.BUFFER_NO_MORE_DATA, ae.getMessage());
		}
		// Tail only ever moves forward here; writing inside the current data leaves it alone,
		// writing past it extends it to seek+length.
		tail = Math.max(tail, seek + length);
	}

	/**
	 * Allows direct writing to the buffer some data (as a byte) at a given location.
	 * <P>
	 * Warning - this method has been updated to work exclusively with the {@link Packet} buffers. It is failry
	 * unintelligent in that regards. It will adjust the internal pointers if the buffer write lies outside the
	 * current bounds. The caller will be responsible to make sure the data that is being used is copied before
	 * it is moved again. This will allow for fixed packet buffer I/O.
	 * <p>When finalising this buffer, place it into the transation or packets that are to be transmitted by updating
	 * the internals via a call to {@link #reset() this method}.
	 * 
	 * @param b
	 *            the data to be added
	 * @param seek
	 *            the offset into the buffer to start writing data.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeByte(byte b, int seek) throws CommException {
		// Grows only once by GROW_SIZE, so a seek more than 20 past the end fails with
		// BUFFER_SIZE_TOO_SMALL.
		if (seek >= data.length) {
			// Get some more memory space
			this.data = expandCapacity();
			// We really can't grow anymore -- return the error
			if (seek >= data.length)
				throw new CommException(CommException.BUFFER_SIZE_TOO_SMALL);
		}
		data[seek] = b;
		synchronized (this) {
			// Tail only ever moves forward here; writing inside the current data leaves it alone,
			// writing past it extends it to seek+1.
			this.tail = (seek >= this.tail) ? seek + 1 : this.tail;
		}
	}

	/**
	 * Place the required number of bytes in the buffer. Null byte values will be used after the array is exhausted
	 * to fill the length if required. If the data can not be placed within the buffer then the buffer is expanded. This
	 * is identical to #writeBytes(byte[], int, int).
	 * 
	 * @param bytes
	 *            the data to be added
	 * @param offset
	 *            the offset to start in the data.
	 * @param length
	 *            number of bytes to copy from the offset.
	 * @param seek
	 *            the location in the internal buffer in which to write the bytes.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeBytes(byte[] bytes, int offset, int length, int seek) throws CommException {
		writeBytes(bytes, offset, length, seek, (byte) 0x00);
	}

	/**
	 * Place the required number of bytes in the buffer. If the data can not be placed within the buffer then the
	 * buffer is expanded. This is identical to code in #writeBytes(byte[], int, int).
	 * <P>
	 * Warning - this method has been updated to work exclusively with the {@link Packet} buffers. It is failry
	 * unintelligent in that regards. It will adjust the internal pointers if the buffer write lies outside the
	 * current bounds. The caller will be responsible to make sure the data that is being used is copied before
	 * it is moved again. This will allow for fixed packet buffer I/O.
	 * <p>
	 * When finalising this buffer, place it into the transation or packets that are to be transmitted by
	 * updating
	 * the internals via a call to {@link #reset() this method}.
	 * 
	 * @param bytes
	 *            the data to be added
	 * @param offset
	 *            the offset to start in the data.
	 * @param length
	 *            number of bytes to copy from the offset.
	 * @param seek
	 *            the location in the internal buffer in which to write the bytes.
	 * @param padByte
	 *            the byte value to write to the buffer if the input data array length is less than the length
	 *            parameter.
	 * @exception CommException
	 *                is thrown if the buffer can not be expanded.
	 */
	public void writeBytes(byte[] bytes, int offset, int length, int seek, byte padByte) throws CommException {
		// Each byte goes through writeByte(byte, int), so tail ends at the highest written
		// position plus one if that passes the old tail.
		for (int i = 0; i < length; i++) {
			if (offset + i < bytes.length) {
				writeByte(bytes[offset + i], seek + i);
			} else {
				writeByte(padByte, seek + i);
			}
		}
	}

	/**
	 * Write the value of a number to the buffer but ensures the bit mapping is accordingly to the bit order
	 * specified (for example the bit would be little endian). If the buffer can not be expanded an exception is thrown.
	 * <P>
	 * 
	 * @param value
	 *            the number to write to the buffer
	 * @param length
	 *            the maximum amount of bytes to use within the value to convert to the buffer
	 * @param endian
	 *            the endian rule for this data
	 * @exception CommException
	 */
	public void writeBytesFromLong(long value, int length, Endian endian) throws CommException {
		// Only the low length bytes of value are written; length above 8 repeats shifts, since
		// Java masks long shift counts to 6 bits.
		switch (endian) {
		case Little: {
			// Little writes the least significant byte first, e.g. 0x1234 with length 2 gives 34
			// 12; Big gives 12 34.
			byte[] bytes = new byte[length];
			for (int i = (length - 1); i >= 0; i--) {
				bytes[i] = (byte) (value >> (i * 8));
			}
			for (int i = 0; i < bytes.length; i++) {
				writeByte(bytes[i]);
			}
			break;
		}
		case Big:
			for (int i = (length - 1); i >= 0; i--) {
				writeByte((byte) (value >> (i * 8)));
			}
			break;
		case Middle:
			// Middle is declared but not supported by any writer or reader here.
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		default:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		}
	}

	/**
	 * Write the value of an array of bytes to the buffer but ensures the bit mapping is accordingly to the bit order
	 * specified (for example the bit would be little endian). If the buffer can not be expanded an exception is thrown.
	 * <P>
	 * 
	 * @param value
	 *            the number to write to the buffer
	 * @param length
	 *            the maximum amount of bytes to use within the value to convert to the buffer
	 * @param endian
	 *            the endian rule for this data
	 * @exception CommException
	 */
	public void writeBytesFromArray(byte[] value, int length, Endian endian) throws CommException {

		// Big copies value[0..length-1] in order, Little writes the same bytes reversed; value
		// must hold at least length bytes.
		switch (endian) {
		case Big:
			for (int i = 0; i < length; i++) {
				writeByte(value[i]);
			}
			break;
		case Little:
			for (int i = (length - 1); i >= 0; i--) {
				writeByte(value[i]);
			}
			break;
		case Middle:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		default:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		}
	}

	/**
	 * Removes length bytes of terminating data from the buffer
	 * 
	 * @param n
	 *            number of bytes to remove
	 */
	public void unwrite(int n) {
		// Tail is only moved back when that stays at or after head; too large an n is ignored with
		// no error.
		if (this.tail >= this.head + n)
			this.tail -= n;
	}

	/**
	 * Places a byte on the buffer (which is added to the beginning). If no space
	 * is available, the byte is ignored without error.
	 * 
	 * @param b
	 *            the byte value to add.
	 */
	public void writeHeaderByte(byte b) {
		// Writes into room before head, so it only works after bytes have been read or head was
		// set above 0; with head 0 the byte is dropped.
		if (head != 0)
			data[--head] = b;
	}

	/**
	 * Removes a byte from the tail of the buffer.
	 * 
	 * @return the byte value removed.
	 */
	public byte readTrailerByte() {
		// No check against head, so calling on an empty buffer reads a consumed byte or throws
		// ArrayIndexOutOfBoundsException at tail 0.
		return data[--tail];
	}

	/**
	 * This method will obtain the next available character in this buffer but not consume it.
	 * 
	 * @return the byte at the head of the buffer
	 * @exception CommException
	 *                when the buffer is empty
	 */
	protected byte peekByte() throws CommException {
		if (this.head >= this.tail)
			throw new CommException(CommException.BUFFER_NO_MORE_DATA);
		return this.data[this.head];
	}

	/**
	 * This method will obtain the byte located at location offset within this buffer
	 * but it is no longer consumed. This will allow the data dumper to look ahead for data
	 * information and other packet details without affecting other network operations.
	 * 
	 * @param offset the location offset to look at.
	 * @return the byte at location offset
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte peekLocation(int offset) throws CommException {
		// isOutOfBounds allows offset equal to the unread count, so offset + 1 is tested to keep
		// the byte at tail, which is not unread data, from being read.
		if (this.isEmpty() || this.isOutOfBounds(offset + 1))
			throw new CommException(CommException.BUFFER_NO_MORE_DATA);
		return this.data[this.head + offset];
	}

	/**
	 * Obtain the next available character in this buffer.
	 * 
	 * @return the byte at the head of the buffer
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte readByte() throws CommException {

		//Probably a waste of time to check head < 0
		if (this.head < 0)
			throw new CommException(CommException.BUFFER_NO_MORE_DATA);
		// Reading consumes the byte; captureContext() and reset() are the only way back.
		if (this.head >= this.tail)
			throw new CommException(CommException.BUFFER_NO_MORE_DATA);
		return this.data[this.head++];
	}

	/**
	 * Returns a Long type from the buffer starting from the head and grabbing as many
	 * bytes as required. Once the bytes are read, they are used to bit mask a Long
	 * which is then returned. The bytes will be read from the buffer in a particular
	 * manner depending on the endian setting. A zero length won't throw an error but will
	 * return 0L.
	 * 
	 * @param length
	 *            number of bytes to read
	 * @param endian
	 *            the addressing bit order
	 * @return a long representation as an unsigned value
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public long readUnsBytesIntoLong(int length, Endian endian) throws CommException {

		// Zero length returns before the endian is checked, so even Middle gives 0L.
		if (length == 0)
			return 0L;
		long value = 0L;

		switch (endian) {
		case Big:
			for (int i = (length - 1); i >= 0; i--) {
				// Big reads the most significant byte first, e.g. bytes 12 34 with length 2 give
				// 0x1234; masking with 0xFF keeps the result unsigned.
				value |= ((readByte() & 0xFFL) << (i * 8));
			}
			return value;

		case Little: {
			// All bytes are read before combining, so a short buffer throws after having consumed
			// the bytes it did read.
			byte[] bytes = new byte[length];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = readByte();
			}
			for (int i = 0; i < bytes.length; i++) {
				// Byte i of the input lands at bits 8*i, e.g. 34 12 gives 0x1234.
				value |= ((long) (bytes[i] & 0xFF) << (i * 8));
			}
			return value;
		}
		case Middle:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		default:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		}
	}

	/**
	 * Returns a array containing all bytes from the buffer starting from the
	 * head. The bytes will be read from the buffer in a particular
	 * manner depending on the endian setting. A zero length won't throw an error but will
	 * return null.
	 * 
	 * @param length
	 *            number of bytes to read
	 * @param endian
	 *            the addressing bit order
	 * @return the bytes read, ordered according to the endian rule
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte[] readUnsBytesIntoArray(int length, Endian endian) throws CommException {

		// Zero length returns null, not an empty array, and before the endian is checked.
		if (length == 0)
			return null;
		byte[] value = new byte[length];

		switch (endian) {
		case Big:
			for (int i = 0; i < length; i++) {
				value[i] = readByte();
			}
			return value;

		case Little: {
			// Little fills the array from its end, so the result is always in
			// most-significant-first order.
			for (int i = (length - 1); i >= 0; i--) {
				value[i] = readByte();
			}
			return value;
		}
		case Middle:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		default:
			throw new CommException(CommException.INVALID_ENDIAN_TYPE);
		}

	}

	/**
	 * Attempts to create a signed long from the buffer given a length and an
	 * endian rule. It will try to mask the data so that only {@code length} bytes
	 * is used. The MSB of the value is used to extend the available data.
	 * 
	 * @param length
	 *            the number of bytes that is needed for the long value.
	 * @param endian
	 *            the endian rule to use to create the long.
	 * @return the signed long value with the data.
	 * @throws CommException
	 *             if the buffer runs out of data or the endian rule is not supported.
	 */
	public long readSignedBytesIntoLong(int length, Endian endian) throws CommException {
		// Length must be 1 to 8; length 0 reads nothing and then signExtendBytes tests a negative
		// shift.
		return signExtendBytes(readUnsBytesIntoLong(length, endian), length);
	}

	/**
	 * Used to fill up the most significant byte with sign
	 * bit data if required
	 * 
	 * @param value
	 *            to mask against to accommodate sign bit values if required.
	 * @param size
	 *            the current size of the value to resign against
	 * @return the correct/same value with potentially sign bits filled in
	 */
	public static long signExtendBytes(long value, int size) {

		// Tests the top bit of the lowest size bytes, e.g. size 2 and 0x8001 gives
		// 0xFFFFFFFFFFFF8001, while 0x7001 stays 0x7001.
		if ((value & (1L << ((size * 8) - 1L))) == 0L) {
			for (int i = size; i < 8; i++)
				value &= ~(0xFFL << (i * 8));
		} else {
			for (int i = size; i < 8; i++)
				value |= (0xFFL << (i * 8));
		}
		return value;
	}

	
	/**
	 * Obtain length bytes from the (current head) buffer.
	 * 
	 * @param length
	 *            number of characters needed from the buffer.
	 * @return the bytes from the buffer.
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte[] readBytes(int length) throws CommException {
		if (length < 0) {
			String errtext = "Length to read out of buffer is negative.";
			throw new CommException(errtext, CommException.BUFFER_NO_MORE_DATA);
		}
		// Bytes are consumed one at a time, so running out part way throws after consuming the
		// earlier ones.
		byte[] ab = new byte[length];
		for (int i = 0; i < length; i++)
			ab[i] = readByte();
		return ab;
	}

	/**
	 * Allows direct reads the buffer. Note that this will not affect read pointers
	 * within the buffer.
	 * 
	 * @param seek
	 *            the offset into the buffer to start seeking from.
	 * @return the byte located at the given location
	 * @exception CommException
	 *                when the buffer is empty
	 */
	private byte readByte(int seek) throws CommException {

		// Only the upper bound is checked against tail; a seek below head or below 0 is not
		// rejected here.
		if (this.head >= 0 && seek < this.tail) {
			return data[seek];
		}

		throw new CommException(CommException.BUFFER_NO_MORE_DATA);

	}

	/**
	 * Obtain length bytes from the buffer given a specific start offset.
	 * <P>
	 * Warning - this method has been updated to work exclusively with the {@link Packet} buffers. It is
	 * fairly
	 * unintelligent in that regards. It will adjust the internal pointers if the buffer read lies
	 * outside
	 * the current bounds. The caller will be responsible to make sure the data that is being used is
	 * copied before
	 * it is moved again. This will allow for fixed packet buffer I/O.
	 *
	 * @param length
	 *            number of characters needed from the buffer.
	 * @param seek
	 *            the offset to start in the data.
	 * @return the bytes from the buffer.
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte[] readBytes(int length, int seek) throws CommException {
		if (length < 0) {
			String errtext = "Length to read out of buffer is negative.";
			throw new CommException(errtext, CommException.BUFFER_NO_MORE_DATA);
		}
		int i;
		byte[] ab = new byte[length];
		// i ends at length, so the new head is seek+length.
		for (i = 0; i < length; i++)
			ab[i] = readByte(seek + i);
		synchronized (this) {
			int newHead = seek + i;
			// Head only moves forward; reading an earlier region does not move the read position
			// back.
			this.head = (newHead < this.head) ? this.head : newHead;
		}
		return ab;
	}

	/**
	 * Obtain length bytes from the buffer starting at the head. NOte that this method
	 * will use native copy functions to place the data so therefore is
	 * faster than {@link #readBytes(int)}. However, this incurs additional native calls and for small
	 * amounts of data these calls over take the speed benefits gained by the native copy.
	 * 
	 * @param length
	 *            number of characters needed from the buffer.
	 * @return the bytes from the buffer.
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte[] readBytes_fast(int length) throws CommException {
		return readBytes_fast(length, head);
	}

	/**
	 * Returns a number of byte[] from the data beginning at the seek location.
	 * Once the data is gather (by a native copy) it is returned. No data is cached
	 * in this process.
	 * <p/>
	 * If required via the length parameter being greater than the remaining data in the buffer this
	 * method will throw an exception.
	 * <P>
	 * Warning - this method has been updated to work exclusively with the {@link Packet} buffers. It is
	 * failry
	 * unintelligent in that regards. It will adjust the internal pointers if the buffer read lies
	 * outside
	 * the current bounds. The caller will be responsible to make sure the data that is being used
	 * is copied before
	 * it is moved again. This will allow for fixed packet buffer I/O.
	 * 
	 * @param length
	 *            number of characters needed from the buffer.
	 * @param seek
	 *            the offset to start in the data.
	 * @return n bytes from the buffer
	 * @exception CommException
	 *                when the buffer is empty
	 */
	public byte[] readBytes_fast(int length, int seek) throws CommException {

		if (length < 0) {
			String errtext = "Length to read out of buffer is negative.";
			throw new CommException(errtext, CommException.BUFFER_NO_MORE_DATA);
		}
		// seek+length must not pass tail; seek below head is allowed and re-reads consumed bytes
		// without moving head back.
		if (this.head >= 0 && (seek + length) <= this.tail) {
			byte[] ab = new byte[length];
			System.arraycopy(this.data, seek, ab, 0, length);
			synchronized (this) {
				int newHead = seek + length;
				this.head = (newHead < this.head) ? this.head : newHead;
			}
			return ab;
		}

		throw new CommException(CommException.BUFFER_NO_MORE_DATA);
	}

	/**
	 * Text dump of this buffer.
	 * 
	 * @return the dump of this buffer.
	 */
	@Override
	public String toString() {
		StringBuffer sbuffer = new StringBuffer();
		// Dumps only the unread window, each byte as unsigned hex without leading zeros.
		sbuffer.append("(" + this.head + "-" + this.tail + ") ");
		sbuffer.append("Buffer: ");
		for (int i = this.head; i < this.tail; i++) {
			sbuffer.append(Integer.toHexString(this.data[i] & 0xFF) + " ");
		}
		return sbuffer.toString();
	}

	/**
	 * output buffer header and the contents of the buffer as a string to the
	 * verbose trace channel.
	 * 
	 * @param prefix
	 *            the string to prefix on output ('Rx packet, PDU
	 *            output', for example).
	 */
	public void debugDump(String prefix) {
		// Builds the dump string only when verbose tracing is on, so the loop costs nothing
		// otherwise.
		if (trace.verbose) {
			trace.info(prefix);
			trace.info("(" + this.head + "-" + this.tail + ") ");
			String sbuffer = "Buffer: ";
			for (int i = this.head; i < this.tail; i++)
				sbuffer += (Integer.toHexString(this.data[i] & 0xFF) + " ");
			trace.info(sbuffer);
		}
	}
}
