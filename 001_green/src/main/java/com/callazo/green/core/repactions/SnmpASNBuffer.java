package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;

import java.util.StringTokenizer;

/**
 * Fixed-size byte buffer that writes SNMP BER fields forward from tail; writing past MAX_SIZE
 * throws ArrayIndexOutOfBoundsException.
 */
public class SnmpASNBuffer
{
	private static final CJTrace trace = new CJTrace(SnmpASNBuffer.class);

	public static int MAX_SIZE = 484;
	public static byte STRING_TYPE = 0x04;
	public static byte INTEGER_TYPE = 0x02;
	public static byte TIMETICKS_TYPE = 0x43;
	
	public byte[] getBuffer()
	{
		return this.data;
	}

	/**
	 * Calculates the number of octets required to encode
	 * the given length field.
	 * a returned value of 1 means only one octet is required
	 * while a returned value of 3 means that
	 * more octets are required.
	 */

	public int getLengthEncodedSize(int length)
	{
		// Short form holds 0-127; longer lengths take 3 octets here, a count octet plus two length
		// octets, limiting lengths to 65535.
		if(length <= 127)
		{
			return 1;
		}
		
		return 3;
	}

	/**
	 * returns the number of octets required to encode an object ID
	 *  on the form "xx.yy.zz.ww"
	 * 
	 * @param strObjectID
	 * @return number of octets required to encode all subIDs
	 */
	public int getObjectIDEncodedSize(String strObjectID) throws Exception
	{	
		int nTotalLength = 0;
		StringTokenizer tokens = new StringTokenizer(strObjectID, ".");
		int nTotal = tokens.countTokens();
		int nSubID = 0;
		int nSubLength = 0;
		
		if(trace.general) trace.info("Parsing ObjectID: " + strObjectID + "  Token count: " + nTotal);
		
		try
		{
			for(int inc = 1; inc <= nTotal; inc++)
			{
				nSubID = Integer.parseInt(tokens.nextToken());
				// the first two arcs X.Y make one sub-identifier, 40*X+Y
				if(inc == 1)
				{
					nSubID = 40 * nSubID + Integer.parseInt(tokens.nextToken());
					inc++;
				}
				
				nSubLength = getSubIDEncodedSize(nSubID);
				nTotalLength += nSubLength;
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Invalid enterprise number: " + strObjectID + " - " + ex.toString());
		}
		
		if(trace.general) trace.info("Total length: " + nTotalLength);
		
		return nTotalLength;
	}
	
	/**
	 * Returns the number of bytes required to encode the given subID number.
	 * Only numbers up to 2^28-1 can be represented with this scheme.
	 *  
	 * 
	 * @param nSubID to be encoded
	 * @return number of octets required to encode the subID
	 * @throws Exception 
	 */
	public int getSubIDEncodedSize(int nSubID) throws Exception
	{	
		// Each octet carries 7 bits: 127 = 2^7-1, 16383 = 2^14-1, 2097151 = 2^21-1, 268435455 =
		// 2^28-1. Negative values fall into the first branch and return 1.
		if(nSubID <= 127)
		{
			return 1;
		}
		else if(nSubID <= 16383)
		{
			return 2;
		}
		else if(nSubID <= 2097151)
		{
			return 3;
		}
		else if(nSubID <= 268435455)
		{
			return 4;
		}
	
		if(trace.general) trace.error("Invalid subID number: " + nSubID);
		
		throw new Exception("Invalid subID number: " + nSubID);
	}
	
	
	
	public void encodeObjectID(String strObjectID) throws Exception
	{	
		StringTokenizer tokens = new StringTokenizer(strObjectID, ".");
		int nTotal = tokens.countTokens();
		int nSubID = 0;
			
		if(trace.general) trace.info("Encoding ObjectID: " + strObjectID + "  Token count: " + nTotal);
		
		try
		{
			for(int inc = 1; inc <= nTotal; inc++)
			{
				nSubID = Integer.parseInt(tokens.nextToken());
				// the first two arcs X.Y make one sub-identifier, 40*X+Y
				if(inc == 1)
				{
					nSubID = 40 * nSubID + Integer.parseInt(tokens.nextToken());
					inc++;
				}
			
				encodeSubID(nSubID);
			}
		}
		catch(Exception ex)
		{
			throw new Exception("Invalid enterprise number: " + strObjectID + " - " + ex.toString());
		}		
	}
	
	/**
	 * Writes the subID in base-128 groups, most significant group first.
	 * 
	 * @param nSubID to be encoded
	 * @throws Exception 
	 */
	public void encodeSubID(int nSubID) throws Exception
	{	
		int nLength = getSubIDEncodedSize(nSubID);
		int nValue = 0;
		byte bValue = 0;
		
		// Groups are written high to low; every octet except the last has bit 0x80 set to mark
		// continuation. Example: 300 gives 0x82 0x2C.
		for(int inc = nLength; inc > 0; inc--)
		{
			switch(inc)
			{
				case 1:
					bValue = (byte)(nSubID & 0x007F);	// keep the low 7 bits
					
					// write byte with a 0 bit flag		
					writeByte(bValue);
					break;
				case 2:
					nValue = nSubID >> 7;
					bValue = (byte)(nValue & 0x007F);
					bValue |= 0x80;	// add a flag
					writeByte(bValue);
					break;
				case 3:
					nValue = nSubID >> 14;
					bValue = (byte)(nValue & 0x007F);
					bValue |= 0x80;
					writeByte(bValue);
					break;
				case 4:
					nValue = nSubID >> 21;
					bValue = (byte)(nValue & 0x007F);
					bValue |= 0x80;
					writeByte(bValue);
					break;
				default:
					if(trace.general) trace.error("Invalid subID size - value will be written as 0: " + nSubID);
					
					throw new Exception("Invalid subID size.");
			}
		}
	}
	
	
	/**
	 * encodes the given length
	 * @param length
	 * @throws ArrayIndexOutOfBoundsException if the buffer is too small
	 * @return the number of octets used to encode length
	 */ 
	public int encodeLength(int length) throws ArrayIndexOutOfBoundsException
	{
		int octetsRequired = 1;
		// Long form always uses two length octets, matching getLengthEncodedSize's 3 in total.
		// Example: 300 gives 0x82 0x01 0x2C.
		if (length > 127) 
		{ //cant be just one octet.
			octetsRequired = 2;
		}
		int octets = octetsRequired;
		//write the number of octets required;
		if (octetsRequired>1) 
		{
			data[tail++] = (byte)(octetsRequired | 0x80);
		}
		// write the length octets
		octetsRequired--;
		for (; octetsRequired >= 0; octetsRequired--) 
		{
			data[tail++] = (byte) (length >>> (octetsRequired * 8));
		}
		
		return octets;
	}

	public void writeByte(byte b) throws ArrayIndexOutOfBoundsException
	{
		data[tail++] = b;
	}
		
	/**
	 * Encodes SNMP integer type
	 * 
	 * @param value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void encodeInteger(int value) throws ArrayIndexOutOfBoundsException 
	{
		int length = 1; 

		// Picks the fewest two's-complement octets whose top bit still matches the sign. Example:
		// 128 needs 2 octets (0x00 0x80), and -128 needs 1 (0x80).
		if (value >= 0) 
		{
			if ( (value & 0xFF800000L) != 0) { length = 4; } 
			else if ( (value & 0xFF8000L) != 0) { length = 3; } 
			else if ( (value & 0xFF80L) != 0) { length = 2; }
		} 
		else 
		{
			length = 4;
			if ( (value & 0xFF800000L) == 0xFF800000L)
			{
				length = 3;
				if ( (value & 0xFF8000L) == 0xFF8000L)
				{
					length = 2;
					if ( (value & 0xFF80L) == 0xFF80L) { length = 1; }
				}
			}
		}
		
		data[tail++] = 0x02;
		encodeLength(length);
		length--;

		for (; length>=0; length--) 
		{
			data[tail++] = (byte)(value >> ( length * 8));
		}
	}
	
	/**
	 * Encodes SNMP string type
	 * 
	 * @param value
	 * @throws ArrayIndexOutOfBoundsException
	 */
	public void encodeString(String value)
	{		
		// 1. 0x04 denotes the snmp string type
		data[tail++] = STRING_TYPE;

		// 2. then, we need the length of the data field (length of the passed in string)
		byte[] bytes = value.getBytes();
		int length = bytes.length;
		// The length counts the bytes from getBytes() in the platform charset, the same bytes
		// that are copied.
		encodeLength(length);

		// 3. write data
		System.arraycopy(bytes, 0, data, tail, length);
		
		// 4. update our tail position.. remember: we're using a "pseudo" stream here
		tail += length; 
		
	}	
	
	/**
	 * Returns a copy of the buffer trimmed to the bytes written so far.
	 * 
	 * @return the trimmed buffer
	 */
	public byte[] prepareToSend()
	{
		// Returns only the bytes written so far; getBuffer instead returns the whole MAX_SIZE
		// array.
		byte[] trimmedData = new byte[tail];		
		System.arraycopy(data, 0, trimmedData, 0, tail);
		
		return trimmedData;
	}

	public void appendString(String value)
	{
		encodeString(value);
	}

	private byte[] data = new byte[MAX_SIZE];
	private int head = 0;
	private int tail = 0;
	
	
}
