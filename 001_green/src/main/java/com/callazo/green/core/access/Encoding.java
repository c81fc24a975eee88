/*
 * Defines the fixed set of value encodings as named constants, each pairing a text name with an
 * integer code, and looks them up by either form. Every constant is also listed in the enums
 * array, which fromString and fromInt search through the inherited findConstant. A constant left
 * out of that array therefore cannot be found. The codes of the later group are also exposed as
 * plain int fields.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;
import com.callazo.green.common.NumericConstant;

public class Encoding extends NumericConstant
{
   /**
    * The codes in this group are not contiguous: 4, 5 and 14 to 17 belong to no constant.
    */
   public static final Encoding ENCODING_VLU8 = new Encoding("vlu8", 1);
   public static final Encoding ENCODING_VLU6 = new Encoding("vlu6", 2);
   public static final Encoding ENCODING_VLU32 = new Encoding("vlu32", 3);

   public static final Encoding ENCODING_VAO = new Encoding("vao", 6);
   public static final Encoding ENCODING_VAB = new Encoding("vab", 7);
   public static final Encoding ENCODING_VAR = new Encoding("var", 8);
   public static final Encoding ENCODING_VLR = new Encoding("vlr", 9);
   public static final Encoding ENCODING_VLS = new Encoding("vls", 10);
   public static final Encoding ENCODING_VLSK = new Encoding("vlsk", 11);
   public static final Encoding ENCODING_VLD = new Encoding("vld", 12);
   public static final Encoding ENCODING_VLCE = new Encoding("vlce", 13);
   public static final Encoding ENCODING_VLDOPR = new Encoding("vldopr", 18);
   public static final Encoding ENCODING_VACS = new Encoding("vacs", 19);
   public static final Encoding ENCODING_VRAS = new Encoding("vras", 20);

   /**
    * Compile-time int copies of the codes, usable as switch case labels where the Encoding objects
    * cannot be. Each one must equal the code passed to its constant below.
    */
   public static final int ENCODING_NORMAL_caseval = 100;
   public static final int ENCODING_REAL_caseval = 101;
   public static final int ENCODING_EMSFLT_caseval = 102;
   public static final int ENCODING_BITSTR_caseval = 103;
   public static final int ENCODING_EMSSTR_caseval = 104;
   public static final int ENCODING_MPXLVS_caseval = 105;
   public static final int ENCODING_VCS_caseval = 106;
   public static final int ENCODING_VCSURL_caseval = 107;
   public static final int ENCODING_CSURL_caseval = 108;
   public static final int ENCODING_CS_caseval = 109;
   public static final int ENCODING_EMSDATE_caseval = 110;
   public static final int ENCODING_EMSTIME_caseval = 111;
   public static final int ENCODING_MPXLFS_caseval = 112;
   public static final int ENCODING_FIXED_caseval = 113;
   public static final int ENCODING_MINTIME_caseval = 114;
   public static final int ENCODING_SCHEDCAT_caseval = 115;
   public static final int ENCODING_EMSTIMENULL_caseval = 116;

   public static final Encoding ENCODING_NORMAL = new Encoding("normal", ENCODING_NORMAL_caseval);
   public static final Encoding ENCODING_REAL = new Encoding("real", ENCODING_REAL_caseval);
   public static final Encoding ENCODING_EMSFLT = new Encoding("emsflt", ENCODING_EMSFLT_caseval);
   public static final Encoding ENCODING_BITSTR = new Encoding("bitstr", ENCODING_BITSTR_caseval);
   public static final Encoding ENCODING_EMSSTR = new Encoding("emsstr", ENCODING_EMSSTR_caseval);
   public static final Encoding ENCODING_MPXLVS = new Encoding("mpx1vs", ENCODING_MPXLVS_caseval);
   public static final Encoding ENCODING_VCS = new Encoding("vcs", ENCODING_VCS_caseval);
   public static final Encoding ENCODING_VCSURL = new Encoding("vcsurl", ENCODING_VCSURL_caseval);
   public static final Encoding ENCODING_CSURL = new Encoding("csurl", ENCODING_CSURL_caseval);
   public static final Encoding ENCODING_CS = new Encoding("cs", ENCODING_CS_caseval);
   public static final Encoding ENCODING_EMSDATE = new Encoding("emsdate", ENCODING_EMSDATE_caseval);
   public static final Encoding ENCODING_EMSTIME = new Encoding("emstime", ENCODING_EMSTIME_caseval);
   public static final Encoding ENCODING_MPXLFS = new Encoding("mpx1fs", ENCODING_MPXLFS_caseval);
   public static final Encoding ENCODING_FIXED = new Encoding("fixed", ENCODING_FIXED_caseval);
   public static final Encoding ENCODING_MINTIME = new Encoding("mintime", ENCODING_MINTIME_caseval);
   public static final Encoding ENCODING_SCHEDCAT = new Encoding("schedcat", ENCODING_SCHEDCAT_caseval);
   public static final Encoding ENCODING_EMSTIMENULL = new Encoding("emstimenull", ENCODING_EMSTIMENULL_caseval);

    /**
     * Must stay after every constant. Static fields initialize in text order, so moving this array
     * above them would fill it with nulls. It holds 31 entries, one per constant.
     */
    private static final Encoding[] enums = new Encoding[]{Encoding.ENCODING_VLU8, Encoding.ENCODING_VLU6, Encoding.ENCODING_VLU32,
                                                           Encoding.ENCODING_VAO, Encoding.ENCODING_VAB, Encoding.ENCODING_VAR,
                                                           Encoding.ENCODING_VLR, Encoding.ENCODING_VLS, Encoding.ENCODING_VLSK,
                                                           Encoding.ENCODING_VLD, Encoding.ENCODING_VLCE,
                                                           Encoding.ENCODING_VLDOPR, Encoding.ENCODING_VACS,
                                                           Encoding.ENCODING_VRAS, Encoding.ENCODING_NORMAL,
                                                           Encoding.ENCODING_REAL, Encoding.ENCODING_EMSFLT,
                                                           Encoding.ENCODING_BITSTR, Encoding.ENCODING_EMSSTR,
                                                           Encoding.ENCODING_MPXLVS, Encoding.ENCODING_VCS,
                                                           Encoding.ENCODING_VCSURL, Encoding.ENCODING_CSURL,
                                                           Encoding.ENCODING_CS, Encoding.ENCODING_EMSDATE,
                                                           Encoding.ENCODING_EMSTIME, Encoding.ENCODING_MPXLFS,
                                                           Encoding.ENCODING_FIXED, Encoding.ENCODING_MINTIME,
                                                           Encoding.ENCODING_SCHEDCAT, Encoding.ENCODING_EMSTIMENULL};

    /**
     * Private, so the constants declared here are the only instances and can be compared by
     * reference.
     */
    private Encoding(String sVal, int iVal)
    {
        super( sVal, iVal);
    }

    /**
     * Searches by text name, the first constructor argument of each constant. Any
     * CJDataValueException from findConstant passes through to the caller unchanged.
     */
    public static Encoding fromString(String val) throws CJDataValueException
    {
       return (Encoding) (Object) findConstant((Constant[]) (Object) enums, val);
    }

    /**
     * Searches by numeric code; for example, 101 is the code given to ENCODING_REAL.
     */
    public static Encoding fromInt(int val) throws CJDataValueException
    {
        return (Encoding)findConstant(enums, val);
    }


    /**
     * Returns the shared array itself, so writing into it changes what later lookups find.
     */
    public static Encoding[] getEncodings()
    {
        return enums;
    }

}
