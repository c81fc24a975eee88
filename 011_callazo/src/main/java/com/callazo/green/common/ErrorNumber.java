/*
 * Turns application error numbers into localized message text. The int constants are grouped by
 * thousands into areas such as system, service, servlet, UI, communication, download, trend,
 * import and auto-discovery, and callers pass them to numberToText. numberToText builds a resource
 * key from the number, with "e" in front for errors or "i" for information messages, and looks
 * that key up in a PropertyResource. The two shorter overloads use a resource for the system
 * locale that is cached in a static field and rebuilt by a synchronized getter when
 * LanguageManager reports a different locale. A null resource or a MissingResourceException
 * produces fixed English fallback text rather than propagating.
 */
package com.callazo.green.common;

import java.util.MissingResourceException;

/**
 * Definition of error numbers to be used by the application
 */
public class ErrorNumber
{
    /**
     * UNKNOWN and ERROR share their numbers with the keys e0 and e1, which numberToText also uses
     * as the default error message and as the label in front of every error message. Passing 1 as
     * an error therefore gives the e1 text, then " #1: ", then the e1 text again.
     */
    public static final int UNKNOWN =                           0;
    public static final int ERROR =                             1;

    /**
     * Each value is only a number; its wording lives in the message bundle under e<number> for
     * errors or i<number> for information, so DATABASE_INTEGRITY_ERROR is read from e1002. A
     * constant added without a matching key makes numberToText fall back to e0 or to fixed text.
     */
    public static final int UNKNOWN_SYSTEM_ERROR =              1000;
    public static final int MISSING_SYSTEM_RESOURCE =           1001;
    public static final int DATABASE_INTEGRITY_ERROR =          1002;
    public static final int CONTROL_PROGRAM_ERROR =             1003;
    public static final int DATABASE_OPERATION_FAILED =         1004;
    public static final int EQUIPMENT_RESOURCE_ERROR  =         1005;
    public static final int DRIVER_DEFINITION_ERROR =           1006;
    public static final int CLASSIFICATION_INFO_MISMATCH =      1007;
    public static final int EQUIPMENT_OPERATION_FAILED =        1008;
    public static final int DEVICE_OPERATION_FAILED =           1009;
    public static final int INTERNAL_ERROR =                    1010;
    public static final int STATIC_BINDINGS_ENABLED =           1011;
    public static final int CANNOT_ATTACHED_TO_MODELED =        1012;
    public static final int UNSUPPORTED_MICROBLOCKS =           1013;
    public static final int PRIVILEGE_DENIED =                  1014;
    public static final int DATABASE_COMMUNICATION_ERROR =      1015;
    public static final int DEVICE_MAX_CPS_EXCEEDED =           1016;


    // Password errors
    public static final int INVALID_PASSWORD_GENERAL_ERROR =          1017;
    public static final int INVALID_PASSWORD_POLICY_ERROR =           1018;
    public static final int INVALID_PASSWORD_TEMPORARY_ERROR =        1019;
    public static final int INVALID_PASSWORD_EXPIRED_ERROR =          1020;
    public static final int PASSWORD_LOCKOUT_ENABLED =                1021;
    public static final int PASSWORD_REUSE_ERROR =                    1022;
    // special case of policy error
    public static final int INVALID_PASSWORD_LOGINNAME_MATCHES_PW =  1023;

    public static final int HS_LOGIN_FAILED =                   1024;

    public static final int INVALID_NETWORK_NUMBER =            1025;
    public static final int DEVICE_ID_NOT_UNIQUE =              1026;
    public static final int DUPLICATE_LOGIN =                   1027;
    public static final int INVALID_GUEST_PASSWORD =            1028;


    //Service Exceptions
    public static final int GENERAL_SERVICE_ERROR =             1900;
    public static final int BAD_SERVICE_REQUEST =               1901;
    public static final int SERVICE_TIMEOUT_ERROR =             1902;

    //Servlet exceptions
    public static final int UNKNOWN_SERVLET_ERROR =             2000;
    public static final int TREE_REQUEST_SERVLET =              2001;
    public static final int TREE_UPDATE_SERVLET =               2002;
    public static final int TREND_SERVLET =                     2003;
    public static final int CREATE_DENIED =                     2004;
    public static final int DELETE_DENIED =                     2005;
    public static final int INVALID_LOCATION_FROM_CURRENT =     2006;
    public static final int FOLDER_ACCESS_DENIED =              2007;

    //UI errors
    public static final int UNKNOWN_UI_ERROR  =                 3000;
    public static final int COMMAND_NOT_AUTHORIZED_ERROR  =     3001;
    public static final int RUNTIME_JSP_SERVLET_ERROR =         3002;
    public static final int GRAPH_NOT_ALLOWED_ERROR =           3003;
    public static final int EXPRESSION_CANNOT_BE_EVALUATED =    3004;
    public static final int DUPLICATE_PRIMITIVE_ID =            3005;
    public static final int EXPRESSION_NOT_ACCESSIBLE =         3006;
    public static final int INVALID_EXPRESSION_FORMAT =         3007;
    public static final int DATA_TYPE_MISMATCH =                3008;
    public static final int POPUP_CONTROL_ALERTID_ERROR =       3009;
    public static final int INVALID_VALUE =                     3010;
    public static final int FORMAT_STRING_ERROR =               3011;
    public static final int EXPRESSION_PARSE_ERROR =            3012;
    public static final int INVALID_PROPERTY_INDEX =            3013;
    public static final int INVALID_PROPERTY_NAME =             3014;
    public static final int INVALID_PROPERTY =                  3015;
    public static final int INVALID_CONTROL_PATH =              3016;
    public static final int INVALID_CONTROL_EXPRESSION =        3017;
    public static final int INVALID_SET_DEFINITION =            3018;
    public static final int SET_DEFINITION_NOT_ACCESSIBLE =     3019;
    public static final int SET_DEFINITION_EXPRESSION_CANNOT_BE_EVALUATED = 3020;
    public static final int NO_DEFINITION_SPECIFIED =           3021;
    public static final int NO_SET_DEFINITION_FOUND =           3022;
    public static final int INVALID_COLORMAP_EXPRESSION_FORMAT = 3023;
    public static final int COLORMAP_HAS_ERRORS =               3024;
    public static final int FAILURE_IN_CONTROL =                3025;
    public static final int INVALID_CONTROL_SET_DEFINITION =    3026;
    public static final int MICROBLOCK_MODE_PARAMETER_ERROR =   3027;
    public static final int SHOWDEMANDS_MODE_PARAMETER_ERROR =  3028;
    public static final int INVALID_LOCATION_FOR_SETPOINT =     3029;
    public static final int MODE_MUST_BE_ACTUAL_FOR_LEGACY =    3030;
    public static final int SET_DEFINITION_PARAMETER_ERROR =    3031;
    public static final int PASSWORD_CHANGE_TIMEOUT =           3032;
    public static final int PASSWORD_CANT_CHANGE =              3033;

    // Global equipment builder errors
    public static final int EQUIPMENT_FILE_NOT_FOUND =          3034;
    public static final int CANNOT_EXECUTE_RELOAD =             3035;
    public static final int INVALID_MICROBLOCK_PARAMETER =      3036;
    public static final int INCOMPLETE_VIEWBUILDER_CONTROL_ERROR = 3037;
    public static final int MICROBLOCK_NOT_FOUND =              3038;

    // Global report equipment errors and userlog errors
    public static final int REPORT_ADD_ERROR =                  3039;
    public static final int REPORT_DELETE_ERROR =               3040;
    public static final int REPORT_UPDATE_ERROR =               3041;
    public static final int REPORT_RUN_ERROR =                  3042;
    public static final int BAD_REPORT_DEF_ERROR =              3043;

    // MIG Application
    public static final int INVALID_REFERENCE_NAME =            3044;
    public static final int ACCEPT_FAILED =                     3045;
    public static final int ACCEPT_FAILED_FOR =                 3046;
    public static final int INVALID_VALUEBINDER =               3047;
    public static final int ERROR_CHANGING_CP =                 3048;
    public static final int ERROR_ATTACHING_VIEW =              3049;
    public static final int ERROR_MODIFYING_DISC_DEVICE =       3050;
    public static final int ERROR_IVU_CANNOT_MAKE_FRESH =       3051;
    public static final int ERROR_IVU_CANNOT_COMMIT_TABLE =     3052;

    public static final int ERROR_DISCOVERING_DEVICE =          3053;
    public static final int NO_PROTOCOL_MAPPINGS_CONFIGURED =   3054;
    public static final int UNKNOWN_ERROR_DISCOVERING_DEVICE =  3055;

    public static final int TREE_INITIALIZATION_ERROR =         3056;
    public static final int TREE_UPDATE_ERROR =                 3057;
    public static final int TREE_CLIENT_ADD_ERROR =             3058;
    public static final int TREE_CLIENT_DELETE_ERROR =          3059;
    public static final int TREE_CLIENT_MOVE_ERROR =            3060;
    public static final int TREE_CLIENT_UPDATE_ERROR =          3061;

    public static final int EQUIPMENT_ASSIGNMENT_ERROR =       3062;
    public static final int NO_MATCHING_CONTROL_PROGRAMS =     3063;
    /**
     * 3064 is not assigned, so the numbers go straight from 3063 to 3065. Values must stay
     * distinct, because two constants with the same number would share one bundle entry.
     */
    public static final int DUPLICATE_REFERENCE_NAME     =     3065;

    //Communication problems
    public static final int UNKNOWN_FIELD_ERROR =               4000;
    public static final int CLIENT_OTHER =                      4001;
    public static final int UNKNOWN_DEVICE =                    4002;
    public static final int UNKNOWN_OBJECT =                    4003;
    public static final int NO_RESPONSE =                       4004;
    public static final int ADDRESS_NOT_BOUND =                 4005;
    public static final int SEGMENTATION_NOT_SUPPORTED =        4006;
    public static final int UNRECOGNIZED_SERVICE_REQUEST =      4007;
    public static final int INVALID_ARRAY_INDEX =               4008;
    public static final int SERVICE_REQUEST_DENIED =            4009;
    public static final int INVALID_DATATYPE =                  4010;
    public static final int UNKNOWN_PROPERTY =                  4011;
    public static final int FILE_ERROR =                        4012;
    public static final int ERROR_RESPONSE =                    4013;

    public static final int ENCODING_ERROR =                    4014;
    public static final int ADDRESS_ERROR =                     4015;
    public static final int SOCKET_ERROR =                      4016;
    public static final int PROTOCOL_STACK_ERROR =              4017;

    /**
     * 4018 is skipped here, and 4027 to 4029 are skipped further down. numberToText does not
     * depend on the numbers being contiguous, only on a bundle key existing for each number
     * actually passed in.
     */
    public static final int ACCESS_DENIED =                     4019;

    public static final int ASNCODER_ENCODE_ERROR =             4020;

    public static final int SERIAL_PORT_ERROR =                 4021;
    public static final int MODEM_ERROR =                       4022;

    public static final int PARAM_UPLOAD_ERROR =                4023;
    public static final int CONNECTION_ERROR =                  4024;
    public static final int RNET_HOST_UNCONFIGURED =            4025;

    public static final int ENCODING_ERROR_BYPASS =             4026;

    public static final int CHECKSUM_MISMATCH_ERROR =           4030;
    public static final int CLIENT_SERVICE_NOT_RUNNING_ERROR =  4031;

    //Download problems
    public static final int DOWNLOAD_FAILED =                   4901;
    public static final int REINITIALIZE_ERROR =                4902;
    public static final int BIND_DEVICE_ERROR =                 4903;
    /**
     * Although this value sits among the download errors, whether its text is read from the e or
     * the i key depends only on the isInfo flag the caller gives to numberToText.
     */
    public static final int RP_DEFINITION_WARNING =             4904;
    public static final int DOWNLOAD_DRIVER_PARS_FAILED =       4905;
    public static final int DOWNLOAD_RP_FAILED =                4906;
    public static final int DOWNLOAD_CP_FAILED =                4907;
    public static final int UNKNOWN_MICROBLOCK =                4908;
    public static final int DOWNLOAD_MEMORY_FAILED =            4909;
    public static final int DOWNLOAD_PARAMETER_FAILED =         4910;
    public static final int DOWNLOAD_SCHEDULE_FAILED =          4911;
    public static final int SCHEDULE_ENCODING_FAILED =          4912;
    public static final int TOO_MANY_EXCEPTION_SCHEDULES =      4913;
    public static final int DOWNLOAD_INVALID_ACCESS_TYPE =      4914;
    public static final int MARK_FOR_MEMORY_DOWNLOAD_FAILED =   4915;
    public static final int MARK_FOR_PARAMETER_DOWNLOAD_FAILED = 4916;
    public static final int DOWNLOAD_EXCEPTION_SCHEDULE_FAILED = 4917;
    public static final int DOWNLOAD_WEEKLY_SCHEDULE_FAILED =   4918;
    public static final int EQUIPMENT_VALIDATION_ERROR  =       4919;
    public static final int MARK_FOR_DOWNLOAD_FAILED =          4920;
    public static final int NOT_MPX_MICROBLOCK =                4921;
    public static final int SCREEN_FILE_DOWNLOAD_FAILED =       4922;
    public static final int DOWNLOAD_INCOMPLETE =               4923;
    public static final int DOWNLOAD_SCHEDULE_INCOMPLETE =      4924;

    // Errors on upload of schedule.
    public static final int SCHEDULE_UPLOAD_NONE_FOUND_ERROR =  4925;
    public static final int SCHEDULE_UPLOAD_TOO_MANY_ERROR =    4926;
    public static final int SCHEDULE_UPLOAD_WRONG_TYPE_ERROR =  4927;

    //Event Operation problems
    public static final int EVENT_SIMULATION_FAILED =           5000;
    public static final int EVENT_MANAGER_ERROR =               5001;

    //Alarm Operation problems
    public static final int RA_SIMULATION_FAILED =              6000;

    // Trend Manager and Services problems...
    public static final int TREND_MANAGER_ERROR =               7000;
    public static final int TREND_UNKNOWN_SOURCE =              7001;
    public static final int TREND_SAVE_ERROR =                  7002;
    public static final int TREND_MANAGER_AUTO_DELETE =         7003;
    public static final int TREND_MANAGER_TREND_LOG =           7004;
    public static final int TREND_MANAGER_CMNET =               7005;

    public static final int SOURCE_RULE_FAILED_ERROR =          8000;

    // import errors
    public static final int SYSTEM_FILES_ERROR =                8100;
    public static final int CONVERTED_INTEROP_FILES_ERROR =     8101;
    public static final int LOGIC_PAGE_GRAPHIC_FILE_ERROR =     8102;
    public static final int DRAWING_ELEMENT_ERROR =             8103;
    public static final int CONVERTED_INTEROP_FILES_CONTENT_ERROR = 8104;
    public static final int MICROBLOCK_IMAGE_RETRIEVAL_ERROR =  8105;
    public static final int INVALID_VERSION_ERROR =             8106;

    // auto discover errors
    public static final int AUTO_DISCOVERY_ERROR =              9000;

    public static final int TYPE_ROUTER_IN_DATABASE_TYPE_DEVICE_IN_FIELD_ERROR = 9001;
    public static final int TYPE_DEVICE_IN_DATABASE_TYPE_ROUTER_IN_FIELD_ERROR = 9002;
    public static final int GATEWAY_ELEM_IN_DB_GATEWAY_ELEM_IN_FIELD_ERROR = 9003;
    public static final int NO_COMM_TO_GATEWAY = 9004;
    public static final int NO_SERVICE_FOR_CCN_CONNECTION = 9005;
    public static final int FAILED_EQ_BUILDER_START_UP = 9006;
    public static final int CONNECTION_NOT_AVAILABLE = 9007;
    public static final int NO_SITE_IN_DB = 9008;
    public static final int NO_GATEWAY_IN_DB = 9009;
    public static final int FAILED_APPLY_USER_CHANGES_FOR_DEVICE = 9010;
    public static final int ERROR_NOT_DEFINED = 9011;
    public static final int POINT_LIMIT_EXCEEDED = 9012;
    public static final int OLD_INTEGRATOR_CREATION_IS_NOT_SUPPORTED = 9013;

    /**
     * An unknown error has occurred in HS system synchronization.
     */
    public static final int HS_SYSTEM_SYNC_ERROR    =           9100;

    /**
     * The private constructor keeps the class from being instantiated; every member is static and
     * is reached through the class name.
     */
    private ErrorNumber()
    {
    }
    
    /**
     * Cache for the message bundle of the system locale. It stays null until the first call to one
     * of the two shorter numberToText overloads, and it is read and replaced only inside the
     * synchronized getSystemLanguageResource.
     */
    private static PropertyResource systemLanguageResource;

    /**
     *
     * @param msgNum error message number
     * @return the string for the message number
     */
    public static String numberToText(int msgNum)
    {
        // Passes an empty argument array rather than null, so the lookup that takes arguments is
        // used even though there are none. isInfo is false, so the message always goes through the
        // e-key branch and gets the e1 label and number.
        return numberToText(msgNum, getSystemLanguageResource(), false, new String[0]);
    }

    /**
     *
     * @param msgNum error message number
     * @param isInfo indicates if the message is an error message or other type of message
     * @param msgArguments the arguments for this message
     * @return the string for the message number
     */
    public static String numberToText(int msgNum, boolean isInfo, Object [] msgArguments)
    {
        // The cached system-locale resource is used here, so a change of system locale is picked
        // up on this call. A null msgArguments selects the lookup without arguments.
        return numberToText(msgNum, getSystemLanguageResource(), isInfo, msgArguments);
    }
    
    /**
     *
     * @param msgNum error message number
     * @param langResource the resource
     * @param isInfo indicates if the message is an error message or other type of message
     * @param msgArguments the arguments for this message
     * @return the string for the message number
     */
    public static String numberToText(int msgNum, PropertyResource langResource, boolean isInfo, Object [] msgArguments)
    {
        // A null resource short-circuits before any key is built. Whether or not isInfo is set,
        // the caller gets English text that names only the number.
        if (langResource == null)
            return "The message  #" + msgNum + " can not be retrieved.  Resource bundle not found. ";

        String msg = null;

        // Information messages are returned exactly as the bundle gives them, with no label or
        // number added, unlike the error branch below.
        if (isInfo)
        {
            // All information messages start with i then their message number
            try
            {
                // In both branches a null msgArguments chooses the plain lookup, while any array,
                // even an empty one, chooses the lookup that also receives the arguments.
                if (msgArguments == null)
                {
                    msg = langResource.lookup("i" + Integer.toString(msgNum));
                }
                else
                {
                    // For example, msgNum 3002 with an argument array builds the key i3002 and
                    // hands the array to the lookup along with it.
                    msg = langResource.lookup("i" + Integer.toString(msgNum), msgArguments);
                }
            }
            catch (MissingResourceException mre)
            {
                // A missing information key gives English text that carries the number.
                // Information messages have no fallback to a default message such as e0.
                return "The message #" + msgNum + " not found in resource bundle. ";
            }
        }
        else
        {
            // All error messages start with e then their error code
            try
            {
                // The specific text is fetched into its own variable first, so a missing e<number>
                // key throws before the e1 label is read and before msg is assigned.
                String text = null;
                if (msgArguments == null)
                {
                    text = langResource.lookup("e" + Integer.toString(msgNum));
                }
                else
                {
                    text = langResource.lookup("e" + Integer.toString(msgNum), msgArguments);
                }
                // For example, 4004 gives the e1 text + " #4004: " + the e4004 text. If the e1
                // lookup throws here, the specific text already found is discarded and the catch
                // below takes over.
                msg = langResource.lookup("e1") + " #" + msgNum + ": "  + text;
            }
            catch (MissingResourceException mre)
            {
                // Fall back to the default error message
                try
                {
                    // The default message e0 replaces the whole result, so the error number does
                    // not appear in it. This path is taken when either the e<number> key or the e1
                    // label is missing.
                    msg = langResource.lookup("e0");
                }
                catch (MissingResourceException mre2)
                {
                    // Only when e0 is missing as well does the caller get fixed English text, and
                    // that text still carries the number.
                    return "The message for Error #" + msgNum + " and the default message not found in resource bundle";
                }
            }
        }

        // Reached after an information message was found, after a full labelled error message was
        // built, or after the e0 default was substituted.
        return msg;
    }
    
    /**
     * Returns the system language resource, reloading it when the system locale has changed.
     * @return the language resource for the system locale
     */
    private synchronized static PropertyResource getSystemLanguageResource()
    {
        // The resource is rebuilt on first use and whenever its locale no longer equals the one
        // LanguageManager reports. While the locale stays the same, the same instance is reused.
        // The method is synchronized, so the check and the replacement cannot interleave between
        // callers.
        if ((systemLanguageResource == null) || (systemLanguageResource.getLocale().equals(LanguageManager.getSystemLocale()) == false))
        {
            // The bundle base name is MessageLanguageResource, so every e and i key that
            // numberToText builds, including e0 and e1, must be defined in that bundle for the
            // system locale.
            systemLanguageResource = new PropertyResource(LanguageManager.getSystemLocale(), "MessageLanguageResource");
        }
        return systemLanguageResource;
    }
}
