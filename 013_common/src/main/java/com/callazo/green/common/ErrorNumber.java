/*
 * Defines the integer message codes used across the program, grouped into numeric bands by
 * subsystem, and turns a code into text through one shared implementation. Each static
 * numberToText entry point calls ensureDelegate, which on first use fetches the bean named
 * errorNumber from ApplicationContextFactory and caches it in delegateRef. The call then forwards
 * its arguments to the matching protected abstract numberToText_ hook on that bean. Callers never
 * create an instance themselves, so the application context must be able to supply the errorNumber
 * bean before the first text lookup, and that same instance serves every later call.
 */
package com.callazo.green.common;

import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract, so it cannot be instantiated directly; a concrete subclass supplies the three
 * numberToText_ hooks, while the constants and static methods are used without any instance.
 */
public abstract class ErrorNumber
{
    /**
     * Generic codes outside every subsystem band; 0 and 1 sit below the first band at 1000, so
     * they cannot collide with any banded code.
     */
    public static final int UNKNOWN = 0;

    /**
     * Like every int constant here, this is a compile-time constant: other classes that use it
     * have the number inlined when they are compiled, so renumbering an existing code only takes
     * effect after those classes are rebuilt.
     */
    public static final int ERROR = 1;

    //
    //..shared errors
    //
    public static final int UNKNOWN_SYSTEM_ERROR = 1000;
    /**
     * The shared band runs without gaps from 1000 to 1029; a new shared code would take 1030, the
     * next free number, which keeps every value in this class distinct.
     */
    public static final int MISSING_SYSTEM_RESOURCE = 1001;
    public static final int DATABASE_INTEGRITY_ERROR = 1002;
    public static final int CONTROL_PROGRAM_ERROR = 1003;
    public static final int DATABASE_OPERATION_FAILED = 1004;
    public static final int EQUIPMENT_RESOURCE_ERROR = 1005;
    public static final int DRIVER_DEFINITION_ERROR = 1006;
    public static final int CLASSIFICATION_INFO_MISMATCH = 1007;
    public static final int EQUIPMENT_OPERATION_FAILED = 1008;
    public static final int DEVICE_OPERATION_FAILED = 1009;
    public static final int INTERNAL_ERROR = 1010;
    public static final int STATIC_BINDINGS_ENABLED = 1011;
    public static final int CANNOT_ATTACHED_TO_MODELED = 1012;
    public static final int UNSUPPORTED_MICROBLOCKS = 1013;
    public static final int PRIVILEGE_DENIED = 1014;
    public static final int DATABASE_COMMUNICATION_ERROR = 1015;
    public static final int DEVICE_MAX_CPS_EXCEEDED = 1016;
    public static final int INVALID_PASSWORD_GENERAL_ERROR = 1017;
    public static final int INVALID_PASSWORD_POLICY_ERROR = 1018;
    public static final int INVALID_PASSWORD_TEMPORARY_ERROR = 1019;
    public static final int INVALID_PASSWORD_EXPIRED_ERROR = 1020;
    public static final int PASSWORD_LOCKOUT_ENABLED = 1021;
    public static final int PASSWORD_REUSE_ERROR = 1022;
    public static final int INVALID_PASSWORD_LOGINNAME_MATCHES_PW = 1023;
    public static final int HS_LOGIN_FAILED = 1024;
    public static final int INVALID_NETWORK_NUMBER = 1025;
    public static final int DEVICE_ID_NOT_UNIQUE = 1026;
    public static final int DUPLICATE_LOGIN = 1027;
    public static final int INVALID_GUEST_PASSWORD = 1028;
    public static final int DEVICE_DOES_NOT_SUPPORT_CPS = 1029;

    //
    //..service errors
    //
    public static final int GENERAL_SERVICE_ERROR = 1900;
    /**
     * Service codes form a short band from 1900 to 1902 at the top of the 1000 range, leaving 1030
     * through 1899 free for further shared codes.
     */
    public static final int BAD_SERVICE_REQUEST    = 1901;
    public static final int SERVICE_TIMEOUT_ERROR  = 1902;

    //
    //..external interface errors
    //
    public static final int UNKNOWN_SERVLET_ERROR = 2000;
    /**
     * External interface codes occupy 2000 to 2007 with no gaps; like 1000, 1900, 3000 and 4000,
     * the first number of this band carries an UNKNOWN or GENERAL name.
     */
    public static final int TREE_REQUEST_SERVLET = 2001;
    public static final int TREE_UPDATE_SERVLET = 2002;
    public static final int TREND_SERVLET = 2003;
    public static final int CREATE_DENIED =2004;
    public static final int DELETE_DENIED =2005;
    public static final int INVALID_LOCATION_FROM_CURRENT =2006;
    public static final int FOLDER_ACCESS_DENIED = 2007;

    //
    //..user-interface errors
    //
    public static final int UNKNOWN_UI_ERROR = 3000;
    /**
     * User-interface codes form the largest band, running upward from 3000; blank lines split it
     * into clusters, but the numbers continue straight across them.
     */
    public static final int COMMAND_NOT_AUTHORIZED_ERROR = 3001;
    public static final int RUNTIME_JSP_SERVLET_ERROR = 3002;
    public static final int GRAPH_NOT_ALLOWED_ERROR = 3003;
    public static final int EXPRESSION_CANNOT_BE_EVALUATED = 3004;
    public static final int DUPLICATE_PRIMITIVE_ID = 3005;
    public static final int EXPRESSION_NOT_ACCESSIBLE = 3006;
    public static final int INVALID_EXPRESSION_FORMAT = 3007;
    public static final int DATA_TYPE_MISMATCH = 3008;
    public static final int POPUP_CONTROL_ALERTID_ERROR = 3009;
    public static final int INVALID_VALUE = 3010;
    public static final int FORMAT_STRING_ERROR = 3011;
    public static final int EXPRESSION_PARSE_ERROR = 3012;
    public static final int INVALID_PROPERTY_INDEX = 3013;
    public static final int INVALID_PROPERTY_NAME = 3014;
    public static final int INVALID_PROPERTY = 3015;
    public static final int INVALID_CONTROL_PATH = 3016;
    public static final int INVALID_CONTROL_EXPRESSION = 3017;
    public static final int INVALID_SET_DEFINITION = 3018;
    public static final int SET_DEFINITION_NOT_ACCESSIBLE = 3019;
    public static final int SET_DEFINITION_EXPRESSION_CANNOT_BE_EVALUATED = 3020;
    public static final int NO_DEFINITION_SPECIFIED = 3021;
    public static final int NO_SET_DEFINITION_FOUND = 3022;
    public static final int INVALID_COLORMAP_EXPRESSION_FORMAT = 3023;
    public static final int COLORMAP_HAS_ERRORS = 3024;
    public static final int FAILURE_IN_CONTROL = 3025;
    public static final int INVALID_CONTROL_SET_DEFINITION = 3026;
    public static final int MICROBLOCK_MODE_PARAMETER_ERROR = 3027;
    public static final int SHOWDEMANDS_MODE_PARAMETER_ERROR = 3028;
    public static final int INVALID_LOCATION_FOR_SETPOINT = 3029;
    public static final int MODE_MUST_BE_ACTUAL_FOR_LEGACY = 3030;

    public static final int SET_DEFINITION_PARAMETER_ERROR = 3031;
    public static final int PASSWORD_CHANGE_TIMEOUT = 3032;
    public static final int PASSWORD_CANT_CHANGE = 3033;
    public static final int EQUIPMENT_FILE_NOT_FOUND = 3034;
    public static final int CANNOT_EXECUTE_RELOAD = 3035;
    public static final int INVALID_MICROBLOCK_PARAMETER = 3036;
    public static final int INCOMPLETE_VIEWBUILDER_CONTROL_ERROR = 3037;
    public static final int MICROBLOCK_NOT_FOUND = 3038;

    public static final int REPORT_ADD_ERROR = 3039;
    public static final int REPORT_DELETE_ERROR = 3040;
    public static final int REPORT_UPDATE_ERROR = 3041;
    public static final int REPORT_RUN_ERROR = 3042;
    public static final int BAD_REPORT_DEF_ERROR = 3043;

    public static final int INVALID_REFERENCE_NAME = 3044;
    public static final int ACCEPT_FAILED = 3045;
    public static final int ACCEPT_FAILED_FOR = 3046;
    public static final int INVALID_VALUEBINDER = 3047;
    public static final int ERROR_CHANGING_CP = 3048;
    public static final int ERROR_ATTACHING_VIEW = 3049;
    public static final int ERROR_MODIFYING_DISC_DEVICE = 3050;
    public static final int ERROR_IVU_CANNOT_MAKE_FRESH = 3051;
    public static final int ERROR_IVU_CANNOT_COMMIT_TABLE = 3052;

    public static final int ERROR_DISCOVERING_DEVICE = 3053;
    public static final int NO_PROTOCOL_MAPPINGS_CONFIGURED = 3054;
    public static final int UNKNOWN_ERROR_DISCOVERING_DEVICE = 3055;
    public static final int TREE_INITIALIZATION_ERROR = 3056;
    public static final int TREE_UPDATE_ERROR = 3057;
    public static final int TREE_CLIENT_ADD_ERROR = 3058;
    public static final int TREE_CLIENT_DELETE_ERROR = 3059;
    public static final int TREE_CLIENT_MOVE_ERROR = 3060;
    public static final int TREE_CLIENT_UPDATE_ERROR = 3061;
    public static final int EQUIPMENT_ASSIGNMENT_ERROR = 3062;

    public static final int NO_MATCHING_CONTROL_PROGRAMS = 3063;
    /**
     * The numbers jump from 3063 to 3065 here, so 3064 is unassigned in this class, and the band
     * ends at 3067.
     */
    public static final int DUPLICATE_REFERENCE_NAME = 3065;
    public static final int DUPLICATE_UDP_PORT_NUMBER = 3066;
    public static final int UDP_PORT_NUMBER_OUT_OF_RANGE = 3067;

    //
    //..field/device errors
    //
    public static final int UNKNOWN_FIELD_ERROR = 4000;
    /**
     * The field and device band starts at 4000 and runs without gaps up to 4017, then continues
     * after the marked hole.
     */
    public static final int CLIENT_OTHER = 4001;
    public static final int UNKNOWN_DEVICE = 4002;
    public static final int UNKNOWN_OBJECT = 4003;
    public static final int NO_RESPONSE = 4004;
    public static final int ADDRESS_NOT_BOUND = 4005;
    public static final int SEGMENTATION_NOT_SUPPORTED = 4006;
    public static final int UNRECOGNIZED_SERVICE_REQUEST = 4007;
    public static final int INVALID_ARRAY_INDEX = 4008;
    public static final int SERVICE_REQUEST_DENIED = 4009;
    public static final int INVALID_DATATYPE = 4010;
    public static final int UNKNOWN_PROPERTY = 4011;
    public static final int FILE_ERROR = 4012;
    public static final int ERROR_RESPONSE = 4013;
    public static final int ENCODING_ERROR = 4014;
    public static final int ADDRESS_ERROR = 4015;
    public static final int SOCKET_ERROR = 4016;
    public static final int PROTOCOL_STACK_ERROR = 4017;

    // Hole at 4018

    public static final int ACCESS_DENIED = 4019;
    public static final int ASNCODER_ENCODE_ERROR = 4020;
    public static final int SERIAL_PORT_ERROR = 4021;
    public static final int MODEM_ERROR = 4022;
    public static final int PARAM_UPLOAD_ERROR = 4023;
    public static final int CONNECTION_ERROR = 4024;
    public static final int RNET_HOST_UNCONFIGURED = 4025;
    public final static int ENCODING_ERROR_BYPASS = 4026;

    /**
     * 4027 to 4029 are not assigned; the band resumes at 4030 and ends at 4031.
     */
    public final static int CHECKSUM_MISMATCH_ERROR = 4030;
    public final static int CLIENT_SERVICE_NOT_RUNNING_ERROR = 4031;

    //
    //..download errors
    //
    public static final int DOWNLOAD_FAILED                         = 4901;
    /**
     * The download band begins at 4901 rather than 4900, so 4900 is unassigned; from there its
     * codes run without gaps to 4927.
     */
    public static final int REINITIALIZE_ERROR                      = 4902;
    public static final int BIND_DEVICE_ERROR                       = 4903;
    public static final int RP_DEFINITION_WARNING                   = 4904;
    public static final int DOWNLOAD_DRIVER_PARS_FAILED             = 4905;
    public static final int DOWNLOAD_RP_FAILED                      = 4906;
    public static final int DOWNLOAD_CP_FAILED                      = 4907;
    public static final int UNKNOWN_MICROBLOCK                      = 4908;
    public static final int DOWNLOAD_MEMORY_FAILED                  = 4909;
    public static final int DOWNLOAD_PARAMETER_FAILED               = 4910;
    public static final int DOWNLOAD_SCHEDULE_FAILED                = 4911;
    public static final int SCHEDULE_ENCODING_FAILED                = 4912;
    public static final int TOO_MANY_EXCEPTION_SCHEDULES            = 4913;
    public static final int DOWNLOAD_INVALID_ACCESS_TYPE            = 4914;
    public static final int MARK_FOR_MEMORY_DOWNLOAD_FAILED         = 4915;
    public static final int MARK_FOR_PARAMETER_DOWNLOAD_FAILED      = 4916;
    public static final int DOWNLOAD_EXCEPTION_SCHEDULE_FAILED      = 4917;
    public static final int DOWNLOAD_WEEKLY_SCHEDULE_FAILED         = 4918;
    public static final int EQUIPMENT_VALIDATION_ERROR              = 4919;
    public static final int MARK_FOR_DOWNLOAD_FAILED                = 4920;
    public static final int NOT_MPX_MICROBLOCK                      = 4921;
    public static final int SCREEN_FILE_DOWNLOAD_FAILED             = 4922;
    public static final int DOWNLOAD_INCOMPLETE                     = 4923;
    public static final int DOWNLOAD_SCHEDULE_INCOMPLETE            = 4924;
    public static final int SCHEDULE_UPLOAD_NONE_FOUND_ERROR        = 4925;
    public static final int SCHEDULE_UPLOAD_TOO_MANY_ERROR          = 4926;
    public static final int SCHEDULE_UPLOAD_WRONG_TYPE_ERROR        = 4927;

    //
    // Event Manager/Simulator errors
    //
    public static final int EVENT_SIMULATION_FAILED                 = 5000;
    /**
     * 5000 and 5001 are the only codes in the 5000 band, and the 6000 code that follows is the
     * only one in its band.
     */
    public static final int EVENT_MANAGER_ERROR                     = 5001;

    //
    // Rate Accumulator Simulator errors
    //
    public static final int RA_SIMULATION_FAILED                 = 6000;

    //
    // Trend error messages
    //
    public static final int TREND_MANAGER_ERROR             = 7000;
    /**
     * Trend codes run without gaps from 7000 to 7006.
     */
    public static final int TREND_UNKNOWN_SOURCE            = 7001;
    public static final int TREND_SAVE_ERROR                = 7002;
    public static final int TREND_MANAGER_AUTO_DELETE       = 7003;
    public static final int TREND_MANAGER_TREND_LOG         = 7004;
    public static final int TREND_MANAGER_CMNET             = 7005;
    public static final int TREND_SPURIOUS_TIME_CHANGE_DELTA= 7006;

    //
    // Interop Tool errors
    //
    public static final int SOURCE_RULE_FAILED_ERROR                = 8000;
    /**
     * The interop band uses 8000 alone, then a second cluster from 8100 to 8106, leaving 8001
     * through 8099 unassigned.
     */
    public static final int SYSTEM_FILES_ERROR                      = 8100;
    public static final int CONVERTED_INTEROP_FILES_ERROR           = 8101;
    public static final int LOGIC_PAGE_GRAPHIC_FILE_ERROR           = 8102;
    public static final int DRAWING_ELEMENT_ERROR                   = 8103;
    public static final int CONVERTED_INTEROP_FILES_CONTENT_ERROR   = 8104;
    public static final int MICROBLOCK_IMAGE_RETRIEVAL_ERROR        = 8105;
    public static final int INVALID_VERSION_ERROR                   = 8106;

    /**
     * This 9000 band has no header comment; its codes run without gaps from 9000 to 9015, broken
     * only by the comments placed before 9012 and 9013.
     */
    public static final int AUTO_DISCOVERY_ERROR                           = 9000;
    public static final int TYPE_ROUTER_IN_DATABASE_TYPE_DEVICE_IN_FIELD_ERROR = 9001;
    public static final int TYPE_DEVICE_IN_DATABASE_TYPE_ROUTER_IN_FIELD_ERROR = 9002;
    public static final int GATEWAY_ELEM_IN_DB_GATEWAY_ELEM_IN_FIELD_ERROR = 9003;
    public static final int NO_COMM_TO_GATEWAY                     = 9004;
    public static final int NO_SERVICE_FOR_CCN_CONNECTION          = 9005;
    public static final int FAILED_EQ_BUILDER_START_UP             = 9006;
    public static final int CONNECTION_NOT_AVAILABLE               = 9007;
    public static final int NO_SITE_IN_DB                          = 9008;
    public static final int NO_GATEWAY_IN_DB                       = 9009;
    public static final int FAILED_APPLY_USER_CHANGES_FOR_DEVICE   = 9010;
    public static final int ERROR_NOT_DEFINED                      = 9011;

    // Point number limit exceeded
    public static final int POINT_LIMIT_EXCEEDED                   = 9012;

    // CCN device creation through discovery is not supported
    public static final int CCN_DISCOVERY_CREATION_IS_NOT_SUPPORTED = 9013;
    public static final int CCN_DISCOVERY_CREATION_IS_NOT_SUPPORTED_IN_THIS_PRODUCT = 9014;
    public static final int CCN_DISCOVERY_CREATION_IS_NOT_SUPPORTED_USE_OPEN_DISCOVERY = 9015;

    /**
     * Stands apart at 9100, the only code above 9015, which leaves 9016 through 9099 unassigned.
     */
    public static final int HS_SYSTEM_SYNC_ERROR = 9100;

    /**
     * Holds the shared subclass instance that every static numberToText call uses. It starts empty
     * and is written only by a compareAndSet from null, so once it holds an instance, that
     * instance is kept for the life of the class; the AtomicReference lets threads read it without
     * locking.
     */
    private static AtomicReference<ErrorNumber> delegateRef = new AtomicReference<ErrorNumber>();

    /**
     * Returns the cached delegate, resolving it on first use. If two threads both find the
     * reference empty, each may fetch a bean, but compareAndSet stores only the first, and both
     * return what the reference then holds, so all callers share one instance.
     */
    private static ErrorNumber ensureDelegate()
    {
        ErrorNumber delegate = delegateRef.get();
        // Fast path: after the first successful resolution, every call ends here without touching
        // the application context.
        if (delegate != null)
        {
            return delegate;
        }
        // Looks the delegate up by type and by the bean name errorNumber; if the lookup yields
        // null, the reference stays empty and the next call repeats the lookup.
        delegateRef.compareAndSet(null, ApplicationContextFactory.getBean(ErrorNumber.class, "errorNumber"));
        // Reads the reference again instead of returning the fetched bean, because another
        // thread's bean may have been stored first.
        return delegateRef.get();
    }

    /**
     * Simplest form, passing only the code; the other overloads add a flag and substitution
     * arguments, and how those are used is up to the delegate.
     */
    public static String numberToText(int msgNum)
    {
        return ensureDelegate().numberToText_(msgNum);
    }

    /**
     * isInfo and msgArguments are forwarded unchanged; this class does not check them and passes
     * the same array reference on.
     */
    public static String numberToText(int msgNum, boolean isInfo, Object[] msgArguments)
    {
        return ensureDelegate().numberToText_(msgNum, isInfo, msgArguments);
    }


    /**
     * Forwards an explicit PropertyResource along with the other arguments; the three-argument
     * overload carries none, so in that case any choice of resource rests with the delegate.
     */
    public static String numberToText(int msgNum,
                                      PropertyResource langPropertyResource,
                                      boolean isInfo,
                                      Object[] msgArguments)
    {
        return ensureDelegate().numberToText_(msgNum, langPropertyResource, isInfo, msgArguments);
    }

    /**
     * The hooks carry a trailing underscore because Java forbids a static and an instance method
     * with the same signature in one class; a subclass overrides these while callers keep using
     * the static names.
     */
    protected abstract String numberToText_(int msgNum);
    protected abstract String numberToText_(int msgNum, boolean isInfo, Object[] msgArguments);
    protected abstract String numberToText_(int msgNum,
                                            PropertyResource langPropertyResource,
                                            boolean isInfo,
                                            Object[] msgArguments);

}
