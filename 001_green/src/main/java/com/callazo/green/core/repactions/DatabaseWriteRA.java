package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.DriverNotLoadedException;
import com.callazo.green.core.database.JdbcBridge;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.EventFieldCode;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This RA service is used to write an event into a database.  By default the event is written
 *  to the event database.  You can specify an alternate location in which case the
 *  operator must also specify login credentials. <BR>
 * Database Write App creates a record in the WRITE_DB_RA table.  If you specify your
 *    own location then it is up to you to ensure that this table is already present.
 *
 */
public class DatabaseWriteRA extends RAServiceBase {
    final static private CJTrace trace = new CJTrace(DatabaseWriteRA.class);

    /** Default connection time out in seconds */
    final static private int CONNECTION_TIME_OUT = 60;

    /** Default insert statement used for the event database */
    static private String defaultDbInsertStr = "Insert into WRITE_DB_RA (EVENT_TIME_, SOURCE_PATH_, DISPLAY_NAME_, EVENT_STATE_, RA_TEXT_) values ($Generation_Time$, $Reference_Path$, $Location_Path$, $To_State$, $Report_Text$)";

    /** Close timers of open custom database connections, keyed by connection string */
    private static Map connectionMap = new HashMap();

    /** Connection time out in milliseconds */
    private int connectionTimeOut;

    /**
     * Helper class to close connections in a separate thread
     */
    private class ConnectionCloseTimer extends TimedEvent {
        /** Connection string */
        private String dbConnStr;

        /** Db connection */
        private Connection dbConn;

        /**
         * Create a timer object to be scheduled
         *
         * @param connStr string for connection
         * @param conn database connection
         */
        public ConnectionCloseTimer(String connStr, Connection conn) {
            dbConnStr = connStr;
            dbConn = conn;
        }

        /**
         * Method to close a connection
         */
        public void run() {
            // Holds the shared map lock so a close cannot race with insertInCustomDb picking this
            // timer up, which also runs under this lock.
            synchronized (connectionMap) {
                try {
                    if (trace.general)
                        trace.info("Closing connection for " + dbConnStr);
                    dbConn.close();
                } catch (SQLException e) {
                    if (trace.general)
                        trace.error("Exception closing connection for :" + dbConnStr, e);
                } finally {
                    // Removed even when close fails, so the next insert for this connection string
                    // opens a fresh connection and never reuses a closed one.
                    connectionMap.remove(dbConnStr);
                }
            }
        }

        /**
         * Returns Close custom database connection
         */
        public String getName() {
            return "Close custom database connection";
        }
    }

    /**
     * Helper class to extract config text information
     */
    private class ConfigExtractor {
        /** Predicate isCustomDatabase */
        private boolean customDb;

        /** Database connection string */
        private String dbConnectStr;

        /** Database login string */
        private String dbLogin;

        /** Database password */
        private String dbPasswd;

        /**
         * Parses the config string and extracts sub-strings
         *
         * @param strConfigText Config text
         */
        private ConfigExtractor(String strConfigText) {
            if (trace.verbose)
                trace.info("Extracting config string: " + hidePassword(strConfigText));

            // The config text is "custom|connect|login|password". A text without '|' (such as
            // "false") leaves only details[0] set.
            String[] configDetails = getConfigDetails(strConfigText);
            // Any first field other than "true" (ignoring case) selects the event database, and
            // the other fields are then never read.
            customDb = (configDetails[0]).equalsIgnoreCase("true");

            if (customDb) {
                dbConnectStr = configDetails[1];
                dbLogin = configDetails[2];
                dbPasswd = configDetails[3];
                // A config text ending in the final '|' has no password field, so an empty
                // password is used.
                if (dbPasswd == null) {
                    dbPasswd = "";
                }
            }
        }

        /**
         * Is custom database ? If not, then the event db is used
         *
         * @return <B>true</B> if Custom Database <BR>
         * <B>false</B> if EventDB
         */
        private boolean getIsCustomDb() {
            return customDb;
        }

        /**
         * Get database connection string
         * @return Database connection string
         */
        private String getDbConnectString() {
            return dbConnectStr;
        }

        /**
         * Get database login id
         * @return Database login id
         */
        private String getDbLogin() {
            return dbLogin;
        }

        /**
         * Get database password
         * @return Database password
         */
        private String getDbPassword() {
            return dbPasswd;
        }
    }

    /**
     * Masks the password, which is the last field of the config text, for logging.
     *
     * @param configText Config text
     * @return Config text without the password
     */
    private static String hidePassword(String configText) {
        // Everything after the last '|' is masked, e.g. "true|jdbc:x|sa|abc" logs as
        // "true|jdbc:x|sa|****". Text with no '|' is logged unchanged.
        int index = configText.lastIndexOf('|');
        if (index == -1) {
            return configText;
        }
        return configText.substring(0, index + 1) + "****";
    }

    /**
     * Extract the info from the config data record.
     *
     * @param configText Config text store in database as a single string
     * @return Sub-string array
     */
    private String[] getConfigDetails(String configText) {
        int index;
        int fromIndex = 0;

        String[] details = new String[4];

        // Only the first field may lack a delimiter. Once one '|' is found, the next two must also
        // exist, or substring gets -1 and throws.
        index = configText.indexOf('|', fromIndex);
        if (index == -1) {
            index = configText.length();
            // This can happen if the config data was not written properly
            details[0] = configText;
            return details;
        }
        details[0] = configText.substring(fromIndex, index);
        fromIndex = index + 1;

        index = configText.indexOf('|', fromIndex);
        details[1] = configText.substring(fromIndex, index);
        fromIndex = index + 1;

        index = configText.indexOf('|', fromIndex);
        details[2] = configText.substring(fromIndex, index);
        fromIndex = index + 1;

        // Leaves details[3] null when nothing follows the third '|'; ConfigExtractor turns that
        // null into "".
        if (fromIndex < configText.length()) {
            details[3] = configText.substring(fromIndex, configText.length());
        }

        return details;
    }
    /**
     * Returns The RA Type
     *
     * @return int
     */
    public int getType() {
        return RATYPE_DBWRITE;
    }

    /**
     * Parses the config parameters and builds the config text. The
     * delimiter character '|' is used to extract information from the config text during execution
     * and should not be used by the caller.
     *
     * @param notificationNode Node that specifies the notification
     * @param adapter The adapter
     * @param eventRecord The event record
     * @param eventValues Event parameters that describe the event itself. For
     *         notifications that are not "automatic alarm flows" this record is the definitive
     *         source for information about the event. The NotificationNode may not exist after the
     *         notification is created, or may have changed since its creation, and the other
     *         parameters may have been determined at the time of actual particular event.
     *
     * @return String text of the config data
     */
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,
                                         CoreEventRecord eventRecord, CoreNode eventValues) {
        CoreNode notParameters = notificationNode.getExpectedChild("parameters");
        String isCustomDb = getString(notParameters,"dbCustom");

        String connStr = getString(notParameters,"dbConnectString");
        String loginId = getString(notParameters,"dbLogin");
        String passwd = getString(notParameters,"dbPasswd");

        // Builds the layout getConfigDetails parses back, so a '|' inside a connect string or
        // login would shift every later field.
        StringBuffer buff = new StringBuffer(50);
        buff.append(isCustomDb);
        if (isCustomDb.equalsIgnoreCase("true")) {
            validateParameter("Database Connect String", connStr);
            buff.append("|");
            buff.append(connStr);
            validateParameter("Database Login Id", connStr);
            buff.append("|");
            buff.append(loginId);
            buff.append("|");
            // An empty or null password still leaves the trailing '|', so the text always has
            // three delimiters in custom mode.
            if (passwd != null && passwd.length() != 0) {
                buff.append(passwd);
            }
        }

        if (trace.verbose)
            trace.info("The formatted config text is :" + hidePassword(buff.toString()));

        return buff.toString();
    }

    /**
     * Fetches the params stored in the config node and formulates the output text
     * that should be executed when the alarm is run.
     * See the method described in RepAction class
     *
     * @param configText The Config text
     * @param notificationNode Node that specifies the notification
     * @param adapter The adapter
     * @param eventRecord The event node
     * @param eventValues Event parameters that describe the event itself. For
     *         notifications that are not "automatic alarm flows" this record is the definitive
     *         source for information about the event. The NotificationNode may not exist after the
     *         notification is created, or may have changed since its creation, and the other
     *         parameters may have been determined at the time of actual particular event.
     *
     * @return The output text
     */
    public String getOutputText(String configText, CoreNode notificationNode,
                                   EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues) {
        CoreNode notParameters = notificationNode.getExpectedChild("parameters");
        String insertStr = notParameters.getExpectedChild("dbInsert").getValueString();
        String reportText = notParameters.getExpectedChild("report_text").getValueString();

        return formatOutput(configText, insertStr, reportText, notificationNode.getSession(), eventRecord,
                adapter, eventValues);
    }

    /**
     * Creates a SQL statement formatted with the proper values of the event
     * for this Write DB RA.
     *
     * @param configText
     * @param insertStr
     * @param reportText
     * @param session
     * @param eventRecord
     * @param adapter
     * @param nodeEventValues
     * @return SQL
     */
    public String formatOutput(String configText, String insertStr, String reportText, CoreDataSession session,
                               CoreEventRecord eventRecord, EventAdapter adapter, CoreNode nodeEventValues) {
        // Only the "true" prefix is tested, and it is case sensitive, unlike the equalsIgnoreCase
        // check in ConfigExtractor. Anything else discards the user's insert and uses the fixed
        // WRITE_DB_RA statement.
        if (!configText.startsWith("true"))
            insertStr = defaultDbInsertStr;

        // Trims and drops one trailing ';'. Trimming first lets "... ); " lose its ';' too. An
        // empty string would fail at charAt(-1).
        insertStr = insertStr.trim();
        int len = insertStr.length();
        if (insertStr.charAt(len - 1) == ';') {
            insertStr = insertStr.substring(0, len - 1);
        }

        return insertFieldCodeValues(insertStr, reportText, session, eventRecord, adapter, nodeEventValues);
    }

    /**
     * Utility function to validate a parameter
     *
     * @param paramName paramname
     * @param paramValue parameter value
     */
    private static void validateParameter(String paramName, String paramValue) {
        if (paramValue == null || paramValue.trim().length() == 0)
            throw new IllegalArgumentException(paramName + " should be specified for custom database write RA");
    }

    /**
     * Can this service be started?
     *
     * @param propertyKey DB write RA property
     * @param p Properties
     * @return <B>true</B> if - this product can run DatabaseWrite <BR>
     *         <B>false</B> if not
     */
    public boolean isServiceStartable(String propertyKey, Properties p) {
        return CoreProduct.doesDatabaseWriteRA();
    }

    /**
     * Set the connection timeout
     *
     */
    public void startupService() {
        setStatus("Starting up service");
        super.startupService();
        // The property is in seconds, default 60; it is stored in milliseconds, and
        // insertInCustomDb divides by 1000 again when scheduling.
        connectionTimeOut = Core.getIntProperty("db.write.ra.timeout", CONNECTION_TIME_OUT) * 1000;
    }

    /**
     * Execute the request
     * See the method described in RepAction class for expected funcionality.
     * @param request The RepAction record
     * @throws com.callazo.green.common.CJException if the action fails or is aborted by the user
     */
    public void execute(RAServiceRequest request) throws CJException {
        if (trace.general)
            trace.info("Entering execute method");

        String msg;

        // The numbers passed to updateStatus are 2 while running, 3 on success, 4 on failure and 5
        // on abort.
        updateStatus(request, CoreRARecord.RA_EXECUTING, "DatabaseWrite alarm action is executing.");

        final CoreRARecord record = (CoreRARecord)request.getArgs();
        if (record == null) {
            String strErr = "DatabaseWrite alarm action failed: Service request record object is null.";
            if (trace.general)
                trace.error(strErr);
            updateStatus(request, CoreRARecord.RA_FAILED, strErr);
            throw new RAFailedException(strErr);
        }

        if (isAborted()) {
            msg = "DatabaseWrite alarm action aborted by user.";
            updateStatus(request, CoreRARecord.RA_ABORTED, msg);
            throw new RAAbortedException(msg);
        }

        // This is parsed after the null and abort checks, so a missing record fails before its
        // config text is read.
        ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());

        try {
            if (!extractor.getIsCustomDb()) {
                // No login credentials were specified.  We will use the same EVENT_DB as for the Events.
                // but a separate table called WRITE_DB_RA will get updated.
                insertInEventDb(record);
            } else {
                insertInCustomDb(record, extractor);
            }
        } catch (RAFailedException e) {
            msg = "Failed to execute Database Write alarm action :";
            updateStatus(request, CoreRARecord.RA_FAILED, msg + e.getMessage());
            throw new RAFailedException(msg + e.getMessage());
        }

        updateStatus(request, CoreRARecord.RA_COMPLETED, "DatabaseWrite alarm action completed successfully.");

        if (trace.general)
            trace.info("Exiting execute method");
    }

    /**
     * Executes the SQL statement in the RA record on the internal eventdb database
     *
     * @param record CoreRARecord The repaction event record
     * @throws RAFailedException this RA failed
     */
    private void insertInEventDb(CoreRARecord record) throws RAFailedException {
        try {
            final String insertSql = record.getOutputText();
            CoreDatabaseServer.getEventDB().insertWriteDbRA(insertSql);
        } catch (DatabaseException e) {
            if (trace.general)
                trace.error("Failed to insert in event database :", e);
            throw new RAFailedException(e.getMessage());
        }
    }

    /**
     * Executes the SQL statement in the RA record using the data provided
     * for connection and authentication of external databases
     *
     * @param raRecord Repaction record
     * @param extractor  Extractor
     * @throws RAFailedException this RA failed
     */
    private void insertInCustomDb(CoreRARecord raRecord, ConfigExtractor extractor) throws RAFailedException {
        if (trace.verbose)
            trace.info("Inserting Database Write RA in Custom database :" + extractor.getDbConnectString());

        Connection conn = null;
        Statement stmt = null;

        ConnectionCloseTimer timer = null;
        String dbConnStr = extractor.getDbConnectString();

        try {
            // The whole lookup, connect and execute run under the map lock. All custom-database
            // writes are therefore serialized, and a close timer cannot close the connection while
            // it is in use.
            synchronized (connectionMap) {
                timer = (ConnectionCloseTimer)connectionMap.get(dbConnStr);
                if (timer != null) {
                    if (trace.general)
                        trace.info("   Using existing connection for :" + dbConnStr);

                    // Cancels the pending close so the reused connection stays open for this
                    // insert. finally reschedules the close.
                    timer.unschedule();
                    conn = timer.dbConn;
                } else {
                    final Driver driver = JdbcBridge.loadDriver(dbConnStr);
                    Properties info = new Properties();
                    String user = extractor.getDbLogin();
                    // Credentials are sent only when a login is present. The stored password goes
                    // through CJIO.decode before use.
                    if (user != null) {
                        info.put("user", user);
                        String password = CJIO.decode(extractor.getDbPassword());
                        info.put("password", password);
                    }
                    if (trace.general)
                        trace.info("   Creating new connection for :" + dbConnStr);

                    conn = driver.connect(dbConnStr, info);

                    // A new connection is registered only after connect returns. If connect
                    // throws, timer stays null and nothing is cached or scheduled.
                    timer = new ConnectionCloseTimer(dbConnStr, conn);
                    connectionMap.put(dbConnStr, timer);
                }

                final String insertSQL = raRecord.getOutputText();

                stmt = conn.createStatement();
                if (trace.verbose) {
                    trace.info("Executing SQL Statement :" + insertSQL + " at " + new Date(CJIO.currentTimeMillis()));
                }

                stmt.executeUpdate(insertSQL);
            }
        } catch (DriverNotLoadedException e) {
            String msg = "Unable to load database driver for " + dbConnStr + " : ";
            if (trace.general) trace.error(msg, e);
            throw new RAFailedException(msg + e.getMessage());
        } catch (SQLException e) {
            String msg = "Database error for " + dbConnStr + " : ";
            if (trace.general) trace.error(msg, e);
            if (timer != null) {
                timer.run();
                timer = null;
            }
            throw new RAFailedException(msg + e.getMessage());
        }
        finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch (SQLException e) {
                if (trace.general)
                    trace.error("Error while closing statement :" + e.getMessage(), e);
            }

            // Every use, new or reused, that did not end in a database error restarts the idle close
            // countdown of connectionTimeOut/1000 seconds. A connection therefore closes only
            // after a full idle period.
            if (timer != null)
                timer.schedule(connectionTimeOut / 1000);
        }
    }

    /**
     * Utility function to insert field code values in the Database Insert
     * string.  Any single quote characters that are found in the values
     * string are escaped.  A single quote character is escaped by
     * inserting an addition single quote character.  All string field
     * values that are substituted are surrounded by quote characters.
     * It will also be up to the user to add quote characters in the
     * Database Insert string for text entered by the user into this
     * string.
     *
     * @param insertStr String to modify
     * @param reportText Report text
     * @param session
     * @param eventRecord
     * @param adapter
     * @param nodeEventValues
     * @return modified string
     */
    private static String insertFieldCodeValues(String insertStr, String reportText, CoreDataSession session,
                                                CoreEventRecord eventRecord, EventAdapter adapter, CoreNode nodeEventValues) {
        // Each single quote is doubled inside substituted values, e.g. O'Brien becomes 'O''Brien'.
        final char[] dbCharList = { '\'' };
        final String[] dbStringList = { "''" };

        final StringBuffer buff = new StringBuffer(256);

        int currPos = 0;
        int fcBegin = 0;
        int fcEnd = 0;

        // First test to see if any field codes, skip all of the code that
        // parses the string of there are no field codes present
        fcBegin = insertStr.indexOf("$");
        // Without any '$' the statement is returned unchanged and the report text is never
        // resolved.
        if (fcBegin == -1) {
            return insertStr;
        }

        while (fcBegin != -1) {
            // Always copy the stuff before the field code verbatim
            buff.append(insertStr.substring(currPos, fcBegin));
            currPos = fcBegin;

            // A '$' with no closing '$' ends the scan, and the rest is copied by the tail append
            // below.
            fcEnd = insertStr.indexOf("$", fcBegin + 1);
            if (fcEnd != -1) {
                // A field code has been found, get it
                final String fCode = insertStr.substring(fcBegin + 1, fcEnd);

                // Find the field code and get new value
                String fieldCodeValue = null;
                final EventFieldCode fieldCode;

                // report_text is matched before the general field codes, ignoring case. Its own
                // field codes are resolved first, then the result is escaped and quoted.
                if (fCode.equalsIgnoreCase("report_text")) {
                    fieldCodeValue = CoreEventManager.resolveFieldCodes(reportText, session, eventRecord, nodeEventValues,
                            adapter.getAlarmSource());
                    fieldCodeValue = CJIO.escape(fieldCodeValue, dbCharList, dbStringList, false);
                    buff.append('\'');
                    buff.append(fieldCodeValue);
                    buff.append('\'');
                    currPos = fcEnd + 1;

                } else if ((fieldCode = EventFieldCode.parseFieldCode(fCode)) != null) {
                    // Field codes without explicit formatting are switched to the database insert
                    // format, so timestamps come out as JDBC "{ts '...'}" literals.
                    if (!fieldCode.hasFormatting()) {
                        // if no formatting option then set format to db insert style
                        fieldCode.setDbInsertFormat(true);
                    }
                    fieldCodeValue = fieldCode.getValue(session, eventRecord, nodeEventValues, adapter.getAlarmSource());

                    // if this is a time value, then do not put quote characters around it
                    // assume that it starts with "{ts '" and leave it alone, else add the quote characters
                    if (!fieldCodeValue.startsWith("{ts '")) {
                        // Value is current value
                        fieldCodeValue = CJIO.escape(fieldCodeValue, dbCharList, dbStringList, false);
                        buff.append('\'');
                        buff.append(fieldCodeValue);
                        buff.append('\'');
                    } else {
                        buff.append(fieldCodeValue);
                    }
                    currPos = fcEnd + 1;

                } else {
                    // Fieldcode not found, so it was probably not supposed to be a fieldcode
                    buff.append(insertStr.charAt(currPos));
                    currPos++;
                }

                // Find first char of next field code
                fcBegin = insertStr.indexOf("$", currPos);

            } else {
                // A field code was not found, just add stuff to end
                fcBegin = -1;
            }
        }

        // Get whatever is left
        if (currPos < insertStr.length()) {
            buff.append(insertStr.substring(currPos));
        }

        return buff.toString();
    }

    /**
     * Not supported by this service.
     *
     * @param raTemplateDbid Database id for the Service template
     * @return never returns normally
     */
    public static String formatConfigText(int raTemplateDbid) {
        throw new UnsupportedOperationException("not implemented");
    }
}
