/*
 * Maps a stored node type number to one of the CJDataType codes this class inherits, grouping
 * several node types under each code.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataType;

public class DataType extends CJDataType
{
    /** This method returns the data type corresponding to
     *  a DbNodeData type
     *
     *  @param nodeType  the DbNodeData node type.
     */
    public static short getDataType(short nodeType) 
    {
        // Each group of cases falls through to one shared return; for example, 313 and 314 both
        // yield UNSIGNED, and these are the two types whose maximum CoreUnsignedNode caps at fixed
        // values.
        switch (nodeType) {
        case 7:
        case 19:
        case 315:
        case 332:
        case 333:
        case 335:
        case 337:
        case 338:
        case 339:
        case 407:
            return CJDataType.STRING;

        case 313:
        case 314:
        case 334:
        case 402:
        case 416:
            return CJDataType.UNSIGNED;

        case 316:
        case 317:
        case 406:
            return CJDataType.OCTETSTRING;

        case 318:
        case 319:
        case 340:
        case 404:
        case 415:
            return CJDataType.REAL;

        case 320:
        case 321:
        case 322:
        case 323:
        case 329:
        case 330:
        case 331:
        case 401:
            return CJDataType.BOOLEAN;

        case 324:
        case 408:
            return CJDataType.BITSTRING;

        case 325:
        case 328:
        case 411:
            return CJDataType.TIME;

        case 326:
        case 410:
            return CJDataType.DATE;

        case 327:
        case 336:
        case 403:
            return CJDataType.INTEGER;

        case 346:
        case 347:
        case 409:
        case 414:
            return CJDataType.ENUMERATED;

        case 400:
            return CJDataType.NULL;
        case 405:
            return CJDataType.DOUBLE;
        case 412:
            return CJDataType.OBJID;
        default:
            // Any type number not listed here returns 0 instead of throwing.
            return 0; // a new type that we don't know about yet ...
        }
    }
}
