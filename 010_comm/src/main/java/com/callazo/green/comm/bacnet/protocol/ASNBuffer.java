package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;

import java.io.UnsupportedEncodingException;

/**
 * Binary buffer class for bacnet protocol serializers.
 * Adds methods for encoding and decoding the various bacnet
 * ASN.1 tagged data types.
 */
public class ASNBuffer extends Buffer
{
	/**
	 * This number is not used by the methods in this class.
	 */
	public static final int MAX_SIZE = 480;
	
    private int tagType;
	private int tagContext;
	private int tagDataLength;
	private int tagTagLength;
	private boolean tagBoolValue;
    
    public ASNBuffer(byte[] existingBuffer, int head, int tail){
		super(existingBuffer, head, tail);
	}
    
    public ASNBuffer(byte[] existingBuffer){
		super(existingBuffer);
	}

    public ASNBuffer(int size){
    	super(size);
    }

    // overriden in order to reject any incoming packet that is too small
    @Override
    public byte peekByte() throws CommException {
    	try{
    		return super.peekByte();
    	}catch(CommException ex){
    		throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, null);
    	}
    }
    
    // overriden in order to reject any incoming packet that is too small
    @Override
    public byte peekLocation(int offset) throws CommException{
    	try{
    		return super.peekLocation(offset);
    	}catch(CommException ex){
    		throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, null);
    	}
    }
    
    // overriden in order to abort when the outgoing data does not fit
    @Override
    public void writeByte(byte b) throws CommException {
    	try{
    		super.writeByte(b);
    	}catch(CommException e){
    		throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED,"write byte");
    	}
    }
    
    // writes each byte of the array one at a time
    public void vriteBytes(byte[] bytes) throws CommException {
    	for(byte aByte : bytes){
    		writeByte(aByte);
    	}
    }

    // overriden in order to reject any incoming packet that is too small
    @Override
    public byte readByte() throws CommException {
    	try{
    		return super.readByte();
    	}catch(CommException e){
    		throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, null);
    	}
    }
    
    // overriden in order to abort when the outgoing data does not fit
    @Override
    public void writeBytes(byte[] b, int offset, int length) throws CommException {
    	try{
    		super.writeBytes(b, offset, length);
    	}catch(CommException e){
    		throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED,"write bytes");
    	}
    }
    
    // overriden in order to abort when the outgoing data does not fit
    @Override
    public void writeBytes(byte[] b, int offset, int length, byte padByte) throws CommException {
    	try{
    		super.writeBytes(b, offset, length, padByte);
    	}catch(CommException e){
    		throw new BACnetAbortException(BACnetAbortException.ABORT_SEGMENTATION_NOT_SUPPORTED,"write bytes");
    	}
    }
    
    // overriden in order to reject any incoming packet that is too small
    @Override
    public byte[] readBytes(int count) throws BACnetException {
    	try{
    		return super.readBytes(count);
    	}catch (CommException e){
    		throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, null);
    	}
    }
    
    private void decodeTag(int type, int context, int length) throws CommException {
		// The cursor is moved past the header before the checks. On a mismatch it is moved back,
		// so the caller can try another decode on the same tag. With all arguments at -1 any tag
		// is accepted and consumed.
		peekTag();
		setReadCursor(getReadCursor() + tagTagLength);
		if (type == -1 && context == -1 && length == -1) return;
		// A context argument other than -1 matches a context, open or close tag with that number,
		// whatever the type argument says. With context -1 the application type must equal type. A
		// length other than -1 must match exactly.
		if ( (context != -1 &&
			((tagType != 102 && tagType != 100 && tagType != 101) || tagContext != context)) ||
		   (context == -1 && type != -1 && tagType != type) ||
		   (length != -1 && tagDataLength != length) )
		{
			setReadCursor(getReadCursor() - tagTagLength);
			throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Tag parse error");
		}
	}
    
    /**
     * Get context of the current data being read
     */
    public int getContext() throws CommException{
    	// Returns -1 for an empty buffer or an application tag. It returns the tag number for
    	// context, open and close tags.
    	if (isEmpty()){
    		return -1;
    	}else{
    		peekTag();
    		return ((tagType == 102) || (tagType == 101) || (tagType == 100))?tagContext:-1;
    	}
    }
    
    /**
     * Is the current data read in the correct context?
     */
    public boolean isContext(int context)throws CommException{
    	if (isEmpty()){
    		return false;
    	}else{
    		peekTag();
    		// Close tags are not counted as context here, although getContext counts them.
    		if ((tagType == 102) || (tagType == 100)){
    			return ((tagContext == context) || (context == -1));
    		}else{
    			return false;
    		}
    	}
    }
    
    public boolean isClose(int context) throws CommException {
		if (isEmpty()) return false;
		peekTag();
		return ((tagType == 101) && ((context == -1) || (context == tagContext)));
	}
    
    public boolean isOpen(int context) throws CommException {
		if (isEmpty()) return false;
		peekTag();
		return ((tagType == 100) && ((context == -1) || (context == tagContext)));
	}

	/**
	 * This checks getBufferSize instead of isEmpty, unlike the other tag tests.
	 */
	public boolean isTagType(byte type) throws CommException {
		if (getBufferSize() == 0) return false;
		peekTag();
		return (tagType == type);
	}

	/**
	 * @return the tag data type - one of the types of BACnet data
	 * defined in the bacnet spec.
	 */
    public int getTagType() {
    	return tagType;
	}
    
    /**
     * @return the length of the tag - as specified in the bacnet protocol.
     */
	public int getTagDataLength() {
    	return tagDataLength;
	}
	

	/**************************************************************************/

	// Field encoding and decoding methods
	public void encodeOpen(int context) throws CommException {
		// A context of -1 means no enclosing marker, so nothing is written. Numbers 0 to 14 fit in
		// a single byte: the number in the high nibble, 0xE for open and 0xF for close.
		if (context != -1) {
			if (context > 14) {
				// Numbers above 14 go through encodeTag with the extended number byte. A length of
				// -2 or -1 ORed into the tag yields the open or close bits only together with the
				// context bit.
				encodeTag(100, context, -2); // open tag
			}else{
				writeByte((byte) ((context << 4) | 0xe));
			}
		}
	}
	
    /**
     * Check the buffer for the named context open marker.
     * 
     * @exception CommException if the open marker is not found.
     */
	public void decodeOpen(int context) throws CommException {
		if (context != -1) decodeTag(100,context,-1);
	}
	
	public void encodeClose(int context) throws CommException {
		if (context != -1) {
			if (context > 14) {
				encodeTag(101, context, -1); // close tag
			}else {
				writeByte((byte) ((context << 4) | 0xf));
			}
		}
	}
	
    /**
     * Check the buffer for the named context close marker.
     * 
     * @exception CommException if the close marker is not found.
     */
	public void decodeClose(int context) throws CommException {
		if (context != -1) decodeTag(101,context,-1);
	}
	
    /**
     * Encode the bacnet tag for the specified context, type, and length.
     * 
     * @param type
     * @param context
     * @param length
     * @throws CommException
     */
	private void encodeTag(int type, int context, int length) throws CommException {
		byte number, tag;
		int numberPostByte = 0;
		byte lengthPostByte = 0;
		int lengthPostWord = 0;
		// The tag number is the context when one is given, with bit 3 as the context class.
		// Otherwise it is the application type number.
		if (context != -1) {
			number = (byte) context;
			tag = (byte) ((1 << 3));
		}else {
			number = (byte) type;
			tag = 0;
		}
		// Numbers from 15 upward, and numbers above 127 that turn negative when cast to byte, go
		// into an extended byte after a high nibble of 0xF.
		if (number < 15 && number >= -1) {
			tag |= number << 4;
		}else {
			numberPostByte = number;
			tag |= 0xf0;
		}
		// Lengths above 4 are written as 5 in the tag plus extension bytes. Up to 253 a single
		// byte follows. Up to 65535 the marker 0xFE is followed by 2 bytes, and above that 0xFF is
		// followed by 4 bytes. For example a length of 300 is written as 0xFE 0x01 0x2C.
		if (length > 0xffff) {
			lengthPostByte = (byte) 0xff;
			lengthPostWord = length;
			tag |= 5;
		}else if (length > 253) {
			lengthPostByte = (byte) 0xfe;
			lengthPostWord = length;
			tag |= 5;
		}else if (length > 4) {
			lengthPostByte = (byte) length;
			tag |= 5;
		}else {
			tag |= length;
		}
		writeByte(tag);
		// An extended number of 0 is never written on its own, but numbers below 15 never take
		// this path.
		if (numberPostByte != 0)
			writeByte((byte) numberPostByte);
		if (lengthPostByte != 0)
			writeByte(lengthPostByte);
		if (lengthPostWord != 0) {
			if (length > 0xffff) {
				for (int tl=3; tl>=0; tl--) {
					writeByte((byte) (lengthPostWord >> (tl * 8)));
				}
			}else {
				writeByte((byte) (lengthPostWord >> 8));
				writeByte((byte) lengthPostWord);
			}
		}
	}
	
	// Tag Peek to see the context
	public void peekTag() throws CommException {
		byte test;
		if (isEmptyOrInvalid()) {
			throw new BACnetRejectException(BACnetRejectException.REJECT_MISSING_REQUIRED_PARAMETER, null);
		}
		// tagTagLength counts the header bytes: the tag byte plus any extended tag-number byte
		// plus any extended length bytes. Callers advance the read cursor by this count, and
		// skipEncoding reads tagTagLength plus tagDataLength bytes.
		tagTagLength = 1;
		test = peekByte();
		// Bit 3 set marks a context tag. Length values 6 and 7 are then the open and close
		// markers, which get the internal types 100 and 101. Every other length value gives type
		// 102.
		if ((test & 0x08) != 0) {
			tagType = BACnet.DATATYPE_CONTEXT;
			tagContext = (test & 0xf0) >> 4;
			// A tag number of 15 means the real number follows in the next byte. That byte is read
			// signed, so a value of 128 or more gives a negative context.
			if (tagContext == 15) {
				tagContext = peekLocation(1);
				tagTagLength++;
			}
			tagDataLength = test & 0x07;
			switch (tagDataLength) {
			// A length field of 5 means the real length is in the next byte. 254 in that byte
			// means two big-endian length bytes follow, and 255 means four follow. For example
			// 0x05 0xFE 0x01 0x2C gives a length of 300 with a header length of 4.
			case 5 :
				tagDataLength = peekLocation(tagTagLength) & 0xff;
				tagTagLength++;
				if (tagDataLength == 0xff) {
					// highBytes is built from int arithmetic and then widened, so a 32-bit length
					// above Integer.MAX_VALUE becomes negative after the cast and is caught by the
					// range check at the end.
					long highBytes = ((peekLocation(tagTagLength) & 0xff) << 8) +
						(peekLocation(tagTagLength+1) & 0xff);
					tagTagLength += 2;
					long lowBytes = ((peekLocation(tagTagLength) & 0xff) << 8) +
						(peekLocation(tagTagLength+1) & 0xff);
					long test2 = (highBytes << 16) + lowBytes;
					tagDataLength = (int) test2;
					tagTagLength += 2;
				}
				// This test runs after the 0xff branch has replaced tagDataLength. A four-byte
				// length that happens to equal 254 would therefore be read again as a two-byte
				// length.
				if (tagDataLength == 0xfe) {
					tagDataLength = ((peekLocation(tagTagLength) & 0xff) << 8) +
						(peekLocation(tagTagLength+1) & 0xff);
					tagTagLength += 2;
				}
				break;
			case 6 :
				tagType = BACnet.DATATYPE_OPEN;
				tagDataLength = 0;
				break;
			case 7 :
				tagType = BACnet.DATATYPE_CLOSE;
				tagDataLength = 0;
				break;
			}
		} else {
			tagType = (test & 0xf0) >> 4;
			tagContext = -1;
			// For an application boolean the value sits in the low bit of the tag byte and the
			// data length is 0. A context-tagged boolean instead takes the context path and
			// carries one data byte.
			if (tagType == BACnet.DATATYPE_BOOL) {
				tagDataLength = 0; 
				tagBoolValue = (test & 0x01) != 0;
			} else {
				tagDataLength = test & 0x07;
				if (tagDataLength == 5) {
					tagDataLength = peekLocation(tagTagLength) & 0xff;
					tagTagLength++;
					if (tagDataLength == 0xff) {
						long highBytes = ((peekLocation(tagTagLength) & 0xff) << 8 )
							+ (peekLocation(tagTagLength+1) & 0xff);
						tagTagLength += 2;
						long lowBytes = ((peekLocation(tagTagLength) & 0xff) << 8)
							+ (peekLocation(tagTagLength+1) & 0xff);
						long test2 = (highBytes << 16 ) + lowBytes;
						tagDataLength = (int) test2;
						tagTagLength += 2;
					}
					if (tagDataLength == 0xfe) {
						tagDataLength = ((peekLocation(tagTagLength) & 0xff) << 8)
							+ (peekLocation(tagTagLength+1) & 0xff); 
						tagTagLength += 2;
					}
				}
			}
		}
		// The tag is treated as invalid when the decoded length is negative, would overflow when
		// added to the header length, or runs past the buffer end. Booleans with no context carry
		// their value in the tag, so only the header has to fit. A failed check sets tagType to 0
		// rather than throwing, so a later type check by the caller does the rejecting.
		if (tagDataLength < 0 || tagDataLength > Integer.MAX_VALUE - tagTagLength
				|| isOutOfBounds(tagTagLength + (tagType==BACnet.DATATYPE_BOOL?0:tagDataLength))) {
			tagType = 0;
		}
	}
	
	/**
	 * Copy a chunk of data for the given context into the chunk buffer.
	 * 
	 * @param context
	 * @param chunk
	 * @param includeContext true to copy the closing marker as well
	 * @return the chunk buffer
	 * @throws CommException
	 */
    public ASNBuffer copyContextData(int context, ASNBuffer chunk, boolean includeContext) throws CommException {
		// With includeContext true the opening marker is not consumed or checked, and the closing
		// marker is copied into chunk instead of being checked.
		if(!includeContext) decodeOpen(context);
		// Nested tags are not tracked. Copying stops at the first close marker whose number
		// matches, and the bytes are copied raw without being parsed as tags.
		while (hasMore() && !isClose(context)) {
			chunk.writeByte(readByte());
		}
		if(!includeContext) decodeClose(context);
		else chunk.writeByte(readByte());
		return chunk;
	}

	/**
     * @param context
     * @return A copy of the content of the given context.
     * @throws CommException
     */
    public ASNBuffer getContextData(int context) throws CommException {
		ASNBuffer chunk = new ASNBuffer(50);
		return copyContextData(context,chunk,false);
	}
	
	/**
     * Skip the current data item in the buffer (ignore it).
     * 
     * @throws CommException
     */
	public void skipEncoding() throws CommException {
		peekTag();
		// An open marker is skipped recursively up to the close marker with the same number, which
		// handles nested constructs. readByte consumes only a single tag byte, so this assumes the
		// open and close markers take one byte, which holds for numbers 0 to 14.
		if (tagType == BACnet.DATATYPE_OPEN) {
			int context = tagContext;
			readByte();
			peekTag();
			while ((tagType != BACnet.DATATYPE_CLOSE) || (tagContext != context)) {
				skipEncoding();
				peekTag();
			}
			readByte();
		}else {
			for (int i = 0; i < tagDataLength + tagTagLength; i++) readByte();
		}
	}

	/**
     * If the current request data is in the named context, skip it (ignore it).
     * 
     * @param context
     * @throws CommException
     */
	public void skipContext(int context) throws CommException {
		peekTag();
		// Context -1 also matches an application tag, because peekTag sets tagContext to -1 for
		// those.
		if (tagContext == context) skipEncoding();
	}

	/** Encode the given BACnetAddress within the given context.
     * 
     * @param context
     * @param addr
     * @throws CommException
     */
    public void encodeAddress(int context, BACnetAddress addr) throws CommException{
		encodeOpen(context);
		encodeUnsigned(-1, addr.net);
		encodeOctetString(-1, addr.getMacAddress(), addr.getLen());
		encodeClose(context);
	}

	/**
     * Decode the BACnetAddress from the buffer within the given context.
     * 
     * @param context
     * @return the decoded BACnetAddress
     * @throws CommException
     */
    public BACnetAddress decodeAddress(int context) throws CommException{
		decodeOpen(context);
		int net = decodeUnsigned(-1);
		byte[] mac = decodeOctetString(-1);
		decodeClose(context);
		return new BACnetAddress(net, mac);
	}
	
	/** Encode the given BACnetAddressBinding within the given context.
     * 
     * @param context
     * @param binding
     * @throws CommException
     */
	public void encodeAddressBinding(int context, BACnetAddressBinding binding) throws CommException{
		encodeOpen(context);
		encodeObjectId(-1, binding.devid);
		encodeAddress(-1, binding.address);
		encodeClose(context);
	}

	/**
     * Decode the BACnetAddressBinding from the buffer within the given context.
     * 
     * @param context
     * @return the decoded BACnetAddressBinding
     * @throws CommException
     */
    public BACnetAddressBinding decodeAddressBinding(int context) throws CommException{
		decodeOpen(context);
		int devid = decodeObjectId(-1);
		BACnetAddress address = decodeAddress(-1);
		decodeClose(context);
		return new BACnetAddressBinding(devid, address);
	}
	
	/** 
	 * bitset is sized 0 to length-1, where bits[0] is the lsb in value[0]
	 * 
	 * @param context
	 * @param value a byte array of the bits packed into 8-bit bytes.
	 * @param length the number of bits supported by the bitstring element.
	 * The number of bits will be encoded as the unused bits.
	 * @throws CommException
	 */
	public void encodeBitString(int context, byte[] value, int length) throws CommException{
		// The content is one byte for the unused-bit count plus enough bytes for the bits. For
		// example 10 bits give 2 + 1 = 3 bytes and 6 unused bits.
		encodeTag( 8, context, (length + 7) / 8 + 1);
		int unusedBits = 8 - (length % 8);
		if(unusedBits == 8) {
			unusedBits = 0;
		}

		writeByte((byte) unusedBits);
		byte b = 0;
		for(int i = 0; i < length; i++) {
			// The input puts bit 0 in the low bit of value[0]. On the wire bit 0 is the high bit
			// of the first byte, so each byte is mirrored.
			if((value[i / 8] & (1 << (i % 8))) != 0) {
				b |= 0x80 >> (i % 8);
			}
			if(i % 8 == 7 || i == length - 1) {
				writeByte(b);
				b = 0;
			}
		}
	}

	public void encodeBitString(int context, boolean[] bits) throws CommException{
		encodeTag( 8, context, (bits.length + 7)/8 + 1);
		int unusedBits = 8 - (bits.length % 8);
		if(unusedBits == 8) {
			unusedBits = 0;
		}
		writeByte((byte) unusedBits);
		byte b = 0;
		for(int i = 0 ; i < bits.length; i++) {
			if(bits[i])
				b |= 0x80 >> (i % 8);
			if(i % 8 == 7 || i == bits.length - 1) {
				writeByte(b);
				b = 0;
			}
		}
	}
	
	public void encodeBitStringFromString(int context, String value) throws CommException{
		int len = value.length();
		int numbytes = (len + 7)/8 + 1;
		encodeTag( 8, context, numbytes);
		int unusedBits = 8 - (len % 8);
		if(unusedBits == 8) {
			unusedBits = 0;
		}
		writeByte((byte) unusedBits);
		char c;
		byte b = 0;
		for(int i = 0 ; i < len; i++) {
			c = value.charAt(i);
			// 'T', '1' or the char with code 1 sets a bit. Any other character clears it.
			if(c == 'T' || c == '1' || c == (char)1) b |= 0x80 >> (i % 8);
			if(i % 8 == 7 || i == len - 1) {
				writeByte(b);
				b = 0;
			}
		}
	}
	
	public boolean[] decodeBitStringAsBoolArray(int context) throws CommException{
		decodeTag( 8, context, -1);
		// The bit count is the content bytes minus the count byte, times 8, minus the unused bits.
		// A negative result means the tag is malformed.
		int length = (getTagDataLength() - 1) * 8;
		length -= readByte() & 0xFF;
		if (length < 0) {
			throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Tag parse error");
		}
		boolean[] bits = new boolean[length];
		byte b = 0;
		for(int i = 0 ; i < length; i++) {
			if(i % 8 == 0) {
				b = readByte();
			}
			bits[i] = (b & (0x80 >> (i % 8))) != 0; 
		}
		return bits;
	}
	
	public byte[] decodeBitString(int context) throws CommException{
		boolean[] bitsdecoded = decodeBitStringAsBoolArray(context);
		int bits = bitsdecoded.length;
		// Bit strings longer than 64 bits are refused because callers may pack the result into a
		// long.
		if(bits > 64) {
			BACnetClientException ex = new BACnetClientException(BACnetClientException.ClientReason.CLIENT_DATA_TOO_LARGE,"Bits must be less than 64");
			throw ex;
		}
		int size = bits/8;
		if(bits % 8 > 0) {
			size++;
		}
		byte[] bytes = new byte[size];
		// This maps the bits back to the layout encodeBitString expects, with bit 0 as the low bit
		// of bytes[0].
		for(int i = 0 ; i < bits ; i++) {
			if(bitsdecoded[i]) {
				bytes[i / 8] |= (1 << (i % 8));
			}
		}
		return bytes;
	}

	public long decodeBitStringAsLong(int context) throws CommException{
		byte[] decodeBytes = decodeBitString(context);
		
		return convertToLong(decodeBytes,false);
	}
	
	public String decodeBitStringIntoString(int context) throws CommException{
		boolean[] decodeBits = decodeBitStringAsBoolArray(context);
		StringBuffer sb = new StringBuffer(decodeBits.length);
		for(int i = 0; i < decodeBits.length; i++){
			sb.append(decodeBits[i]?"1":"0");
		}
		return sb.toString();
	}
	
    /**
     * Encode the string-value of the given context.
     * @param context
     * @param value
     * @param benum
     * @throws CommException
     */
	public void encodeCharacterString(int context, String value, byte benum) throws CommException{
		try {
			byte b[] = value.getBytes(BACnet.mapEncoding(benum));
			int length = b.length;
			encodeTag( 7, context, length + 1);
			writeByte(benum);
			writeBytes(b, 0, length);
		} catch(UnsupportedEncodingException uee) { 
			throw new BACnetErrorException(
					BACnetErrorException.ERROR_SERVICES,
					BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED,
					"");
		}
	}

    /**
     * Decode the character string at the given context.
     * 
     * @param context
     * @return the decoded String
     * @throws CommException
     * @throws BACnetErrorException
     */
	public String decodeCharacterString(int context) throws CommException{
		decodeTag( 7, context, -1);
		int length = getTagDataLength();
		byte coding = readByte();
		// A tag length of 0 makes the count -1, and readBytes is given that -1.
		byte data[] = readBytes(length - 1);
		
		String encoding = BACnet.mapEncoding(coding);
		if (encoding == null) {
			String msg = "Encoding was null for: " + CJIO.byteArrayToString(data);
			throw new BACnetErrorException(
					BACnetErrorException.ERROR_SERVICES,
					BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED, msg);
		} else {
			try {
				String decodeString = new String(data, encoding);
				
				// The string is cut at the first NUL character, so padding after it is dropped.
				for(int i = 0; i < decodeString.length(); i++) {
					if(decodeString.charAt(i) == 0x00) {
						return decodeString.substring(0, i);
					}
				}
				
				return decodeString;
			} catch(UnsupportedEncodingException uee) {
				String msg = "Encoding of " + encoding + " not recognized for: " + CJIO.byteArrayToString(data);
				throw new BACnetErrorException(
						BACnetErrorException.ERROR_SERVICES,
						BACnetErrorException.ERROR_CHAR_SET_NOT_SUPPORTED,
						msg);
			}
		}
	}
	
	public void encodeBoolean(int context, boolean value) throws CommException{
		// An application boolean carries its value in the tag length bits, as 0 or 1, with no
		// content. A context boolean writes one content byte.
		if(context == -1) {
			encodeTag(1, context, (value ? 1 : 0));
		}else {
			encodeTag(1, context, 1);
			writeByte((byte) (value? 1 : 0));
		}
	}
	
	public boolean decodeBoolean(int context) throws CommException{
		decodeTag(1, context, -1);
		
		if(context == -1)
			return tagBoolValue;
		return (readByte() != 0);
	}
	
	public void encodeInteger(int context, int value) throws CommException{
		long newval = value;
		// For non-negative values this mask changes nothing; negative values pass through
		// sign-extended.
		if ( value >= 0 ) newval = 0xffffffffL & value;
		encodeIntegerAsLong(context, newval);
	}
	
	public void encodeIntegerAsBytes(int context, byte[] valBytes) throws CommException{
		// TODO: deal with leading 0 and padding
		encodeTag(3, context, valBytes.length);
		for(byte b : valBytes){
			writeByte(b);
		}
	}
	
	public void encodeIntegerAsLong(int context, long value) throws CommException{
		int length = 1;
		if (value >= 0) {
			// This picks the fewest bytes whose top bit still matches the sign. For example 128
			// needs 2 bytes, 0x00 0x80, so it is not read back as negative.
			if ((value & (~(0x7fffffffffffffL))) != 0) {
				length = 8;
			}else if ((value & (0xff800000000000L)) != 0) {
				length = 7;
			}else if ((value & (0xff8000000000L)) != 0) {
				length = 6;
			}else if ((value & (0xff80000000L)) != 0) {
				length = 5;
			}else if ((value & (0xff800000L)) != 0) {
				length = 4;
			}else if ((value & (0xff8000L)) != 0) {
				length = 3;
			}else if ((value & (0xff80L)) != 0) {
				length = 2;
			}
		}else {
			// For negatives each length is counted down while the bits above the next-smaller
			// width are all ones. For example -1 encodes as the single byte 0xFF and -129 as 0xFF
			// 0x7F.
			length = 8;
			if ((value & ~(0x7fffffffffffffL)) == -36028797018963968L) length--; 
			if ((value & (0xff800000000000L)) == 71916856549572608L) length--;
			if ((value & (0xff8000000000L)) == 280925220896768L) length--;
			if ((value & (0xff80000000L)) == 1097364144128L) length--;
			if ((value & (0xff800000L)) == 4286578688L) length--;
			if ((value & (0xff8000L)) == 16744448L) length--;
			if ((value & (0xff80L)) == 65408L) length--;
		}
		encodeTag(3, context, length);
		// The bytes are written big-endian, from the highest used byte down to the lowest.
		for (length--; length>=0; length--) {
			writeByte((byte) (value >> (length * 8)));
		}
	}
	
	public int decodeInteger(int context) throws CommException{
		byte value[] = decodeIntegerAsByteArray(context);
		return convertToInt(value,true);
	}

	public byte[] decodeIntegerAsByteArray(int context) throws CommException {
		decodeTag(3, context, -1);
		int length = getTagDataLength();
		byte value[] = new byte[length];
		for (int i=0; i < length; i++) {
			value[i] = (byte) (readByte() & 0xff);
		}
		return value;
	}
	
	public void encodeUnsigned(int context, int value) throws CommException{
		encodeUnsignedAsLong(context, (0xFFFFFFFFL & value));
	}
	
	public void encodeUnsignedAsBytes(int context, byte[] valBytes) throws CommException{
		int startByte = 0;
		int length = valBytes.length;
		// A single leading zero byte is dropped when more bytes follow. Passing an empty array
		// throws ArrayIndexOutOfBoundsException.
		if((valBytes[0] == 0) && (valBytes.length > 1)){
			startByte++;
			length--;
		}
		encodeTag(2, context, length);
		// The loop starts at startByte, so the number of bytes written equals the length given in
		// the tag.
		for (int i=startByte; i<valBytes.length;i++){
			writeByte(valBytes[i]);
		}
	}
	
	public void encodeUnsignedAsLong(int context, long value) throws CommException{
		int length = 1;
		// The length is the smallest number of bytes that holds the value as unsigned. For example
		// 0x1234 gives 2.
		if ((value & (~(0xffffffffffffffL))) != 0) {
			length = 8;
		}else if ((value & (0xff000000000000L)) != 0) {
			length = 7;
		}else if ((value & (0xff0000000000L)) != 0) {
			length = 6;
		}else if ((value & (0xff00000000L)) != 0) {
			length = 5;
		}else if ((value & (0xff000000L)) != 0) {
			length = 4;
		}else if ((value & (0xff0000L)) != 0) {
			length = 3;
		}else if ((value & (0xff00L)) != 0) {
			length = 2;
		}
		encodeTag(2, context, length);
		for (length--; length>=0; length--) {
			writeByte((byte) (value >> (length * 8)));
		}
	}
	
	public int decodeUnsigned(int context) throws CommException{
		byte value[] = decodeUnsignedAsByteArray(context);
		return convertToInt(value,false);
	}

	public long decodeUnsignedAsLong(int context) throws CommException {
		byte value[] = decodeUnsignedAsByteArray(context);
		return convertToLong(value,false);
	}
	
	public byte[] decodeUnsignedAsByteArray(int context) throws CommException {
		decodeTag(2, context, -1);
		int length = getTagDataLength();
		byte value[];
		int start = 0;
		
		value = new byte[length];
		
		// If the first content byte has its high bit set, a zero byte is put in front so that a
		// signed conversion of the result stays non-negative. convertToInt keeps only the last 4
		// bytes for unsigned values, so for a 4-byte value the added zero byte is dropped.
		byte test = peekByte();
		if((test & 0x80) == 0x80){
			length++;
			start++;
			value = new byte[length];
			value[0] = 0; // make negative number non-negative
		}
		
		for (int i=start;i<length;i++) {
			value[i] = (byte) (readByte() & 0xff);
		}
		return value;
	}
	
	public void encodeEnumerated(int context, int value) throws CommException{
		encodeEnumeratedAsLong(context, (0xFFFFFFFFL & value));
	}
	
	public void encodeEnumeratedAsBytes(int context, byte[] valBytes) throws CommException{
		int startByte = 0;
		int length = valBytes.length;
		if((valBytes[0] == 0) && (valBytes.length > 1)){
			startByte++;
			length--;
		}
		encodeTag(9, context, length);
		for (int i=startByte; i<valBytes.length;i++){
			writeByte(valBytes[i]);
		}
	}
	
	public void encodeEnumeratedAsLong(int context, long value) throws CommException{
		int length = 1;
		if ((value & (~(0xffffffffffffffL))) != 0) {
			length = 8;
		}else if ((value & (0xff000000000000L)) != 0) {
			length = 7;
		}else if ((value & (0xff0000000000L)) != 0) {
			length = 6;
		}else if ((value & (0xff00000000L)) != 0) {
			length = 5;
		}else if ((value & (0xff000000L)) != 0) {
			length = 4;
		}else if ((value & (0xff0000L)) != 0) {
			length = 3;
		}else if ((value & (0xff00L)) != 0) {
			length = 2;
		}
		encodeTag(9, context, length);
		for (length--; length>=0; length--) {
			writeByte((byte) (value >> (length * 8)));
		}
	}
	
	public int decodeEnumerated(int context) throws CommException{
		byte value[] = decodeEnumeratedAsByteArray(context);
		return convertToInt(value,false);
	}
	

	public byte[] decodeEnumeratedAsByteArray(int context) throws CommException {
		decodeTag(9, context, -1);
		int length = getTagDataLength();
		byte value[];
		int start = 0;

		value = new byte[length];
		
		byte test = peekByte();
		if((test & 0x80) == 0x80){
			length++;
			start++;
			value = new byte[length];
			value[0] = 0; // make negative number non-negative
		}
		
		for (int i=start;i<length;i++) {
			value[i] = (byte) (readByte() & 0xff);
		}
		return value;
	}
	
	public void encodeEnumeratedArrayFromByteArray(int context, byte[] array,
            int index) throws CommException {
		switch(index) {
		case -1:
			for(int i = 0 ; i < array.length; i++) {
				encodeEnumerated(context, array[i]);
			}
			break;
		case 0:
			encodeUnsigned(context, array.length);
			break;
		default:
			// Array index 0 encodes the element count and -1 encodes every element. Indexes from 1
			// up are 1-based.
			if((index < 1) || (index > array.length)) {
				throw new BACnetErrorException(
						BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
			}
			encodeEnumerated(context, array[index - 1]);
		}
	}
	
	public void encodeReal(int context, float value) throws CommException{
		encodeTag(4, context, 4);
		int ivalue = Float.floatToIntBits(value);
		for(int i = 3 ; i >= 0 ; i--) {
			writeByte((byte) (ivalue >> (i * 8)));
		}
	}
	
    public void encodeRealArray(int context,
            float[] array, int index) throws CommException {
		switch(index) {
		case -1:
			for(int i = 0 ; i < array.length ; i++) {
				encodeReal(context, array[i]);
			}
			break;
		case 0:
			encodeUnsigned(context, array.length);
			break;
		default:
			if((index < 1) || (index > array.length)) {
				throw new BACnetErrorException(
						BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "");
			}
			encodeReal(context, array[index - 1]);
		}
	}
	
	public float decodeReal(int context) throws CommException{
		decodeTag(4, context, 4);
		int ivalue = 0;
		for(int i = 3 ; i >= 0 ; i--) {
			ivalue |= (readByte() & 0xff) << (i * 8);
		}
		return Float.intBitsToFloat(ivalue);
	}
	
	public void encodeOctetString(int context, byte[] value, int length) throws CommException{
		encodeTag(6, context, length);
		// Octet strings longer than 1000 bytes take a bulk write, which bypasses the abort
		// conversion done in writeByte.
		if (length > 1000) {
			writeBytes_fast(value,0,length);
		}else {
			for (int i=0; i < length; i++) {
				writeByte(value[i]);
			}
		}
	}

	public void encodeOctetStringFromString(int context, String value) throws CommException{
		// "XX XX XX" with or without a trailing space
		int length = (value.length() + 1) / 3;
		encodeTag(6, context, length);
		
		for(int i = 0 ; i + 1 < value.length() ; i += 3) {
			byte b =(byte) ((Character.digit(value.charAt(i + 0), 16) << 4)
					+ Character.digit(value.charAt(i + 1), 16));
			writeByte(b);
		}
	}

	public void encodeOctetStringOpen(int context, int length) throws CommException {
		encodeTag(6, context, length);
	}

	public int decodeOctetStringOpen(int context) throws CommException {
		decodeTag(6, context, -1);
		return tagDataLength;
	}
	
	public byte[] decodeOctetString(int context) throws CommException{
		decodeTag(6, context, -1);
		byte value[] = new byte[tagDataLength];
		for (int i=0; i < tagDataLength; i++) {
			value[i] = (byte) (readByte() & 0xff);
		}
		return value;
	}

	public String decodeOctetStringIntoString(int context) throws CommException{
		decodeTag(6, context, -1);
		StringBuffer value = new StringBuffer(tagDataLength * 3);
		for (int i=0; i < tagDataLength; i++) {
			byte b = (byte) (readByte() & 0xff);
			value.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			value.append(Character.toUpperCase(Character.forDigit((b & 0xF), 16)));
			value.append(' ');
		}
		return value.toString();
	}
	
	public void encodeObjectId(int context, int value) throws CommException{
		encodeTag(12, context, 4);
		for(int i = 3 ; i >= 0 ; i--) {
			writeByte((byte) (value >> (i * 8)));
		}
	}
	
	public int decodeObjectId(int context) throws CommException{
		decodeTag(12, context, 4);
		int value = 0;
		for(int i = 3 ; i >= 0 ; i--) {
			value += (readByte() & 0xff) << (i * 8);
		}
		return value;
	}
	
	public void encodeDate(int context, byte[] value, int length) throws CommException{
		encodeTag(10, context, length);
		for (int i=0; i < length; i++) {
			writeByte(value[i]);
		}
	}
	
	public byte[] decodeDate(int context) throws CommException{
		decodeTag(10, context, -1);
		byte value[] = new byte[tagDataLength];
		for (int i=0; i < tagDataLength; i++) {
			value[i] = (byte) (readByte() & 0xff);
		}
		return value;
	}
	
	public void encodeTime(int context, byte[] value, int length) throws CommException{
		encodeTag(11, context, length);
		for (int i=0; i < length; i++) {
			writeByte(value[i]);
		}
	}
	
	public byte[] decodeTime(int context) throws CommException{
		decodeTag(11, context, -1);
		byte value[] = new byte[tagDataLength];
		for (int i=0; i < tagDataLength; i++) {
			value[i] = (byte) (readByte() & 0xff);
		}
		return value;
	}
	
	public CJTimeStamp decodeDateTime(int context) throws CommException{
		if(context != -1) decodeOpen(context);
		
		byte pbuff[];
		pbuff = decodeDate(-1);
		
		byte tbuff[];
		tbuff = decodeTime(-1);
		CJTimeStamp timestamp = new CJTimeStamp();
		timestamp.fromASN(pbuff, tbuff);
		
		if(context !=  -1) decodeClose(context);
		
		return timestamp;
	}
	
	public void encodeDateTime(int context, CJTimeStamp ts) throws CommException{
		if(context !=  -1) encodeOpen(context);
		
		byte[] byteDate = ts.getDateAsASN();
		encodeDate(-1, byteDate, byteDate.length);
		
		byte[] byteTime = ts.getTimeAsASN();
		encodeTime(-1, byteTime, byteTime.length);
		
		if(context !=  -1) encodeClose(context);
	}
	
	public void encodeNull(int context) throws CommException{
		encodeTag(0, context, 0);
	}
	
	public void decodeNull(int context) throws CommException{
		decodeTag(0, context, 0);
	}
	
	public void encodeError(int context, int reason) throws CommException{
    	encodeOpen(context);
    	// reason holds two 16-bit codes, the class in the high half and the code in the low half,
    	// and decodeError rebuilds it the same way.
    	encodeEnumerated(-1, ((reason >> 16) & 0xFFFF));
    	encodeEnumerated(-1, (reason & 0xFFFF));
    	encodeClose(context);
	}

	public int decodeError(int context) throws CommException{
    	int reason;
    	
    	decodeOpen(context);
    	
    	reason = decodeEnumerated(-1) << 16;
    	reason += decodeEnumerated(-1);
    	
    	decodeClose(context);
		return reason;
	}
	
    public void encodeAny(int context, BACnetAnyType type) throws CommException {
		encodeAnyFromString(context, type.getValue(), type.getDatatype());
	}
	
	/**
	 * Encode the string value as the requested data type (tagType). The
	 * data type is the BACnet data type as defined in the BACnet spec.
	 * Note that this UCP 'hack' can only encode primitive data types.
	 * It does not allow the user to encode constructed data types.
	 * 
	 * @param context
	 * @param value the String that will be encoded as the data type.
	 * @param tagType the BACnetDatatype.  
	 * @throws CommException
	 */
	public void encodeAnyFromString(int context, String value, int tagType) throws CommException {
		encodeOpen(context);
		switch(tagType) {
		case BACnet.DATATYPE_NULL:
			encodeNull(-1);
			break;
		case BACnet.DATATYPE_BOOL:
			// Integer and Float parsing throws NumberFormatException on bad text. A date or time
			// that fails to parse writes nothing but still gets the close marker.
			encodeBoolean(-1, new Boolean(value).booleanValue());
			break;
		case BACnet.DATATYPE_UNS:
			encodeUnsigned(-1, (new Integer(value)).intValue());
			break;
		case BACnet.DATATYPE_INT:
			encodeInteger(-1, (new Integer(value)).intValue());
			break;
		case BACnet.DATATYPE_REAL:
			encodeReal(-1, (new Float(value)).floatValue());
			break;
		case BACnet.DATATYPE_DOUBLE:
		    encodeDouble(-1,Double.parseDouble(value));
		    break;
		case BACnet.DATATYPE_OCTSTR:
			encodeOctetStringFromString(-1, value);
			break;
		case BACnet.DATATYPE_CHRSTR:
			encodeCharacterString(-1, value, (byte) BACnet.ANSI_X34);
			break;
		case BACnet.DATATYPE_BITSTR:
			encodeBitStringFromString(-1, value);
			break;
		case BACnet.DATATYPE_ENUM:
			encodeEnumerated(-1, (new Integer(value)).intValue());
			break;
		case BACnet.DATATYPE_DATE:
			CJDateContent dc;
            try {
                dc = new CJDateContent();
                dc.parse(value);
	            encodeDate(-1, dc.toASN(), 4);
	        } catch (CJDataValueException e) {
                e.printStackTrace();
            }
			break;
		case BACnet.DATATYPE_TIME:
			CJTimeContent tc;
            try {
                tc = new CJTimeContent();
                tc.parse(value);
	            encodeTime(-1, tc.toASN(), 4);
	        } catch (CJDataValueException e) {
                e.printStackTrace();
            }
			break;
		case BACnet.DATATYPE_OBJID:
			encodeObjectId(-1, BACnet.stringToInt(value));
			break;
		default:
			BACnetClientException ex = new BACnetClientException(
					BACnetClientException.ClientReason.CLIENT_WRONG_DATA_TYPE,"Data type must be primitive to decode from string.");
			throw ex;
		}
		encodeClose(context);
	}

    public BACnetAnyType decodeAny(int context) throws CommException {
		BACnetAnyType type = new BACnetAnyType();
		StringBuffer sb = new StringBuffer();
	    
	    decodeOpen(context);
	    boolean isClosed = false;
	    // With a context, values are read until the matching close marker and are joined with ';'.
	    // With -1 only one value is read.
	    do {
	    	peekTag();
			type.setDatatype(tagType);
			type.setNull(tagType == BACnet.DATATYPE_NULL);
			
			switch( tagType ) {
		    	case BACnet.DATATYPE_NULL:
		    		sb.append("NULL");
		    		decodeNull(-1);
		    		break;
		    	case BACnet.DATATYPE_UNS:
		    		sb.append("" + decodeUnsigned(-1));
		    		break;
		    	case BACnet.DATATYPE_INT:
		    		sb.append("" + decodeInteger(-1));
		    		break;
		    	case BACnet.DATATYPE_REAL:
		    		sb.append("" + decodeReal(-1));
					break;
		    	case BACnet.DATATYPE_DOUBLE:
		    		sb.append("" + decodeDouble(-1));
					break;
				case BACnet.DATATYPE_ENUM:
		    		sb.append("" + decodeEnumerated(-1));
					break;
		    	case BACnet.DATATYPE_OCTSTR:
		    		sb.append( "" + decodeOctetStringIntoString(-1));
					break;
				case BACnet.DATATYPE_CHRSTR:
		    		sb.append(decodeCharacterString(-1));
					break;
				case BACnet.DATATYPE_BITSTR:
		    		sb.append(decodeBitStringIntoString(-1));
					break;
		    	case BACnet.DATATYPE_OBJID:
		    		sb.append(BACnet.intToDisplayString(decodeObjectId(-1)));
					break;
		    	case BACnet.DATATYPE_BOOL:
		    		sb.append("" + decodeBoolean(-1));
					break;
				case BACnet.DATATYPE_TIME:
					sb.append("" + BACnetDebug.tsByteArray( decodeTime(-1), -1));
					break;
				case BACnet.DATATYPE_DATE:
					sb.append("" + BACnetDebug.tsByteArray( decodeDate(-1), -1));
					break;
				// An immediate close marker is not consumed here, so the loop ends and decodeClose
				// consumes it.
				case BACnet.DATATYPE_CLOSE:
					if (!isClose(context)) {
						throw new BACnetRejectException(BACnetRejectException.REJECT_INVALID_TAG, "Tag parse error");
					}
		    		sb.append("<empty>");
					break;
		    	default:
		    		sb.append( ""+ tagContext + " ");
					sb.append( "???" );
					sb.append(" length=" + tagDataLength);
					skipEncoding();
					break;
			}
			isClosed = isClose(context);
			if (context != -1 && !isClosed) sb.append( ";");
	    } while(context != -1 && !isClosed);
	    
	    decodeClose(context);
	    type.setValue(sb.toString());
	    
	    return type;
	}

    /**
     * Decode the BACnetAnyType from the buffer read to where teh string value 
     * of the data item is returned. This method is used to support the UCP
     * interpretation of the ASN.1
     * 
     * @param context
     * @return the data value as a String.
     * @throws CommException
     */
	public String decodeAnyIntoString(int context) throws CommException{
		return decodeAny(context).getValueString();
	}

	/**
     * Decode the entire request in the given context, returning a semi-colon separated string for items. 
     * 
     * @param context
     * @return the semi-colon separated values
     * @throws CommException
     */
	public String decodeAnySequenceIntoString(int context) throws CommException{
		StringBuffer sb = new StringBuffer();
		decodeOpen(context);
		do{
			sb.append(decodeAnyIntoString(-1));
			if (context != -1 && !isClose(context)) sb.append( ";");
		}while(context != -1 && !isClose(context));
	    decodeClose(context);
	    return sb.toString();
	}
	
	/************************************************************************/
	
	
    // decode using double to support calculations
	public double decodeDouble(int context) throws CommException{
		decodeTag(5, context, 8);
		long lvalue = 0;
		for(int i = 7 ; i >= 0 ; i--) {
			lvalue |= (long)(readByte() & 0xff) << (i << 3);
		}
		return Double.longBitsToDouble(lvalue);
	}
	
	public void encodeDouble(int context, double value) throws CommException{
		encodeTag(5, context, 8);
		long lvalue = Double.doubleToLongBits(value);
		for(int i = 7 ; i >= 0 ; i--) {
			writeByte((byte) (lvalue >> (i << 3)));
		}
	}

    /**
     * Convert the given byte array to int containing the byte array value.
     * 
     * @param bytes array
     * @param signed true if the value can be a negative converted value.
     * @return the int containing the bytes value
     */
    public static int convertToInt(byte[] bytes, boolean signed) {
    	int value = 0;
    	int length = Math.min(bytes.length, 4);
    	int i = signed ? 0 : bytes.length - length;
    	if(signed){
    		// When signed, the first byte is sign-extended into the top of the result. Only the
    		// first 4 or 8 bytes are used, read big-endian, so longer arrays lose their low bytes.
    		byte b = bytes[i++];
    		value |= b << (--length << 3);
    	}
    	for( --length; length >= 0; --length) {
    		value |= (bytes[i++]& 0xFF)  << (length << 3);
    	}
    	return value;
    }    
    
    /**
     * Convert the given byte array to a long containing the value.
     * 
     * @param bytes
     * @param signed true if the value can be a negative converted value.
     * @return long containing the byte array value
     */
	public static long convertToLong(byte[] bytes, boolean signed) {
		long value = 0;
		int length = Math.min(bytes.length, 8);
		int i =0;
		if(signed){
    		long b = bytes[i++];
    		value |= b << (--length << 3);
    	}
		for( --length; length>=0; --length) {
			value |= (long)(bytes[i++]& 0xFF)  << ((long)length << (long)3);
		}
		return value;
	}
}
