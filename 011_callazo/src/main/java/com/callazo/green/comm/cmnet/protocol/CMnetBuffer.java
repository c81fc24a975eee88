/*
 * Reads and writes CMnet packet fields as ASCII text on top of the generic comm buffer. Values go
 * out as upper-case hex digits, a base-60 character, zero-padded decimal digits or raw ASCII, and
 * are read back the same way. Each encoder returns the sum of the unsigned byte values it wrote,
 * so a caller can add the results of successive calls into a packet checksum and then write it
 * with encodeCheckSum. Buffer overflow and underflow from the base class are rethrown as
 * CMnetException with CMnet error codes.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

/**
 * Handles reading and writing to the the cmnet packet in
 * the correct form.
 */
public class CMnetBuffer extends Buffer
{
	private static final CJTrace trace = new CJTrace(CMnetBuffer.class);
    /**
     * A character's index in this key is its digit value, so 0-9 map to '0'-'9', 10 to 'A' and 36
     * to 'a'; decoders use indexOf, which gives -1 for a character not in the key.
     */
    private static String base60Key = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    public CMnetBuffer(int size)
    {
        super(size);
    }
    public CMnetBuffer(byte[] existingBuffer)
    {
        super(existingBuffer);
    }
    /**
     * Constructs a buffer in an existing byte array
     * beginning at "head"
     */
    public CMnetBuffer(byte[] existingBuffer, int head, int tail)
    {
        super(existingBuffer, head, tail);
    }
    @Override
	public void writeByte(byte b) throws CommException
    {
		try 
		{
			super.writeByte(b);
		}
		catch (CommException ce)
		{
			// Any write failure is reported as a too-small buffer, whatever the underlying cause.
			throw new CMnetException(CMnetException.ERROR_BUFFER_TOO_SMALL);
		}
    }
    @Override
	public byte readByte() throws CommException
    {
		try 
		{
			return super.readByte();
		}
		catch (CommException ce)
		{
			// Any read failure is reported as running out of data.
			throw new CMnetException(CMnetException.ERROR_NO_MORE_DATA);
		}
    }
    @Override
	public byte[] readBytes(int count) throws CommException
    {
		try 
		{
			return super.readBytes(count);
		}
		catch (CommException ce)
		{
			throw new CMnetException(CMnetException.ERROR_NO_MORE_DATA);
		}
    }
    public int writeCMnetByte(byte b) throws CommException
    {
		writeByte(b);
		// The masked value is the byte's checksum contribution, so 'A' adds 65 and (byte)0xF3 adds
		// 243 rather than -13.
		return (b & 0xff);
    }
    
    public int writeCMnetBytes(byte[] bytes, int offset, int length) throws CommException
    {
		int checkSum = 0;
		for (int i = 0; i < length; i++)
		{
			// Positions past the end of the array are written as zero bytes, so the field always
			// takes exactly length bytes; for example "AB" with length 3 writes 'A', 'B', 0 and
			// returns 65+66+0 = 131.
			if (((offset+i) < bytes.length))
				checkSum += writeCMnetByte(bytes[offset+i]);
			else
				checkSum += writeCMnetByte((byte)0);
		}
		return checkSum;
    }
    
    /**
     * Write the header bytes of length "length" into the buffer.  Assumes
     * the length of bytes <= "length".  OVERWRITES what might be at those
     * buffer locations.  Does NOT "advance" the write pointer.
     */
    public void writeHeaderBytes(byte[] bytes, int length) throws CommException
    {
    	// The header goes just before the read cursor, so that much space must already sit in
    	// front of the packet data.
    	int newHead = getReadCursor() - length;
    	int tail = getWriteCursor();
    	// The write position is moved to the new head so the header lands there, and the next call
    	// puts back the saved tail so the data end stays where it was.
    	resetWritePointers(newHead, newHead);
    	writeCMnetBytes(bytes, 0, length);
    	resetWritePointers(newHead, tail);
    }
    
    public int encodeGateway(int gateway) throws CommException
    {
		int checkSum = 0;
        // Gateways 0-59 take one base-60 character (for example 5 becomes '5'); larger ones take
        // 'z' followed by four hex digits, so 300 becomes "z012C".
        if (gateway < 60)
        {
            checkSum = encodeBase60(gateway);
        }
        else
        {
            checkSum = writeCMnetByte((byte)'z');
			checkSum += encodeHexDigits(gateway, 4);
        }
		return checkSum;
    }

    public void encodeCheckSum(byte checkSum) throws CommException
    {
		// Only the low two nibbles are written, so sign extension of the byte has no effect:
		// (byte)0xF3 is written as "F3".
		encodeHexDigits(checkSum, 2);
    }

    public int encodeBase60(int value) throws CommException
    {
		int checkSum = 0;
        if ((value >= 0) && (value <= 60))
        {
			checkSum = writeCMnetByte((byte)base60Key.charAt(value));
        }
		else
			throw new CMnetException(CMnetException.ERROR_INVALID_VALUE);
		return checkSum;
    }

    public int encodeHexDigits(byte[] data) throws CommException
    {
		int checkSum = 0;
        // Each byte becomes two hex characters, high nibble first, so {0x01, 0xAC} is written as
        // "01AC".
        for (int i = 0; i < data.length; i++)
            checkSum += encodeHexDigits(data[i], 2);
		if (trace.detail)
			trace.info("Buffer after encode is: " + this);
		return checkSum;
    }

    public int encodeHexDigits(int value, int numDigits) throws CommException
    {
        byte[] data;
        
        // Max digits handled: 8
        data = new byte[numDigits];
        for (int i = 0; i < numDigits; i++)
        {
            // Masking first and shifting unsigned keeps each extracted nibble in 0-15.
            byte b = (byte)((value & (0xf << (i * 4))) >>> (i * 4));
            // Character.forDigit gives lower-case letters, so they are upper-cased to match the
            // expected form.
            data[(numDigits-1) - i] = (byte)(Character.toUpperCase(Character.forDigit(b, 16)));
        }
        return writeCMnetBytes(data, 0, numDigits);
    }
    
    /**
     * Given an int, writes it as if it were ASCII bytes.  Needed to write something like
     * SSSSSS.DDDD.XX.MM.GG.xxxx
     * 00530.0101.01.12.13.0000
     */
    public int encodeDigitsAsASCII(int value, int numDigits) throws CommException
    {
    	String valueStr = String.valueOf(value);
    	valueStr = valueStr.toUpperCase();
    	StringBuffer buffer = new StringBuffer(valueStr);
 
    	// Prepend necessary zeros to match requested length
    	while (buffer.length() < numDigits)
    		buffer.insert(0, '0');
  	
    	// The offset keeps the rightmost numDigits characters: 5 with 3 digits becomes "005", and
    	// 12345 with 3 digits starts at offset 2 and writes "345".
    	return writeCMnetBytes(buffer.toString().getBytes(), buffer.length()-numDigits, numDigits);              
    }
    
    public int encodeReal(float value) throws CommException
    {
		int checkSum = 0;
        int bits;

        bits = Float.floatToIntBits(value);
        // The IEEE bit pattern is written as eight hex digits, so 1.0f becomes "3F800000".
        checkSum = encodeHexDigits(bits, 8);
		return checkSum;
    }

    public int encodeDate(CJDateContent date) throws CommException
    {
		int checkSum = 0;
		if (trace.general)
			trace.error("encodeDate is not implemented yet.");
		return checkSum;
    }

    public int encodeTime(CJTimeContent time) throws CMnetException
    {
		int checkSum = 0;
		if (trace.general)
			trace.info("encodeTime is not implemented yet.");
		return checkSum;
    }

    public int encodeASCII(String value) throws CommException
    {
        // Every character of the string is written as its byte value, with no length prefix or
        // terminator.
        return writeCMnetBytes(value.getBytes(), 0, value.length());
    }

    public int encodeHeatCoolAddress(int module, int fb) throws CommException
    {
		int checkSum = 0;
		if (trace.general)
			trace.error("encodeHeatCoolAddress is not implemented yet.");
		return checkSum;
    }

    public int encodeCommand(String command) throws CommException
    {
		int checkSum = 0;
        checkSum = encodeASCII(command);
		return checkSum;
    }

    public int encodeCommand(int command) throws CommException
    {
		int checkSum = 0;
		if (trace.general)
			trace.error("encodeCommand(int) is not implemented yet.");
		return checkSum;
    }

    public byte[] decodeHexDigits(int count) throws CommException
    {
        byte[] newBytes;
        // Each decoded byte takes two characters, so the count is capped at half of
        // getBufferSize().
        int bufferSize = getBufferSize() / 2;
        // Don't read more than what's in the buffer
		int size = Math.min(count, bufferSize);

        newBytes = new byte[size];
        byte one = 0;
        byte two = 0;

		try 
		{
			for (int i = 0; i < size; i++)
			{
				// High nibble first, then low nibble
				one = (byte)Character.digit((char)readByte(),16);
				two = (byte)Character.digit((char)readByte(),16);
				// The first character is the high nibble: "A2" gives 10 and 2, stored as 0xA2.
				newBytes[i] = (byte)((one<<4) + two);
			}
 		}
		catch (CommException ce)
		{
			// A read failure partway through discards any bytes already decoded and is reported as
			// an invalid buffer.
			throw new CMnetException(CMnetException.ERROR_BUFFER_INVALID);
		}
        return newBytes;
    }

    public String decodeHexDigitsAsString(int count) throws CommException
    {
        byte[] newBytes = decodeHexDigits(count);
        count = newBytes.length;
        
        // Terminate string on first null
        for (int i = 0; i < count; i++)
        {
        	// Setting count to i ends the loop at once, so the string stops at the first zero byte
        	// and is then trimmed.
        	if (newBytes[i] == 0)
        		count = i;
        }
        return new String(newBytes, 0, count).trim();
    }

    public byte decodeHexDigit() throws CommException
    {
        byte newByte = 0;

		// Throw error 100 if no more data left in the buffer
        if (!hasMore())
            throw new CMnetException((short) 100);

		try 
		{
			// Returns the value of a single hex character, 0-15, not a full byte.
			newByte = (byte)Character.digit((char)readByte(),16);
 		}
		catch (CommException ce)
		{
			throw new CMnetException(CMnetException.ERROR_BUFFER_INVALID);
		}
        return newByte;
    }

    public int decodeInteger(int count) throws CommException
    {
        byte[] newBytes = decodeHexDigits(count);
        int newInteger = 0;
        for (int i = 0, j = newBytes.length-1; j >= 0; i++, j--)
        {
            // Bytes are combined big-endian: "012C" decodes to {0x01, 0x2C} and then to 300, and
            // count 4 fills all 32 bits.
            newInteger = newInteger | ((newBytes[i] & 0xff) << (j * 8));
        }
        return newInteger;
    }

    public float decodeReal(int count) throws CommException
    {
        float value;
        int intValue = decodeInteger(count);
        // Reverses encodeReal when count is 4, reading the eight hex digits back as the float's
        // bit pattern.
        value = Float.intBitsToFloat(intValue);
        return value;
    }

    public CJDateContent decodeDate() throws CommException
    {
        // The date is four hex characters, two bytes, passed to CJTimeStamp as a Julian value with
        // a time of 0.
        int date = decodeInteger(2);
        CJTimeStamp timestamp = new CJTimeStamp();
        timestamp.fromJulian(date, 0);
        return timestamp.getDateContent();
    }

    // Pass true if you want the optional seconds
    public CJTimeContent decodeTime(boolean withSeconds) throws CommException
    {
        int seconds = 0;
        int time = decodeInteger(2);
        if (withSeconds)
            seconds = decodeInteger(1);
        CJTimeStamp timestamp = new CJTimeStamp();
        timestamp.fromJulian(0, time);
        timestamp.getTimeContent().second += seconds;
        return timestamp.getTimeContent();
    }

    /**
     * Decodes the gateway from the current position in the buffer.  Advances
     * the read position past the gateway.
     */
    public int decodeGateway() throws CommException
    {
        // check for first char 'z'
		int gateway = 0;
        byte tester = readByte();
        // A leading 'z' marks the long form written by encodeGateway for gateways of 60 or more,
        // followed by two bytes (four hex characters) read big-endian.
        if (tester == 'z')
        {
            byte[] gatewayBytes = decodeHexDigits(2);
            for (int i = 0, j = gatewayBytes.length-1; j >= 0; i++, j--)
                gateway = gateway | ((gatewayBytes[i] & 0xff) << (j * 8));
        }
        else
            gateway = base60Key.indexOf(tester);

        return gateway;
    }

    public int decodeBase60() throws CommException
    {
        byte tester = readByte();
        int gateway = base60Key.indexOf(tester);
        return gateway;
    }

    public String decodeASCII(int size) throws CommException
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < size; i++)
		{
        	byte b = readByte();
        	// Zero bytes are skipped rather than ending the string, and the result is trimmed.
        	if (b != 0)
        		buffer.append((char)b);
 		}
        return buffer.toString().trim();
    }
    public String toString()
    {
        // Shows the buffer's bytes as text, which the encoders always write as ASCII.
        return new String(getData());
    }
    public char decodeChar() throws CommException
    {
        return (char)readByte();
    }
    /**
     * Self-check that prints expected and actual text for hex-byte, hex-int and decimal-digit
     * encoding.
     */
    public static void main(String args[])
    {
        try
        {
            // Test encoding hex digits
            byte[] start = {0x01, 0x12, (byte)0xac, (byte)0xb4};
            byte[] end = {'0', '1', '1', '2', 'A', 'C', 'B', '4'};
            
            CMnetBuffer buffer = new CMnetBuffer(start.length * 2);
            buffer.encodeHexDigits(start);
            byte[] result = buffer.getData();
            
            System.out.println("Start: " + BACnetDebug.tsByteArray(start, -1) +
                               " end: " + new String(end) +
                               " result: " + new String(result));
		
            buffer = new CMnetBuffer(8);
            int value = 0xA25C;
            buffer.encodeHexDigits(value, 4);
            result = buffer.getData();
            
            System.out.println("Expecting: A25C. Result: " + new String(result));
            
            buffer = new CMnetBuffer(8);
            value = 11;
            buffer.encodeDigitsAsASCII(value, 2);
            result = buffer.getData();
            
            System.out.println("Expecting: 11. Result: " + new String(result));
        }
        catch (Exception e)
        {
            System.out.println("Error: " + e);
        }

    }
}
