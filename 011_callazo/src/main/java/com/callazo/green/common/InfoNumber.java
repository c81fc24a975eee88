package com.callazo.green.common;

/**
 * InfoNumber is a collection of the possible InfoStrings
 * in the format that the 386 UI-based programs will always send a type
 * along with a message in the INFO string.
 */
public interface InfoNumber
{
    final static int UNKNOWN = 0;

    final static int UNKNOWN_SYSTEM_INFO = 1000;
    /**
     * Returned by SystemUtilityServlet to represent an unsuccessful SystemUpdate
     */
    final static int SYSTEM_UPDATE_FAILED = 1001;
    /**
     * Returned by SystemUtilityServlet to notify that this update cannot be applied. This update was already applied!
     */
    final static int SYSTEM_UPDATE_ALREADY_APPLIED = 1002;
    /**
     * Returned by SystemUtilityServlet to notify that the version of this update is newer than the system!
     */
    final static int SYSTEM_UPDATE_WRONG_VERSION = 1003;
    /**
     * Returned by SystemUtilityServlet to notify that this update cannot be applied. Wrong product!
     */
    final static int SYSTEM_UPDATE_WRONG_PRODUCT = 1004;

    final static int UNKNOWN_SERVLET_INFO = 2000;
    /**
     * Generic Info Code for response from TrendServlet.
     */
    final static int TREND_SERVLET = 2003;
    /**
     * Response from TrendServlet when there isn't enough parameter information to perform the requested TrendService.
     */
    final static int TREND_NOT_ENOUGH_INFO = 2012;
    /**
     * Response from TrendServlet when the path doesn't exist.
     */
    final static int TREND_WRONG_PATH = 2004;
    /**
     * Response from TrendServlet when one of the parameters provided is not appropriate for the requested service.
     */
    final static int TREND_PARAMETER_PROBLEM = 2005;
    /**
     * Response from TrendServlet when the series can't be found (no dataview, no id).
     */
    final static int TREND_NO_DATASERIES = 2006;
    /**
     * Response from TrendServlet when the trend source is not valid.
     */
    final static int TREND_WRONG_DATASOURCE = 2007;
    /**
     * Response from TrendServlet when the series is of the wrong type.
     */
    final static int TREND_SERIES_WRONG_TYPE = 2008;
    /**
     * Response from TrendServlet when only some of the requested data is available.
     */
    final static int TREND_NEED_MORE_DATA = 2009;
    /**
     * Response from TrendServlet when a request was made to create w/log from live data, but no data was found.
     */
    final static int TREND_NO_FIELD_DATA = 2010;
    /**
     * Response from TrendServlet when an attempt is made to delete data from the field.
     */
    final static int DELETE_DENIED = 2011;

    final static int UNKNOWN_UI_INFO = 3000;
    /**
     * Returned by the 386-based programs when the requested point is a trend point.
     */
    final static int IS_TREND = 3001;
    /**
     * Returned by the 386-based programs when the specified point is NOT a trend point.
     */
    final static int ISNOT_TREND = 3002;
    /**
     * Returned by the 386-based programs as a broadcast informational message
     */
    final static int BROADCAST_MESSAGE = 3003;
    /**
     * SecurityAccess denied to this resource!
     */
    final static int ACCESS_DENIED = 3004;
    /**
     * Instruct the client that a previous longer command has completed.
     */
    final static int COMMAND_FINISHED = 3005;
    /**
     * Instruct the client that the command they are attempting can only be performed at the equipment level.
     */
    final static int MUST_BE_AT_EQUIP_LEVEL = 3006;

    final static int UNKNOWN_FIELD_INFO = 4000;
    /**
     * A network address in the current system is duplicated elsewhere in the system.
     */
    final static int ADDRESS_CONFLICT = 4001;
    /**
     * The networks that are configured in the system conflict.
     */
    final static int NETWORK_CONFLICT = 4002;
    /**
     * The system component does not allow field communications.
     */
    final static int FIELD_COMMUNICATIONS_DISABLED = 4003;
    /**
     * Status returned when there is properties configured that do not contain a proper connection reference.
     */
    final static int NO_CONNECT_CONNECTION = 4004;
    /**
     * Server's message to a Client that a Connection is no longer being serviced.
     */
    final static int CONNECTION_STOPPED = 4005;
    /**
     * The peer is marked for download either of parameters or of software.
     */
    final static int MARKED_FOR_DOWNLOAD = 4006;
    /**
     * A component has been marked for download of parameters.  This is used to notify the GraphicsDesigner
     * when a parameter on a device has been changed.
     */
    final static int DEV_MARKED_FOR_PARAMETER_DOWNLOAD = 4007;
    /**
     * The Point or Properties Hierarchy Parameter value does not match the value from the Point or Properties Hierarchy.
     */
    final static int PARAMETER_MISMATCH = 4008;
    /**
     * Used when a device must report the current status but the implementation fails to return any specific code.
     */
    final static int UNKNOWN_DEVICE_STATUS = 4009;
    /**
     * No errors found during a status check of a device.
     */
    final static int FIELDSTATUS_GOOD = 4010;
    /**
     * A connection test was successful.
     */
    final static int CONNECTION_GOOD = 4011;
    /**
     * When a parameter is changed on a device and the parameter is marked for download this message is reported.
     */
    final static int EQU_MARKED_FOR_PARAMETER_DOWNLOAD = 4012;
    /**
     * Point or Properties Hierarchy Parameter value does not match the value from the Point or Properties Hierarchy.
     */
    final static int PARAMETER_GFB_MISMATCH = 4013;
    /**
     * A schedule is marked for download, so this code goes out with the DataChange Events.
     */
    final static int MARKED_FOR_SCHED = 4014;
    /**
     * If a field object has a schedule marked for download, that field object will get this
     */
    final static int ANY_MARKED_FOR_SCHED = 4015;
    /**
     * The peer is disabled and cannot be downloaded.
     */
    final static int DEVICE_DISABLED = 4016;
    /**
     * A connection attempted to perform some task over a connection and it failed.
     */
    final static int CONNECTION_FAILED = 4017;
    /**
     * A connection or peer status to indicate when activity is occurring.
     */
    final static int CONNECTION_DOWNLOADING = 4018;
    /**
     * The Rnet host is not configured.
     */
    final static int RNET_HOST_UNCONFIGURED = 4025;
    /**
     * This is still a valid ReportedStatus
     */
    final static int MODULE_OFFLINE = 4026;
    /**
     * This is still a valid ReportedStatus
     */
    final static int DOWNLOADING_DEVICE = 4027;
    /**
     * This is still a valid ReportedStatus
     */
    final static int DEVICE_NEEDS_RESCAN = 4028;
    /**
     * The peer failed to download.  If a module peer fails the modem will not enter a dialup sequence.
     */
    final static int DEVICE_DOWNLOAD_FAILED = 4029;

    /**
     * Reported communications status message indicating dialup is beginning
     */
    final static int INITIATING_DIALUP = 4100;
    /**
     * Reported communications status message indicating dialup has failed
     */
    final static int DIALUP_FAILED = 4101;
    /**
     * Still a valid CommunicationsStatus
     */
    final static int DIALUP_COMPLETE = 4102;
    /**
     * A parameter upload from a peer has started.
     */
    final static int PARAM_UPLOAD_START = 4110;
    /**
     * While doing a parameter upload, the process encountered an error with the peer.
     */
    final static int PARAM_UPLOAD_FAILED = 4111;
    /**
     * While doing a parameter upload, this parameter changed its value from be previous value.
     */
    final static int PARAMETER_VAL_CHANGE = 4112;
    /**
     * While doing a parameter upload, this variable changed its value from be previous value.
     */
    final static int VARIABLE_VAL_CHANGE = 4113;
    /**
     * While doing a parameter upload, some piece of the peer configuration changed its value from be previous value.
     */
    final static int OTHER_VAL_CHANGE = 4114;
    /**
     * A parameter upload from a peer has successfully completed.
     */
    final static int PARAM_UPLOAD_SUCCESSFUL = 4115;

    /**
     * The download was successful.
     */
    final static int DOWNLOAD_COMPLETE = 4900;
    /**
     * The peer was not marked for download.
     */
    final static int NOTHING_TO_DOWNLOAD = 4901;
    /**
     * A generic problem has occurred during the download process.
     */
    final static int DOWNLOAD_INCOMPLETE = 4923;

    /**
     * This response occurs when an event attribute is generated.
     */
    final static int UNKNOWN_EVENT_SOURCE = 5000;
    /**
     * Potential output event source is not network visible. Attempt to configure a can't really succeed.
     */
    final static int NOT_NETWORK_VISIBLE = 5001;
    /**
     * Attempt to configure event that isn't currently enabled for this point in this context.
     */
    final static int EVENT_NOT_ENABLED = 5002;

    /**
     * These trend results have no code reserved as an unknown value for their block.
     */
    final static int TRENDS_DELETED = 6000;
    final static int TRENDS_SAVED = 6001;

    // RecordAction Codes

    final static int RA_GENERAL_ERROR = 7000; // The RA was unsuccessful due to unknown reasons.
    final static int RA_LAUNCH_FAILED = 7001; // Cannot determine where Subsystem's failure analytic files are stored or file(s) cannot be launched.
    final static int FILE_WRITE_RA_FAILED = 7002; // Subsystem was unsuccessful in writing the files for this RA.
    final static int PRINT_RA_FAILED = 7003; // Means a error trying to write to the printer.
    final static int EMAIL_RA_FAILED = 7004; // Means a error trying to send the action
    final static int SNMP_RA_FAILED = 7005; // Means a error trying to send the action
    final static int RUN_PROGRAM_RA_FAILED = 7006; // Means a error trying to send the action
    final static int WRITE_PROPERTY_RA_FAILED = 7007; // Means a error trying to send the action
    final static int ALPHA_PAGER_RA_FAILED = 7008; // Means a error trying to send the action
    final static int WAP_NOTIFY_RA_FAILED = 7009; // Means a error trying to send the action
    final static int DB_WRITE_RA_FAILED = 7010; // Means a error trying to send the action
    final static int POPUP_RA_FAILED = 7011; // Means a error trying to send the action
    final static int PROP_SERV_RA_FAILED = 7012; // Means a error trying to send the action
}
