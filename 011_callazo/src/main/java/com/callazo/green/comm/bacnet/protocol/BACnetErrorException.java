/*
 * Defines a BACnet error exception identified by two small numbers, an error class and an error
 * code, each backed by a registry of descriptive singleton objects. The two nested registries map
 * a short value to an entry with a description, and code entries also carry a number from
 * ErrorNumber. The static constants that follow each registry fill it when the outer class
 * initialises, and looking up an unregistered value creates and registers a placeholder entry. An
 * exception is built either from the two entry objects or from a packed int holding the class in
 * the upper 16 bits and the code in the lower 16. The int forms decode through the registries and
 * then delegate to the full constructor, which passes the code's ErrorNumber and a formatted
 * detail string to the superclass and stores the packed reason.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.common.ErrorNumber;
import java.util.HashMap;
import java.util.Map;

/**
 * Carries a packed reason that can be compared as a number, and passes an ErrorNumber plus
 * readable text to the superclass. Callers that need the BACnet class and code back should decode
 * getReason rather than parse the message.
 */
public class BACnetErrorException extends BACnetException
{
	/**
	 * Holds (class << 16) | code as produced by buildReason, so class 1 with code 31 is stored as
	 * 0x0001001F, which is 65567. It is assigned once, in the main constructor after the
	 * superclass call, and never changed.
	 */
	private int reason; 								// composite of error class and error code
	
	// --------------------------------------------------------------------------------
	// Error Class
	// --------------------------------------------------------------------------------
	public static class ErrorClass
	{
		/**
		 * Maps the Short-boxed class value to its ErrorClass instance and is shared by every
		 * caller. It is filled by the constants declared after this nested class and grows
		 * whenever getErrorClass meets an unregistered value. Keys are boxed Shorts, so a lookup
		 * with an Integer key would not match.
		 */
		private static Map valuesList = new HashMap();

		/**
		 * Numeric class value, which buildReason places in the upper 16 bits of a packed reason.
		 */
		private short value;
		/**
		 * Text returned by toString. The predefined entries end in a comma and space because
		 * getDetailText appends the code's text directly after this one.
		 */
		private String desc;
		/**
		 * Private so that instances come only from createErrorClass, which also registers them; an
		 * instance made any other way would never be found by getErrorClass.
		 */
		private ErrorClass(short value, String desc)
		{
			this.value = value;
			this.desc = desc;
		}
		/**
		 * Builds an entry and registers it, replacing any earlier entry with the same value in the
		 * map. A field that still holds the replaced instance keeps it, so after a repeat
		 * registration two distinct objects exist for one value and reference comparison between
		 * them is false.
		 */
		public static ErrorClass createErrorClass(short value, String desc)
        {
			ErrorClass reason = new ErrorClass(value, desc);
			valuesList.put(Short.valueOf(value), reason);
            return reason;
        }

		/**
		 * Returns only the description, which is what getDetailText concatenates into the
		 * exception message.
		 */
		public String toString()
		{
			return desc;
		}

		public short getValue()
		{
			return value;
		}

		/**
		 * Looks the value up, and on a miss creates, registers and returns a placeholder, so later
		 * lookups of the same unknown value return that same instance and the result is never
		 * null. For example, 18 is outside the predefined 0 to 6, so the first call registers
		 * "Error Class, Unknown (18)" and later calls find it in the map.
		 */
		public static ErrorClass getErrorClass(short reason)
		{
			ErrorClass errorClass = (ErrorClass)valuesList.get(Short.valueOf(reason));
			if (errorClass == null)
			{
				// The number goes into the text so that different unknown classes stay
				// distinguishable in messages.
				String msg = "Error Class, Unknown (" + reason + ")";
				errorClass = createErrorClass(reason, msg);
			}

			return errorClass;
		}
	}
	
	/**
	 * Predefined classes 0 through 6. Declaring them as static fields registers each one in the
	 * map when the outer class is initialised.
	 */
	public final static ErrorClass ERROR_DEVICE = ErrorClass.createErrorClass((short)0, "device, ");
	public final static ErrorClass ERROR_OBJECT = ErrorClass.createErrorClass((short)1, "object, ");
	public final static ErrorClass ERROR_PROPERTY = ErrorClass.createErrorClass((short)2, "property, ");
    public final static ErrorClass ERROR_RESOURCE = ErrorClass.createErrorClass((short)3, "resources, ");
    public final static ErrorClass ERROR_SECURITY = ErrorClass.createErrorClass((short)4, "security, ");
    public final static ErrorClass ERROR_SERVICES = ErrorClass.createErrorClass((short)5, "services, ");
    public final static ErrorClass ERROR_VT = ErrorClass.createErrorClass((short)6, "vt, ");
    
	// --------------------------------------------------------------------------------
	// Error Code
	// --------------------------------------------------------------------------------
	
	public static class ErrorCode
	{
		/**
		 * Separate registry for codes, keyed by the Short code value. It behaves like the class
		 * registry, including growing on lookups of unknown values.
		 */
		private static Map valuesList = new HashMap();

		private short value;
		private String desc;
		/**
		 * ErrorNumber value passed to the superclass as the exception's number. Many codes share
		 * UNKNOWN_FIELD_ERROR, so this number alone does not identify the BACnet code.
		 */
		private int errorNumber;
		
		/**
		 * Private for the same reason as the class constructor: only createErrorCode makes
		 * entries, and it registers them.
		 */
		private ErrorCode(short value, String desc, int errorNumber)
		{
			this.value = value;
			this.desc = desc;
			this.errorNumber = errorNumber;
		}
		/**
		 * Registers the entry under its code value, replacing any earlier entry with that value.
		 * The constants below call it once each, with the distinct values 0 through 136.
		 */
		public static ErrorCode createErrorCode(short value, String desc, int errorNumber)
        {
			ErrorCode reason = new ErrorCode(value, desc, errorNumber);
			valuesList.put(Short.valueOf(value), reason);
            return reason;
        }
		
		public String toString()
		{
			return desc;
		}
		
		public short getValue()
		{
			return this.value;
		}

		/**
		 * Within this class it is read by computeErrorNumber while the exception is constructed.
		 */
		public int getErrorNumber()
		{
			return errorNumber;
		}
		
		/**
		 * Handles a miss the same way getErrorClass does. An unregistered value such as 274 yields
		 * a new entry described as "Error Code, Unknown (274)" with UNKNOWN_FIELD_ERROR as its
		 * number, and that entry is kept for later lookups.
		 */
		public static ErrorCode getErrorCode(short val)
		{
			ErrorCode errorCode = (ErrorCode)valuesList.get(Short.valueOf(val));
			if (errorCode == null)
			{
				String msg = "Error Code, Unknown (" + val + ")";
				errorCode = createErrorCode(val, msg, ErrorNumber.UNKNOWN_FIELD_ERROR);
			}
			
			return errorCode;
		} 
	}

	/**
	 * Predefined codes 0 through 136, each registered when the outer class initialises. Only codes
	 * 5, 9, 10, 11, 27, 29, 31, 32, 40 and 42 map to a specific ErrorNumber; every other code
	 * falls back to UNKNOWN_FIELD_ERROR.
	 */
	public final static ErrorCode ERROR_OTHER                              = ErrorCode.createErrorCode((short)0, "other", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_AUTHENTICATION_FAILED              = ErrorCode.createErrorCode((short)1, "authentication failed", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_CONFIGURATION_IN_PROGRESS          = ErrorCode.createErrorCode((short)2, "configuration in progress", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DEVICE_BUSY                        = ErrorCode.createErrorCode((short)3, "device busy", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DYNAMIC_CREATION_NOT_SUPPORTED     = ErrorCode.createErrorCode((short)4, "dynamic creation not supported", ErrorNumber.UNKNOWN_FIELD_ERROR);
	/**
	 * Codes 5, 10 and 11 all map to FILE_ERROR, so a handler keyed on the ErrorNumber sees them as
	 * one case and needs getReason to tell them apart.
	 */
	public final static ErrorCode ERROR_FILE_ACCESS_DENIED                 = ErrorCode.createErrorCode((short)5, "file access denied", ErrorNumber.FILE_ERROR);
	public final static ErrorCode ERROR_INCOMPATIBLE_SECURITY_LEVELS       = ErrorCode.createErrorCode((short)6, "incompatible security levels", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INCONSISTENT_PARAMETERS            = ErrorCode.createErrorCode((short)7, "inconsistent parameters", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INCONSISTENT_SELECTION_CRITERION    = ErrorCode.createErrorCode((short)8, "inconsistent selection criterion", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_DATATYPE                    = ErrorCode.createErrorCode((short)9, "invalid data type", ErrorNumber.INVALID_DATATYPE);
	public final static ErrorCode ERROR_INVALID_FILE_ACCESS_METHOD          = ErrorCode.createErrorCode((short)10, "invalid file access method", ErrorNumber.FILE_ERROR);
	public final static ErrorCode ERROR_INVALID_FILE_START_POSITION         = ErrorCode.createErrorCode((short)11, "invalid file start position", ErrorNumber.FILE_ERROR);
	public final static ErrorCode ERROR_INVALID_OPERATOR_NAME               = ErrorCode.createErrorCode((short)12, "invalid operator name", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_PARAMETER_DATA_TYPE         = ErrorCode.createErrorCode((short)13, "invalid parameter data type", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_TIME_STAMP                  = ErrorCode.createErrorCode((short)14, "invalid time stamp", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_KEY_GENERATION_ERROR                = ErrorCode.createErrorCode((short)15, "key generation error", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_MISSING_REQUIRED_PARM               = ErrorCode.createErrorCode((short)16, "missing required param", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_OBJECTS_OF_SPECIFIED_TYPE        = ErrorCode.createErrorCode((short)17, "no objects of specified type", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_SPACE_FOR_OBJECT                 = ErrorCode.createErrorCode((short)18, "no space for object", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_SPACE_TO_ADD_LIST_ELEMENT        = ErrorCode.createErrorCode((short)19, "no space to add list element", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_SPACE_TO_WRITE_PROPERTY          = ErrorCode.createErrorCode((short)20, "no space to write property", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_VT_SESSIONS_AVAILABLE            = ErrorCode.createErrorCode((short)21, "no vt sessions available", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_PROPERTY_IS_NOT_A_LIST              = ErrorCode.createErrorCode((short)22, "property is not in a list", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_OBJECT_DELETION_NOT_PERMITTED       = ErrorCode.createErrorCode((short)23, "object deletion not permitted", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_OBJECT_IDENTIFIER_ALREADY_EXISTS    = ErrorCode.createErrorCode((short)24, "object identifier already exists", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_OPERATIONAL_PROBLEM                 = ErrorCode.createErrorCode((short)25, "operational problem", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_PASSWORD_FAILURE                    = ErrorCode.createErrorCode((short)26, "password failure", ErrorNumber.UNKNOWN_FIELD_ERROR);
	/**
	 * Read denial (27) and write denial (40) both map to ACCESS_DENIED. Code 85, despite its
	 * similar name, maps to UNKNOWN_FIELD_ERROR.
	 */
	public final static ErrorCode ERROR_READ_ACCESS_DENIED                  = ErrorCode.createErrorCode((short)27, "read access denied", ErrorNumber.ACCESS_DENIED);
	public final static ErrorCode ERROR_SECURITY_NOT_SUPPORTED              = ErrorCode.createErrorCode((short)28, "security not supported", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_SERVICE_REQUEST_DENIED              = ErrorCode.createErrorCode((short)29, "service request denied", ErrorNumber.SERVICE_REQUEST_DENIED);
	public final static ErrorCode ERROR_TIMEOUT                             = ErrorCode.createErrorCode((short)30, "timeout", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_OBJECT                      = ErrorCode.createErrorCode((short)31, "unknown object", ErrorNumber.UNKNOWN_OBJECT);
	public final static ErrorCode ERROR_UNKNOWN_PROPERTY                    = ErrorCode.createErrorCode((short)32, "unknown property", ErrorNumber.UNKNOWN_PROPERTY);
	public final static ErrorCode ERROR_THIS_ENUM_WAS_REMOVED               = ErrorCode.createErrorCode((short)33, "this enum was removed", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_VT_CLASS                    = ErrorCode.createErrorCode((short)34, "unknown vt class", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_VT_SESSION                  = ErrorCode.createErrorCode((short)35, "unknown vt session", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNSUPPORTED_OBJECT_TYPE             = ErrorCode.createErrorCode((short)36, "unsupported object type", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_VALUE_OUT_OF_RANGE                  = ErrorCode.createErrorCode((short)37, "value out of range", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_VT_SESSION_ALREADY_CLOSED           = ErrorCode.createErrorCode((short)38, "vt session already closed", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_VT_SESSION_TERMINATION_FAILURE      = ErrorCode.createErrorCode((short)39, "vt session termination failure", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_WRITE_ACCESS_DENIED                 = ErrorCode.createErrorCode((short)40, "write access denied", ErrorNumber.ACCESS_DENIED);
	public final static ErrorCode ERROR_CHAR_SET_NOT_SUPPORTED              = ErrorCode.createErrorCode((short)41, "char set not supported", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_ARRAY_INDEX                 = ErrorCode.createErrorCode((short)42, "invalid array index", ErrorNumber.INVALID_ARRAY_INDEX);
	public final static ErrorCode ERROR_COV_SUBSCRIPTION_FAILED             = ErrorCode.createErrorCode((short)43, "cov subscription failed", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NOT_COV_PROPERTY                    = ErrorCode.createErrorCode((short)44, "not cov property", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_OPTIONAL_FUNCTIONALITY_NOT_SUPPORTED = ErrorCode.createErrorCode((short)45, "optional functionality not supported", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_CONFIGURATION_DATA          = ErrorCode.createErrorCode((short)46, "invalid configuration data", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DATATYPE_NOT_SUPPORTED              = ErrorCode.createErrorCode((short)47, "datatype not supported", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DUPLICATE_NAME                      = ErrorCode.createErrorCode((short)48, "duplicate name", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DUPLICATE_OBJECT_ID                 = ErrorCode.createErrorCode((short)49, "duplicate object id", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_PROPERTY_IS_NOT_AN_ARRAY            = ErrorCode.createErrorCode((short)50, "property is not an array", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_BUFFER_OVERFLOW               = ErrorCode.createErrorCode((short)51, "abort buffer overflow", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_INVALID_APDU_IN_THIS_STATE    = ErrorCode.createErrorCode((short)52, "", ErrorNumber.UNKNOWN_FIELD_ERROR);   
	public final static ErrorCode ERROR_ABORT_PREEMPTED_BY_HIGHER_PRIORITY_TASK = ErrorCode.createErrorCode((short)53, "", ErrorNumber.UNKNOWN_FIELD_ERROR); 
	public final static ErrorCode ERROR_ABORT_SEGMENTATION_NOT_SUPPORTED    = ErrorCode.createErrorCode((short)54, "", ErrorNumber.UNKNOWN_FIELD_ERROR);   
	public final static ErrorCode ERROR_ABORT_PROPRIETARY                   = ErrorCode.createErrorCode((short)55, "", ErrorNumber.UNKNOWN_FIELD_ERROR);    
	public final static ErrorCode ERROR_ABORT_OTHER                         = ErrorCode.createErrorCode((short)56, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_TAG                         = ErrorCode.createErrorCode((short)57, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NETWORK_DOWN                        = ErrorCode.createErrorCode((short)58, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_BUFFER_OVERFLOW              = ErrorCode.createErrorCode((short)59, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_INCONSISTENT_PARAMETERS      = ErrorCode.createErrorCode((short)60, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_INVALID_PARAMETER_DATA_TYPE  = ErrorCode.createErrorCode((short)61, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_INVALID_TAG                  = ErrorCode.createErrorCode((short)62, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_MISSING_REQUIRED_PARAMETER   = ErrorCode.createErrorCode((short)63, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_PARAMETER_OUT_OF_RANGE       = ErrorCode.createErrorCode((short)64, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_TOO_MANY_ARGUMENTS           = ErrorCode.createErrorCode((short)65, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_UNDEFINED_ENUMERATION        = ErrorCode.createErrorCode((short)66, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNRECOGNIZED_SERVICE                = ErrorCode.createErrorCode((short)67, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_PROPRIETARY                  = ErrorCode.createErrorCode((short)68, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REJECT_OTHER                        = ErrorCode.createErrorCode((short)69, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_DEVICE                      = ErrorCode.createErrorCode((short)70, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_ROUTE                       = ErrorCode.createErrorCode((short)71, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_VALUE_NOT_INITIALIZED               = ErrorCode.createErrorCode((short)72, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_EVENT_STATE                 = ErrorCode.createErrorCode((short)73, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_ALARM_CONFIGURED                 = ErrorCode.createErrorCode((short)74, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_LOG_BUFFER_FULL                     = ErrorCode.createErrorCode((short)75, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_LOGGED_VALUE_PURGED                 = ErrorCode.createErrorCode((short)76, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NO_PROPERTY_SPECIFIED               = ErrorCode.createErrorCode((short)77, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NOT_CONFIGURED_FOR_TRIGGERED_LOGGING = ErrorCode.createErrorCode((short)78, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_SUBSCRIPTION                = ErrorCode.createErrorCode((short)79, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_PARAMETER_OUT_OF_RANGE              = ErrorCode.createErrorCode((short)80, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	/**
	 * Among codes 52 to 136, this is the only entry given descriptive text for toString to return.
	 */
	public final static ErrorCode ERROR_LIST_ELEMENT_NOT_FOUND              = ErrorCode.createErrorCode((short)81, "list element not found", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_BUSY                                = ErrorCode.createErrorCode((short)82, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_COMMUNICATION_DISABLED              = ErrorCode.createErrorCode((short)83, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_SUCCESS                             = ErrorCode.createErrorCode((short)84, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ACCESS_DENIED                       = ErrorCode.createErrorCode((short)85, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_BAD_DESTINATION_ADDRESS             = ErrorCode.createErrorCode((short)86, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_BAD_DESTINATION_DEVICE_ID           = ErrorCode.createErrorCode((short)87, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_BAD_SIGNATURE                       = ErrorCode.createErrorCode((short)88, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_BAD_SOURCE_ADDRESS                  = ErrorCode.createErrorCode((short)89, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_BAD_TIMESTAMP                       = ErrorCode.createErrorCode((short)90, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_CANNOT_USE_KEY                      = ErrorCode.createErrorCode((short)91, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_CANNOT_VERIFY_MESSAGE_ID            = ErrorCode.createErrorCode((short)92, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_CORRECT_KEY_REVISION                = ErrorCode.createErrorCode((short)93, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DESTINATION_DEVICE_ID_REQUIRED      = ErrorCode.createErrorCode((short)94, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DUPLICATE_MESSAGE                   = ErrorCode.createErrorCode((short)95, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ENCRYPTION_NOT_CONFIGURED           = ErrorCode.createErrorCode((short)96, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ENCRYPTION_REQUIRED                 = ErrorCode.createErrorCode((short)97, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INCORRECT_KEY                       = ErrorCode.createErrorCode((short)98, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INVALID_KEY_DATA                    = ErrorCode.createErrorCode((short)99, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_KEY_UPDATE_IN_PROGRESS              = ErrorCode.createErrorCode((short)100, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_MALFORMED_MESSAGE                   = ErrorCode.createErrorCode((short)101, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NOT_KEY_SERVER                      = ErrorCode.createErrorCode((short)102, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_SECURITY_NOT_CONFIGURED             = ErrorCode.createErrorCode((short)103, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_SOURCE_SECURITY_REQUIRED            = ErrorCode.createErrorCode((short)104, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_TOO_MANY_KEYS                       = ErrorCode.createErrorCode((short)105, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_AUTHENTICATION_TYPE         = ErrorCode.createErrorCode((short)106, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_KEY                         = ErrorCode.createErrorCode((short)107, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_KEY_REVISION                = ErrorCode.createErrorCode((short)108, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UKNOWN_SOURCE_MESSAGE               = ErrorCode.createErrorCode((short)109, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NOT_ROUTER_TO_DNET                  = ErrorCode.createErrorCode((short)110, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ROUTER_BUSY                         = ErrorCode.createErrorCode((short)111, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_NETWORK_MESSAGE             = ErrorCode.createErrorCode((short)112, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_MESSAGE_TOO_LONG                    = ErrorCode.createErrorCode((short)113, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_SECURITY_ERROR                      = ErrorCode.createErrorCode((short)114, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ADDRESSING_ERROR                    = ErrorCode.createErrorCode((short)115, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_WRITE_BDT_FAILED                    = ErrorCode.createErrorCode((short)116, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_READ_BDT_FAILED                     = ErrorCode.createErrorCode((short)117, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_REGISTER_FOREIGN_DEVICE_FAILED      = ErrorCode.createErrorCode((short)118, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_READ_FDT_FAILED                     = ErrorCode.createErrorCode((short)119, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DELETE_FDT_ENTRY_FAILED             = ErrorCode.createErrorCode((short)120, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_DISTRIBUTE_BROADCAST_FAILED         = ErrorCode.createErrorCode((short)121, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_UNKNOWN_FILE_SIZE                   = ErrorCode.createErrorCode((short)122, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_APDU_TOO_LONG                 = ErrorCode.createErrorCode((short)123, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_APPLICATION_EXCEEDED_REPLY_TIME = ErrorCode.createErrorCode((short)124, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_OUT_OF_RESOURCES               = ErrorCode.createErrorCode((short)125, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_TSM_TIMEOUT                   = ErrorCode.createErrorCode((short)126, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_WINDOW_SIZE_OUT_OF_RANGE      = ErrorCode.createErrorCode((short)127, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_FILE_FULL                            = ErrorCode.createErrorCode((short)128, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INCONSISTENT_CONFIGURATION          = ErrorCode.createErrorCode((short)129, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INCONSISTENT_OBJECT_TYPE            = ErrorCode.createErrorCode((short)130, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_INTERNAL_ERROR                      = ErrorCode.createErrorCode((short)131, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_NOT_CONFIGURED                      = ErrorCode.createErrorCode((short)132, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_OUT_OF_MEMORY                       = ErrorCode.createErrorCode((short)133, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_VALUE_TOO_LONG                      = ErrorCode.createErrorCode((short)134, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	public final static ErrorCode ERROR_ABORT_INSUFFICIENT_SECURITY         = ErrorCode.createErrorCode((short)135, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	/**
	 * 136 is the highest predefined code, so any larger value reaching getErrorCode becomes a
	 * placeholder entry.
	 */
	public final static ErrorCode ERROR_ABORT_SECURITY_ERROR                = ErrorCode.createErrorCode((short)136, "", ErrorNumber.UNKNOWN_FIELD_ERROR);
	
	/**
	 * Every other constructor ends up here. The superclass receives the code's ErrorNumber and the
	 * detail text, both computed by static helpers because nothing on the instance can be used
	 * before the super call. The reason is then packed from the same class and code. Pass -1 for
	 * devid, objid, propid, index or element to leave that part out of the text. Neither eclass
	 * nor ecode may be null, because both are dereferenced while the number and text are built.
	 */
	public BACnetErrorException(ErrorClass eclass, ErrorCode ecode, String msg, int devid, int objid, int propid, int index, int element)
	{
		super(computeErrorNumber(ecode), getDetailText(eclass, ecode, msg, devid, objid, propid, index, element));
		reason = buildReason(eclass, ecode);
	}

	/**
	 * Shorthand with no device, object, property, index or element, so the detail text holds only
	 * the class, the code and msg.
	 */
	public BACnetErrorException(ErrorClass eclass, ErrorCode ecode, String msg)
	{
		this(eclass, ecode, msg, -1, -1, -1, -1, -1);
	}

	/**
	 * Decodes a packed reason into its class and code entries, creating placeholders for unknown
	 * halves, then builds with no message and no ids. For example, 0x0001001F decodes to
	 * ERROR_OBJECT and ERROR_UNKNOWN_OBJECT, which gives ErrorNumber.UNKNOWN_OBJECT and the text
	 * "Error, object, unknown object".
	 */
	public BACnetErrorException(int reason)
	{
		this(getErrorClassEnum(reason), getErrorCodeEnum(reason), null, -1, -1, -1, -1, -1);
	}
	/**
	 * Decodes the same way as the single-argument form and appends msg after a semicolon. The
	 * stored reason is rebuilt from the decoded parts, so 0x00120112 comes back from getReason
	 * unchanged: class 0x12 is 18, code 0x0112 is 274, and (18 << 16) | 274 is 0x00120112.
	 */
	public BACnetErrorException(int reason, String msg)
	{
		this(getErrorClassEnum(reason), getErrorCodeEnum(reason), msg, -1, -1, -1, -1, -1);
	}

	/**
	 * Packs the class into bits 16 to 31 and the code into bits 0 to 15, the inverse of
	 * getErrorClassEnum and getErrorCodeEnum. With the predefined values (classes 0 to 6, codes 0
	 * to 136) the two halves never overlap; for example ERROR_DEVICE with ERROR_OTHER packs to 0,
	 * and ERROR_PROPERTY with ERROR_UNKNOWN_PROPERTY packs to 0x00020020.
	 */
	public static int buildReason(ErrorClass errorClass, ErrorCode errorCode)
	{
		return (errorClass.getValue() << 16) | errorCode.getValue();
	}

	/**
	 * Returns the packed value. Decode it with getErrorClassEnum and getErrorCodeEnum to get the
	 * registry entries back, or compare its halves with getValue of the constants, as main does.
	 */
	public int getReason()
	{
		return reason;
	}
	
    /**
     * Keeps the low 16 bits as the code and resolves it through the code registry, so looking up
     * an unknown code registers a placeholder as a side effect. For example, 0x0001001F & 0xFFFF
     * is 0x001F, which is 31, ERROR_UNKNOWN_OBJECT.
     */
    public static ErrorCode getErrorCodeEnum(int reason)
    {
    		short errorCode = (short)(reason & 0xFFFF);

    		return ErrorCode.getErrorCode(errorCode);
    }
    
    /**
     * Shifts the class half down and masks it to 16 bits; the mask drops the sign bits that the
     * arithmetic shift copies in when bit 31 is set. For example, 0x00120112 >> 16 is 0x0012,
     * which is 18, an unregistered class that becomes a placeholder.
     */
    public static ErrorClass getErrorClassEnum(int reason)
    {
		short errorClass = (short)((reason >> 16) & 0xFFFF);

		return ErrorClass.getErrorClass(errorClass);
    }
    
    /**
     * Starts with "Error, " followed by the class text and the code text run together. It then
     * appends each id that is not -1, in the fixed order device, object, property, index, element,
     * and finally "; " plus msg when msg is not null. Device and object ids are both formatted by
     * BACnetDebug.tsObjid and the property id by tsPropid, while index and element are printed as
     * plain integers.
     */
    private static String getDetailText(ErrorClass errorClass, ErrorCode errorCode, String msg, int devid, int objid, int propid, int index, int element)
    {
    		String result = "Error, " + errorClass.toString() + errorCode.toString();
    		if (devid != -1)    result += " devid=" + BACnetDebug.tsObjid(devid);
    		if (objid != -1)    result += " objid=" + BACnetDebug.tsObjid(objid);
    		if (propid != -1)   result += " propid=" + BACnetDebug.tsPropid(propid);
    		if (index != -1)    result += " index=" + index;
    		if (element != -1)  result += " element=" + element;
    		if (msg != null)    result += "; " + msg;
    		return result;
    }
    
    /**
     * Kept as a separate static method so the constructor can compute the number inside its super
     * call. It returns the code's ErrorNumber, for example ACCESS_DENIED for code 27 or 40.
     */
    private static int computeErrorNumber(ErrorCode errorCode)
    {
    		return errorCode.getErrorNumber();
    }

    /**
     * Self-test that prints to standard output. It first builds an exception from class and code
     * objects with only a property id, then builds one from a packed int whose two halves are both
     * unregistered.
     */
    public static void main(String[] args)
    {
    		try
    		{
    			// Only propid is set (76), so the message is "Error, object, unknown object", then
    			// the propid part, then "; Test throw". The packed reason printed is 65567.
    			throw new BACnetErrorException(BACnetErrorException.ERROR_OBJECT, BACnetErrorException.ERROR_UNKNOWN_OBJECT, "Test throw", -1, -1, 76, -1, -1);
    		}
    		catch (BACnetException e)
    		{
    			System.out.println(e);
    			System.out.println(e.getReason());
    			int reason = e.getReason();
	        // Splits the reason by hand. For 65567 the code half is 31 and the class half is 1, so
	        // the output is (1, 31) and both match lines below are printed.
	        short ecode = (short)(reason & 0xFFFF);
	        short eclass = (short)((reason >> 16) & 0xFFF);
	        System.out.println("(" + eclass + ", " + ecode + ")");
	        if (ecode == ERROR_UNKNOWN_OBJECT.getValue()) System.out.println("Yes.  Error Code from BACnetErrorException matched BACnetException");
	        if (eclass == ERROR_OBJECT.getValue())  System.out.println("Yes.  Error Class from BACnetErrorException matched BACnetException");
    		}

    		try
    		{
    			// 0x00120112 names class 18 and code 274, neither of which is predefined, so this
    			// case exercises the placeholder path in both registries.
    			throw new BACnetErrorException(0x00120112, "Test throw");
    		}
    		catch (BACnetException e)
    		{
    			System.out.println(e);
    			System.out.println(e.getReason());
    			int reason = e.getReason();
    			// These lookups find the placeholders registered while the exception was being
    			// constructed, so the output shows both "Unknown" descriptions without creating
    			// new entries.
    			BACnetErrorException.ErrorClass eclass = BACnetErrorException.getErrorClassEnum(reason);
    			BACnetErrorException.ErrorCode ecode = BACnetErrorException.getErrorCodeEnum(reason);
    			System.out.println("(" + eclass + ", " + ecode + ")");
    		}    		
    }
}
