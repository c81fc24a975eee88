package com.callazo.green.core.field;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.RefName;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreBitStringNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDbChoiceNode;
import com.callazo.green.core.data.CoreDoubleNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjIdNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreRealNode;
import com.callazo.green.core.data.CoreStringNode;
import com.callazo.green.core.data.CoreTimeNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class FileCoder extends Coder
{
    /**
     * Shared by the static URL helpers and the instance coders; its general, detail and verbose
     * flags gate every log call, so most messages cost nothing when tracing is off.
     */
    private static final CJTrace trace = new CJTrace(FileCoder.class);
    /**
     * The class declares no instance fields, so this one instance can serve every caller; because
     * the constructor is private, getCoder is the only way to reach it.
     */
    private static FileCoder theCoder = new FileCoder();
    
    /**
     * Used by getFieldURL, getFieldNormalizedURL and urlWithPriority. translateStringToUrl tests
     * for "bacnet:" and then drops 9 characters, which is the length of this prefix.
     */
    public static final String BACNET_URL_PREFIX = "bacnet://";

    public static FileCoder getCoder()
    {
        return theCoder;
    }

    private FileCoder()
    {
    }

    /**
     * Writes the value of the given node into a buffer. The method writes the
     * node's value only; the node's own pad and skip are left to the caller.
     * <P>
     * The given CoreNode may be one of many node types:
     * <br>
     * CoreBooleanNode
     * <br>
     * CoreUnsignedNode
     * <br>
     * CoreIntegerNode
     * <br>
     * CoreEnumeratedNode
     * <br>
     * CoreDbChoiceNode
     * <br>
     * CoreRealNode
     * <br>
     * CoreDoubleNode
     * <br>
     * CoreObjIdNode
     * <br>
     * CoreTimeNode
     * <br>
     * CoreStringNode
     * <br>
     * CoreBitStringNode
     * <br>
     * CoreOctetStringNode
     * <br>
     * or any structure node
     * 
     * @param node the CoreNode whose value is to be written.
     * @param buffer the Buffer to write the CoreNode's value to.
     * @param encoding the encoding to use for writting.
     * @throws CJException if a problem encountered while writting.
     * @see #readFile(CoreNode, Buffer, int, Encoding)
     */
    public void writeFile( CoreNode node, Buffer buffer, int size, Encoding encoding, String deviceId )
    throws CJException
    {
        // Resolved again on every call. A node whose findMyDevice throws CoreNotFoundException is
        // written big-endian. The charset word of CS and VCS strings, and the byte order of bit
        // strings and boolsets, do not follow this value.
        Buffer.Endian endian = null;
        try
        {
            endian = ((CoreHWDevice)node.findMyDevice()).getEndian();
        }
        catch( CoreNotFoundException e )
        {
            endian = Buffer.Endian.Big;
        }


        // Several branches ignore size. REAL-encoded values always write 4 bytes, doubles 8 and
        // object identifiers 4. The caller adds pad and skip after this returns, so the access
        // size must match those widths for later fields to stay aligned.
        switch( node.getBaseDataType() )
        {
            case 1:  // boolean
                // A "bit…" encoding is logged as an error and the branch breaks out without
                // writing, which leaves the write cursor where it was.
                if( encoding.toString().startsWith("bit") )
                {
                    if( trace.general )
                        trace.error("The 'bit' encoding was short lived and has been eliminated.  Please make the necessary changes to " + node);
                    encoding = Encoding.ENCODING_NORMAL;
                    break;
                }
                // Booleans in REAL encoding go out as IEEE float bits in 4 bytes. true becomes
                // 1.0f, which is 0x3F800000. An unset value becomes NaN, and readFile turns NaN
                // back into null.
                if( encoding == Encoding.ENCODING_REAL )
                {
                    float f;
                    if( node.getValueString() == null )
                        f = Float.NaN;
                    else
                        f = node.asBoolean().getValue() ? 1 : 0;
                    buffer.writeBytesFromLong( Float.floatToIntBits( f ), 4, endian );
                    break;
                }
                int val;
                // An unset value becomes -1, so all size bytes come out as 0xFF. readFile treats a
                // low byte of 0xFF as null when the node allows null.
                if (node.getValueString()==null)
                {
                  // If nothing set, we want to write full of 1's
                  val = -1;
                }
                else
                {
                  val = node.asBoolean().getValue() ? 1 : 0;
                }
                buffer.writeBytesFromLong( val, size, endian );
                break;

            case 2:  // bit string
            {
                // Bits are packed least significant first. Bit n goes into byte n/8 at position
                // n%8, so the string "101" gives bits[0] = 0x05. numBits() must fit in size*8 bits
                // for the index to stay inside the array.
                byte[] bits = new byte[size];
                if( ((CoreBitStringNode)node).getValue() == null )
                {
                    // An unset bit string writes a single zero byte, not size bytes.
                    buffer.writeBytesFromLong( 0, 1, endian );
                    break;
                }
                for( int bitno = 0; bitno < ((CoreBitStringNode)node).numBits(); ++bitno )
                {
                    boolean state = ((CoreBitStringNode)node).getBit(bitno);
                    if( state )
                        bits[ bitno / 8 ] |= 1 << (bitno % 8);
                }
                if( trace.detail )
                    trace.info("Encoding BITSTR node as " + dumpBytes(bits));

                // Bytes go out last index first. With size 2 and bits {0x05, 0x00} the buffer
                // receives 0x00 then 0x05. readFile fills its array in the same reversed order, so
                // the two sides agree.
                for( int lcv = bits.length; lcv > 0; --lcv )
                    buffer.writeByte( bits[lcv-1] );
                break;
            }

            case 3:  // unsigned
                // Same REAL form as for booleans: the unsigned value is converted to a float and
                // written as 4 bytes of IEEE bits, with NaN standing for unset.
                if( encoding == Encoding.ENCODING_REAL )
                {
                    float f;
                    if( node.getValueString() == null )
                        f = Float.NaN;
                    else
                        f = node.asUnsigned().getValue();
                    buffer.writeBytesFromLong( Float.floatToIntBits( f ), 4, endian );
                    break;
                }
                int intval;
                // As with booleans, -1 written over size bytes makes every byte 0xFF. readFile
                // sign-extends the bytes it reads and treats -1 as null.
                if (node.getValueString()==null)
                {
                  // If nothing set, we want to write full of 1's
                  intval = -1;
                }
                else
                {
                  intval = node.asUnsigned().getValue();
                }
                buffer.writeBytesFromLong(intval, size, endian );
                break;

            case 4:  // integer
            {
                long value;
                // A worked case of the sign-bit pattern: size 2 gives 1L<<15 = 0x8000 and size 1
                // gives 0x80. readFile compares the signed value it reads against signExtendBytes
                // of this same pattern.
                if (node.getValueString()==null)
                {
                  // If nothing set, write only the sign bit
                  value = (1L<<(size*8-1));
                }
                else
                {
                  value = node.asInteger().getValue();
                }
                buffer.writeBytesFromLong( value, size, endian );
                break;
            }
            case 9:  // enumerated
                // Enumerations have the same REAL form and the same all-ones unset value as
                // unsigned values. The enumeration's int value is what gets written.
                if( encoding == Encoding.ENCODING_REAL )
                {
                    float f;
                    if( node.getValueString() == null )
                       f = Float.NaN;
                    else
                       f = ((CoreEnumeratedNode)node).getValue();
                    buffer.writeBytesFromLong( Float.floatToIntBits( f ), 4, endian );
                    break;
                }
                int enumeratedInt;
                if (node.getValueString()==null)
                {
                   // If nothing set, we want to write full of 1's
                   enumeratedInt = -1;
                }
                else
                {
                  enumeratedInt = ((CoreEnumeratedNode)node).getValue();
                }
                buffer.writeBytesFromLong( enumeratedInt, size, endian );
                break;
            case 5:  // real
                // EMSFLT is a fixed-point value counted in sixteenths and written as a size-byte
                // integer. An unset node is encoded as -1.0, which is -16 on the wire, and it
                // reads back as -1.0 rather than null.
                if( encoding == Encoding.ENCODING_EMSFLT )
                {
                    float value;
                    if( node.getValueString() == null )
                       value = -1;
                    else
                    {
                      value = ((CoreRealNode)node).getValue();
                    }
                    // round to the nearest 1/16
                    long v = (long) ((value*16.0)+(value > 0 ? 0.5 : -0.5));

                    if ( trace.general )
                  	    trace.info("EMSFLT calculation: Value = " + value + " Value*16 = " + (value*16.0f) + " Value*16 with +-0.5 adj. = " + v);

                    // Worked example: 2.3 becomes 36.8 + 0.5 = 37.3, which truncates to 37, and
                    // readFile turns that back into 37/16 = 2.3125. The cast truncates toward
                    // zero, so adding ±0.5 first rounds halves away from zero; -2.3 gives -37.
                    buffer.writeBytesFromLong(v,size,endian);
                    break;
                }
                // Plain REAL: 4 bytes of float bits no matter what size is, with NaN when unset.
                // readFile maps NaN back to null.
                float f;
                if( node.getValueString() == null )
                   f = Float.NaN;
                else
                {
                  f = ((CoreRealNode)node).getValue();
                }
                buffer.writeBytesFromLong( Float.floatToIntBits( f ), 4, endian );
                break;
            case 6:  // double
                // Doubles always take 8 bytes of IEEE bits, with NaN standing for unset.
                double d;
                if (node.getValueString()==null)
                {
                   d = Double.NaN;
                }
                else
                {
                   d = ((CoreDoubleNode)node).getValue();
                }
                buffer.writeBytesFromLong( Double.doubleToLongBits( d ), 8, endian );
                break;
            case 7:  // octet string
                // Raw bytes are passed to the buffer with length size. An unset node passes an
                // empty array.
                byte bytes[];
                if( node.getValueString() == null )
                    bytes = new byte[0];
                else
                    bytes = ((CoreOctetStringNode)node).getValue();
                buffer.writeBytes( bytes, 0, size );
                break;
            case 8:  // character string
            {
                // determine character encoding
                String str = "";
                if( node.getValueString() != null )
                    str = node.getValueString();
                // This byte is a charset code. It goes into the CS and VCS headers, and
                // BACnet.mapEncoding turns it into the Java charset name used for getBytes.
                byte bacnetEncoding = findCharacterEncoding(deviceId, str);

                // transform URLs to appropriate internal format prior to downloading
                if(node.getNodeType() == 7)
                    str = translateUrlForDownload(node, str);
                
                // Deprecated encodings are mapped first by checkDeprecated: bitstr becomes emsstr
                // and mpx1vs becomes vcs. csurl and vcsurl become cs and vcs, and their header
                // charset code is forced to 0.
                if( encoding == Encoding.ENCODING_BITSTR || encoding == Encoding.ENCODING_MPXLVS )
                {
                    encoding = checkDeprecated(encoding);
                }
                else if( encoding == Encoding.ENCODING_VCSURL || encoding == Encoding.ENCODING_CSURL )
                {
                    encoding = checkDeprecated(encoding);
                    bacnetEncoding = 0;
                }
                // Only emsstr, cs and vcs produce output here. Any other encoding writes nothing
                // and raises no error, while readFile rejects the same encodings with a
                // CJException.
                if( encoding == Encoding.ENCODING_EMSSTR )
                {
                    // emsstr writes size bytes taken from the string encoded with the platform
                    // default charset, with no header at all.
                    buffer.writeBytes( str.getBytes(), 0, size );
                }
                else if( encoding == Encoding.ENCODING_CS )
                {
                    // CS layout is a 2-byte max, a 2-byte current length, a 2-byte charset code,
                    // then maxlen bytes, for 6 + maxlen = size in total. With size 20, maxlen is
                    // 14, and a 20-character string is recorded with current length 14. curlen
                    // counts characters, not encoded bytes.
                    int maxlen = size - 6;
                    int curlen = str.length();
                    if( curlen > maxlen )
                        curlen = maxlen;
                    buffer.writeBytesFromLong( maxlen, 2, endian );  //max
                    buffer.writeBytesFromLong( curlen, 2, endian );  //current
                    // The charset word is always written big-endian. readFile discards the first
                    // of these two bytes and takes the second as the code, so this ordering puts
                    // the code where the reader looks for it.
                    buffer.writeBytesFromLong( bacnetEncoding, 2, Buffer.Endian.Big );  //encoding

                    try
                    {
                        byte[] bytes2 = str.getBytes(BACnet.mapEncoding(bacnetEncoding));
                        buffer.writeBytes( bytes2, 0, maxlen );
                        if( trace.detail )
                        	trace.info("finished writing cs type");
                    }
                    catch( UnsupportedEncodingException uee )
                    {
                        // An unsupported charset becomes a BACnetException instead of an unchecked
                        // error.
                        throw new BACnetException( (short) 5, (short) 41 );
                    }
                }
                else if( encoding == Encoding.ENCODING_VCS )
                {
                    // VCS puts a 4-byte total size and a 2-byte element count of 4 in front of the
                    // CS header, making 12 header bytes. With size 32, maxlen is 20. readFile
                    // reads and discards both extra fields.
                    int maxlen = size - 12;
                    buffer.writeBytesFromLong( size, 4, endian );  //size
                    buffer.writeBytesFromLong( 4, 2, endian );  //number of elements
                    
                    int curlen = str.length();
                    if( curlen > maxlen )
                        curlen = maxlen;
                    buffer.writeBytesFromLong( maxlen, 2, endian );  //max
                    buffer.writeBytesFromLong( curlen, 2, endian );  //current
                    buffer.writeBytesFromLong(bacnetEncoding, 2, Buffer.Endian.Big  );  //encoding

                    try
                    {
                        byte[] bytes2 = str.getBytes(BACnet.mapEncoding(bacnetEncoding));
                        buffer.writeBytes( bytes2, 0, maxlen );
                        if( trace.detail )
                        	trace.info("finished writing vcs type");
                    }
                    catch( UnsupportedEncodingException uee )
                    {
                        throw new BACnetException( (short) 5, (short) 41 );
                    }
                }
                break;
            }
            case 10:  // date
                // An unset date writes a freshly constructed CJDateContent. EMSDATE writes a
                // 2-byte julian value; every other encoding writes the 4-byte ASN form.
                CJDateContent dc;
                if( node.getValueString() == null )
                   dc = new CJDateContent();
                else
                   dc = node.asCJDateContent().getValue();
                if( encoding == Encoding.ENCODING_EMSDATE )
                    buffer.writeBytesFromLong( dc.toJulian(), 2, endian );
                else
                    buffer.writeBytesFromArray( dc.toASN(), 4, endian );
                break;
            case 11:  // time
                CJTimeContent tc;
                if( node.getValueString() == null )
                   tc = new CJTimeContent();
                else
                   tc = ((CoreTimeNode)node).getValue();


                // EMSTIME and EMSTIMENULL produce a 2-byte value, and the julian form is computed
                // with a day of week of 0. All other encodings write the 4-byte ASN form.
                if( encoding == Encoding.ENCODING_EMSTIME || (encoding == Encoding.ENCODING_EMSTIMENULL && !tc.hasANYField()) )
                {
                    if ( trace.general )
					    trace.info("DAY OF WEEK is not known to calculate EMSTIME correctly. Day of Week set to 0. If we find an Exec6 microblock that does not handle this, we need to fix this code. ");
                    int dayOfWeek = 0;
                    buffer.writeBytesFromLong( tc.toJulian(dayOfWeek), 2, endian );
                }
                else if( encoding == Encoding.ENCODING_EMSTIMENULL && tc.hasANYField() )
                {
                    buffer.writeBytesFromLong( 0xffff, 2, endian );
                }
                else
                {
                    buffer.writeBytesFromArray( tc.toASN(), 4, endian );
                }
                break;
            case 12:  // object identifier
                // An unset object identifier goes out as -1, which is 0xFFFFFFFF over 4 bytes.
                int objidValue = -1;
                if (node.getValueString()!=null)
                    objidValue = ((CoreObjIdNode)node).getValue();
                buffer.writeBytesFromLong(objidValue, 4, endian);
                break;
            case 13:  // nothing to write, leave buffer cursor untouched
                break;
            case 0:  // structured
                // The inner switch has no default, so a structured node whose type matches no case
                // writes nothing and raises no error.
                switch( node.getNodeType() )
                {
                    case 63 :
                        {
                            // An unset value writes size zero bytes. Otherwise
                            // CJIO.stringToByteArray supplies the bytes, and readFile reverses
                            // this with CJIO.byteArrayToString.
                            String value = node.getValueString();
                            bytes = null;
                            if( value == null )
                                bytes = new byte[size];
                            else
                                bytes = CJIO.stringToByteArray( value );
                            buffer.writeBytes( bytes, 0, size );
                            break;
                        }
                    case 72 :  // BACnet object reference
                        {
                            // Always 4 bytes. The value is -1 when the reference does not resolve
                            // to a BACnet object, and readFile maps -1 back to null.
                            int value = getObjidFromRef( node );
                            buffer.writeBytesFromLong( value, 4, endian );
                            break;
                        }
                    case 500 :  // struct
                        // Children are written back to back in sorted order, and each is followed
                        // by its own pad and skip, added inside writeFileChildren.
                        writeFileChildren( node.getSortedChildren(), buffer, deviceId );
                        break;
                    case 505 :  // boolset
                        {
                            if( encoding == Encoding.ENCODING_MPXLFS )
                                encoding = checkDeprecated(encoding);
                            // Only children with these node types carry bits. Each child's access
                            // position is its bit number, and pos ends up holding the highest bit
                            // number seen.
                            short[] types = { 401, 321, 322, 323, 320 };

                            int pos = 0;
                            Iterator i = node.getChildrenByType(types).iterator();

                            // FIXED layout is one header byte followed by size-1 data bytes with
                            // bits numbered most significant first. The header holds the count of
                            // unused trailing bits: with size 3 and a highest bit of 10 it is 2*8
                            // - 11 = 5.
                            if( encoding == Encoding.ENCODING_FIXED )
                            {
                                byte[] tmparr = null;
                                if ( size > 1 )
                                    tmparr = new byte[size-1];
                                else
                                {
                                    if( trace.general )
                                    	trace.error("Size of this boolset is incorrect for 'fixed' encoding type. " + node);
                                    tmparr = new byte[size];
                                }
                                while( i.hasNext() )
                                {
                                    CoreNode child = (CoreNode)i.next();
                                    
                                    int bitNumber = child.getAccess().getPosition();
                                 
                                    boolean state = child.asBoolean().getValue();
                                    if( state )
                                    {
                                	    // Most-significant-first placement: bit 10 sets tmparr[1]
                                	    // |= 0x80 >> 2, which is 0x20. readFile's FIXED branch
                                	    // flips each byte back to least-significant-first order.
                                	    tmparr[bitNumber/8] |= 0x80 >> bitNumber%8;
                                    }
                                    
                                    // remember the highest bit used
                                    if( pos < bitNumber )
                                        pos = bitNumber;
                                }

                                if ( trace.verbose )
                                    trace.info("writing BOOLSET type fixed :" + dumpBytes(tmparr));

                                if ( tmparr == null )
                                    buffer.writeBytesFromLong(0,1,endian);
                                else
                                {
                                	buffer.writeBytesFromLong((size-1)*8 - (pos+1),1,endian);
                                    buffer.writeBytes( tmparr, 0, size-1 );
                                }
                                        
                            }
                            else
                            {
                                // The normal boolset form matches the bit string form: bits least
                                // significant first, bytes written last index first. With size 2,
                                // bit 9 sets b[1] = 0x02, and b[1] goes out before b[0].
                                byte[] b = new byte[size];
                                while( i.hasNext() )
                                {
                                    CoreNode child = (CoreNode)i.next();
                                    
                                    int bitNumber = child.getAccess().getPosition();
                                    
                                    boolean state = child.asBoolean().getValue();
                                    if( state )
                                    {
                                        b[ bitNumber / 8 ] |= 1 << (bitNumber % 8);
                                    }

                                    // remember the highest bit used
                                    if( pos < bitNumber )
                                        pos = bitNumber;
                                }

                                for( int lcv = b.length; lcv > 0; --lcv )  
                                    buffer.writeByte( b[lcv-1] );   
                            }
                            break;
                        }
                    case 502 :  // array
                        // SCHEDCAT fills the array's children from the schedule category before
                        // writing, then proceeds as VACS, so the type code in the header is that
                        // of VACS.
                        if( encoding == Encoding.ENCODING_SCHEDCAT )
                        {
                            generalScheduleStates( node );
                            encoding = Encoding.ENCODING_VACS;
                        }
                        List children = node.getSortedChildren();
                        int cur = children.size(); //current is based on actual children
                        
                        // The header is 4-byte size, 2-byte type code, 2-byte max and 2-byte
                        // current count, 10 bytes in all, followed by the children. The cursor
                        // then jumps to start + size. With size 50 and three 4-byte children, 22
                        // bytes are written and the rest of the 50 is skipped.
                        int start = buffer.getWriteCursor();
                        int type = encoding.intValue();
                        // -1 is the "missing" marker, so MAXLENGTH must be set. readFile also
                        // requires this max to equal the one read from the header.
                        int max = node.getIntAttribute( CoreNode.MAXLENGTH, -1 );
                        if( max == -1 )
                            throw new CJException( "'maximum-length' attribute is not specified for ARRAY " + node.getFullPath() );
                        
                        if( cur > max )
                            throw new CJException( "Too many members for ARRAY " + node.getFullPath() + ", current is " + cur + ", max is " + max);

                        // size should already have skip and pad subtracted
                        buffer.writeBytesFromLong( size, 4, endian );
                        buffer.writeBytesFromLong( type, 2, endian );
                        buffer.writeBytesFromLong( max, 2, endian );
                        buffer.writeBytesFromLong( cur, 2, endian );

                        writeFileChildren( children, buffer, deviceId );

                        buffer.setWriteCursor( start + size );
                        break;
                    case 503 :  // list
                        // The list header is the array header plus a 2-byte start and a 2-byte
                        // attribute word, both always 0, making 14 bytes. readFile rejects any
                        // non-zero value in either word.
                        children = node.getSortedChildren();
                        cur = children.size();
                        start = buffer.getWriteCursor();
                        type = encoding.intValue();
                        max = node.getIntAttribute( CoreNode.MAXLENGTH, -1 );
                        if( max == -1 )
                            throw new CJException( "'maximum-length' attribute is not specified for LIST " + node.getFullPath() );
                        
                        if( cur > max )
                            throw new CJException( "Too many members for LIST " + node.getFullPath() + ", current is " + cur + ", max is " + max);

                        buffer.writeBytesFromLong( size, 4, endian );
                        buffer.writeBytesFromLong( type, 2, endian );
                        buffer.writeBytesFromLong( max, 2, endian );
                        buffer.writeBytesFromLong( cur, 2, endian );
                        buffer.writeBytesFromLong( 0, 2, endian );  //start
                        buffer.writeBytesFromLong( 0, 2, endian );  //attributes

                        writeFileChildren( children, buffer, deviceId );

                        buffer.setWriteCursor( start + size );
                        break;
                    case 507 :  // database choice
                    {
                        // The discriminator comes from the node's choice value and is not written
                        // to the buffer. Only the child whose KEY attribute equals its decimal
                        // string is written, and then the cursor moves to start + size.
                        int choicestart = buffer.getWriteCursor();
                        int choice = ((CoreDbChoiceNode)node).getChoiceValue();
                
                        try
                        {
                            CoreNode selectedChild = node.getChildByAttribute( CoreNode.KEY, Integer.toString( choice ) );
                            List l = new ArrayList(1);
                            l.add( selectedChild );
                            writeFileChildren( l, buffer, deviceId );
                        }
                        catch( CoreNotFoundException e )
                        {
                            throw new CJException( "Invalid CHOICE descriminator value " + choice + " on " + node.getFullPath() );
                        }
                        buffer.setWriteCursor( choicestart + size );
                        break;
                    }
                    case 501 :  // field choice
                    {
                        // Only NORMAL encoding is accepted. One discriminator byte and one padding
                        // byte come before the selected child. An unset node uses -1, which is
                        // written as 0xFF, and the KEY lookup then searches for "-1".
                        if( encoding == Encoding.ENCODING_NORMAL )
                        {
                            int choicestart = buffer.getWriteCursor();
                            int choice = -1;
                            if ( node.getValueString()!= null )
                            {
                              choice = node.getIntAttribute(CoreNode.VALUE);
                            }
                            buffer.writeBytesFromLong( choice, 1, endian );
                            buffer.writeBytesFromLong( 0, 1, endian );  //padding
                            try
                            {
                                CoreNode selectedChild = node.getChildByAttribute( CoreNode.KEY, Integer.toString( choice ) );
                                List l = new ArrayList(1);
                                l.add( selectedChild );
                                writeFileChildren( l, buffer, deviceId );
                                buffer.setWriteCursor( choicestart + size );
                            }
                            catch( CoreNotFoundException e )
                            {
                                throw new CJException( "Invalid CHOICE descriminator value " + choice + " on " + node.getFullPath() );
                            }
                        }
                        else
                            throw new CJException( "Invalid encoding for " + node.getFullPath() );
                        break;
                    }
                }
                break;
            default :
                // Reached for any base data type outside 0–13.
                throw new CJException( "writeFile: can't handle node type for " + node );
        }
    }

    /**
     * Returns -1 unless the VALUE attribute points to a CoreBACnetObjectNode, in which case the
     * object identifier of that node is returned. Problems are logged, never thrown, so writeFile
     * always gets a value.
     */
    private int getObjidFromRef(CoreNode node)
    {
        int value = -1;
        try
        {
            if( node.hasAttribute(CoreNode.VALUE) )
            {
                CoreNode objNode = node.getCoreNodeAttribute(CoreNode.VALUE);
                if( objNode instanceof CoreBACnetObjectNode )
                {
                    CoreObjIdNode objidNode = ((CoreBACnetObjectNode)objNode).getObjectIdNode();
                    value = objidNode.getValue();
                    if( trace.verbose )
                        trace.info(node + " value \"" + node.getValueString() + "\" mapped to obj Id " + objidNode.getValueString() );
                }
                else
                    trace.error("BOBJREF " + node + " is not referencing a BACnet object, value is \"" + node.getValueString() + "\"");
            }
        }
        catch( CJException ex )
        {
            trace.error("BOBJREF " + node + " has bad target", ex);
        }

        return value;
    }

    public static String getFieldURL(CoreNode node, CoreNode target, boolean doThis) throws CJException, CoreNotFoundException {
                                               // Get parent device for node & target.
                                               CoreNode nodeDevice = node.findMyDevice();
                                               CoreNode targetDevice = target.findMyDevice();
                                               if(target.isInCategory(16640)) {
                                                 StringBuffer result = new StringBuffer(BACNET_URL_PREFIX);
                                                 if (nodeDevice.equals(targetDevice) && doThis) {
                                                   result.append("this");
                                                 } else {
                                                   result.append(targetDevice.getIntAttribute(CoreNode.INSTANCE_NUMBER));
                                                 }
                                                 result.append("/").append(target.getChild("object_identifier").getValueString());

                                                 if(node.hasChild("~access_priority")) {
                                                   result.append("/present_value");
                                                   String priorStr = node.getChild("~access_priority").getValueString();
                                                   if( !priorStr.equals("0")) {
                                                     result.append('@').append(priorStr);
                                                   }
                                                 }
                                                 
                                                 return result.toString();
                                               } else {
                                                 throw new CJException("getFieldURL : expression target " + target.getFullPath() + " is unsupported type");
                                               }
                                             }
    
      
    /** Determine the proper URL for a node.
     *
     * @param url Either a BACnet URL or an expression
     * @return resulting URL
     * @throws CJException if the expression cannot be turned into a URL
     */
    public static String getFieldNormalizedURL(CoreNode node, String url, boolean doThis ) throws CJException
    {
        // If the string actually is a BACnet URL, then return with priority added to the string if it exists
        if( url.startsWith(BACNET_URL_PREFIX) )
            return urlWithPriority(node, url);

        // Anything that is neither a BACnet URL nor an expression is returned unchanged.
        if( !url.startsWith("exp:") )
            return url;

        // "exp:" is 4 characters long, so "exp:/a/b" leaves "/a/b". This is resolved relative to
        // node, and getFieldURL turns the resulting target into a BACnet URL.
        String expression = url.substring(4);
        CoreNode target = node.evalToNode(expression);


            String rval = getFieldURL( node, target, doThis );

            if( trace.detail )
                trace.info("getFieldNormalizedURL(): \"" + url + "\" turned into \"" + rval + "\"");

            return rval;
    }

    /**
     * Adds the node's priority only when the node has an ~access_priority child, the URL is more
     * than the bare prefix, it has no "@" already, and the priority is not "0".
     */
    private static String urlWithPriority(CoreNode node, String url)
    {
        if( node.hasChild("~access_priority") == false )
            return url;
        
        if( url.equals(BACNET_URL_PREFIX) )
            return url;

        // if there is an "@" in the URL, then we use that priority
        if( url.indexOf("@") != -1 )
            return url;

        // get the priority and get rid of it if it's 0
        String prior = node.getExpectedChild("~access_priority").getValueString();
        if( prior.equals("0") )
            return url;

        String[] parts = url.substring( BACNET_URL_PREFIX.length() ).split("/");
        int numParts = parts.length;
        if( url.endsWith("/") )
            ++numParts;
        
        if( numParts == 2 )
            return url + "/@" + prior;
        else if( numParts == 3 )
            return url + "@" + prior;

        return url;
    }


    /**
     * Determines the URL to download for a network point.
     *
     * @param node
     *            the CoreNode that will at some point be written to the
     *            controller
     *            
     * @param url an expression or a BACnet URL
     */
    private String translateUrlForDownload(CoreNode node, String url)
    {
        // If normalization fails, the untranslated url is used, and the problem is logged both to
        // trace and to the session: at the equipment location when one is found, otherwise as
        // DOWNLOAD_INCOMPLETE.
        String result = url;
        try
        {
            result = getFieldNormalizedURL(node, url, true);
        }
        catch(CJException e)
        {
        	String errorMessage;
        	if ( node.hasAttribute(CoreNode.TOOLS_LOCKED) )
        		errorMessage = "Source tree reference to";
        	else
        		errorMessage = "Network point's address \"" + url + "\" at \"" + node.getFullPath() + 
                                                      "\" is invalid.  " + e.getMessage();
        	
            if( trace.general )
                trace.error("translateUrlForDownload() " + errorMessage);

            try
            {
                node.getSession().logInfoAtLocation( 4923, errorMessage, node.findMyEquipment().getDbid() );
            }
            catch( CoreNotFoundException e1 )
            {
                node.getSession().logError( ErrorNumber.DOWNLOAD_INCOMPLETE, errorMessage );
            }
        }

        // Undoes space escaping on both the translated and the untranslated result.
        // translateStringToUrl escapes trailing spaces on the way back in.
        return CJIO.unescapeSpacesInURL(result);
    }
    

	/**
	 * Writes a bunch of values to a buffer. Takes care of adding to the
	 * writeCursor of the buffer.
	 * 
	 * @param children
	 *            an array of CoreNodes to be written to the buffer.
	 * @param buffer
	 *            the Buffer to write the values to.
	 * @see #writeFile(CoreNode, Buffer, int, Encoding, String).
	 */
	private void writeFileChildren(List children, Buffer buffer, String deviceId )
			throws CJException {
		// writeFile itself advances the write cursor by the bytes it writes. This loop then adds
		// the child's pad and skip, so the child after it starts at the right offset.
		// readFileChildren mirrors this exactly.
		int cur = children.size();

		for (int i = 0; i < cur; i++) {
			CoreNode child = (CoreNode) children.get(i);
			AccessSpecifierImpl access = (AccessSpecifierImpl) child.getAccess();
			writeFile(child, buffer, access.getSize(), access.getEncodingAsEnum(), deviceId);
			buffer.setWriteCursor(buffer.getWriteCursor() + access.getPad() + access.getSkip());
		}
	}


    /**
     * Makes the array's children follow the allowed values of its schedule category. For each
     * allowed value, the child at the same index is reused, or the definition's only child is
     * cloned as a temp child with a unique reference name. The child's transient value is then set
     * to the allowed value's display name. Example: 3 allowed values and 1 existing child give one
     * reuse and two clones. Extra existing children are left as they are.
     */
    private void generalScheduleStates(CoreNode node) throws CJException
    {
        if( !node.getHasTempChildrenOnly() )
            throw new CJException( "generalScheduleStates requires temp children only" );

        String categoryText = node.getParent().getChild( RefName.SCHEDULE_CATEGORY ).getValueString();
        CoreNode categoryValues = node.evalToNode("#schedulecategories/" + categoryText + "/allowedvalues");
        List children = categoryValues.getSortedChildren();

        List existingChildren = node.getSortedChildren();

        int index = 0;
        for( Iterator iter = children.iterator(); iter.hasNext(); )
        {
            CoreNode child = (CoreNode)iter.next();
            CoreNode newChild = null;

            if( existingChildren.size() > index )
            {
                newChild = (CoreNode) existingChildren.get( index );
            }
            else
            {
                CoreNode def = node.getCoreNodeAttribute( CoreNode.DEFINITION );
                CoreNode absent = def.getOnlyChild();

                String cloneRefName = node.makeUniqueRefName( absent.getReferenceName() );
                newChild = absent.cloneWithTempNotification( node );
                newChild.setReferenceName( cloneRefName );
                newChild.getSession().doTemporaryDirtyDataNotification();
            }
            index++;

            ((CoreStringNode)newChild).setTransientValue( child.getDisplayName() );
        }
    }
    
    /**
     * A one-byte EMSFLT is read as unsigned and wider ones keep their sign. With test = -16 (byte
     * 0xF0) and size 1 the result is 240, which the caller divides by 16 to get 15.0; with size 2
     * the value -16 stays -16.
     */
    private static float getFloatFromLong( long test, int size )
    {
        if( size == 1 )
            return test & 0xff;
        else
    		return (float)test;
    }
    
        
    /**
     * Reads a block of data and applies it to the given CoreNode.
     * The buffer's readCursor must be positioned on the start of a data value,
     * not on padding. Before calling readFile(), check attributes 'skip' and
     * 'pad' to see if you need to adjust the cursor first.
     * This method handles giving chunks of their data to their child nodes.
     * This method takes care of adding to the readCursor of the given buffer.
     * <p>
     * There are several values for the encoding parameter.  They include:
     * <ul>
     * <li>"mpx1fs"
     * <li>"mpx1vs"
     * <li>"vacs"
     * <li>"vcs"
     * <li>"cs"
     * <li>"emstime"
     * <li>"mintime"
     * <li>"emsdate"
     * <li>"emsflt"
     * <li>"fixed"
     * <li>"n"
     * </ul>
     * 
     * @param node
     *            the CoreNode to write the value into.
     * @param buffer
     *            the Buffer to read the value from.
     * @param size
     *            the size of the block to read from.
     * @param encoding
     *            the encoding string to use for reading.
     * @throws CJException
     *             on error.
     * @see #writeFile(CoreNode, Buffer, int, Encoding, String).
     */
    public void readFile( CoreNode node, Buffer buffer, int size, Encoding encoding ) throws CJException
    {
        // All parsing runs inside this try block. CommException and any other exception are
        // rethrown as CJException. ZombieException is only logged, so the caller sees a normal
        // return with the node possibly partly updated.
        try
        {
            byte[] bytes;
            long longValue;
            int intValue;
            float realValue;

            Buffer.Endian endian = null;
            try
            {
                endian = ((CoreHWDevice) node.findMyDevice()).getEndian();

            }
            catch( CoreNotFoundException e )
            {
                endian = Buffer.Endian.Big;
            }

            // Each branch consumes exactly the bytes that the matching writeFile branch produced,
            // so the read cursor ends where the next value begins.
            switch( node.getBaseDataType() )
            {
                case 1 :  // boolean
                {
                    // As on the write side, a "bit…" encoding is logged and nothing is read.
                    if( encoding.toString().startsWith("bit") )
                    {
                        if( trace.general )
                            trace.error("The 'bit' encoding was short lived and has been eliminated.  Please make the necessary changes to " + node);
                        encoding = Encoding.ENCODING_NORMAL;
                        break;
                    }

                    if( encoding == Encoding.ENCODING_REAL )
                    {
                        // The 4 bytes are taken as float bits. NaN sets null. Any other value is
                        // truncated to int, so 0.5 becomes 0 and reads as false.
                        longValue = buffer.readUnsBytesIntoLong( 4, endian );
                        realValue = Float.intBitsToFloat( (int) longValue );
                        if( Float.isNaN(realValue) )
                            node.setTransientValueString( null );
                        else
                            node.asBoolean().setTransientValue((int)realValue == 0 ? false : true);
                        break;
                    }

                    // The node is set to null only when it allows null and the low byte is 0xFF.
                    // Otherwise any non-zero value is true: with size 2, 0x00FF is null and 0x0100
                    // is true.
                    intValue = (int) buffer.readUnsBytesIntoLong( size, endian );
                    if ( getIsAllowNull(node) && (intValue & 0xff) == 0xff )
                        node.setTransientValueString( null );
                    else
                        node.asBoolean().setTransientValue( intValue!=0 ? true : false);

                    break;
                }
                case 2 :  // bit string
                {
                    // All size bytes are read, last byte first, matching the reversed write loop
                    // in writeFile. Bit 0 is the lowest bit and is the first character of the string.
                    bytes = new byte[size];
                    for( int lcv = size; lcv > 0; --lcv )
                        bytes[lcv-1] = buffer.readByte();
                    StringBuffer myValue = new StringBuffer();
                    // The result always has size*8 characters, bit 0 first. With size 1 and byte
                    // 0x05 the string is "10100000".
                    for(int bitno = 0  ; bitno < size * 8 ; bitno++ )
                    {
                        if( (bytes[bitno / 8] & (0x01 << (bitno % 8))) != 0 )
                        {
                            myValue.append( "1" );
                        }
                        else
                        {
                            myValue.append( "0" );
                        }
                    }
                    ((CoreBitStringNode)node).setTransientValue( myValue.toString() );
                    break;
                }
                case 3 :  // unsigned
                    if( encoding == Encoding.ENCODING_REAL )
                    {
                        longValue = buffer.readUnsBytesIntoLong( 4, endian );
                        realValue = Float.intBitsToFloat( (int) longValue );
                        if( Float.isNaN(realValue) )
                            node.setTransientValueString( null );
                        else {
                            node.asUnsigned().setTransientValue((int)realValue);
                        }
                    }
                    else
                    {
                        // For example, with size 2, 0xFFFF sign-extends to -1 and becomes null
                        // when allowed, while 0x7FFF stays 32767. The int cast below turns 4-byte
                        // values above 0x7FFFFFFF negative.
                        longValue = buffer.readUnsBytesIntoLong( size, endian );

                        // all ones, once sign extended, means null
                        long checkNULL = Buffer.signExtendBytes(longValue, size);

                        
                        if ( getIsAllowNull(node) && checkNULL == -1 )
                        {
                          // this transiently sets the string to null
                          node.setTransientValueString(null);
                        }
                        else
                        {
                          	node.asUnsigned().setTransientValue((int)longValue);
                        }


                    }

                    break;
                case 4: {  // integer
                    // Read signed and compared against the same sign-bit-only pattern writeFile
                    // uses for unset. With size 2, 0x8000 reads as -32768, which equals
                    // signExtendBytes(0x8000, 2), so the node becomes null when allowed.
                    longValue = buffer.readSignedBytesIntoLong( size, endian );
                    if ( getIsAllowNull(node) &&
                            (longValue == Buffer.signExtendBytes(1L<<(size*8-1), size)) )
                    {
                      node.setTransientValueString(null);
                    }
                    else
                    {
                      node.asInteger().setTransientValue((int) longValue);
                    }
                    break;
                }
                case 9 :  // enumerated
                    if( encoding == Encoding.ENCODING_REAL )
                    {
                        longValue = buffer.readUnsBytesIntoLong( 4, endian );
                        realValue = Float.intBitsToFloat( (int) longValue );
                        if( Float.isNaN(realValue) )
                            node.setTransientValueString( null );
                        else
                            ((CoreEnumeratedNode)node).setTransientValue((int)realValue);
                    }
                    else
                    {
                        // bad bad bad - we could lose bits here.
                        // anyway if there IS an eumeration with the value equal
                        // to -2^n then we have big troubles anyway!
                    	intValue = (int) buffer.readUnsBytesIntoLong( size, endian );

                        // The null test is left to invalidIntValue with the field size, and it
                        // applies only when the node allows null.
                        if ( getIsAllowNull(node) && invalidIntValue(size, intValue) )
                        {
                          // this transiently sets the string to null
                          node.setTransientValueString(null);
                        }
                        else
                        {
                          ((CoreEnumeratedNode)node).setTransientValue(intValue);
                        }
	                }

                    break;
                case 5:  // real
                    if( encoding == Encoding.ENCODING_EMSFLT )
                    {
                        // Read signed over size bytes, then divided by 16, so 37 becomes 2.3125.
                        // getFloatFromLong makes one-byte values unsigned.
                        long test = buffer.readSignedBytesIntoLong( size, endian);
                        float myvalue = FileCoder.getFloatFromLong(test, size);
                        ((CoreRealNode)node).setTransientValue(myvalue/16);
                        break;
                    }
                    // Always 4 bytes of IEEE float bits, with NaN meaning null.
                    longValue = buffer.readUnsBytesIntoLong( 4, endian );
                    realValue = Float.intBitsToFloat( (int) longValue );
                 
                    if( Float.isNaN(realValue) )
                        node.setTransientValueString( null );
                    else
                        ((CoreRealNode)node).setTransientValue(realValue);
                    break;
                case 6 :  // double
                    // Always 8 bytes of IEEE double bits, with NaN meaning null.
                    double value = Double.longBitsToDouble( buffer.readUnsBytesIntoLong( 8, endian ) );
                    if ( Double.isNaN(value) )
                        node.setTransientValueString( null );
                    else
                        ((CoreDoubleNode)node).setTransientValue( value );
                    break;
                // Exactly size raw bytes are read into the octet string.
                case 7 :  // octet string
                    ((CoreOctetStringNode)node).setTransientValue(buffer.readBytes(size));
                    break;
                case 8 :  // character string
                {
                    String readVal = null;

                    // checkDeprecated turns csurl and vcsurl into cs and vcs. The URL translation
                    // after parsing depends on the encoding as given, so that value is kept here.
                    Encoding originalEncoding = encoding;  // we need to check for URL types around here
                    encoding = checkDeprecated(encoding);
                    if( encoding == Encoding.ENCODING_EMSSTR )
                    {
                        // When a zero byte is found, size takes its index, which is also the loop
                        // bound, so the scan ends at the first zero. For "AB\0C\0" with size 5,
                        // size becomes 2 and the string is "AB". All original size bytes have
                        // already been consumed from the buffer.
                        bytes = buffer.readBytes( size );

                        // cut the string off at the first null
                        for( int lcv = 0; lcv < size; ++lcv )
                            if( bytes[lcv] == 0 )
                                size = lcv;

                        // Node type 7 strings go through URL translation untrimmed; every other
                        // string has leading and trailing whitespace trimmed.
                        if(node.getNodeType() == 7)
                            readVal = translateStringToUrl(node, new String( bytes, 0, size ));
                        else
                            readVal = new String( bytes, 0, size ).trim();
                    }
                    else if( encoding == Encoding.ENCODING_CS )
                    {
                        // Reads the CS header that writeFile produces. The first byte of the
                        // charset word is discarded and the second is used as the code. mpxcurr
                        // bytes are decoded and the remaining mpxmax - mpxcurr bytes are skipped,
                        // so 6 + mpxmax bytes are consumed in total.
                        int mpxmax = (int) buffer.readUnsBytesIntoLong( 2, endian );
                        int mpxcurr = (int) buffer.readUnsBytesIntoLong( 2, endian );

                        buffer.readByte();  //remove junk padding
                        byte mpxset;
                        mpxset = buffer.readByte();

                        /* mpx current tells how many character are in this string.  They can be any character
                            which means we have to convert the characters to a string using the specified encoding */
                        readVal = readCharacterString( buffer, mpxset, mpxcurr );

                        // remove any extra bytes in the buffer
                        buffer.readBytes( mpxmax-mpxcurr );
                    }
                    else if( encoding == Encoding.ENCODING_VCS )
                    {
                        // The VCS total size and element count are read only to move past them;
                        // the value is overwritten and never checked.
                        intValue = (int) buffer.readUnsBytesIntoLong( 4, endian );  //get size
                        intValue = (int) buffer.readUnsBytesIntoLong( 2, endian );  //get number of elements
                        int mpxmax = (int) buffer.readUnsBytesIntoLong( 2, endian );
                        int mpxcurr = (int) buffer.readUnsBytesIntoLong( 2, endian );
                        buffer.readByte();  //remove junk padding
                        byte mpxset;
                        mpxset = buffer.readByte();

                        /* mpx current tells how many character are in this string.  They can be any character
                            which means we have to convert the characters to an string using the specified encoding */
                        readVal = readCharacterString( buffer, mpxset, mpxcurr );

                        // remove any extra bytes in the buffer
                        buffer.readBytes( mpxmax-mpxcurr );
                    }
                    else
                        throw new CJException( "Invalid encoding '" + encoding + "' for " + node.getFullPath() );

                    // convert URLs from internal to external format
                    if(originalEncoding == Encoding.ENCODING_CSURL || originalEncoding == Encoding.ENCODING_VCSURL)
                        readVal = translateStringToUrl(node, readVal);

                    node.setTransientValueString(readVal);

                    break;
                }
                case 10 :  // date
                    // 0x8000, 0xFFFF and 0 all mean null. Any other 2-byte value is a julian date.
                    if( encoding == Encoding.ENCODING_EMSDATE )
                    {
                        int mydate = (int) buffer.readUnsBytesIntoLong( 2, endian );
                        if ( mydate == 0x8000 || mydate == 0xffff )  //EMSDATE null set
                            node.setTransientValueString( null );
                        else {
                            if ( mydate == 0 ) {
                                node.setTransientValueString(null);
                            } else {
                                CJDateContent dc = new CJDateContent();
                                dc.fromJulian( mydate );
                                node.asCJDateContent().setTransientValue(dc);
                            }
                        }
                    }
                    else
                    {
                        // The 4-byte ASN form has no null check.
                        CJDateContent dc = new CJDateContent();
                        dc.fromASN( buffer.readUnsBytesIntoArray( 4, endian ) );
                        node.asCJDateContent().setTransientValue(dc);
                    }
                    break;
                case 11 :  // time
                    // MINTIME is read the same way as EMSTIME. For EMSTIMENULL, 0xFFFF leaves the
                    // CJTimeContent as newly constructed instead of setting null.
                    if( encoding == Encoding.ENCODING_EMSTIME || encoding == Encoding.ENCODING_MINTIME || encoding == Encoding.ENCODING_EMSTIMENULL )
                    {
                        int emstime = (int) buffer.readUnsBytesIntoLong( 2, endian );
                        CJTimeContent tc = new CJTimeContent();
                        if( encoding != Encoding.ENCODING_EMSTIMENULL || emstime != 0xffff )
                            tc.fromJulian( emstime );
                        ((CoreTimeNode)node).setTransientValue(tc);
                    }
                    else
                    {
                        CJTimeContent tc = new CJTimeContent();
                        tc.fromASN( buffer.readUnsBytesIntoArray( 4, endian ) );
                        ((CoreTimeNode)node).setTransientValue(tc);
                    }
                    break;
                // The 4 bytes are stored as-is, with no null check.
                case 12:  // object identifier
                    ((CoreObjIdNode)node).setTransientValue( (int) buffer.readUnsBytesIntoLong( 4, endian ) );
                    break;
                case 13:  // nothing to read, leave buffer cursor untouched
                    break;
                case 0:  // structured
                    switch( node.getNodeType() )
                    {
                        case 63:
                        {
                            // Exactly size bytes, converted to a string by CJIO.byteArrayToString.
                            bytes = buffer.readBytes( size );
                            node.setTransientValueString( CJIO.byteArrayToString( bytes ) );
                            break;
                        }
                        case 72:  // BACnet object reference
                        {
                            // 0xFFFFFFFF cast to int is -1, the unset marker writeFile uses. Any
                            // other value is mapped to an object node in this device.
                            int objid = (int) buffer.readUnsBytesIntoLong( 4, endian );
                            if( objid == -1 )
                                node.setTransientValueString( null );
                            else
                                setBACnetObjectRefVaue( node, objid );
                            break;
                        }
                        case 500:  // struct
                            readFileChildren( node.getSortedChildren(), buffer );
                            break;
                        case 502:  // array
                        {
                            // SCHEDCAT builds the children first and then validates against the
                            // VACS type code, as writeFile does.
                            if( encoding == Encoding.ENCODING_SCHEDCAT )
                            {
                                generalScheduleStates( node );
                                encoding = Encoding.ENCODING_VACS;
                            }
                            int type = encoding.intValue();

                            int start = buffer.getReadCursor();
                            List children = node.getSortedChildren();
                            int cur = children.size();
                            int max = node.getIntAttribute( CoreNode.MAXLENGTH, -1 );
                            // The header must match the database exactly in type code, size and
                            // max. size here is the access size, which writeFile stores as the
                            // header's size field.
                            int realsize = (int) buffer.readUnsBytesIntoLong( 4, endian );
                            int realtype = (int) buffer.readUnsBytesIntoLong( 2, endian );
                            int realmax = (int) buffer.readUnsBytesIntoLong( 2, endian );
                            int realcur = (int) buffer.readUnsBytesIntoLong( 2, endian );

                            if( realtype != type )
                                throw new CJException( "type mismatch on ARRAY " + node.getFullPath() + ", db type = " + type + ", field type = " + realtype );
                            if( realsize != size )
                                throw new CJException( "size mismatch on ARRAY " + node.getFullPath() + ", db size = " + size + ", field size = " + realsize );
                            if( realmax != max )
                                throw new CJException( "max mismatch on ARRAY " + node.getFullPath() + ", db max = " + max + ", field max = " + realmax );

                            // A count that differs from the database is handled in this order.
                            // More than max is an error. If the node is downloaded and not
                            // uploaded, its children are resized to match. If there are still more
                            // than the database holds, it is an error. Otherwise the database
                            // children are read as they are.
                            if( realcur != cur )
                            {
                                if( realcur > max )
                                    throw new CJException( "Field exceeds database limit: - LIST " + node.getFullPath() + ": db has " + cur + " children, field has" + realcur );
                                else if( node.getIsDownloaded() && node.getIsUploaded() == false )
                                    children = ensureChildrenSize( node, realcur );
                                else if( realcur > cur )
                                    throw new CJException( "Help! I can't handle new children yet! - LIST " + node.getFullPath() + ": db has " + cur + " children, field has" + realcur );
                            }

                            readFileChildren( children, buffer );
                            // The cursor is moved to start + size whatever the children consumed,
                            // matching the write side.
                            buffer.setReadCursor( start + size );
                            break;
                        }
                        case 503:  // list
                        {
                            // Same checks as for arrays, with no SCHEDCAT step; the extra start
                            // and attribute words must both be 0.
                            int type = encoding.intValue();

                            int start = buffer.getReadCursor();
                            List children = node.getSortedChildren();
                            int cur = children.size();
                            int max = node.getIntAttribute( CoreNode.MAXLENGTH, -1 );

                            int realsize = (int) buffer.readUnsBytesIntoLong( 4, endian );
                            int realtype = (int) buffer.readUnsBytesIntoLong( 2, endian );
                            int realmax = (int) buffer.readUnsBytesIntoLong( 2, endian );
                            int realcur = (int) buffer.readUnsBytesIntoLong( 2, endian );
                            int realstart = (int) buffer.readUnsBytesIntoLong( 2, endian );
                            int realattr = (int) buffer.readUnsBytesIntoLong( 2, endian );  // a short

                            if( realtype != type )
                                throw new CJException( "type mismatch on LIST " + node.getFullPath() + ", db type = " + type + ", field type = " + realtype );
                            if( realsize != size )
                                throw new CJException( "size mismatch on LIST " + node.getFullPath() + ", db size = " + size + ", field size = " + realsize );
                            if( realmax != max )
                                throw new CJException( "max mismatch on LIST " + node.getFullPath() + ", db max = " + max + ", field max = " + realmax );
                            if( realstart != 0 )
                                throw new CJException( "Help! I can't handle circular lists! - LIST " + node.getFullPath() + " has a non-zero 'start'" );
                            if( realattr != 0 )
                                throw new CJException( "Help! I can't handle weird lists! - LIST " + node.getFullPath() + " has a non-zero 'attributes' flags." );

                            if( realcur != cur )
                            {
                                if( realcur > max )
                                    throw new CJException( "Field exceeds database limit: - LIST " + node.getFullPath() + ": db has " + cur + " children, field has" + realcur );
                                else if( node.getIsDownloaded() && node.getIsUploaded() == false )
                                    children = ensureChildrenSize( node, realcur );
                                else if( realcur > cur )
                                    throw new CJException( "Help! I can't handle new children yet! - LIST " + node.getFullPath() + ": db has " + cur + " children, field has" + realcur );
                            }

                            readFileChildren( children, buffer );
                            buffer.setReadCursor( start + size );
                            break;
                        }
                        case 507:  // database choice
                        {
                            // As on the write side, the discriminator comes from the node and
                            // nothing is read for it. CJIO.numToString builds the KEY to match.
                            int start2 = buffer.getReadCursor();
                            int choice = ((CoreDbChoiceNode)node).getChoiceValue();
                    
                            try
                            {
                                CoreNode selectedChild = node.getChildByAttribute( CoreNode.KEY, CJIO.numToString(choice) );
                                List l = new ArrayList(1);
                                l.add( selectedChild );
                                readFileChildren( l, buffer );
                                buffer.setReadCursor( start2 + size );
                            }
                            catch( CoreNotFoundException e )
                            {
                                throw new CJException( "Invalid CHOICE descriminator value " + choice + " on " + node.getFullPath() );
                            }
                            break;
                        }
                        case 501:  // field choice
                             if( encoding == Encoding.ENCODING_NORMAL )
                            {
                                int start2 = buffer.getReadCursor();
                                // readByte returns a signed byte, so 0xFF gives -1. The node's
                                // value string is set to the discriminator, the padding byte is
                                // skipped, and the child with that KEY is read.
                                int choice = buffer.readByte();
                                node.setTransientValueString(Integer.toString(choice));
                                buffer.readByte();  //skip the padding
                                try
                                {
                                    CoreNode selectedChild = node.getChildByAttribute(CoreNode.KEY, Integer.toString(choice));
                                    List l = new ArrayList(1);
                                    l.add(selectedChild);
                                    readFileChildren(l, buffer);
                                    buffer.setReadCursor(start2 + size);
                                } catch (CoreNotFoundException e) {
                                    throw new CJException( "Invalid CHOICE descriminator value " + choice + " on " + node.getFullPath() );
                                }
                            } else {
                                 throw new CJException( "Invalid encoding '" + encoding + "' for " + node.getFullPath() );
                            }
                            break;
                        case 505:  // boolset
                            // After this step, b always holds bits least significant first, in the
                            // same order as the normal form, so the child loop below does not
                            // depend on the encoding.
                            if( encoding == Encoding.ENCODING_MPXLFS )
                                encoding = checkDeprecated(encoding);

                            byte[] b = null;

                            if( encoding == Encoding.ENCODING_FIXED )
                            {
                                // The header byte holding the unused-bit count is skipped without
                                // being checked. Each data byte is then flipped: 0x20 (i2 = 2)
                                // becomes 0x04, so bit 10, written as tmparr[1] = 0x20, is found
                                // here at b[1] & (1 << 2).
                                buffer.readByte();  //skip the padding
                                int arraysize = size-1;
                                byte tmpBits[] = buffer.readBytes( arraysize );

                                // fixed encoding stores the bits most significant first
                                b = new byte[arraysize];
                                for( int scan = 0; scan < b.length; ++scan )
                                {
                                    byte now = tmpBits[scan];
                                    for( int i2 = 0; i2 < 8; ++i2 )
                                    {
                                        byte mask = (byte) (0x80>>i2);
                                        if( (now & mask) == mask )
                                            b[scan] |= 1 << i2;
                                    }
                                }
                            }
                            else
                            {
                                // Normal form: bytes arrive last index first, matching the
                                // reversed write loop.
                                b = new byte[size];
                                for( int lcv = size; lcv > 0; --lcv )
                                    b[lcv-1] = buffer.readByte();
                            }

                            short[] types = { 401, 321, 322, 323, 320 };
                            for( Iterator iter = node.getChildrenByType(types).iterator(); iter.hasNext(); )
                            {
                                CoreNode child = (CoreNode)iter.next();
                                // Only children whose access type is BIT are updated. Each one
                                // also gets a timestamp in whole seconds from
                                // CJIO.currentTimeMillis.
                                AccessType type = child.getAccess().getTypeAsEnum();
                                if( type == AccessType.ACCESS_TYPE_BIT )
                                {
                                    int bitNumber = child.getAccess().getPosition();
                                    child.setTimestamp( (int)( CJIO.currentTimeMillis()/1000) );
                                    boolean mybool = false;
                                    
                                    mybool = (b[bitNumber/8] & (1<<(bitNumber%8))) != 0 ? true : false;

                                    child.asBoolean().setTransientValue(mybool);
                                }
                            }
                            break;
                        }
                    break;
                    // Reached for any base data type outside 0–13. Unmatched structured node types
                    // leave the inner switch without reading anything.
                    default :
                        throw new CJException( "readFile: can't handle node type " + node.getNodeType() + " Given node="+node);
            }
        }
        catch (CommException e)
        {
            String msg = "readFile: value was not made fresh due to a translation problem of the field data.  Node=" + node;
            if( trace.general )
                trace.error(msg, e);
            throw new CJException(msg, e);
        }
        catch( CoreDataSession.ZombieException zex )
        {
            // A zombie node is logged and nothing is rethrown, so the caller continues as if the
            // read succeeded.
            String msg = "readFile: Zombie occurred while processing " + node + ".  We are ignoring this error.";
            if( trace.general )
                trace.error(msg, zex);
        }
        catch( Exception ex )
        {
            // Any other failure, including exceptions already of type CJException, is wrapped in a
            // new CJException that names the node.
            String msg = "readFile: exception occurred while processing " + node;
            if( trace.general )
                trace.error(msg, ex);
            throw new CJException(msg, ex);
        }
    }
    
    /**
     * Formats objid with BACnet.intToString and looks it up in DeviceAndObjectCache under this
     * node's device id. On success the node holds the object's full path; if the object is not
     * found, the error is logged and the node is set to null.
     */
    private void setBACnetObjectRefVaue(CoreNode node, int objid)
    {
        String objId = BACnet.intToString(objid);
        try
        {
            CoreHWDevice device = (CoreHWDevice)node.findMyDevice();
            String devId = device.getDeviceId(false);
            CoreNode objNode = DeviceAndObjectCache.findObjectNode(node.getSession(), devId, objId);
            if( trace.verbose )
                trace.info(node + " obj ID " + objId + " mapped to obj node " + objNode );
            node.setTransientValueString(objNode.getFullPath());
        } 
        catch ( CoreNotFoundException e )
        {
            trace.error("Could not map objid " + objId + " to an object node in this device for " + node);
            node.setTransientValueString(null);
        }
    }

    /**
     * Brings the child count to size by deleting children from the end, or by appending
     * createNewChild results. Five children with size 3 lose the last two. The returned list is
     * the one readFile reads into.
     */
    private List ensureChildrenSize(CoreNode node, int size) throws CoreNotFoundException, CoreDatabaseException
    {
        List children = node.getSortedChildren();
        int childrenSize = children.size();
        if( childrenSize > size )
        {
            for( int numToDelete = childrenSize - size; numToDelete > 0; --numToDelete )
            {
                CoreNode child = (CoreNode)children.remove( children.size()-1 );
                child.delete();
            }
        }
        else if( childrenSize < size )
        {
            for( int numToAdd = size - childrenSize; numToAdd > 0; --numToAdd )
                children.add( node.createNewChild() );
        }
        
        return children;
    }


    private String translateStringToUrl(CoreNode node, String url)
    {
        // if it's not a bacnet url, it's either an expression (we hope) or regular url - escape it and return
        if (!url.startsWith("bacnet:"))
        {
            // When the node's current value starts with the incoming "exp:" string, the current
            // value is kept, because it is the longer of the two.
            if (url.startsWith("exp:"))
            {
                String oldValue = node.getValueString();
                if ( oldValue != null && oldValue.startsWith(url) )
                    url = oldValue;
            }
            return CJIO.escapeTrailingSpacesInURL(url);
        }

        String address = url.substring(9);  //get past bacnet://
        address = pickOffPriority(node, address);

        try
        {
            CoreHWDevice thisDeviceNode = (CoreHWDevice)node.findMyDevice();

            StringTokenizer tokens = new StringTokenizer(address, "/");

            // process the device portion of the url
            String device = tokens.nextToken();
            if( device.equals("this") )
				device = thisDeviceNode.getDeviceId(false);
            else {
            	//must be a remote device
            	Integer.parseInt(device);
            	// A remote device must parse as an int; a NumberFormatException here falls through
            	// to the catch and the URL is returned unchanged.
            	device = "8:"+device;
            }

            // process the object portion of the url
            CoreNode objectNode=null;
            String object = tokens.nextToken();
            objectNode = DeviceAndObjectCache.findObjectNode(node.getSession(), device, object);

            //try to get device for object to make sure it's not discovered only (not valid for use in url)
            CoreHWDevice objDevice = (CoreHWDevice)objectNode.findMyDevice();
            // Objects on discovered devices are refused by throwing CoreNotFoundException, which
            // the catch below turns into an untranslated result.
            if ( objDevice.isDiscovered() )
            	throw new CoreNotFoundException("Device "+device+" is discovered can not valid for use in URL");

            // process the property portion of the url
            String property = "";
            if (tokens.hasMoreTokens())
                property = tokens.nextToken();
            
            // Only an empty property or present_value (any case) is translated; other properties
            // return the original URL.
            if ( !property.equals("") && !property.equalsIgnoreCase("present_value") )
            {
            	if ( trace.general )
            		trace.info("Propery ("+property+") was not present_value so we don't translate this url: "+url);
            	return CJIO.escapeTrailingSpacesInURL(url);
            }
            
            // any remaining tokens are ignored

            // build the expression
            StringBuffer expression = new StringBuffer("exp:");
            expression.append(objectNode.getFullPath());

            return CJIO.escapeTrailingSpacesInURL(expression.toString());
        }
        catch( Exception e )
        {
        	String errorMessage = "address \"" + url + "\" does not map to a valid expression in this database. Url was not translated for node " + node.getFullPath() + ".  Details:" + e;
            if( trace.general )
                trace.info("Note: translateStringToUrl: " + errorMessage );
        }

        return CJIO.escapeTrailingSpacesInURL(url);
    }

    /**
     * Acts only when the node has an ~access_priority child; otherwise the URL is returned
     * untouched, including any "@". The priority is always written, defaulting to 0.
     * "5/obj/present_value@12" sets 12 and returns "5/obj/present_value". A non-numeric suffix
     * gives 0, and an "@" at index 0 is ignored.
     */
    private String pickOffPriority(CoreNode addrNode, String url)
    {
        // priority picking
        if( addrNode.hasChild("~access_priority") )
        {
            int atIndex = url.indexOf("@");
            int priority = 0;

            if( atIndex > 0 )  // there is an "@" with priority
            {
                try {
                    priority = Integer.parseInt(url.substring(atIndex + 1));
                } catch (NumberFormatException e) {
                    // urls are free form, so if no priority is valid, then 0 is fine
                }
                url = url.substring(0, atIndex);
            }

            // set the value on the node
            addrNode.getExpectedChild( "~access_priority" ).asUnsigned().setTransientValue(priority);
        }

        return url;
    }


    /**
     * Exactly length bytes are decoded with the Java charset mapped from the code. An unknown code
     * or an unsupported charset raises the same BACnetException that writeFile uses.
     */
    private String readCharacterString( Buffer buffer, byte encoding, int length ) throws CommException
    {
        String javaEncoding = BACnet.mapEncoding(encoding);
        if( javaEncoding == null )
        throw new BACnetException( (short) 5, (short) 41 );
        
        try
        {
            String decodeString = new String(buffer.readBytes(length), javaEncoding);
            return decodeString;
        }
        catch( UnsupportedEncodingException uee )
        {
            throw new BACnetException( (short) 5, (short) 41 );
        }

    }
    
	/**
	 * Reads in a bunch of values. Takes care of adding to the readCursor as it
	 * reads in data.
	 * 
	 * @param children
	 *            the array of CoreNodes to be read into.
	 * @param buffer
	 *            the Buffer to read values from.
	 * @see #readFile(CoreNode, Buffer, int, Encoding).
	 */
	private void readFileChildren(List children, Buffer buffer)
			throws CJException {
		// readFile advances the read cursor by what it consumes, and this loop then skips the
		// child's pad and skip. The layout must therefore match writeFileChildren child for child.
		int cur = children.size();

		for (int i = 0; i < cur; i++) {
			CoreNode child = (CoreNode) children.get(i);
			AccessSpecifierImpl access = (AccessSpecifierImpl) child.getAccess();

			readFile(child, buffer, access.getSize(), access
					.getEncodingAsEnum());

			buffer.setReadCursor(buffer.getReadCursor() + access.getPad() + access.getSkip());

		}
	}

    /**
     * Maps mpx1fs to fixed, mpx1vs to vcs, bitstr to emsstr, schedcat to vacs, csurl to cs and
     * vcsurl to vcs; any other encoding is returned unchanged. Only the first three are logged.
     */
    private static Encoding checkDeprecated(Encoding encoding)
    {
    	int intValue = encoding.intValue();

        switch( intValue )
        {
            case Encoding.ENCODING_MPXLFS_caseval :  // mpx1fs
                if( trace.general )
                    trace.info("NOTICE: 'mpx1fs' is deprecated, use 'fixed'");
                return Encoding.ENCODING_FIXED;
            case Encoding.ENCODING_MPXLVS_caseval :  // mpx1vs
                if( trace.general )
                    trace.info("NOTICE: 'mpx1vs' is deprecated, use 'vcs'");
                return Encoding.ENCODING_VCS;
            case Encoding.ENCODING_BITSTR_caseval :  // bitstr
                if( trace.general )
                    trace.error("NOTE: 'bitstr' has not been implemented.  Using 'emsstr'");
                return Encoding.ENCODING_EMSSTR;
            case Encoding.ENCODING_SCHEDCAT_caseval :
                return Encoding.ENCODING_VACS;
            case Encoding.ENCODING_CSURL_caseval :
                return Encoding.ENCODING_CS;
            case Encoding.ENCODING_VCSURL_caseval :
                return Encoding.ENCODING_VCS;
            default:
            	//do not check for unknowns
        }
        
        return encoding;
    }
    
    /**
     * Round-trips byte arrays through the boolset nodes at three fixed paths, once with normal
     * encoding and once with fixed. Each fixed array is one byte longer than its normal partner
     * because it carries the leading header byte. The session is closed in finally even when a
     * test throws.
     */
    public static void test3arrays()
	{
        byte[] arrays = {-1,-1,-1,-1,-1, -1,-1,-1,-1,-1, -1,-1,-1,-1,-1, -1,-1,-1,-1,-2};
        byte[] array2 = { 0,-1,-1,-1,-1, -1,-1,-1,-1,-1, -1,-1,-1,-1,-1, -1,-1,-1,-1,-1, -2}; // This is the same but with the pad byte
        byte[] onebyte = {-2};
        byte[] onebyte2 = { 0, -2 }; // this is one byte with the pad byte
        byte[] twobyte = {-2, -17};
        byte[] twobyte2 = { 0, -2,-17};
        CoreDataSession session = null;

        try
        {
            session = CoreDataSession.open();

            System.out.println("**************One Byte Test");
            testBoolSet(session, onebyte, "/boolset1", Encoding.fromString("n"), "Normal Test");
            testBoolSet(session, onebyte2, "/boolset1", Encoding.fromString("fixed"), "Fixed Test");

            System.out.println("***************Two Byte Test");
            testBoolSet(session, twobyte, "/boolset2", Encoding.fromString("n"), "Normal Test");
            testBoolSet(session, twobyte2, "/boolset2", Encoding.fromString("fixed"), "Fixed Test");
            System.out.println("***************20 byte test");
            testBoolSet(session, arrays, "/boolset", Encoding.fromString("n"), "Normal Test");
            testBoolSet(session, array2, "/boolset", Encoding.fromString("fixed"), "FIXED Test");
        }
        catch( CJException e )
        {
            System.out.println("Something bad happened. " + e);
        }
        finally {
            if( session != null )
                session.close();
        }
    }



    /**
     * Reads bytes into the node, writes the node back into a fresh buffer of the same length using
     * its access device id, and prints whether the output equals the input byte for byte.
     */
    static void testBoolSet(CoreDataSession session, byte[] bytes, String nodePath, Encoding encoding, String description) throws CJException
    {
        FileCoder myCoder = FileCoder.getCoder();

        System.out.println(description);

        CoreNode node = session.getExpectedNode(nodePath);

        System.out.println("Encoding: "+dumpBytes(bytes));
        Buffer buffer = new ASNBuffer(bytes);
        myCoder.readFile(node, buffer, bytes.length, encoding);

        System.out.println("Decoding: ");
        buffer = new ASNBuffer(bytes.length);
        myCoder.writeFile(node, buffer, bytes.length, encoding, node.getAccess().getDevice());



        byte[] testme = buffer.getData();

        if( equals(testme, bytes) )
            System.out.println("Worked.");
        else
            System.out.println("FAILED. "+dumpBytes(testme) + " != " + dumpBytes(bytes));
    }


    /**
     * Each byte is printed in unpadded lowercase hex followed by a space, so 0x05 prints as "5 ".
     * The whole string is prefixed with "byte: ".
     */
    static String dumpBytes(byte[] bytes)
    {
        StringBuffer sbuffer = new StringBuffer();
        for(int i=0;i<bytes.length;i++)
        {
            sbuffer.append(Integer.toHexString(bytes[i]&0xff) + " ");
        }
        return "byte: " +sbuffer.toString();
    }

    /**
     * Arrays of different length are unequal; otherwise the bytes are compared index by index.
     */
    static boolean equals(byte[] me, byte[] you)
    {
        if( me.length != you.length )
            return false;

        for(int i=0;i<me.length;i++)
        {
            if( me[i] != you[i] )
                return false;
        }
        return true;
    }
    

	/**
	 * Assembles 4 bytes starting at offsetval, least significant first, into a non-negative long:
	 * {0x01, 0x02, 0x03, 0x04} gives 0x04030201. offsetval + 4 must not exceed arr.length.
	 */
	public static long bytes2long(byte[] arr, int offsetval) {
		int i = 0;
		int len = 4;
		int cnt = 0;
		byte[] tmp = new byte[len];
		for (i = offsetval; i < offsetval + len; i++) {
			tmp[cnt] = arr[i];
			cnt++;
		}
		long accum = 0;
		i = 0;
		for (int shiftBy = 0; shiftBy < 32; shiftBy += 8) {
			accum |= ((long) (tmp[i] & 0xff)) << shiftBy;
			i++;
		}
		return accum;
	}
    
}
