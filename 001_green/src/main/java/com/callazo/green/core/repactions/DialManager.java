package com.callazo.green.core.repactions;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.utility.ErrorManager;

/**
 * Manages dialing and hanging up a RAS connection
 */
public class DialManager {
    /**
     * Field trace
     */
    final static private CJTrace trace = new CJTrace(DialManager.class);

    /**
     * Field initialized describes whether initialization has already been run
     */
    private static boolean initialized = false;

    /**
     * Number of current users of the connection
     */
    private int userCount;

    /**
     * Name of the RAS connection to be used.
     */
    private String connectionName;

    /**
     * Time in milliseconds to wait before checking whether the RAS connection can be hung up.
     */
    private int interval;

    /**
     * Singleton instance
     */
    private static DialManager myInstance = new DialManager();

    /**
     * Field registerHangUpEvent
     */
    private TimedEvent registerHangUpEvent = new TimedEvent() {
        public void run() {
            // A user may have dialed again after the hang up was scheduled. In that case the check
            // repeats after another interval instead of hanging up.
            if (userCount <= 0)
                onHangUp();
            else
                /* someone is still using this connection. Check it again later to see whether we can hang up */
                reschedule(interval / 1000);
        }

        public String getName() {
            return "Register RAS Hang Up process.";
        }
    }
            ;

    /**
     * Attempts to initiate a RAS connection to
     * the sepecified host.
     *
     * @param entryName Connection String to Connect
     * @return connection Status
     */
    public native int Dial(final String entryName);

    /**
     * Checks whether a Connection is Open
     *
     * @param entryName Connection String to Check
     * @return connection Status
     */
    public native boolean IsConnected(final String entryName);

    /**
     * Enumerates the active connections associated
     * with a Modem.
     *
     * @param dialManagerConnection dialManagerConnection String
     * @param size Size of Modem Entry Connection
     * @return Number of Modems
     */
    public native int EnumActiveConnections(final String[] dialManagerConnection,final int size);

    /**
     * Enumerates the known connection entries.
     *
     * @param dialManagerEntry array filled with the entry names
     * @param size Size of the array
     * @return The result/error code 0 if success.
     */
    public native int EnumEntries(final String[] dialManagerEntry, final int size);

    /**
     * Terminates a connection associated
     * with an entry Name.
     *
     * @param entryName entry which should be terminated
     * @return The result/error code 0 if success.
     */
    public native int HangUp(final String entryName);

    /**
     * Converts an error code into a string representation
     *
     * @param code Error Code to get
     * @return error message
     */
    public native String GetErrorMsg(int code);

    /**
     * Returns The my instance
     *
     * @return DialManager
     */
    public static DialManager getInstance() {
        return myInstance;
    }

    /**
     * Reads the connection name and hang up interval from the properties.
     */
    public DialManager() {
        // An empty name, the default, makes dialIfNeeded and hangupIfNeeded return -1 without
        // touching RAS.
        connectionName = Core.getProperty("repactions.connection.name", "");
        // The interval is in milliseconds, default 60000. It is divided by 1000 because TimedEvent
        // scheduling takes seconds.
        interval = Core.getIntProperty("repactions.hangup.interval", 60000);
        userCount = 0;
    }

    /**
     * Initializes  the host RAS connection.
     *
     * @throws DialManagerException error exit
     */
    public void init() throws DialManagerException {
        // The flag is static and set before loading. A failed load therefore is not retried; the
        // blanked connectionName keeps later calls returning -1.
        if (!initialized) {
            initialized = true;

            if (trace.general)
                trace.info("Initializing");

            final String thisOS = System.getProperty("os.name");
            try {
                // The native methods need the jras library, which is loaded only on Windows.
                // Elsewhere the connection name is blanked so RAS is never used.
                if (Core.isOsWindows()) {
                    System.loadLibrary("jras");
                } else {
                    connectionName = "";
                    final String msg = "RAS dialing is not supported in this OS " + thisOS + ".";
                    if (trace.general)
                        trace.error(msg);
                    ErrorManager.logError(ErrorNumber.UNKNOWN, msg);
                }
            } catch (UnsatisfiedLinkError ule) {
                connectionName = "";
                final String msg = "Required .dll library does not exists: " + ule;
                ErrorManager.logError(ErrorNumber.UNKNOWN, msg);
                throw new DialManagerException(DialManagerException.LIBRARY_NOT_FOUND, msg);
            } catch (SecurityException se) {
                connectionName = "";
                final String msg = "Unable to load required .dll library: " + se;
                ErrorManager.logError(ErrorNumber.UNKNOWN, msg);
                throw new DialManagerException(DialManagerException.CAN_NOT_LOAD_LIBRARY, msg);
            }
        }
    }

    /**
     * Checks's the connection is already open for this connection name.  If not, then the connection is Dialed (RAS).
     * <P>
     * This is a lock operation which can block other threads.
     *
     * @return connection count
     * @throws DialManagerException an unexpected exception occurred
     */
    public static int dialIfNeeded() throws DialManagerException {
        return myInstance.dialIfNeededHelper();
    }

    /**
     * Helper method for determining if there is a dial
     *
     * @return <code>int</code> representation of a dial connection status
     * @throws DialManagerException may occur at any time
     */
    private synchronized int dialIfNeededHelper() throws DialManagerException {
        if (!isConnectionNameValid())
            return -1;

        // A connection that is already up, even one dialed outside this class, is shared: only the
        // user count grows.
        if (!IsConnected(connectionName)) {
            if (trace.general)
                trace.info("Dialing " + connectionName);

            int result = Dial(connectionName);
            // A non-zero Dial result throws without incrementing userCount, so a failed dial must
            // not be paired with hangupIfNeeded.
            if (result != 0) {
                String errorMsg = "" + result + ": " + GetErrorMsg(result);
                if (trace.general)
                    trace.error(errorMsg);
                throw new DialManagerException(DialManagerException.DIAL_ERROR, errorMsg);
            }

            // connection dialed
            userCount++;
        } else {
            userCount++;
        }

        return userCount;
    }

    /**
     * Decrements the usage count for the connection.  If the count falls to 0, then the
     * connection is closed (HangUp).
     * <P>
     * This is a block operation, which can block other threads.
     *
     * @return new usecount
     */
    public static int hangupIfNeeded() throws DialManagerException {
        return myInstance.hangupIfNeededHelper();
    }

    /**
     * Helper method for hangupIfNeeded
     *
     * @return integer indicating hangup needed condition
     * @throws DialManagerException exception additional information
     */
    private synchronized int hangupIfNeededHelper() throws DialManagerException {
        if (!isConnectionNameValid())
            return -1;

        // Hang up is delayed, not immediate. Rescheduling restarts the idle wait so a quick redial
        // keeps the line up.
        userCount--;

        // do we need to hangup?
        if (userCount <= 0) {
            // Nobody is using the RAS connection right now
            registerHangUpEvent.unschedule();
            // The count can go below zero if calls are unbalanced. Any value <= 0 schedules the
            // hang up.
            registerHangUpEvent.schedule(interval / 1000);
        }
        return userCount;
    }

    /**
     * Hang Up
     */
    private synchronized void onHangUp() {
        if (trace.general)
            trace.info("HangUp " + connectionName);

        // The HangUp result is ignored; the count is reset whether or not it succeeded.
        HangUp(connectionName);

        // connection closed
        userCount = 0;
    }

    /**
     * Returns whether the connection name property is present
     *
     * @return whether whether the connection name property is present
     * @throws DialManagerException would only occur if initialization fails to load the library
     */
    private boolean isConnectionNameValid() throws DialManagerException {
        /*
         * Have the user specify the entry by setting the property key "repactions.connection.name".
         */
        if (connectionName.length() <= 0) {
            if (trace.general)
                trace.info("Connection has not been specified in property repactions.connection.name");
            return false;
        }

        // The library must be loaded before EnumEntries, the first native call reached here.
        if (!initialized)
            init();
        if (connectionName.length() <= 0)
            return false;

        // verify the connection name against the known entries
        final String[] entries = new String[50];
        int checkResult = EnumEntries(entries, entries.length);
        if (checkResult != 0) {
            // the connection name can't be verified, so it is treated as invalid
            if (trace.general)
                trace.info("Can't verify that the connection name is valid.  Enum entries returned error " + checkResult);
            return false;
        }

        for (int i = 0; i < entries.length; i++) {
            final String s = entries[i];
            // The native call fills entries from the start, so the first null marks the end of the
            // list.
            if (s == null)
                break;

            if (s.equals(connectionName)) {
                return true;
            }
        }

        return false;
    }
}
