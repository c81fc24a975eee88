package com.callazo.green.comm.ccn;

/**
 * CcnDataType represents the data type of a ccn data point.  It is a wrapper class for data type and detail
 * and provides additional methods.
 *
 */

public class CcnDataType 
{
    /** Discrete data type. */
    private byte type;   
    
    /**
     * The number of bytes or significant bits in a particular data type. 
     * In the case of the Float data type, the detail byte is divided into
     * two 4 bit numbers providing Precision and Magnitude.
     */
    private byte detail;

    public static final byte BIT_FLAGS = 0x50;
    public static final byte UNSIGNED_CHAR = 0x51;
    public static final byte UNSIGNED_INT = 0x52;
    public static final byte BEST_FLOAT = 0x53;
    public static final byte IEEE_FLOAT = 0x54;
    public static final byte SIGNED_CHAR = 0x55;
    public static final byte SIGNED_INT = 0x56;
    public static final byte TIME_2BYTE = 0x57;
    public static final byte CHARSTRING = 0x58;
    public static final byte BCD_CHARSTRING = 0x59;
    public static final byte CHARSTRING_8 = 0x60;
    public static final byte TIME_4BYTE = 0x61;
    public static final byte ENUM_STRING = 0x69;
    
	/**
	 * Constructor.
	 *
	 */
    public CcnDataType( byte rawtype, byte detail )
    {
        // Raw types are reduced to one common type here, so every other method switches only on
        // the named constants.
        type = getEquivalentType( rawtype );

        this.detail = detail;
    }

    /**
     * When enumString is false, type and detail stay 0; 0 matches none of the constants, so
     * getSize returns 0.
     */
    public CcnDataType( boolean enumString, byte detail )
    {
        if( enumString )
        {
            type = ENUM_STRING;
            this.detail = detail;
        }
    }      
    
	/**
	 * Get the discrete data type identifier.
	 *
	 * @return the data type as a byte. 
	 */
    public byte getType()
    {
        return type;
    }
    
	/**
	 * Get the number of bytes associated with this data type. 
	 *
	 * @return the number of bytes (bits for bit flags) associated with this data value. 
	 */
    public int getSize()
    {   
        return getSizeHelper( type,  detail, true);
    }

    /**
     * Low 4 bits of the detail byte.
     * This is only relivant for float types, for other types it will return 0
     *
     * @return Precision
     */
    public int getPrecision()
    {
        // Precision exists only for IEEE_FLOAT, in the low nibble; a detail of 0x32 gives
        // precision 2.
        if(type==IEEE_FLOAT)
            return detail&0x0F;
        else
            return 0;
    }

    /**
     * High 4 bits of the detail byte.
     * This is only relivant for float types, for other types it will return the regular size
     *
     * @return Magnitude
     */
    public int getMagnitude()
    {
        // For IEEE_FLOAT the magnitude is the high nibble (0x32 gives 3); for any other type the
        // plain size is returned.
        if(type==IEEE_FLOAT)
            return (detail&0xF0)>>4;
        else
            return getSize();
    }

    /**
     * Some types are completely interchangeable, this returns the common type
     */
    private static byte getEquivalentType( byte rawtype )
    {
        switch( rawtype )
        {
            case 1:
            case 49:
            case 50:
                return UNSIGNED_CHAR;

            case  7:
            case  48:
                return IEEE_FLOAT;

            case  2:
                return UNSIGNED_INT;

            case  6:
                return BEST_FLOAT;

            case  16:
            case  32:
            case  33:
            case  34:
                return CHARSTRING ;

            case  17:
                return BCD_CHARSTRING;

            case  9:
                return SIGNED_CHAR;

            case  10:
                return SIGNED_INT ;

            case  12:
                return TIME_2BYTE;

            case 0x0:
                return BIT_FLAGS;

            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                return CHARSTRING_8;

            case 51:
                return TIME_4BYTE;

            default:
                // Unknown raw types pass through unchanged, so the named constants also map to
                // themselves.
                return rawtype;
        }
    }

    /**
     * Return the size of the associated data type. Note that this
     * size is in bytes. There is an exception in the case of
     * bit flag data, where the integer returned is actually in bits.
     *
     * @return the number of bytes or bits (in the case of bit flags) associated with the data type
     */
    private static int getSizeHelper( byte type, byte detail , boolean getbitsize)
    {
        switch ( type )
        {
            case( UNSIGNED_INT ):
            case( SIGNED_INT ):
            case (TIME_2BYTE):
                return 2;

            case( UNSIGNED_CHAR ):
            case( SIGNED_CHAR ):
                return 1;

            case ( BIT_FLAGS ):
                if(getbitsize)
                    return (detail&0xFF)>>4;
                else
                    return 1;
                // the bit count is only for displaying bit flag list, size is still 1
            case ( CHARSTRING ):
            case( BCD_CHARSTRING ):
            case ( ENUM_STRING ):
                // For string types, detail is the length in bytes, read as unsigned, so 0xFF gives
                // 255.
                return (detail & 0xFF);
           
            case (BEST_FLOAT):
                return 3;

            case IEEE_FLOAT:
            case TIME_4BYTE:
                 return 4;

            case (CHARSTRING_8):
                return 8;

            default:
                // Unknown types have size 0.
                return 0;
        }
    }

    
    /**
     * Used in describing generic ccn object points.
     * Returns the size in bytes of the given raw type; bit flags count as one byte.
     */
    protected static int getFormatSize(byte rawType, byte detail)
    {
        byte type = getEquivalentType(rawType);
        // Passing false means bit flags count as one byte here, not as their bit count.
        return getSizeHelper(type, detail, false);
    }
     
	/**
	 * Tells whether values of the given raw type can be forced.
	 * String, time and best float types cannot.
	 */
    protected static boolean isTypeForcible(byte rawtype)
    {
        int type = getEquivalentType(rawtype);

        switch(type)
        {
            case(CHARSTRING):
            case(BCD_CHARSTRING):
            case(CHARSTRING_8):
            case(BEST_FLOAT):
            case(TIME_4BYTE):
            case(TIME_2BYTE):
               return false;

            case(IEEE_FLOAT):
            case(UNSIGNED_INT):
            case(SIGNED_INT):
            case(UNSIGNED_CHAR):
            case(SIGNED_CHAR):
            case(BIT_FLAGS):   // treated as number
            default:
                // Unknown types fall through to default and count as forcible.
                return true;
        }
    }

    /**
     * Returns the full range of the numeric type as a string; non-numeric types get an empty
     * string.
     */
    protected static String useDefaultHighLimit(byte rawtype)
    {
        int type = getEquivalentType(rawtype);

        switch(type)
        {   // default limits exist only for the numeric types
            case(UNSIGNED_CHAR): return "255";
            case(SIGNED_CHAR): return "127";
            case(UNSIGNED_INT): return "65535";
            case(SIGNED_INT): return "32767";         
            case(IEEE_FLOAT): return "999999.99";

        default:
            return "";
        }
    }

    protected static String useDefaultLowLimit(byte rawtype)
    {
        int type = getEquivalentType(rawtype);
          switch(type)
        {   // default limits exist only for the numeric types
            case(UNSIGNED_CHAR): return "0";
            case(SIGNED_CHAR): return "-128";
            case(UNSIGNED_INT): return "0";
            case(SIGNED_INT): return "-32768";
            case(IEEE_FLOAT): return "0.00";
        default:
            return "";
        }
    }
   
}
