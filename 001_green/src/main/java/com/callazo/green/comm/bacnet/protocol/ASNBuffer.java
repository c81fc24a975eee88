/*
 * Reads and writes BACnet tagged values in a byte buffer inherited from Buffer. Encoders build
 * each value as a tag header from encodeTag followed by big-endian content bytes. Decoders call
 * decodeTag, which parses the header at the read cursor through peekTag, checks it against the
 * expected type, context and length, and moves past it before the content is read. peekTag stores
 * its parse in the tag fields, which all decoders and the isOpen/isClose/getContext queries share,
 * so each decode relies on a fresh peek. A context of -1 selects an application tag and any other
 * value a context-specific tag, with constructed values bracketed by the open/close methods.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.io.UnsupportedEncodingException;

/**
 * Buffer for encoding and decoding BACnet ASN.1 tagged data.
 *
 */
public class ASNBuffer extends Buffer {
    private static final CJTrace trace = new CJTrace(ASNBuffer.class);

    //Maximum size of bytes in a BACnet apdu
    public static final int MAX_SIZE = 480;

    // tag types 100, 101 and 102 mark opening, closing and context tags
    private int tagType;
    /**
     * Context number of the last peeked tag, or -1 for an application tag; for context, open and
     * close tags it comes from the high nibble, or from the next byte when that nibble is 15.
     */
    private int tagContext;
    /**
     * Count of content bytes after the header; peekTag sets it to 0 for application booleans and
     * for opening and closing tags, so skipping these consumes only their header.
     */
    private int tagDataLength;
    /**
     * Count of header bytes of the last peeked tag: one for the first byte, plus one for an
     * extended context number, plus one or three for an extended length; decodeTag advances the
     * read cursor by this amount.
     */
    private int tagTagLength;
    /**
     * Value of an application boolean, which peekTag takes from the low bit of the tag byte
     * because such a tag carries no content.
     */
    private boolean tagBoolValue;


    public ASNBuffer(byte[] existingBuffer, int head, int tail) {
        super(existingBuffer, head, tail);
    }

    public ASNBuffer(byte[] existingBuffer) {
        super(existingBuffer);
    }

    public ASNBuffer(int initialSize) {
        super(initialSize);
    }

    /**
     * Each read or peek override turns a CommException from Buffer into a BACnetException with one
     * code, and the write overrides use another code, so tag parsing and all decoders, which go
     * through these methods, report buffer overruns as BACnet errors.
     */
    public byte peekByte() throws CommException {
        try {
            return super.peekByte();
        } catch(CommException ex){
            throw new BACnetException((short) 26117);
        }
    }

    public byte peekLocation(int offset) throws CommException {
        try {
            return super.peekLocation(offset);
        } catch(CommException ex){
            throw new BACnetException((short) 26117);
        }
    }

    public void writeByte(byte b) throws CommException {
        try {
            super.writeByte(b);
        } catch(CommException e) {
            throw new BACnetException((short) 25860);
        }
    }

    public byte readByte() throws CommException {
        try {
            return super.readByte();
        }catch (CommException e){
            throw new BACnetException((short) 26117);
        }
    }

    public void writeBytes(byte[] b, int offset, int length) throws CommException {
        try {
            super.writeBytes(b, offset, length);
        }catch (CommException e){
            throw new BACnetException((short) 25860);
        }
    }

    public void writeBytes(byte[] b, int offset, int length, byte padByte) throws CommException {
        try {
            super.writeBytes(b, offset, length, padByte);
        }catch (CommException e){
            throw new BACnetException((short) 25860);
        }
    }

    public byte[] readBytes(int numberOfBytes) throws BACnetException {
        try {
            return super.readBytes(numberOfBytes);
        }catch (CommException ce){
            throw new BACnetException((short) 26117);
        }
    }

    /**
     * Checks the peeked tag against the expected type, context and length before moving the read
     * cursor, so on any mismatch the cursor stays on the tag. When a context is given the tag must
     * be a context tag or exactly the requested type; -1 for context or length disables that
     * check.
     */
    private void decodeTag2(int type, int context, int length) throws CommException {
        peekTag();

        if ((context != -1) && (type != tagType) && (tagType != 102))
            throw new BACnetException((short) 26116, "Context was specified and tag type was not either the specified type" +
                    " or CONTEXT, Type of " + BACnetDebug.tsTagType(type) + " specified, found type " + BACnetDebug.tsTagType(tagType));

        if ((context == -1) && (type != tagType))
            throw new BACnetException((short) 26116, "Type of " + BACnetDebug.tsTagType(type) + " expected, found type " +
                    BACnetDebug.tsTagType(tagType));

        if ((context != -1) && (tagContext != context))
            throw new BACnetException((short) 26116, "Context of " + context + " expected, found context " + tagContext);

        if ((length != -1) && (tagDataLength != length))
            throw new BACnetException((short) 26116, "Data length of " + length + " expected, found length of " + tagDataLength);

        //let's move the read marker
        setReadCursor(getReadCursor() + tagTagLength);
    }

    /**
     * Consumes the tag header at the read cursor and checks it; -1 for type, context or length
     * means that field is not checked, and all three -1 accepts any tag. With a context, only the
     * tag class (context, open or close) and the context number are compared, not the type;
     * without one, the type must match. On a mismatch the cursor is moved back over the header
     * before throwing, so the caller can try another decoding of the same tag.
     */
    private void decodeTag(int type, int context, int length) throws CommException {
        peekTag();
        setReadCursor(getReadCursor() + tagTagLength);
        if ((type == -1) && (context == -1) && (length == -1)) {
            return;
        }

        if (((context != -1) && (((tagType != 102) && (tagType != 100) && (tagType != 101)) || (tagContext != context))) ||
                ((context == -1) && (type != -1) && (tagType != type)) ||
                ((length != -1) && (tagDataLength != length))) {
            setReadCursor(getReadCursor() - tagTagLength);

            throw new BACnetException((short) 26116);
        }
    }

    /**
     * Returns the context number of the next tag without consuming it, or -1 when the buffer is
     * empty or the next tag is an application tag.
     */
    public int getContext() throws CommException {
        if(isEmpty())
            return -1;

        peekTag();
        if ((tagType == 102) || (tagType == 101) || (tagType == 100))
            return tagContext;
        return -1;
    }

    /**
     * True when the next tag is a context tag or an opening tag with the given number, -1 matching
     * any number; closing tags never match.
     */
    public boolean isContext(int context) throws CommException {
        if(isEmpty())
            return false;

        peekTag();
        return ((tagType == 102) || (tagType == 100)) && ((tagContext == context) || (context == -1));
    }

    /**
     * Tests for a closing tag, -1 matching any context; decodeAnyIntoString and
     * decodeAnySequenceIntoString use it to find the end of a constructed value.
     */
    public boolean isClose(int context) throws CommException {
        if(isEmpty())
            return false;

        peekTag();
        return (tagType == 101) && ((context == -1) || (context == tagContext));
    }

    public boolean isOpen(int context) throws CommException {
        if(isEmpty())
            return false;

        peekTag();
        return (tagType == 100) && ((context == -1) || (context == tagContext));
    }

    /**
     * The type can be an application type or one of 100, 101 and 102; emptiness is checked through
     * getBufferSize here rather than isEmpty.
     */
    public boolean isTagType(byte type) throws CommException {
        if (getBufferSize() == 0)
            return false;
        peekTag();
        return (tagType == type);
    }

    /**
     * This getter and getTagDataLength return what the most recent peekTag or decode left, not a
     * fresh parse.
     */
    public int getTagType() {
        return tagType;
    }

    public int getTagDataLength() {
        return tagDataLength;
    }

    /**
     * The opening tag byte holds the context in the high nibble and 0x0E below it, e.g. context 3
     * gives 0x3E; context -1 writes nothing, so an unwrapped value can be encoded with the same
     * call pattern.
     */
    public void encodeOpen(int context) throws CommException {
        if (context != -1)
            writeByte((byte) ((context << 4) | 0x0E));
    }

    /**
     * Consumes an opening tag of the given context; does nothing for -1, matching encodeOpen.
     */
    public void decodeOpen(int context) throws CommException {
        if (context != -1)
            decodeTag(100, context, -1);
    }

    /**
     * The closing tag byte is context << 4 | 0x0F, e.g. 0x3F for context 3; context -1 writes
     * nothing.
     */
    public void encodeClose(int context) throws CommException {
        if (context != -1)
            writeByte((byte) ((context << 4) | 0x0F));
    }

    public void decodeClose(int context) throws CommException {
        if (context != -1)
            decodeTag(101, context, -1);
    }

    /**
     * Builds the tag header: the first byte holds the tag number in the high nibble, 0x08 for a
     * context tag, and the length or 5 in the low three bits, followed by an extra number byte
     * when the number exceeds 15 and extra length bytes when the length exceeds 4. For example,
     * unsigned (type 2) with length 2 gives 0x22, and context 1 with length 300 gives 0x1D, 0xFE,
     * 0x01, 0x2C.
     */
    private void encodeTag(int type, int context, int length) throws CommException {
        byte number, tag;
        int numberPostByte = 0;
        byte lengthPostByte = 0;
        int lengthPostWord = 0;

        if (context != -1) {
            number = (byte) context;
            tag = 0x08;
        } else {
            number = (byte) type;
            tag = 0x00;
        }

        if (number > 15) {
            numberPostByte = number;
            tag |= (15 << 4);
        } else {
            tag |= (number << 4);
        }

        // Lengths 5 to 253 fit in one extra byte; above that the byte 0xFE announces a two-byte
        // big-endian length, which is how peekTag reads 0xFE, while it rejects 0xFF.
        if (length > 4 + 249) {
            lengthPostByte = (byte) -2;
            lengthPostWord = length;
            tag |= 0x05;
        } else if (length > 4) {
            lengthPostByte = (byte) length;
            tag |= 0x05;
        } else
            tag |= length;

        writeByte(tag);

        // The extra bytes follow the first in the order number, length byte, length word, which is
        // the order peekTag reads them.
        if (numberPostByte != 0)
            writeByte((byte) numberPostByte);

        if (lengthPostByte != 0)
            writeByte(lengthPostByte);

        if (lengthPostWord != 0) {
            writeByte((byte) (lengthPostWord >> 8));
            writeByte((byte) lengthPostWord);
        }
    }

    /**
     * Parses the tag header at the read cursor without moving it and stores the result in the tag
     * fields. For example 0x3E gives an opening tag of context 3, 0x91 an application tag of type
     * 9 with one content byte, and 0x11 an application boolean that is true.
     */
    public void peekTag() throws CommException {
        if (isEmptyOrInvalid()) {
            throw new BACnetException((short) 26117);
        }
        tagTagLength = 1;
        byte firstTagByte = peekByte();
        // Bit 0x08 marks a context-class tag; its low three bits then give the length, or 5 for an
        // extended length, 6 for opening and 7 for closing.
        if ((firstTagByte & 0x08) != 0) {
            tagType = 102;
            tagContext = (firstTagByte & 0xF0) >> 4;
            // A nibble of 15 means the context number is in the next byte, which is why any length
            // byte is read after it, at tagTagLength.
            if (tagContext == 15) {
                tagContext = peekLocation(1);
                tagTagLength++;
            }
            tagDataLength = firstTagByte & 0x07;
            switch (tagDataLength) {
                case 5:
                    tagDataLength = (int) (peekLocation(tagTagLength) & 0xff);
                    tagTagLength++;
                    // 0xFF is rejected as a length byte, and 0xFE means the real length is in the
                    // next two bytes, high byte first.
                    if (tagDataLength == 0xFF) {
                        throw new BACnetException((short) 26116);
                    }
                    if (tagDataLength == 0xFE) {
                        tagDataLength = (((int) (peekLocation(tagTagLength) & 0xff)) << 8) +
                                ((int) (peekLocation(tagTagLength + 1) & 0xff));
                        tagTagLength += 2;
                    }
                    break;
                case 6:
                    tagType = 100;
                    tagDataLength = 0;
                    break;
                case 7:
                    tagType = 101;
                    tagDataLength = 0;
                    break;
            }
        } else {
            tagType = (firstTagByte & 0xF0) >> 4;
            tagContext = -1;
            // Application booleans keep their value in the tag's low bit and have no content.
            if (tagType == 1) {
                tagDataLength = 0;
                tagBoolValue = (firstTagByte & 0x01) != 0;
            } else {
                tagDataLength = firstTagByte & 0x07;
                if (tagDataLength == 5) {
                    tagDataLength = (int) (peekLocation(tagTagLength) & 0xff);
                    tagTagLength++;
                    if (tagDataLength == 0xFF) {
                        throw new BACnetException((short) 26116);
                    }
                    if (tagDataLength == 0xFE) {
                        tagDataLength = (((int) (peekLocation(tagTagLength) & 0xff)) << 8) +
                                ((int) (peekLocation(tagTagLength + 1) & 0xff));
                        tagTagLength += 2;
                    }
                }
            }
        }
        // When isOutOfBounds is true for the header-plus-content length (booleans count only the
        // header), tagType is reset to 0, so decodeTag's checks fail unless a null or any type is
        // expected.
        if (isOutOfBounds(tagTagLength + ((tagType == 1) ? 0 : tagDataLength)))
            tagType = 0;
    }

    /**
     * Consumes the next complete encoding: a primitive tag with its content, or an opening tag,
     * everything nested up to its matching closing tag, and that closing tag. The context is saved
     * locally because the recursive calls and peeks overwrite tagContext. Each of the two readByte
     * calls consumes one byte of the opening or closing tag header.
     */
    public void skipEncoding() throws CommException {
        int i;

        peekTag();

        if (tagType == 100) {
            int context = tagContext;
            readByte();
            peekTag();
            while ((tagType != 101) || (tagContext != context)) {
                skipEncoding();
                peekTag();
            }
            readByte();
        } else {
            // tagDataLength is 0 for application booleans, so only their header byte is read.
            for (i = 0; i < tagDataLength + tagTagLength; i++)
                readByte();
        }
    }

    /**
     * Skips the next encoding only when its context number equals context; an application tag has
     * context -1, so skipContext(-1) skips it.
     */
    public void skipContext(int context) throws CommException {
        peekTag();
        if (tagContext == context)
            skipEncoding();
    }

    /**
     * An address is the network number as an application unsigned followed by the MAC bytes as an
     * application octet string, wrapped in open/close tags unless context is -1; decodeAddress
     * reads the same sequence.
     */
    public void encodeAddress(int context, BACnetAddress addr) throws CommException {
        encodeOpen(context);
        encodeUnsigned(-1, addr.net);
        encodeOctetString(-1, addr.getMacAddress(), addr.getLen());
        encodeClose(context);
    }

    public BACnetAddress decodeAddress(int context) throws CommException {
        decodeOpen(context);
        int net = decodeUnsigned(-1);
        byte[] mac = decodeOctetString(-1);
        decodeClose(context);
        return new BACnetAddress(net, mac);
    }

    /**
     * A binding is a device object identifier followed by an unwrapped address, inside the given
     * context's open/close pair.
     */
    public void encodeAddressBinding(int context, BACnetAddressBinding bind) throws CommException {
        encodeOpen(context);
        encodeObjectId(-1, bind.devid);
        encodeAddress(-1, bind.address);
        encodeClose(context);
    }

    public BACnetAddressBinding decodeAddressBinding(int context) throws CommException {
        int devid;
        BACnetAddress address;
        decodeOpen(context);
        devid = decodeObjectId(-1);
        address = decodeAddress(-1);
        decodeClose(context);

        return new BACnetAddressBinding(devid, address);
    }

    /**
     * Input bit i is bit i%8, least significant first, of value[i/8], and it is written into the
     * most significant free position of the output byte, e.g. value[0] = 0x01 puts 0x80 into the
     * first data byte.
     */
    public void encodeBitString(int context, byte[] value, int numberOfBits) throws CommException {
        int i;
        byte tempChar = 0;

        // Content is one byte for the unused-bit count plus the data bytes. For 10 bits: (10+7)/8+1
        // = 3 bytes, unused count 8-2 = 6. When the bit count is a multiple of 8 the unused count
        // is 0.
        encodeTag(8, context, (numberOfBits + 7) / 8 + 1);
        writeByte((byte) ((8 - (numberOfBits % 8)) % 8));
        for (i = 0; i < numberOfBits; i++) {
            if ((value[i / 8] & (1 << (i % 8))) != 0)
                tempChar |= 0x80 >> (i % 8);

            // A byte is written after every eighth bit and after the last bit, so a partial final
            // byte leaves its unused low bits zero.
            if ((i % 8 == 7) || (i == numberOfBits - 1)) {
                writeByte(tempChar);
                tempChar = 0;
            }
        }
    }

    /**
     * Each character is one bit, first character first: 'T', '1' or the char with code 1 set it
     * and any other character clears it; "101" gives an unused count of 5 and the data byte 0xA0.
     */
    public void encodeBitStringFromString(int context, String value) throws CommException {
        int i;
        char c;
        byte tempChar = 0;
        int numberOfBits = value.length();

        encodeTag(8, context, (numberOfBits + 7) / 8 + 1);
        writeByte((byte) ((8 - (numberOfBits % 8)) % 8));
        for (i = 0; i < numberOfBits; i++) {
            c = value.charAt(i);
            if ((c == 'T') || (c == '1') || (c == (char) 1)) {
                tempChar |= 0x80 >> (i % 8);
            }

            if ((i % 8 == 7) || (i == numberOfBits - 1)) {
                writeByte(tempChar);
                tempChar = 0;
            }
        }
    }

    /**
     * The bit count is (content length - 1) * 8 minus the unused-bit count, e.g. length 3 with 6
     * unused gives 10 bits and a 2-byte result; a negative count is rejected, and so is any count
     * above 64. Output bit i goes into bit i%8 of value[i/8], the same layout encodeBitString
     * takes as input.
     */
    public byte[] decodeBitString(int context) throws CommException {
        int i;
        int numberOfBits;
        int size;
        byte tempChar;
        byte[] value;

        decodeTag(8, context, -1);
        numberOfBits = (tagDataLength - 1) * 8 - ((int) readByte() & 0xff);
        if (numberOfBits < 0)
            throw new BACnetException((short) 26116);
        if (numberOfBits > 64)
            throw new BACnetException((short) 26373);

        size = numberOfBits / 8;
        if (numberOfBits % 8 > 0)
            size++;
        value = new byte[size];
        // The first data byte is read in advance and the next one after every 8th bit that is not
        // the last, so exactly the bit string's data bytes are consumed.
        tempChar = (numberOfBits > 0) ? readByte() : 0;

        for (i = 0; i < numberOfBits; i++) {
            if ((tempChar & (0x80 >> (i % 8))) != 0)
                value[i / 8] |= 1 << (i % 8);

            if ((i % 8 == 7) && (i < numberOfBits - 1))
                tempChar = readByte();
        }

        return value;
    }

    /**
     * Same bit order as decodeBitString, but bit i lands in bit i of the long, so at most 64 bits
     * fit, which is why larger counts are rejected.
     */
    public long decodeBitStringAsLong(int context) throws CommException {
        int i;
        int numberOfBits;
        byte tempChar;
        long value = 0;

        decodeTag(8, context, -1);
        numberOfBits = (tagDataLength - 1) * 8 - ((int) readByte() & 0xff);
        if (numberOfBits > 64)
            throw new BACnetException((short) 26373);

        tempChar = (numberOfBits > 0) ? readByte() : 0;

        for (i = 0; i < numberOfBits; i++) {
            if ((tempChar & (0x80 >> (i % 8))) != 0)
                value |= (1L << i);

            if ((i % 8 == 7) && (i < numberOfBits - 1))
                tempChar = readByte();
        }

        return value;
    }

    /**
     * Produces one '0' or '1' per bit, first bit first, the format encodeBitStringFromString
     * accepts; a data byte is read at the start of every group of eight bits, and unlike the other
     * bit-string decoders there is no 64-bit limit.
     */
    public String decodeBitStringIntoString(int context) throws CommException {
        int i;
        int numberOfBits;
        byte tempChar;
        StringBuffer value;

        decodeTag(8, context, -1);
        numberOfBits = (tagDataLength - 1) * 8 - ((int) readByte() & 0xff);
        if (numberOfBits < 0)
            throw new BACnetException((short) 26116);
        value = new StringBuffer(numberOfBits);
        tempChar = 0;

        for (i = 0; i < numberOfBits; i++) {
            if (i % 8 == 0)
                tempChar = readByte();

            if ((tempChar & (0x80 >> (i % 8))) != 0)
                value.append('1');
            else
                value.append('0');
        }

        return value.toString();
    }

    /**
     * The content is one character-set byte followed by the string bytes in the Java charset that
     * BACnet.mapEncoding gives for it, so the tag length is the byte count plus one; an
     * unsupported charset is reported as a BACnetException.
     */
    public void encodeCharacterString(int context, String value, byte encoding) throws CommException {
        int length;
        byte[] bytes;
        try {
            bytes = value.getBytes(BACnet.mapEncoding(encoding));
            length = bytes.length;
            encodeTag(7, context, length + 1);
            writeByte(encoding);
            writeBytes(bytes, 0, length);
        } catch (UnsupportedEncodingException uee) {
            throw new BACnetException((short) 5, (short) 41);
        }
    }

    /**
     * The content must hold at least the character-set byte; the rest is decoded with the mapped
     * Java charset and cut at the first NUL character, so "AB" followed by a zero and padding
     * yields "AB".
     */
    public String decodeCharacterString(int context) throws CommException {
        int length;
        byte encoding;
        String decodeString;
        String javaEncoding;

        decodeTag(7, context, -1);
        length = tagDataLength;
        if (length < 1)
            throw new BACnetException((short) 26116);
        encoding = readByte();

        javaEncoding = BACnet.mapEncoding(encoding);
        if (javaEncoding == null)
            throw new BACnetException((short) 5, (short) 41);

        try {
            decodeString = new String(this.readBytes(length - 1), javaEncoding);
            for (int i = 0; i < decodeString.length(); i++)
                if (decodeString.charAt(i) == 0) {
                    decodeString = decodeString.substring(0,i);
                    break;
                }
            return decodeString;
        } catch (UnsupportedEncodingException uee) {
            throw new BACnetException((short) 5, (short) 41);
        }

    }

    /**
     * As an application tag the value travels in the tag's length bits (0x10 false, 0x11 true)
     * with no content; as a context tag it has length 1 and a content byte of 0 or 1.
     */
    public void encodeBoolean(int context, boolean value) throws CommException {
        if (context == -1)               // application datatype
            encodeTag(1, context, value ? 1 : 0);
        else {
            encodeTag(1, context, 1);
            writeByte((byte) (value ? 1 : 0));
        }
    }

    /**
     * Mirrors encodeBoolean: application booleans come from the value peekTag stored, context
     * booleans from the content byte, where any non-zero byte is true.
     */
    public boolean decodeBoolean(int context) throws CommException {
        decodeTag(1, context, -1);
        if (context == -1)         // true/false in tag
            return tagBoolValue;
        else
            return (readByte() != 0);
    }

    /**
     * Chooses a signed big-endian length of 1 to 4 bytes. A non-negative value gets an extra byte
     * when the next sign bit would be set, e.g. 200 (0xC8) is written as 00 C8. A negative value
     * starts at 4 bytes and drops one for each mask whose bits are all ones, the decimal constants
     * being the masks themselves, e.g. -1 gives FF and -200 gives FF 38.
     */
    public void encodeInteger(int context, int value) throws CommException {
        int length = 1;

        if (value >= 0) {
            if ((long) (value & 0xff800000) != 0L)
                length = 4;
            else if ((value & 0xff8000) != 0)
                length = 3;
            else if ((value & 0xff80) != 0)
                length = 2;
        } else {
            length = 4;
            if ((value & 0xff800000L) == 4286578688L)
                length--;
            if ((value & 0xff8000) == 16744448)
                length--;
            if ((value & 0xff80) == 65408)
                length--;
        }

        encodeTag(3, context, length);

        for (length--; length >= 0; length--) {
            writeByte((byte) (value >> (length * 8)));
        }
    }

    /**
     * The first content byte is sign-extended when its top bit is set and the rest are added
     * unsigned, e.g. FF 38: -1 shifted by 8 gives 0xFFFFFF00, and OR 0x38 gives -200.
     */
    public int decodeInteger(int context) throws CommException {
        int value = 0;
        int length;

        decodeTag(3, context, -1);
        length = tagDataLength;
        byte b = readByte();

        length--;
        if ((b & 0x80) == 0x80)
            value |= b << (length * 8);
        else
            value |= (((int) b) & 0xff) << (length * 8);

        for (length--; length >= 0; length--)
            value |= (((int) readByte()) & 0xff) << (length * 8);

        return value;
    }

    /**
     * Writes the fewest big-endian bytes, 1 to 4, that hold the value, e.g. 300 becomes tag 0x22
     * and bytes 01 2C; zero is a single 00 byte and a negative int takes 4 bytes.
     */
    public void encodeUnsigned(int context, int value) throws CommException {
        int length = 1;

        if ((long) (value & 0xff000000) != 0L)
            length = 4;
        else if ((value & 0xff0000) != 0)
            length = 3;
        else if ((value & 0xff00) != 0)
            length = 2;

        encodeTag(2, context, length);

        for (length--; length >= 0; length--) {
            writeByte((byte) (value >> (length * 8)));
        }
    }

    /**
     * Accumulates as many content bytes as the tag length gives, big-endian, into an int.
     */
    public int decodeUnsigned(int context) throws CommException {
        int value = 0;
        int length;

        decodeTag(2, context, -1);
        length = tagDataLength;

        for (length--; length >= 0; length--) {
            value |= (((int) readByte()) & 0xff) << (length * 8);
        }
        return value;
    }

    /**
     * Same length choice and byte order as encodeUnsigned, under application tag 9.
     */
    public void encodeEnumerated(int context, int value) throws CommException {
        int length = 1;

        if ((long) (value & 0xff000000) != 0L)
            length = 4;
        else if ((value & 0xff0000) != 0)
            length = 3;
        else if ((value & 0xff00) != 0)
            length = 2;

        encodeTag(9, context, length);
        for (length--; length >= 0; length--) {
            writeByte((byte) (value >> (length * 8)));
        }
    }

    public int decodeEnumerated(int context) throws CommException {
        int value = 0;
        int length;

        decodeTag(9, context, -1);
        length = tagDataLength;

        for (length--; length >= 0; length--) {
            value |= (((int) readByte()) & 0xff) << (length * 8);
        }

        return value;
    }

    /**
     * arrayIndex selects what is written: -1 writes every element as an enumerated, 0 writes the
     * element count as an unsigned, and 1 to value.length writes that single element, 1-based; any
     * other index throws.
     */
    public void encodeEnumeratedArrayFromByteArray(int context, byte[] value, int arrayIndex) throws CommException {
        int i;
        switch (arrayIndex) {
            case -1:
                for (i = 0; i < value.length; i++)
                    encodeEnumerated(context, value[i]);
                break;
            case 0:
                encodeUnsigned(context, value.length);
                break;
            default:
                if ((arrayIndex < 1) || (arrayIndex > value.length))
                    throw new BACnetException((short) 2, (short) 42);
                encodeEnumerated(context, value[arrayIndex - 1]);
        }
    }

    /**
     * Writes the IEEE 754 single-precision bits of the value, most significant byte first, under a
     * 4-byte tag; decodeReal requires that length.
     */
    public void encodeReal(int context, float value) throws CommException {
        encodeTag(4, context, 4);
        int ivalue = Float.floatToIntBits(value);
        for (int i = 3; i >= 0; i--)
            writeByte((byte) (ivalue >> (i * 8)));
    }

    /**
     * Same array-index rules as encodeEnumeratedArrayFromByteArray, with each element written as a
     * real.
     */
    public void encodeRealArray(int context, float[] value, int arrayIndex) throws CommException {
        int i;
        switch (arrayIndex) {
            case -1:
                for (i = 0; i < value.length; i++)
                    encodeReal(context, value[i]);
                break;
            case 0:
                encodeUnsigned(context, value.length);
                break;
            default:
                if ((arrayIndex < 1) || (arrayIndex > value.length))
                    throw new BACnetException((short) 2, (short) 42);
                encodeReal(context, value[arrayIndex - 1]);
        }
    }

    /**
     * Reassembles the four bytes big-endian and converts them back with Float.intBitsToFloat.
     */
    public float decodeReal(int context) throws CommException {
        decodeTag(4, context, 4);
        int ivalue = 0;
        for (int i = 3; i >= 0; i--) {
            ivalue |= (((int) readByte()) & 0xff) << (i * 8);
        }
        return Float.intBitsToFloat(ivalue);
    }


    /**
     * Only the first length bytes of value are written, so the array can be longer than the
     * string.
     */
    public void encodeOctetString(int context, byte[] value, int length) throws CommException {
        encodeTag(6, context, length);
        for (int i = 0; i < length; i++)
            writeByte(value[i]);
    }

    /**
     * The string is taken as hex pairs each followed by one separator character, e.g. "0A 1B "
     * gives 2 bytes; the separator after the last pair may be left out, and a lone trailing digit
     * is ignored.
     */
    public void encodeOctetStringFromString(int context, String value) throws CommException {
        // (length + 1) / 3 counts the pairs, e.g. "0A 1B 2C" (8 characters) gives 3.
        int length = (value.length() + 1) / 3;
        encodeTag(6, context, length);
        for (int i = 0; i + 1 < value.length(); i += 3)
            writeByte((byte) ((Character.digit(value.charAt(i), 16) << 4) + Character.digit(value.charAt(i + 1), 16)));
    }

    /**
     * Writes only the header; the caller must then write exactly length content bytes itself.
     */
    public void encodeOctetStringOpen(int context, int length) throws CommException {
        encodeTag(6, context, length);
    }

    /**
     * Consumes only the header and returns the content length, leaving the content at the read
     * cursor for the caller to read.
     */
    public int decodeOctetStringOpen(int context) throws CommException {
        decodeTag(6, context, -1);
        return (tagDataLength);
    }

    public byte[] decodeOctetString(int context) throws CommException {
        decodeTag(6, context, -1);
        byte[] value = new byte[tagDataLength];
        for (int i = 0; i < tagDataLength; i++) {
            value[i] = (byte) (readByte() & 0xff);
        }
        return value;
    }

    /**
     * Each byte becomes two uppercase hex digits and a space, e.g. 0x0A, 0x1B gives "0A 1B ", a
     * form encodeOctetStringFromString reads back.
     */
    public String decodeOctetStringIntoString(int context) throws CommException {
        byte tempChar;
        StringBuffer value;

        decodeTag(6, context, -1);
        value = new StringBuffer(tagDataLength * 3);

        for (int i = 0; i < tagDataLength; i++) {
            tempChar = (byte) (readByte() & 0xff);
            value.append(Character.toUpperCase(Character.forDigit((tempChar >> 4) & 0xf, 16)));

            value.append(Character.toUpperCase(Character.forDigit(tempChar & 0xf, 16)));
            value.append(' ');
        }

        return value.toString();
    }

    /**
     * The object identifier is written as four big-endian bytes under application tag 12;
     * decodeObjectId requires exactly that length.
     */
    public void encodeObjectId(int context, int value) throws CommException {
        int i;

        encodeTag(12, context, 4);

        for (i = 3; i >= 0; i--)
            writeByte((byte) (value >> (i * 8)));
    }

    public int decodeObjectId(int context) throws CommException {
        int value = 0;
        int i;

        decodeTag(12, context, 4);
        for (i = 3; i >= 0; i--)
            value += (((int) readByte()) & 0xff) << (i * 8);
        return (value);
    }

    /**
     * Date and time are passed through as raw bytes under tags 10 and 11, and their decoders
     * accept any length, so the byte layout is left to CJTimeStamp.
     */
    public void encodeDate(int context, byte[] value, int length) throws CommException {
        encodeTag(10, context, length);
        for (int i = 0; i < length; i++) {
            writeByte(value[i]);
        }
    }

    public byte[] decodeDate(int context) throws CommException {
        decodeTag(10, context, -1);
        byte[] value = new byte[tagDataLength];
        for (int i = 0; i < tagDataLength; i++) {
            value[i] = (byte) (readByte() & 0xff);
        }
        return value;
    }

    public void encodeTime(int context, byte[] value, int length) throws CommException {
        encodeTag(11, context, length);
        for (int i = 0; i < length; i++) {
            writeByte(value[i]);
        }
    }

    public byte[] decodeTime(int context) throws CommException {
        decodeTag(11, context, -1);
        byte[] value = new byte[tagDataLength];
        for (int i = 0; i < tagDataLength; i++) {
            value[i] = (byte) (readByte() & 0xff);
        }
        return value;
    }

    /**
     * Reads an application date then an application time and converts the pair with
     * CJTimeStamp.fromASN; with a context they must sit inside that context's opening and closing
     * tags, as encodeDateTime writes them.
     */
    public CJTimeStamp decodeDateTime(int context) throws CommException {
        byte[] byteDate;
        byte[] byteTime;

        if (context != -1)
            decodeOpen(context);

        byteDate = decodeDate(-1);
        byteTime = decodeTime(-1);

        CJTimeStamp ts = new CJTimeStamp();
        ts.fromASN(byteDate, byteTime);

        if (context != -1)
            decodeClose(context);

        return ts;
    }

    public void encodeDateTime(int context, CJTimeStamp ts) throws CommException {
        byte[] byteDate;
        byte[] byteTime;

        if (context != -1)
            encodeOpen(context);
        byteDate = ts.getDateAsASN();
        encodeDate(-1, byteDate, byteDate.length);
        byteTime = ts.getTimeAsASN();
        encodeTime(-1, byteTime, byteTime.length);
        if (context != -1)
            encodeClose(context);
    }

    /**
     * Null is a bare header with no content, the single byte 0x00 as an application tag;
     * decodeNull insists on length 0.
     */
    public void encodeNull(int context) throws CommException {
        encodeTag(0, context, 0);
    }

    public void decodeNull(int context) throws CommException {
        decodeTag(0, context, 0);
    }

    /**
     * Splits the 16-bit error into its high and low byte, written as two enumerateds inside the
     * context's open/close pair; e.g. 0x0205 gives enumerated 2 then 5, and decodeError rebuilds
     * (2 << 8) + 5.
     */
    public void encodeError(int context, short error) throws CommException {
        encodeOpen(context);
        encodeEnumerated(-1, (error >> 8) & 0xff);
        encodeEnumerated(-1, error & 0xff);
        encodeClose(context);
    }

    public short decodeError(int context) throws CommException {
        short error;
        decodeOpen(context);
        error = (short) (decodeEnumerated(-1) << 8);
        error += (short) decodeEnumerated(-1);
        decodeClose(context);
        return error;
    }

    /**
     * Parses value by the requested application type and writes it inside the context's open/close
     * tags; types other than 0, 1, 2, 4, 6, 7, 8 and 9 throw. Boolean.valueOf yields false for
     * anything but "true" ignoring case, Integer.valueOf and Float.valueOf throw
     * NumberFormatException on text they cannot parse, and character strings use character-set
     * byte 0.
     */
    public void encodeAnyFromString(int context, String value, int tagType) throws CommException {
        encodeOpen(context);
        switch (tagType) {
            case 0:
                encodeNull(-1);
                break;
            case 1:
                encodeBoolean(-1, Boolean.valueOf(value).booleanValue());
                break;
            case 2:
                encodeUnsigned(-1, Integer.valueOf(value).intValue());
                break;
            case 4:
                encodeReal(-1, Float.valueOf(value).floatValue());
                break;
            case 6:
                encodeOctetStringFromString(-1, value);
                break;
            case 7:
                encodeCharacterString(-1, value, (byte) 0);
                break;
            case 8:
                encodeBitStringFromString(-1, value);
                break;
            case 9:
                encodeEnumerated(-1, Integer.valueOf(value).intValue());
                break;
            default:
                throw new BACnetException((short) 26372);
        }
        encodeClose(context);
    }

    /**
     * Decodes one value of a type the caller names, with the given context, and renders it as
     * text; unlike decodeAnyIntoString it does not peek to find the type. For an unlisted type the
     * context and length printed are those left by the last peek, and the next encoding is then
     * skipped.
     */
    public String decodeSpecialAnyIntoString(int context, int specialType) throws CommException {
        StringBuffer sb = new StringBuffer();
        switch (specialType) {
            case 0:
                sb.append("NULL");
                decodeNull(context);
                break;
            case 1:
                sb.append("" + decodeBoolean(context));
                break;
            case 2:
                sb.append("" + decodeUnsigned(context));
                break;
            case 3:
                sb.append("" + decodeInteger(context));
                break;
            case 4:
                sb.append("" + decodeReal(context));
                break;
            case 6:
                sb.append("" + decodeOctetStringIntoString(context));
                break;
            case 7:
                sb.append(decodeCharacterString(context));
                break;
            case 8:
                sb.append(decodeBitStringIntoString(context));
                break;
            case 9:
                sb.append("" + decodeEnumerated(context));
                break;
            case 10:
                sb.append("" + BACnetDebug.tsByteArray(decodeDate(context), -1));
                break;
            case 11:
                sb.append("" + BACnetDebug.tsByteArray(decodeTime(context), -1));
                break;
            case 12:
                sb.append(BACnetDebug.tsObjid(decodeObjectId(context)));
                break;
            default:
                sb.append("" + tagContext + " ");
                sb.append("???");
                sb.append(" length=" + tagDataLength);
                skipEncoding();
                break;
        }

        return sb.toString();
    }

    /**
     * Peeks each tag and decodes it by its own application type. With context -1 the loop ends
     * after one value; otherwise it consumes the opening tag, decodes values until the matching
     * closing tag, then consumes that. Tags that are not listed application types, including
     * nested context and opening tags, are shown as context, "???" and length and then skipped
     * whole with skipEncoding.
     */
    public String decodeAnyIntoString(int context) throws CommException {
        StringBuffer sb = new StringBuffer();
        decodeOpen(context);
        do {
            peekTag();
            switch (tagType) {
                case 0:
                    sb.append("NULL");
                    decodeNull(-1);
                    break;
                case 1:
                    sb.append("" + decodeBoolean(-1));
                    break;
                case 2:
                    sb.append("" + decodeUnsigned(-1));
                    break;
                case 3:
                    sb.append("" + decodeInteger(-1));
                    break;
                case 4:
                    sb.append("" + decodeReal(-1));
                    break;
                case 6:
                    sb.append("" + decodeOctetStringIntoString(-1));
                    break;
                case 7:
                    sb.append(decodeCharacterString(-1));
                    break;
                case 8:
                    sb.append(decodeBitStringIntoString(-1));
                    break;
                case 9:
                    sb.append("" + decodeEnumerated(-1));
                    break;
                case 10:
                    sb.append("" + BACnetDebug.tsByteArray(decodeDate(-1), -1));
                    break;
                case 11:
                    sb.append("" + BACnetDebug.tsByteArray(decodeTime(-1), -1));
                    break;
                case 12:
                    sb.append(BACnetDebug.tsObjid(decodeObjectId(-1)));
                    break;
                default:
                    sb.append("" + tagContext + " ");
                    sb.append("???");
                    sb.append(" length=" + tagDataLength);
                    skipEncoding();
                    break;
            }
            // The separator is added only when another value follows, so the result has no
            // trailing ';'.
            if ((context != -1) && !isClose(context))
                sb.append(";");
        } while ((context != -1) && !isClose(context));
        decodeClose(context);
        return sb.toString();
    }


    /**
     * Each element is one value read by decodeAnyIntoString(-1), a single application tag, and
     * elements are joined by ';' until the closing tag of context; with context -1 only one
     * element is read.
     */
    public String decodeAnySequenceIntoString(int context) throws CommException {
        StringBuffer sb = new StringBuffer();
        decodeOpen(context);
        do {
            sb.append(decodeAnyIntoString(-1));
            if ((context != -1) && !isClose(context))
                sb.append(";");
        } while ((context != -1) && !isClose(context));
        decodeClose(context);
        return sb.toString();
    }
}
