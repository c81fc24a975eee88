/*
 * Short codes that name the kinds of data value, plus a check for which codes are numeric.
 */
package com.callazo.green.common;

public class CJDataType
{
    public static final short COMPLEX      = 0;
    public static final short BOOLEAN      = 1;
    public static final short BITSTRING    = 2;
    public static final short UNSIGNED     = 3;
    public static final short INTEGER      = 4;
    public static final short REAL         = 5;
    public static final short DOUBLE       = 6;
    public static final short OCTETSTRING  = 7;
    public static final short STRING       = 8;
    public static final short ENUMERATED   = 9;
    public static final short DATE         = 10;
    public static final short TIME         = 11;
    public static final short OBJID        = 12;
    public static final short NULL         = 13;
    public static final short ENUM_STRING  = 14;

    /**
     * True only for the codes 3 (UNSIGNED), 4 (INTEGER), 5 (REAL) and 6 (DOUBLE). BOOLEAN,
     * BITSTRING, ENUMERATED, any other code, and unknown values such as 99 all give false.
     */
    public static boolean isNumericDataType(short dataType)
    {
        return ((dataType == CJDataType.INTEGER)
                || (dataType == CJDataType.DOUBLE)
                || (dataType == CJDataType.REAL)
                || (dataType == CJDataType.UNSIGNED));
    }
}
