package com.callazo.green.core.data;

import com.callazo.green.common.NumericConstant;

/** This class represents the valid values of the status and backup_status for
 * devices or backup_status for controllers
 */

public class DeviceStatus extends NumericConstant
{
    /**
     * Arguments are passed to the superclass in the other order (name, value).
     */
    private DeviceStatus(int intVal, String status)
    {
        super(status, intVal);
    }

    ///<summary> Communication has been disabled. (Device not allowed to communicate
    /// => On-line setting? Comm Offline setting?  Virtual Devices?)
    ///</summary>
    public static final DeviceStatus COMMUNICATION_DISABLED =
            new DeviceStatus(4003, "communication_disabled");

    ///<summary> No :connect connection has been established.
    /// (Device not downloaded, not in simulation, database mismatch etc)
    ///</summary>
    public static final DeviceStatus NO_CONNECT_CONNECTION =
            new DeviceStatus(4004, "no_connect_connection");

    ///<summary> Connection has been stopped for temporary use for another purpose (i.e. backup or phone.
    ///</summary>
    public static final DeviceStatus CONNECTION_STOPPED =
            new DeviceStatus(4005, "connection_stopped");

    ///<summary> System marked down needing a configuration download.
    ///</summary>
    public static final DeviceStatus MARKED_DOWNLOAD =
            new DeviceStatus(4006, "marked_download");


    ///<summary> Overrides uninitialized for simple translation in case we have a communication error
    ///</summary>
    public static final DeviceStatus UNKNOWN =
            new DeviceStatus(4009, "error_in_status");

    ///<summary> Good status
    ///</summary>
    public static final DeviceStatus GOOD =
            new DeviceStatus(0, "good");


    /**
     * Lists every status constant; a new constant should be added here as well.
     */
    private static final DeviceStatus[] enums =
    {
            COMMUNICATION_DISABLED,
            NO_CONNECT_CONNECTION,
            CONNECTION_STOPPED,
            MARKED_DOWNLOAD,
            UNKNOWN,
            GOOD
    };


}
