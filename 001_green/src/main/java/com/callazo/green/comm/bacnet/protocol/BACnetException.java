/*
 * Carries a BACnet failure as a CommException whose reason packs a class into the high byte and a
 * code into the low byte of a short. Every constructor except the (int, String) one funnels into
 * the seven-argument form. That form derives the generic error number through computeErrorNumber
 * and a readable message through getDetailText, then stores the reason. Classes 0 to 6 are
 * protocol errors, decoded class by class and code by code. Classes 101, 102 and 103 mark abort,
 * reject and client failures, whose constants are already full reasons and are matched as whole
 * values. Optional device, object, property, index and element values use -1 to mean absent.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.ErrorNumber;

public class BACnetException extends CommException
{
    // error classes
    public final static short ERROR_DEVICE         = 0;
    public final static short ERROR_OBJECT         = 1;
    public final static short ERROR_PROPERTY       = 2;
    public final static short ERROR_RESOURCE       = 3;
    public final static short ERROR_SECURITY       = 4;
    public final static short ERROR_SERVICES       = 5;
    public final static short ERROR_VT             = 6;

    /**
     * These three classes sit well above the last error class 6, so isError, which accepts a class
     * byte of at most 6, routes them to the non-error branches.
     */
    public final static short ABORT             = 101;
    public final static short REJECT            = 102;
    public final static short CLIENT            = 103;

    // error codes
    public final static short ERROR_OTHER                           = 0;
    /**
     * Codes 0 to 44 go in the low byte and are shared by every error class; getDetailText and
     * computeErrorNumber decode them without regard to which class they came with.
     */
    public final static short ERROR_AUTHENTICATION_FAILED           = 1;
    public final static short ERROR_CONFIGURATION_IN_PROGRESS       = 2;
    public final static short ERROR_DEVICE_BUSY                     = 3;
    public final static short ERROR_DYNAMIC_CREATION_NOT_SUPPORTED  = 4;
    public final static short ERROR_FILE_ACCESS_DENIED              = 5;
    public final static short ERROR_INCOMPATIBLE_SECURITY_LEVELS    = 6;
    public final static short ERROR_INCONSISTENT_PARAMETERS         = 7;
    public final static short ERROR_INCONSISTENT_SELECTION_CRITERION= 8;
    public final static short ERROR_INVALID_DATATYPE                = 9;
    public final static short ERROR_INVALID_FILE_ACCESS_METHOD      = 10;
    public final static short ERROR_INVALID_FILE_START_POSITION     = 11;
    public final static short ERROR_INVALID_OPERATOR_NAME           = 12;
    public final static short ERROR_INVALID_PARAMETER_DATA_TYPE     = 13;
    public final static short ERROR_INVALID_TIME_STAMP              = 14;
    public final static short ERROR_KEY_GENERATION_ERROR            = 15;
    public final static short ERROR_MISSING_REQUIRED_PARM           = 16;
    public final static short ERROR_NO_OBJECTS_OF_SPECIFIED_TYPE    = 17;
    public final static short ERROR_NO_SPACE_FOR_OBJECT             = 18;
    public final static short ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT    = 19;
    public final static short ERROR_NO_SPACE_TO_WRITE_PROPERTY      = 20;
    public final static short ERROR_NO_VT_SESSIONS_AVAILABLE        = 21;
    public final static short ERROR_PROPERTY_IS_NOT_A_LIST          = 22;
    public final static short ERROR_OBJECT_DELETION_NOT_PERMITTED   = 23;
    public final static short ERROR_OBJECT_IDENTIFIER_ALREADY_EXISTS= 24;
    public final static short ERROR_OPERATIONAL_PROBLEM             = 25;
    public final static short ERROR_PASSWORD_FAILURE                = 26;
    public final static short ERROR_READ_ACCESS_DENIED              = 27;
    public final static short ERROR_SECURITY_NOT_SUPPORTED          = 28;
    public final static short ERROR_SERVICE_REQUEST_DENIED          = 29;
    public final static short ERROR_TIMEOUT                         = 30;
    public final static short ERROR_UNKNOWN_OBJECT                  = 31;
    public final static short ERROR_UNKNOWN_PROPERTY                = 32;
    public final static short ERROR_THIS_ENUM_WAS_REMOVED           = 33;
    public final static short ERROR_UNKNOWN_VT_CLASS                = 34;
    public final static short ERROR_UNKNOWN_VT_SESSION              = 35;
    public final static short ERROR_UNSUPPORTED_OBJECT_TYPE         = 36;
    public final static short ERROR_VALUE_OUT_OF_RANGE              = 37;
    public final static short ERROR_VT_SESSION_ALREADY_CLOSED       = 38;
    public final static short ERROR_VT_SESSION_TERMINATION_FAILURE   = 39;
    public final static short ERROR_WRITE_ACCESS_DENIED             = 40;
    public final static short ERROR_CHAR_SET_NOT_SUPPORTED          = 41;
    public final static short ERROR_INVALID_ARRAY_INDEX             = 42;
    public final static short ERROR_COV_SUBSCRIPTION_FAILED         = 43;
    public final static short ERROR_NOT_COV_PROPERTY                = 44;

    // abort codes
    public final static short ABORT_OTHER                                    = ( ABORT << 8) + 0;
    /**
     * Each abort, reject and client constant is already a complete reason, class shifted left
     * eight bits plus the code, e.g. ABORT_BUFFER_OVERFLOW = 101 * 256 + 1 = 25857; pass it as the
     * reason itself, not as the code argument of buildReason.
     */
    public final static short ABORT_BUFFER_OVERFLOW                          = ( ABORT << 8) + 1;
    public final static short ABORT_INVALID_APDU_IN_THIS_STATE               = ( ABORT << 8) + 2;
    public final static short ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK        = ( ABORT << 8) + 3;
    public final static short ABORT_SEGMENTATION_NOT_SUPPORTED               = ( ABORT << 8) + 4;

    // reject codes
    public final static short REJECT_OTHER                                   = (REJECT << 8) + 0;
    public final static short REJECT_BUFFER_OVERFLOW                         = (REJECT << 8) + 1;
    public final static short REJECT_INCONSISTENT_PARAMETERS                 = (REJECT << 8) + 2;
    public final static short REJECT_INVALID_PARAMETER_DATA_TYPE             = (REJECT << 8) + 3;
    public final static short REJECT_INVALID_TAG                             = (REJECT << 8) + 4;
    public final static short REJECT_MISSING_REQUIRED_PARAMETER              = (REJECT << 8) + 5;
    public final static short REJECT_PARAMETER_OUT_OF_RANGE                  = (REJECT << 8) + 6;
    public final static short REJECT_TOO_MANY_ARGUMENTS                      = (REJECT << 8) + 7;
    public final static short REJECT_UNDEFINED_ENUMERATION                   = (REJECT << 8) + 8;
    public final static short REJECT_UNRECOGNIZED_SERVICE                    = (REJECT << 8) + 9;

    // client codes
    public final static short CLIENT_OTHER                                    = (CLIENT << 8) + 0;
    /**
     * Client codes skip 1, 3 and 6 to 10; a client reason built with one of those gets no named
     * text and keeps the default message, e.g. "Unknown, (103,3)", and maps to
     * UNKNOWN_FIELD_ERROR.
     */
    public final static short CLIENT_BAD_RESPONSE                             = (CLIENT << 8) + 2;
    public final static short CLIENT_WRONG_DATA_TYPE                          = (CLIENT << 8) + 4;
    public final static short CLIENT_DATA_TOO_LARGE                           = (CLIENT << 8) + 5;
    public final static short CLIENT_ADDRESS_INVALID                          = (CLIENT << 8) + 11;

    /**
     * Packed class and code as given to the short-reason constructors; the (int, String)
     * constructor never assigns it, so it stays at its default of 0 there.
     */
    short reason;

    /**
     * Error number and message come from static helpers because they must be ready for the super
     * call, before this.reason can be assigned. Passing -1 for any id, index or element leaves it
     * out of the message.
     */
    public BACnetException(short reason, String msg, int devid, int objid, int propid, int index, int element)
    {
        super(computeErrorNumber(reason), getDetailText(reason, msg, devid, objid, propid, index, element));
        this.reason = reason;
    }

    /**
     * A short first argument picks this form over (int, String), since short matches exactly while
     * int needs widening; an int value passed with a String lands on the (int, String) constructor
     * instead and skips all reason decoding.
     */
    public BACnetException(short reason, String msg)
    {
        this(reason, msg, -1, -1, -1, -1, -1);
    }

    public BACnetException(short reason, int objid, int propid, int index, int element)
    {
        // Device id is fixed at -1 here and msg at null, so the message holds only the decoded
        // reason plus whichever of object, property, index and element are not -1.
        this(reason, null, -1, objid, propid, index, element);
    }

    public BACnetException(short reason)
    {
        this(reason, null);
    }

    /**
     * The form the BACnetErrorException, reject, abort and client subclasses use: they keep their
     * own reason and hand over only the generic error number and the detail text.
     */
    public BACnetException(int errorNumber, String msg)
    {
        // Bypasses computeErrorNumber and getDetailText, so msg reaches the parent exactly as
        // given and no -1 handling applies.
        super(errorNumber, msg);
    }

    public BACnetException(short type, short code)
    {
        // Example: (ERROR_PROPERTY, ERROR_UNKNOWN_PROPERTY) = (2, 32) gives reason 544, message
        // "Error, property, unknown property" and error number UNKNOWN_PROPERTY.
        this(buildReason(type,code), null);
    }

    public BACnetException(short type, short code, int objid, int propid, int index, int element)
    {
        this(buildReason(type,code), objid, propid, index, element);
    }

    public static short buildReason(short typeClass, short code)
    {
        // The class is shifted into the high byte and the code ORed in, so the code must be 0 to
        // 255: a code such as 300 sets bit 8 and silently changes the class. Classes up to 127
        // keep the resulting short positive.
        return (short)((typeClass << 8) | code);
    }

    @Override
    public int getReason()
    {
        // Returns the packed value widened to int; split it again with getErrorClass and
        // getErrorCode.
        return reason;
    }

    public static boolean isError(int reason)
    {
        // The byte cast keeps only the class byte, read as signed. Classes 0 to 6 count as errors
        // and 101 to 103 do not. A class byte of 128 to 255 reads as negative, so it also counts
        // as an error.
        return (byte)(reason >> 8) <= 6;
    }

    public static short getErrorCode(int reason)
    {
        // For 544, 544 & 0xff = 32.
        return (short)(reason & 0xff);
    }

    public static short getErrorClass(int reason)
    {
        // For 544, (544 >> 8) & 0xff = 2; the mask also drops the sign bits a negative short
        // carries after widening, so the result is always 0 to 255.
        return (short)((reason >> 8) & 0xff);
    }

    // The message from a BACnetException is the detailed text
    private static String getDetailText(short reason, String msg, int devid, int objid, int propid, int index, int element)
    {
        // This default survives only when a non-error reason matches none of the named abort,
        // reject or client constants, e.g. 101 * 256 + 7 yields "Unknown, (101,7)".
        String result = "Unknown, (" + ((reason >> 8) & 0xff) + "," + (reason & 0xff) + ")";
        if(isError(reason))
        {
            int errorClass = getErrorClass(reason);
            int errorCode  = getErrorCode(reason);
            result = "Error, ";
            // The default branch is reachable only for class bytes 128 to 255, which isError
            // accepts because they read as negative.
            switch(errorClass)
            {
                case 0: result += "device, ";break;
                case 1: result += "object, ";break;
                case 2: result += "property, ";break;
                case 3: result += "resources, ";break;
                case 4: result += "security, ";break;
                case 5: result += "services, ";break;
                case 6: result += "vt, ";break;
                default: result += "unknown error class (" + errorClass +"), ";break;
            }
            // The code is decoded independently of the class, so class 0 with code 31 reads
            // "Error, device, unknown object".
            switch(errorCode)
            {
                case 0:             result += "other";break;
                case 1:             result += "authentication failed";break;
                case 2:             result += "configuration in progress";break;
                case 3:             result += "device busy";break;
                case 4:             result += "dynamic creation not supported";break;
                case 5:             result += "file access denied";break;
                case 6:             result += "incompatible security levels";break;
                case 7:             result += "inconsistent parameters";break;
                case 8:             result += "inconsistent selection criterion";break;
                case 9:             result += "invalid datatype";break;
                case 10:            result += "invalid file access method";break;
                case 11:            result += "invalid file start position";break;
                case 12:            result += "invalid operator name";break;
                case 13:            result += "invalid parameter data type";break;
                case 14:            result += "invalid time stamp";break;
                case 15:            result += "key generation error";break;
                case 16:            result += "missing required param";break;
                case 17:            result += "no objects of specified type";break;
                case 18:            result += "no space for object";break;
                case 19:            result += "no space to add list element";break;
                case 20:            result += "no space to write property";break;
                case 21:            result += "no vt sessions available";break;
                case 22:            result += "property is not in a list";break;
                case 23:            result += "object deletion not permitted";break;
                case 24:            result += "object identifier already exists";break;
                case 25:            result += "operational problem";break;
                case 26:            result += "password failure";break;
                case 27:            result += "read access denied";break;
                case 28:            result += "security not supported";break;
                case 29:            result += "service request denied";break;
                case 30:            result += "timeout";break;
                case 31:            result += "unknown object";break;
                case 32:            result += "unknown property";break;
                case 33:            result += "this enum was removed";break;
                case 34:            result += "unknown vt class";break;
                case 35:            result += "unknown vt session";break;
                case 36:            result += "unsupported object type";break;
                case 37:            result += "value out of range";break;
                case 38:            result += "vt session already closed";break;
                case 39:            result += "vt session termination failure";break;
                case 40:            result += "write access denied";break;
                case 41:            result += "char set not supported";break;
                case 42:            result += "invalid array index"; break;
                case 43:            result += "cov subscription failed"; break;
                case 44:            result += "not cov property"; break;
                default:            result += "unknown error code (" + errorCode + ")";break;
            }
        }
        else{
            // Matches the whole reason, so only the exact combined constants hit a case; with no
            // default, anything else keeps the "Unknown" text set above.
            switch(reason)
            {
                case ABORT_OTHER: result = "Abort, other"; break;
                case ABORT_BUFFER_OVERFLOW: result = "Abort, buffer overflow"; break;
                case ABORT_INVALID_APDU_IN_THIS_STATE:  result = "Abort, invalid apdu in this state"; break;
                case ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK:  result = "Abort, preempted by higher priority task"; break;
                case ABORT_SEGMENTATION_NOT_SUPPORTED: result = "Abort, segmentation not supported"; break;

                case REJECT_OTHER: result = "Reject, other"; break;
                case REJECT_BUFFER_OVERFLOW: result = "Reject, buffer overflow"; break;
                case REJECT_INCONSISTENT_PARAMETERS: result = "Reject, inconsistent parameters"; break;
                case REJECT_INVALID_PARAMETER_DATA_TYPE: result = "Reject, invalid parameter data type"; break;
                case REJECT_INVALID_TAG: result = "Reject, invalid tag"; break;
                case REJECT_MISSING_REQUIRED_PARAMETER: result = "Reject, missing required parameter"; break;
                case REJECT_PARAMETER_OUT_OF_RANGE: result = "Reject, parameter out of range"; break;
                case REJECT_TOO_MANY_ARGUMENTS: result = "Reject, too many arguments"; break;
                case REJECT_UNDEFINED_ENUMERATION: result = "Reject, undefined enumeration"; break;
                case REJECT_UNRECOGNIZED_SERVICE: result = "Reject, unrecognized service"; break;

                case CLIENT_OTHER: result = "Client, other"; break;
                case CLIENT_BAD_RESPONSE: result = "Client, bad response"; break;
                case CLIENT_WRONG_DATA_TYPE: result = "Client, wrong data type"; break;
                case CLIENT_DATA_TOO_LARGE: result = "Client, data too large"; break;
                case CLIENT_ADDRESS_INVALID: result = "Client, address given is invalid"; break;
            }
        }
        // The parts are appended in a fixed order, each with a leading space: device, object,
        // property, index, element, and finally the caller's msg after "; ". Because -1 marks each
        // value as absent, a genuine value of -1 is never shown.
        if (devid != -1)
        {
            result += " devid=" + BACnetDebug.tsObjid(devid);
        }
        if (objid != -1)
        {
            result += " objid=" + BACnetDebug.tsObjid(objid);
        }
        if (propid != -1)
        {
            result += " propid=" + BACnetDebug.tsPropid(propid);
        }
        if (index != -1)
        {
            result += " index=" + index;
        }
        if (element != -1)
        {
            result += " element=" + element;
        }
        if (msg != null)
        {
            result += "; " + msg;
        }
        return result;
    }

    // Maps a BACnet reason to the generic CommException error number
    private static int computeErrorNumber(short reason)
    {
        // For protocol errors only the low-byte code is inspected, so a code maps to the same
        // number under any class; codes without a case, such as 3 device busy, become
        // UNKNOWN_FIELD_ERROR.
        if (isError(reason))
        {
            int errorCode  = getErrorCode(reason);
            switch(errorCode)
            {
                case 31:  // Unknown object
                    return ErrorNumber.UNKNOWN_OBJECT;
                case 32: // unknown property
                    return ErrorNumber.UNKNOWN_PROPERTY;
                case 27: // Read access denied
                case 40: // Write access denied
                    return ErrorNumber.ACCESS_DENIED;
                case 9: // Invalid data type
                    return ErrorNumber.INVALID_DATATYPE;
                case 5: // file access denied
                case 11: // invalid file start position
                    return ErrorNumber.FILE_ERROR;
                case 42: // invalid array index
                    return ErrorNumber.INVALID_ARRAY_INDEX;
                case 29: // service request denied
                    return ErrorNumber.SERVICE_REQUEST_DENIED;
                default:
                    return ErrorNumber.UNKNOWN_FIELD_ERROR;
            }
        }
        else
        {
            // Non-error reasons are matched whole, and only these six get specific numbers; the
            // rest fall out of the switch to the final return, so CLIENT_ADDRESS_INVALID, for
            // example, ends at UNKNOWN_FIELD_ERROR rather than CLIENT_OTHER.
            switch(reason)
            {
                case ABORT_SEGMENTATION_NOT_SUPPORTED:
                    return ErrorNumber.SEGMENTATION_NOT_SUPPORTED;
                case REJECT_UNRECOGNIZED_SERVICE:
                    return ErrorNumber.UNRECOGNIZED_SERVICE_REQUEST;
                case CLIENT_BAD_RESPONSE:
                case CLIENT_WRONG_DATA_TYPE:
                case CLIENT_DATA_TOO_LARGE:
                case CLIENT_OTHER:
                    return ErrorNumber.CLIENT_OTHER;
            }
        }
        return ErrorNumber.UNKNOWN_FIELD_ERROR;
    }

}
