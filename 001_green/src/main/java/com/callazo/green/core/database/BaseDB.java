package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.data.DBLock;
import com.callazo.green.core.data.DatabaseLockedException;
import com.callazo.green.core.database.replicate.BaseReplicationConsumer;
import com.callazo.green.core.database.replicate.BaseReplicationProducer;
import com.callazo.green.core.database.replicate.ColumnData;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.UpgradeUtility;
import com.callazo.green.core.utility.ErrorManager;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 *  Base database object.
 */
public abstract class BaseDB {
    public static class DBType extends Constant {
        public DBType(String id) {
            super(id);
        }
    }

    public static final DBType CORE_DB = new DBType("Core");
    public static final DBType EVENT_DB = new DBType("Event");
    public static final DBType TREND_DB = new DBType("Trend");
    public static final DBType AUDIT_DB = new DBType("Audit");

    public static final int LONG = 0;
    public static final int INTEGER = 1;
    public static final int SHORT = 2;
    public static final int STRING = 3;
    public static final int LONGSTRING = 4;
    public static final int TIMESTAMP = 5;
    public static final int BLOB = 6;
    public static final int BOOLEAN = 7;

    protected static final DatabaseDefinition.TableDefinition versionTableDefinition = new DatabaseDefinition.TableDefinition("VERSION");
    protected static final DatabaseDefinition.TableDefinition lockTableDefinition;
    static {
        // Create and populate version table
        versionTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("VERSION_ID_", false, STRING, 20, false));
        versionTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("PRODUCT_KEY_", false, STRING, 10, true));
        versionTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("PRODUCT_NAME_", false, STRING, 50, true));
        versionTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("PRODUCT_VERSION_", false, STRING, 20, true));
        versionTableDefinition.addExtraStmt("Insert Into VERSION (VERSION_ID_) values (' ')");

        // Create and populate lock table
        lockTableDefinition = new DatabaseDefinition.TableDefinition("CJ_LOCK");
        lockTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("RUNMODE_", false, STRING, 20, false));
        lockTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("SYSTEM_ID_", false, STRING, 50, false));
        lockTableDefinition.addColumn(new DatabaseDefinition.ColumnDefinition("LOCK_TIME_", false, LONG, -1, true));
    }

    protected JdbcBridge bridge;
    protected DatabaseDefinition dbDefinition;

    private static Map bridgeMap = new HashMap(7);

    private DBType type;
    private DBLock lock;

    /*
     * Trace Setup
     */
    private static final CJTrace trace = new CJTrace(BaseDB.class);

    /*
     * Constructor - Protected
     */
    protected BaseDB(DBType dbType) {
        type = dbType;
        dbDefinition = new DatabaseDefinition(dbType.toString());
        dbDefinition.addTable(versionTableDefinition);
        dbDefinition.addTable(lockTableDefinition);
    }

    /*
     *  Debugging/Diagnostic Methods
     */
    public String getName() {
        return type.toString();
    }

    public String getBridgeType() {
        return bridge.getType();
    }

    public boolean isAccessDB() {
        return (bridge instanceof AccessBridge);
    }

    public boolean isMySqlDB() {
        return (bridge instanceof MySQLBridge);
    }

    public boolean isOracleDB() {
        return (bridge instanceof OracleBridge);
    }

    public void defragDB() throws DatabaseException {
        try
        {
            bridge.defragDB();
        }
        catch(SQLException e)
        {
            throw bridge.convertException(e.getMessage(), e);
        }
    }

    /*
     * Write Lock Methods
     */
    public void acquireWriteLock() {
        bridge.acquireWriteLock();
    }

    public void releaseWriteLock() {
        bridge.releaseWriteLock();
    }

    /*
     * Database Open Methods
     */
    public void create(DBInfo dbInfo) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering create() method");
        }

        bridge = createBridge(dbInfo);

        try
        {
            bridge.setupDB(type, dbInfo);
            if (!(bridge instanceof AccessBridge)) {
                bridge.loginDB(type, dbInfo, false);
                try {
                    createTables();
                } finally {
                    // The connection used to build the tables is closed even when table creation
                    // fails. A separate open is needed before further use.
                    bridge.close(type);
                }
            }
        }
        catch (SQLException e) {
            final String msg = "Error logging into " + type + " database: ";
            if (trace.on) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }

        if (trace.verbose) {
            trace.info("Exiting create() method");
        }
    }

    /*
     * Opens the database in read/write mode. Alternatively, see open(DBInfo, boolean) method for readonly access.
     */
    public final void open(DBInfo dbInfo) throws DatabaseException {
        open(dbInfo,false);
    }

    public void open(DBInfo dbInfo, boolean readonly) throws DatabaseException {
        if (trace.verbose) {
            trace.info("Entering open() method");
        }

        bridge = createBridge(dbInfo);

        try
        {
            bridge.loginDB(type, dbInfo, readonly);
        }
        catch (SQLException e) {
            final String msg = "Error logging into " + type + " database: ";
            if (trace.on) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
        if (trace.verbose) {
            trace.info("Exiting open() method");
        }
    }

    // Creates the bridge for the database without logging in.
    public void openForBackup(DBInfo dbInfo) throws DatabaseException {
        bridge = createBridge(dbInfo);
    }

    // indicates whether database supports backup operation
    public boolean supportsBackup(DBInfo dbInfo) {
        return bridge instanceof AccessBridge || bridge instanceof MSDEBridge;
    }

    // perform backup on database (see supportsBackup method to determine if supported or not)
    public void backup(DBInfo dbInfo) throws DatabaseException {
        try
        {
            bridge.backupDB(type, dbInfo);
        }
        catch(SQLException e)
        {
            throw bridge.convertException(e);
        }
    }

    public void executeUpdate(String sql) throws DatabaseException
    {
        try
        {
            bridge.executeUpdate(sql);
            bridge.commit();
        }
        catch(SQLException e)
        {
            throw bridge.convertException(e);
        }
    }

    /**
     * Bridges are cached per DBInfo, so opening the same DBInfo twice reuses one bridge. The class
     * name is built from the type, so a type of "Oracle" loads OracleBridge in this package.
     */
    private static JdbcBridge createBridge(DBInfo dbInfo) throws DatabaseException {
        // The map is a plain HashMap with no locking, so concurrent callers of create or open can
        // race here.
        JdbcBridge bridge = (JdbcBridge)bridgeMap.get(dbInfo);
        if (bridge == null) {
            final String dbImplClass = "com.callazo.green.core.database." + dbInfo.getType() + "Bridge";

            try {
                // Create instance of the correct Bridge object.
                Class classObj = Class.forName(dbImplClass);
                bridge = (JdbcBridge) classObj.newInstance();
                bridgeMap.put(dbInfo, bridge);
            }
            catch (Throwable ex) {
                final String msg = "Exception encountered creating Bridge object.";
                if (trace.on) {
                    trace.error(msg, ex);
                }

                // try to refine the message as much as we can
                if (ex instanceof SQLException) {
                    // In this branch the local bridge is still null, since newInstance failed
                    // before assignment.
                    throw bridge.convertException(msg, (SQLException) ex);
                }
                throw new DatabaseException(msg + ex.getMessage(), ex);
            }
        }
        return bridge;
    }

    /*
     * Database Connection Methods
     */
    public boolean reestablishConnectionIfNeeded() throws DatabaseException {
        // Pick an arbitrary SQL statement, just something that will require
        // the database driver to communicate with the db server.
        final String sql = "Select VERSION_ID_ From VERSION";
        try
        {
            return bridge.reestablishConnectionIfNeeded(type, sql);
        }
        catch(SQLException e)
        {
            final String msg = "Unable to restablish " + type + " database connection: ";
            if (trace.on) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
    }

    public void close() {
        if (bridge != null) {
            try {
                // The bridge is removed from the cache by value so that a later open of the same
                // DBInfo builds a fresh one.
                bridgeMap.values().remove(bridge);
                bridge.close(type);
            }
            catch (SQLException e) {
                final String msg = "Error closing " + type + " database: ";
                if (trace.on) {
                    trace.error(msg, e);
                }
            }
        }
    }

    /*
     * Version Methods
     */
    public String getVersion() throws DatabaseException {
        return getFromVersionTableHelper("VERSION_ID_");
    }

    public String getProductKey() throws DatabaseException {
        return getFromVersionTableHelper("PRODUCT_KEY_");
    }

    public String getProductName() throws DatabaseException {
        return getFromVersionTableHelper("PRODUCT_NAME_");
    }

    public String getProductVersion() throws DatabaseException {
        return getFromVersionTableHelper("PRODUCT_VERSION_");
    }

    /**
     * This reads the first row only. It throws when the VERSION table is empty, and a null column
     * value comes back as null.
     */
    private String getFromVersionTableHelper(String column) throws DatabaseException {
        Statement stmt = null;
        final String sql = "Select " + column + " From VERSION";
        try
        {
            try {
                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    // there should be only one row in VERSION
                    return rs.getString(1);
                }
            }
            finally {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e) {
            final String msg = "Error reading version from " + type + " database: ";
            if (trace.on) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
        throw new DatabaseException("No version information in " + type + " database.");
    }

    /**
     * The version id is the server revision, a dot, and the database.subversion property.
     */
    public void setVersionToCurrent() throws DatabaseException {
        final String dbVersion = CJProduct.getServerRevision() + "." + CJProduct.getProperty("database.subversion");
        setVersion(dbVersion, CoreProduct.getKey(), CoreProduct.getName(), CoreProduct.getVersion());
    }

    /**
     * The values are pasted into the SQL without escaping, so a quote in any of them breaks the
     * statement. Null product fields leave those columns unchanged, but the version is always
     * written, even when null.
     */
    public void setVersion(String version, String productKey, String productName, String productVersion) throws DatabaseException {
        final StringBuffer buff = new StringBuffer(50);
        buff.append("Update VERSION Set VERSION_ID_ = '");
        buff.append(version);
        if (productKey != null) {
            buff.append("', PRODUCT_KEY_ = '");
            buff.append(productKey);
        }
        if (productName != null) {
            buff.append("', PRODUCT_NAME_ = '");
            buff.append(productName);
        }
        if (productVersion != null) {
            buff.append("', PRODUCT_VERSION_ = '");
            buff.append(productVersion);
        }
        // This closes whichever quoted value was appended last.
        buff.append('\'');

        try {
            bridge.executeUpdate(buff.toString());
            bridge.commit();
        }
        catch (SQLException e) {
            // A retry happens only after a successful reconnect, so a failure that keeps repeating
            // after each reconnect recurses again.
            if (reestablishConnectionIfNeeded()) {
                // We took a connection failure and reconnected.
                // re-try the operation before giving up.
                setVersion(version, productKey, productName, productVersion);
                return;
            }
            notifyUser(e);
            final String msg = "Exception setting version in " + type + " database.";
            if (trace.on) {
                trace.error(msg, e);
            }
            throw bridge.convertException(msg, e);
        }
    }

    /*
     * Static Utility Methods
     */
    protected static String escapeDbString(String str) {
        return escapeDbString(str, 0);
    }

    /*
     * When maxLength > 0, escapeDbString method will insure that its return value will not be longer than maxLength.
     *
     * maxLength - maximum length of the return String, 0 means no limit
     */
    protected static String escapeDbString(String str, int maxLength) {
        // A null input comes back as null. The buffer is created only when the first character
        // that needs changing is seen, so an input needing no escapes comes back as the same
        // instance, cut to maxLength if it is longer.
        if (str == null) {
            return str;
        }
        final String s = str;
        int size = s.length();
        // Determine the maximum length of the encoded string. It can't be larger than the maxLength provided.
        if(maxLength>0 && maxLength<size)
            size = maxLength;
        StringBuffer buff = null;
        int i = 0;
        char c = 0;
        while (i < size) {
            c = s.charAt(i);
            if (c == 0) {
                // Null not allowed
                if (buff == null) {
                    buff = new StringBuffer(i);
                    buff.append(s.substring(0, i));
                }
                break;
            } else if (c == 92 || c == 124) { // \ or | has to be escaped
                if (buff == null) {
                    buff = new StringBuffer(size + 25);
                    buff.append(s.substring(0, i));
                }
                if (maxLength>0 && buff.length() + 2 > maxLength)
                    break;
                buff.append('\\');
                buff.append(c);
            } else if (c < ' ' || c >= 255) {
                // Non printable characters must be escaped as well
                if (buff == null) {
                    buff = new StringBuffer(size + 25);
                    buff.append(s.substring(0, i));
                }
                if (maxLength>0 && buff.length() + 5 > maxLength)
                    break;
                buff.append('\\');
                // The four digits are taken from the top nibble down. The masks 3840, 240 and 15
                // are 0x0F00, 0x00F0 and 0x000F.
                buff.append(Character.forDigit(c >> 12, 16));
                buff.append(Character.forDigit((c & 3840) >> 8, 16));
                buff.append(Character.forDigit((c & 240) >> 4, 16));
                buff.append(Character.forDigit(c & 15, 16));
            } else if (buff != null) {
                // Plain characters are copied only once the buffer exists. Before that point the
                // prefix is taken later by substring.
                if(maxLength>0 && buff.length() == maxLength)
                    // buff has all the characters that it can hold. Go no further.
                    break;
                buff.append(c);
            }
            i++;
        }
        // The escaped form can be shorter than size when encoding stopped early, but it is never
        // longer than a positive maxLength.
        if (buff != null) {
            // String cannot be narrowed down any further. Send back whatever is in the buff.
            return buff.toString();
        }
        // This path is reached only when no character needed escaping, so a plain cut at maxLength
        // cannot split an escape sequence.
        if(maxLength>0 && s.length() > maxLength)
            return s.substring(0,maxLength);
        return s;
    }

    protected static String unescapeDbString(String str) {
        return unescapeDbString(str, false);
    }

    /*
     * Unescapes String
     *
     * str - any string to be unescaped
     * stopOnError - Determines whether to surface exception on error or return as is.
     *
     * Use the stopOnError parameter to stop unescaping when error is encountered. By default, the method will not
     * surface the error as an exception but will return the string unescaped as much by that time.
     */
    protected static String unescapeDbString(String str, boolean stopOnError) {
        if (str == null) {
            return str;
        }
        final String s = str;
        final int size = s.length();
        StringBuffer buff = null;
        int i = 0;
        while (i < size) {
            char c = s.charAt(i);
            // A trailing lone backslash fails this test. It is then kept as a literal, or dropped
            // if a buffer already exists.
            if (c == '\\' && (i < size - 1)) {
                char c2 = s.charAt(i + 1);
                // "\\" and "\|" give back the second character and skip both input characters.
                if (c2 == '\\' || c2 == '|') {
                    if (buff == null) {
                        buff = new StringBuffer(size);
                        buff.append(s.substring(0, i));
                    }
                    buff.append(c2);
                    i++;
                } else {
                    if (buff == null) {
                        buff = new StringBuffer(size);
                        buff.append(s.substring(0, i));
                    }
                    try {
                        // Any other escape is read as four hex digits, so "\20ac" yields char
                        // 0x20AC. Integer.parseInt accepts a leading sign, so a group such as
                        // "+123" is also decoded.
                        final String codepart = s.substring(i + 1, i + 5);
                        final int v = Integer.parseInt(codepart, 16);
                        buff.append((char) v);
                        i += 4;
                    }
                    // ignore escape sequences that try to describe illegal characters
                    catch (NumberFormatException e) {
                        final String msg = "Encountered illegal escape sequence. Ignoring escape"
                                + " character at position: " + i + " for string: " + str;
                        // With stopOnError set, the exception reaches the caller and no partial
                        // result is returned.
                        if (stopOnError) {
                            throw e;
                        } else {
                            CJProduct.logFault(msg, e);
                            ErrorManager.logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                        }

                        // Skip the escape character and the one following it.
                        i++;
                    }
                    catch (StringIndexOutOfBoundsException e) {
                        // Escape sequence too short, ignore it and move on.
                        final String msg = "Encountered illegal escape sequence. Ignoring escape character at"
                                + " position :" + i + " for string :" + str;
                        if (stopOnError) {
                            throw e;
                        } else {
                            CJProduct.logFault(msg, e);
                            ErrorManager.logCriticalError(ErrorNumber.DATABASE_INTEGRITY_ERROR, msg);
                        }

                        // Skip the escape character and the one following it.
                        i++;
                    }
                }
            } else if (buff != null) {
                buff.append(c);
            }
            i++;
        }
        if (buff != null) {
            return buff.toString();
        } else {
            return s;
        }
    }

    /*
     * Formats a time as a JDBC timestamp escape: {ts 'yyyy-mm-dd hh:mm:ss'}
     */
    protected static String toTSEscapeFormat(long time)
    {
        // The calendar uses the default time zone, so the same time value formats differently on
        // hosts set to different zones.
        final Calendar cal = new GregorianCalendar();
        cal.setTime(new Date(time));
        return toTSEscapeFormat(cal);
    }

    public static String toTSEscapeFormat(Date ts) {
        final Calendar cal = new GregorianCalendar();
        cal.setTime(ts);
        return toTSEscapeFormat(cal);
    }

    protected static String toTSEscapeFormat(Calendar cal) {
        final int year = cal.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added to get 1 to 12.
        final int month = cal.get(Calendar.MONTH) + 1;
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        final int hour = cal.get(Calendar.HOUR_OF_DAY);
        final int minute = cal.get(Calendar.MINUTE);
        final int second = cal.get(Calendar.SECOND);

        // e.g. 2001-05-29 02:01:34
        final StringBuffer buf = new StringBuffer(26);
        buf.append("{ts \'");
        buf.append(year);
        buf.append('-');
        if (month < 10)
            buf.append('0');
        buf.append(CJIO.numToString(month));
        buf.append('-');
        if (day < 10)
            buf.append('0');
        buf.append(CJIO.numToString(day));
        buf.append(' ');
        if (hour < 10)
            buf.append('0');
        buf.append(CJIO.numToString(hour));
        buf.append(':');
        if (minute < 10)
            buf.append('0');
        buf.append(CJIO.numToString(minute));
        buf.append(':');
        if (second < 10)
            buf.append('0');
        buf.append(CJIO.numToString(second));
        buf.append("\'}");
        return buf.toString();
    }

    protected String[] getStringParts(String value, int maxLen) {
        if (value == null) {
            return new String[0];
        }

        // This is the index of the last part. For example, length 25 with maxLen 10 gives
        // (25-1)/10 = 2, so there are three parts of 10, 10 and 5. A maxLen of zero or less throws
        // or gives wrong counts, and an empty value gives a single empty part. Without a limit
        // (Integer.MAX_VALUE) the value is one part.
        final int noElements = (value.length() - 1) / maxLen;
        final String[] parts = new String[noElements + 1];
        for (int i = 0; i < noElements; i++) {
            parts[i] = value.substring(i * maxLen, (i + 1) * maxLen);
        }
        // The last part takes whatever remains, from 1 up to maxLen characters.
        parts[noElements] = value.substring(noElements * maxLen);
        return parts;
    }

    public void pingDatabase() throws DatabaseException {
        getVersion();
    }

    /*
     * Table/Data Creation Methods
     */
    private void createTables() throws DatabaseException {
        // Drop old tables and their constraints first
        dropTables();

        // Now create the tables and the constraints
        Iterator it = dbDefinition.getTables().iterator();
        while (it.hasNext()) {
            DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) it.next();
            // CJ_LOCK is skipped in create, drop, verify, upgrade and stats alike whenever the
            // bridge does not lock through the database.
            if (td.getName().equalsIgnoreCase("CJ_LOCK") && !bridge.usesDatabaseLocking()) {
                // CJ_LOCK is a special case. We're not going to create it if the bridge doesn't use database locking
                continue;
            }
            try {
                createTable(td);
                // Each table is committed on its own, so a failure leaves the earlier tables
                // already created.
                bridge.commit();
            } catch (SQLException e) {
                final String msg = "Exception creating table " + td.getName() + ": ";
                if (trace.on) {
                    trace.error(msg, e);
                }
                throw bridge.convertException(msg, e);
            }
        }
    }

    private void createTable(DatabaseDefinition.TableDefinition td) throws SQLException {
        final StringBuffer buf = new StringBuffer();
        // Build Create Table Statement
        final List primKeys = new ArrayList();
        buf.append("CREATE TABLE ");
        buf.append(td.getName());
        buf.append(" (");
        Iterator colIt = td.getColumns().iterator();
        while (colIt.hasNext()) {
            DatabaseDefinition.ColumnDefinition column = (DatabaseDefinition.ColumnDefinition) colIt.next();
            buf.append(column.getName());
            buf.append(" ");
            buf.append(bridge.convertTypeToDBSpecific(column.getType(), column.getTypeSize()));
            buf.append(" ");
            // Access gets no NULL keyword for nullable columns
            buf.append(column.isNull() ? (bridge instanceof AccessBridge ? "" : "NULL") : "NOT NULL");
            if (colIt.hasNext()) {
                buf.append(", ");
            }

            if (column.isPrimary()) {
                primKeys.add(column);
            }
        }

        if (!primKeys.isEmpty()) {
            // Add the primary key constraint
            if (bridge instanceof AccessBridge) {
                // Access requires a named constraint, so the key is given the fixed name
                // PrimaryKey.
                buf.append(", CONSTRAINT PrimaryKey PRIMARY KEY (");
            } else {
                buf.append(", PRIMARY KEY (");
            }
            Iterator it = primKeys.iterator();
            while (it.hasNext()) {
                final DatabaseDefinition.ColumnDefinition column =
                        (DatabaseDefinition.ColumnDefinition) it.next();
                buf.append(column.getName());
                if (it.hasNext()) {
                    buf.append(", ");
                }
            }
            buf.append(')');
        }

        // The Access statement ends in a semicolon and the others do not.
        if (bridge instanceof AccessBridge) {
            buf.append(");");
        }
        else {
            buf.append(')');
        }

        bridge.executeUpdate(buf.toString()); // Create the table
        // Now execute other statements (typically initial value setting statements)
        Iterator stmtIt = td.getExtraStmts().iterator();
        while (stmtIt.hasNext()) {
            String stmt = (String) stmtIt.next();
            bridge.executeUpdate(stmt);
        }

        // Get and apply any bridge specific statements
        final List bridgeSpecificStmts = bridge.getAdditionalTableStmts(td);
        Iterator it = bridgeSpecificStmts.iterator();
        while (it.hasNext()) {
            String stmt = (String) it.next();
            bridge.executeUpdate(stmt);
        }
    }

    private void dropTables() {
        // Determine which tables exist to avoid SQL exceptions while dropping.
        final List existingTables = new ArrayList();
        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData();
            // Table names are compared in lower case, because drivers differ in the case they
            // report.
            final ResultSet rs = dmd.getTables(null, null, "%", null);
            while (rs.next()) {
                existingTables.add(rs.getString(3).toLowerCase()); // table name
            }
        } catch (SQLException e) {
            // Metadata unavailable; assume all defined tables exist
            Iterator it = dbDefinition.getTables().iterator();
            while (it.hasNext()) {
                DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) it.next();
                existingTables.add(td.getName().toLowerCase());
            }
        } finally {
            bridge.closeMetaData(dmd);
        }

        final List tables = dbDefinition.getTables();
        ListIterator it = tables.listIterator(tables.size());
        while (it.hasPrevious()) {
            DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) it.previous();
            if (td.getName().equalsIgnoreCase("CJ_LOCK") && !bridge.usesDatabaseLocking()) {
                // CJ_LOCK is a special case. We DO NOT want to drop it it if the bridge doesn't use database locking
                // because we never create it.
                continue;
            }
            // is the table even in the database? if not jump to next
            if (!existingTables.contains(td.getName().toLowerCase())) {
                if (trace.verbose) {
                    trace.info("Not dropping table " + td.getName() + " because it doesn't exist in the database");
                }
                continue;
            }
            if (trace.verbose) {
                trace.info("Dropping table " + td.getName());
            }
            final String sql = "Drop Table " + td.getName();
            try {
                bridge.executeUpdate(sql);
                bridge.commit();
            } catch (SQLException se) {
                // ignore on purpose
                if (trace.on) {
                    trace.error("Encountered SQLException while dropping table " + td.getName() + ". ", se);
                }
            }
        }
    }

    /*
     * Database Verification
     */
    public void verify() throws DatabaseException {
        if (bridge instanceof AccessBridge) {
            // Access databases are not verified
            if (trace.detail) {
                trace.info("Not verifying Access database");
            }
        } else {
            if (trace.detail) {
                trace.info("Verifying " + dbDefinition.getName() + " database");
            }
            DatabaseMetaData dmd = null;
            try {
                dmd = bridge.getMetaData();

                Iterator tableIter = dbDefinition.getTables().iterator();
                while (tableIter.hasNext()) {
                    DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) tableIter.next();

                    if (td.getName().equalsIgnoreCase("CJ_LOCK") && !bridge.usesDatabaseLocking()) {
                        // CJ_LOCK is a special case. There's no need to verify it if the bridge doesn't use db locking
                        // since we don't create it in the first place.
                        continue;
                    }
                    if (trace.detail) {
                        trace.info("   Verifying " + td.getName() + " table");
                    }

                    final List definedColumnsCopy = new ArrayList(td.getColumns());

                    // The table is first looked up by its defined name and then by the lower-case
                    // name. When the first lookup finds rows, the query is reissued because the
                    // first row has already been consumed.
                    ResultSet rs = dmd.getColumns(null, null, td.getName(), "%");
                    if (!rs.next()) {
                        rs.close();
                        rs = dmd.getColumns(null, null, td.getName().toLowerCase(), "%");
                    }
                    else {
                        rs.close();
                        rs = dmd.getColumns(null, null, td.getName(), "%");
                    }
                    while (rs.next()) {
                        final String dbColumnName = rs.getString(4);
                        final String dbType = rs.getString(6);
                        final int dbSize = rs.getInt(7);

                        if (trace.verbose) {
                            trace.info("      Verifying column " + dbColumnName);
                        }
                        // Database column names are upper-cased before lookup, so definitions must
                        // use upper-case names.
                        DatabaseDefinition.ColumnDefinition definedColumn = td.getColumn(dbColumnName.toUpperCase());
                        if (definedColumn != null) {
                            if (!bridge.verifyType(definedColumn.getType(), definedColumn.getTypeSize(),
                                    dbType, dbSize)) {
                                final String msg = dbDefinition.getName() + " database invalid.  Table "
                                        + td.getName() + " column " + dbColumnName
                                        + " is of unexpected type: " + dbType + "(" + dbSize + "), expecting type: "
                                        + definedColumn.getType() + "(" + definedColumn.getTypeSize() + ").";
                                if (trace.on) {
                                    trace.error(msg);
                                }
                                throw new DatabaseException(msg);
                            } else {
                                // We found the correct table/column/type, remove it
                                definedColumnsCopy.remove(definedColumn);
                            }
                        }
                        else {
                            // An extra column only produces a warning. A wrong type or a missing
                            // column makes verification fail.
                            if (trace.on) {
                                trace.error("      WARNING :" + dbDefinition.getName() + " database may be invalid.  Table "
                                        + td.getName() + " contains extra column: " + dbColumnName);
                            }
                        }
                    }
                    rs.close();

                    if (!definedColumnsCopy.isEmpty()) {
                        throw new DatabaseException(dbDefinition.getName() + " Database invalid.  Table "
                                + td.getName() + " missing one or more columns.");
                    }
                }

                if (trace.general) {
                    trace.info("Verified " + dbDefinition.getName() + " database.");
                }
            } catch (SQLException e) {
                if (trace.on) {
                    trace.error("Exception: ", e);
                }
                throw bridge.convertException(e);
            } finally {
                bridge.closeMetaData(dmd);
            }
        }
    }

    /*
     * Database Locking
     */
    public boolean isLocked() throws DatabaseException {
        if (!bridge.usesDatabaseLocking()) {
            // Not locked if not using DB locking
            return false;
        }

        DBLock lock = getLock();
        if (lock != null && bridge.getLockAcquired()) {
            // The lock is held by this bridge
            return false;
        }

        return lock != null;
    }

    /**
     * Locks the database.
     * @param runmode the runmode
     * @param systemId  the system id
     * @throws DatabaseLockedException
     * @throws DatabaseException
     */
    public void lock(String runmode, String systemId) throws DatabaseLockedException, DatabaseException {
        if (trace.verbose) {
            trace.info("Entering lockDatabase method");
        }
        // Only one lock row is inserted per bridge. If the row is already present, the insert
        // depends on the database rejecting it, and any failure is surfaced as a
        // DatabaseException.
        if (bridge.usesDatabaseLocking() && !bridge.getLockAcquired()) {
            final DBLock dbLock = new DBLock(runmode, systemId, System.currentTimeMillis());

            final StringBuffer lockBuff = new StringBuffer(120);
            lockBuff.append("Insert INTO CJ_LOCK (RUNMODE_, SYSTEM_ID_, LOCK_TIME_) values ( ");
            lockBuff.append('\'');
            lockBuff.append(dbLock.getRunmode());
            lockBuff.append('\'');
            lockBuff.append(',');
            lockBuff.append('\'');
            lockBuff.append(dbLock.getSystemId());
            lockBuff.append('\'');
            lockBuff.append(',');
            lockBuff.append(dbLock.getLockTime());
            lockBuff.append(')');

            try {
                bridge.executeUpdate(lockBuff.toString());
                bridge.commit();
            } catch (SQLException se) {
                final String msg = "Exception locking " + type + " database: ";
                if (trace.on) {
                    trace.error(msg, se);
                }
                throw bridge.convertException(msg, se);
            }

            // The lock is recorded only after the commit succeeds, so verifyLock compares against
            // what is actually stored.
            this.lock = dbLock;
            bridge.setLockAcquired(true);
            if (trace.verbose) {
                trace.info("Exiting lockDatabase method");
            }
        } else {
            // When locking is off, getLock returns null, so the stored lock is cleared.
            this.lock = getLock(); // lock already acquired or database locking not used
        }
    }

    /**
     * DBLock equality decides this check. A row replaced by another system makes it return false.
     */
    protected boolean verifyLock() throws DatabaseException {
        if (bridge.usesDatabaseLocking() && lock != null) {
            final DBLock dbLock = getLock(); // read the lock from the database to compare
            return lock.equals(dbLock);
        }

        // Doesn't use db locking or no lock. Doesn't make a difference.
        return true;
    }

    public void unlock(boolean force) {
        if (trace.verbose) {
            trace.info("Entering unlockDatabase method");
        }
        if (!bridge.usesDatabaseLocking()) {
            return;
        }

        // verify lock  unless forced to skip the check
        try {
            // Without force, the row is deleted only if this bridge holds the lock and the stored
            // row still matches. With force, every row in CJ_LOCK is deleted regardless of owner.
            if (!force && (!bridge.getLockAcquired() || !verifyLock())) {
                return;
            }
        }
        catch (DatabaseException e) {
            CJProduct.logFault("Error verifying database lock", e);
            return;
        }

        final String sql = "Delete From CJ_LOCK";
        try {
            bridge.executeUpdate(sql);
            bridge.commit();
            bridge.setLockAcquired(false);
        }
        catch (SQLException e) {
            try {
                if (reestablishConnectionIfNeeded()) {
                    // We took a connection failure and reconnected.
                    // re-try the operation before giving up.
                    unlock(force);
                    return;
                }
            }
            catch (DatabaseException e1) {
                // ignore
            }
            notifyUser(e);
            CJProduct.logFault("Exception while unlocking " + type + " database", e);
        }
        if (trace.verbose) {
            trace.info("Exiting unlockDatabase method");
        }
    }

    public DBLock getLock() throws DatabaseException {
        return getLock(true);
    }

    /**
     * Only the first row in CJ_LOCK is read. A null from this method means either that locking is
     * off or that no row exists.
     */
    public DBLock getLock(boolean tryReconnect) throws DatabaseException {
        if (!bridge.usesDatabaseLocking()) {
            return null;
        }

        final String sql = "Select RUNMODE_, SYSTEM_ID_, LOCK_TIME_ From CJ_LOCK";
        Statement stmt = null;
        try {
            try {
                stmt = bridge.executeQuery(sql);
                ResultSet rs = stmt.getResultSet();
                if (rs.next()) {
                    final String rmode = rs.getString(1);
                    final String id = rs.getString(2);
                    final long time = rs.getLong(3);
                    return new DBLock(rmode, id, time);
                }
            }
            finally {
                bridge.closeStatement(stmt);
            }
        }
        catch (SQLException e) {
            try {
                if(tryReconnect && reestablishConnectionIfNeeded()){
                    // We took a connection failure and reconnected.
                    // re-try the operation before giving up.
                    return getLock();
                }
            }
            catch (DatabaseException e1) {
                // ignore
            }
            throw bridge.convertException(e);
        }
        return null;
    }

    /*
     * User Notification Methods
     */
    protected void notifyUser(Exception e, String msg) {
        // This throws NullPointerException if the exception's message is null.
        final StringBuffer fullMsg = new StringBuffer(e.getMessage());
        if (msg != null) {
            fullMsg.append(" -- ");
            fullMsg.append(msg);
        }

        final String sql = bridge.getLatestExcutedStatement();
        if (sql != null) {
            fullMsg.append(System.getProperty("line.separator"));
            fullMsg.append("   Last SQL Statement: ");
            fullMsg.append(sql);
        }
        Core.criticalMessage(ErrorNumber.DATABASE_COMMUNICATION_ERROR, "Encountered error with " + type + " database.", fullMsg.toString(), true);
    }

    protected void notifyUser(Exception e) {
        notifyUser(e, null);
    }

    /*
     * Generic zTest_ methods
     */

    public void ztest_close() throws DatabaseException
    {
        try
        {
            bridge.ztest_close();
        }
        catch(SQLException e)
        {
            throw bridge.convertException(e);
        }
    }

    public boolean ztest_connectionEstablished()
    {
        // Pick an arbitrary SQL statement, just something that will require
        // the database driver to communicate with the db server.
        final String sql = "Select VERSION_ID_ From VERSION";
        return bridge.ztest_connectionEstablished(sql);
    }

    public boolean ztest_bridgeUsesDatabaseLocking() {
        return bridge.usesDatabaseLocking();
    }

    /**
     * Alters columns for a table as necessary.
     * @param table the table to alter
     * @param columns a List of ColumnDefinitions to be added
     * @param add if true builds sql statement to add new changes, otherwise builds statement to modify columns
     * @throws SQLException if something goes wrong
     */
    private void alterColumnsHelper(DatabaseDefinition.TableDefinition table, List columns, boolean add) throws SQLException {
        Iterator it = columns.iterator();
        while (it.hasNext()) {
            DatabaseDefinition.ColumnDefinition column = (DatabaseDefinition.ColumnDefinition) it.next();

            final StringBuffer buf = new StringBuffer();
            buf.append("Alter Table ");
            buf.append(table.getName());
            if (add) {
                buf.append(" Add ");
            }
            else {
                // SQL Server and PostgreSQL use ALTER COLUMN, and the other databases use MODIFY.
                // Nullability is written only when a column is added, so a modify keeps the
                // existing null setting.
                if (bridge instanceof SQLServerBridge || bridge instanceof PostgreSQLBridge) {
                    buf.append(" Alter column ");
                } else {
                    buf.append(" Modify ");
                }
            }
            buf.append(column.getName());
            buf.append(" ");
            buf.append(bridge.convertTypeToDBSpecific(column.getType(), column.getTypeSize()));
            if (add) {
                buf.append(column.isNull() ? " NULL" : " NOT NULL");
            }
            bridge.executeUpdate(buf.toString()); // Run the statement
        }
    }

    /**
     * Removes columns from the database if they are no longer needed.
     * @param table The table to remove a column from
     * @param columnsNames a list of the column names to remove
     * @throws SQLException if something goes wrong
     */
    private void dropColumnsHelper(DatabaseDefinition.TableDefinition table, List columnsNames) throws SQLException {
        Iterator it = columnsNames.iterator();
        while (it.hasNext()) {
            String column = (String)it.next();
            bridge.executeUpdate("Alter Table " + table.getName() + " Drop Column " + column);
        }
    }

    /**
     * The comparison phase runs fully before any change. New tables are created first, then
     * primary keys are rebuilt after adding any missing columns of their table, then the
     * remaining columns are added, dropped and modified.
     */
    public void upgradeDatabase() throws DatabaseException {
        final List newTables = new ArrayList();
        // map that will contain <TableDefinition> --> resultMap
        final Map resultMap = new HashMap();
        // map that will contain the Primary Key that needs to be altered along with its table
        final Map alteredPrimaryKeys = new HashMap();
        DatabaseMetaData dmd = null;
        ResultSet rs = null;
        DatabaseDefinition.ColumnDefinition definedColumn;
        try {
            dmd = bridge.getMetaData();

            final Iterator tableIter = dbDefinition.getTables().iterator();
            while (tableIter.hasNext()) {
                final DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) tableIter.next();
                if (td.getName().equalsIgnoreCase("CJ_LOCK") && !bridge.usesDatabaseLocking()) {
                    // CJ_LOCK is a special case. There's no need to verify or upgrade it if the bridge doesn't use db
                    // locking since we don't create it in the first place.
                    continue;
                }

                rs = dmd.getTables(null, null, td.getName(), null);
                // Retry with the lower-case table name if nothing is found
                if (!rs.next()) {
                    rs.close();
                    rs = dmd.getTables(null, null, td.getName().toLowerCase(), null);
                }
                else {
                    rs.close();
                    rs = dmd.getTables(null, null, td.getName(), null);
                }
                // The table counts as new only when neither the exact name nor the lower-case name
                // is found.
                final boolean isNewTable = !rs.next(); // If there are no rows, then the table is new
                rs.close();

                if (isNewTable) {
                    newTables.add(td);
                    continue;
                }

                rs = dmd.getColumns(null, null, td.getName(), "%");
                // Retry with the lower-case table name if nothing is found
                if (!rs.next()) {
                    rs.close();
                    rs = dmd.getColumns(null, null, td.getName().toLowerCase(), "%");
                }
                else {
                    rs.close();
                    rs = dmd.getColumns(null, null, td.getName(), "%");
                }

                final List alteredColumns = new ArrayList();
                final List removedColumns = new ArrayList();
                // Create a copy of the defined columns so we can keep track of which ones are not found
                // in the database
                final List definedColumnsCopy = new ArrayList(td.getColumns());
                while (rs.next()) {
                    final String dbColumnName = rs.getString(4).toUpperCase();
                    final String dbType = rs.getString(6);
                    final int dbSize = rs.getInt(7);

                    definedColumn = td.getColumn(dbColumnName);
                    if (definedColumn != null) {
                        if (!bridge.verifyType(definedColumn.getType(), definedColumn.getTypeSize(), dbType, dbSize)) {
                            alteredColumns.add(definedColumn);
                        }
                        definedColumnsCopy.remove(definedColumn);
                    }
                    else {
                        removedColumns.add(dbColumnName);
                    }
                }
                rs.close();

                // Add this to our results for further processing if need be
                if (!alteredColumns.isEmpty() || !definedColumnsCopy.isEmpty() || !removedColumns.isEmpty()) {
                    // The array order is altered, then missing, then extra columns, and the apply
                    // loop below depends on that order.
                    resultMap.put(td, new List[]{alteredColumns, definedColumnsCopy, removedColumns});
                }

                // check for Primary Key changes
                final List definedPrimaryKeyCols = td.getPrimaryKeyCols();
                if (!definedPrimaryKeyCols.isEmpty()) {
                    final Map dbPrimaryKeyInfo = bridge.getPrimaryKeyInfo(dmd, td.getName());
                    if (dbPrimaryKeyInfo != null) {
                        // get the primary key name as we will need that if we drop the database primary key later
                        final String dbPrimaryKeyName = (String)dbPrimaryKeyInfo.keySet().iterator().next();

                        final List dbPrimaryKeyCols = (List)dbPrimaryKeyInfo.get(dbPrimaryKeyName);
                        // the number of key columns and the column names need to match,
                        // otherwise the primary key is recreated
                        if ((dbPrimaryKeyCols.size() != definedPrimaryKeyCols.size())) {
                            alteredPrimaryKeys.put(td, dbPrimaryKeyName);
                            // This continue skips nothing further, since the key check is the last
                            // step for this table.
                            continue;
                        }

                        for(int index = 0; index<definedPrimaryKeyCols.size(); index++) {
                            final String definedPrimaryKeyColumn = ((DatabaseDefinition.ColumnDefinition)definedPrimaryKeyCols.get(index)).getName();
                            final String dbPrimaryKeyCol = (String) dbPrimaryKeyCols.get(index);
                            if (!dbPrimaryKeyCol.equalsIgnoreCase(definedPrimaryKeyColumn)) {
                                alteredPrimaryKeys.put(td, dbPrimaryKeyName);
                                break;
                            }
                        }
                    }
                    else { // the db doesnt have one and the hard coded one does, so must add it
                        // A null name means there is no existing key to drop before the new one is
                        // created.
                        alteredPrimaryKeys.put(td, null);
                    }
                }
            }
        } catch (SQLException e) {
            if (trace.on) {
                trace.error("Exception: ", e);
            }
            throw bridge.convertException(e);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {
                // ignore, we are just trying to be nice to the db
            }
            bridge.closeMetaData(dmd);
        }

        // perform required alterations for new tables
        final Iterator it = newTables.iterator();
        while (it.hasNext()) {
            DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) it.next();
            try {
                createTable(td);
            } catch (SQLException e) {
                if (trace.on) {
                    trace.error("Exception: ", e);
                }
                throw bridge.convertException(e);
            }
        }

        // perform required alterations for primary key changes
        Iterator it1 = alteredPrimaryKeys.keySet().iterator();

        while(it1.hasNext()) {
            DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) it1.next();
            final String primaryKeyName = (String) alteredPrimaryKeys.get(td);
            try {
                // the new key may name columns that are not yet in the table
                final List[] changes = (List[]) resultMap.get(td);
                if (changes != null) {
                    alterColumnsHelper(td, changes[1], true);
                    changes[1].clear();
                }
                alterDatabasePrimaryKey(td, primaryKeyName);
            } catch (SQLException e) {
                if (trace.on) {
                    trace.error("Exception: ", e);
                }
                throw bridge.convertException(e);
            }
        }

        // perform required alterations for the non-new tables
        // resultMap - at index 0 --> alteredColumns;
        //             at index 1 --> addedColumns;
        //             at index 2 --> removedColumns;
        final Iterator it2 = resultMap.entrySet().iterator();
        while (it2.hasNext()) {
            final Map.Entry entry = (Map.Entry) it2.next();
            final DatabaseDefinition.TableDefinition td = (DatabaseDefinition.TableDefinition) entry.getKey();
            final List alteredColumns = ((List[])entry.getValue())[0];
            final List addedColumns = ((List[])entry.getValue())[1];
            final List removedColumns = ((List[])entry.getValue())[2];
            try {
                // On Access, type changes are detected but never applied.
                if (bridge instanceof AccessBridge) {
                    // Access: existing columns are not modified
                    alterColumnsHelper(td, addedColumns, true);
                    // Always do this AFTER adding the columns
                    dropColumnsHelper(td, removedColumns);
                }
                else {
                    alterColumnsHelper(td, addedColumns, true);
                    // Always do this AFTER adding the columns
                    dropColumnsHelper(td, removedColumns);
                    alterColumnsHelper(td, alteredColumns, false);
                }
                // One commit covers all column changes to the table. Earlier tables stay committed
                // if a later one fails.
                bridge.commit();
            } catch (SQLException e) {
                if (trace.on) {
                    trace.error("Exception: ", e);
                }
                throw bridge.convertException(e);
            }
        }
    }

    // boolean used to terminate reindexing progress thread when reindexing takes less than ten seconds
    private static volatile boolean reIndexingComplete;

    protected void alterDatabasePrimaryKey(final DatabaseDefinition.TableDefinition td, String dbPrimaryKeyName) throws SQLException, DatabaseException {
        reIndexingComplete = false;
        // start up the thread that would write to the upgrade log if the reindexing takes longer than ten seconds
        final Thread progressThread = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // ignore exception and try to recover
                }

                if (!reIndexingComplete) {
                    UpgradeUtility.getUpgradeContext().getReporter().reportMessage("Upgrading " + td.getName() + " table index. This may take a while ...");
                }
            }
        });
        progressThread.start();

        try {
            // drop the primary key if not set to null
            if (dbPrimaryKeyName != null) {
                final String dropPrimaryKey = bridge.getDropPrimaryKeyString(td, dbPrimaryKeyName);
                bridge.executeUpdate(dropPrimaryKey);
                bridge.commit();
            }

            // create a new primary key now
            final String createPrimaryKey = bridge.getCreatePrimaryKeyString(td);
            bridge.executeUpdate(createPrimaryKey);
            bridge.commit();
        }
        finally {
            reIndexingComplete = true;
        }
    }

    protected abstract class BaseReplicationProducerImpl extends BaseReplicationProducer {
        // One migration step per row in the table
        protected int countMigrationSteps( final DatabaseDefinition.TableDefinition tableDef ) throws Exception
        {
            // The row count is cast to int, so counts above Integer.MAX_VALUE overflow.
            return (int)bridge.countRowsInTable(tableDef);
        }

        protected void replicateTable(DatabaseDefinition.TableDefinition tableDef, BaseReplicationConsumer consumer) throws Exception
        {
            // Retrieve the columns and their information
            // because different DB's handle date, time, null, etc
            // columns differently
            ColumnData[] coldata = createColumnData(tableDef);

            // build SELECT statement
            String selectSQL = buildMigrationSelectStatement( tableDef );

            // Execute SELECT statement
            consumer.startTable(tableDef);
    
            Statement selectStmt = null;
            try {
                selectStmt = bridge.executeQuery( selectSQL );
                ResultSet rs = selectStmt.getResultSet();

                while ( rs.next() )
                {
                    // Read the columns in order
                    for ( int i = 0; i < coldata.length; i++ )
                    {
                        // ColumnData indexes are 0-based and JDBC columns are 1-based. The coldata
                        // order must match the column order in the SELECT.
                        coldata[i].read(bridge, rs, i+1);
                    }

                    consumer.consumeRow(coldata);
                    stepComplete();
                }
            }
            finally {
                bridge.closeStatement(selectStmt);
            }

            consumer.finishTable();
        }

        protected String buildMigrationSelectStatement( DatabaseDefinition.TableDefinition tableDefinition ) {
            List columnsList = tableDefinition.getColumns();

            StringBuffer selectSQLBuff = new StringBuffer();
            selectSQLBuff.append( "Select " );
            Iterator colIter = columnsList.iterator();
            while (colIter.hasNext()) {
                DatabaseDefinition.ColumnDefinition columnDefinition = (DatabaseDefinition.ColumnDefinition)colIter.next();
                selectSQLBuff.append( columnDefinition.getName() ).append( ", " );
            }
            // This trims the trailing ", ". A table with no columns would lose part of "Select "
            // instead.
            selectSQLBuff.delete( selectSQLBuff.length() - 2, selectSQLBuff.length() );
            selectSQLBuff.append( " From " ).append( tableDefinition.getName() );

            return selectSQLBuff.toString();
        }

        public String getDatabaseVersion() throws DatabaseException
        {
            return BaseDB.this.getVersion();
        }
    }

    protected abstract class BaseReplicationConsumerImpl implements BaseReplicationConsumer {
        // Watch for when the number of bytes written is getting rather large
        // to commit to disk, and then reset
        protected int bytesWritten;
        // The insert statement uses ? in lieu of the actual values and stays
        // the same from row to row, so it is built once per table
        protected DatabaseDefinition.TableDefinition currentTable;
        protected String currentTableSQL;

        public void startConsuming() {
            bytesWritten = 0;
        }

        public void finishConsuming() throws Exception {
            bridge.commit();
        }

        /**
         * Pending rows are forced to commit before the statement is switched to the next table.
         */
        public void startTable(final DatabaseDefinition.TableDefinition tableDef) throws Exception {
            commitIfNeeded(true);
            currentTable = tableDef;
            currentTableSQL = buildMigrationInsertStatement(tableDef);
        }

        public void finishTable() throws Exception {
            commitIfNeeded(true);
        }

        public void consumeRow(final ColumnData[] coldata) throws Exception {
            PreparedStatement insertPS = null;
            try
            {
                // A prepared statement is fetched and finished for every row. The SQL text stays
                // the same across a table.
                insertPS = bridge.getPreparedStatement(currentTableSQL);

                for ( int i = 0; i < coldata.length; i++ )
                {
                    bytesWritten += coldata[i].write(bridge, insertPS, i+1);
                }

                bridge.executeUpdate(insertPS);
            }
            finally {
                bridge.finishPreparedStatement(insertPS);
            }

            commitIfNeeded(false);
        }

        protected void commitIfNeeded(final boolean force) throws Exception {
            // Rows are committed once at least 1,000,000 bytes have been written since the last
            // commit. Forced calls commit at table boundaries.
            if ( force || bytesWritten >= 1000000 )
            {
                bridge.commit();
                bytesWritten = 0;
            }
        }

        protected String buildMigrationInsertStatement(final DatabaseDefinition.TableDefinition tableDefinition) {
            List columnsList = tableDefinition.getColumns();

            StringBuffer insertSQLBuff = new StringBuffer();
            insertSQLBuff.append("Insert Into ").append( tableDefinition.getName() ).append( " (" );
            Iterator colIter = columnsList.iterator();
            while (colIter.hasNext()) {
                DatabaseDefinition.ColumnDefinition columnDefinition = (DatabaseDefinition.ColumnDefinition)colIter.next();
                insertSQLBuff.append( columnDefinition.getName() ).append( ", " );
            }
            insertSQLBuff.delete( insertSQLBuff.length() - 2, insertSQLBuff.length() );
            insertSQLBuff.append( ") VALUES (" );
            for ( int i = 0; i < columnsList.size(); i++ )
                insertSQLBuff.append( "?, " );
            insertSQLBuff.delete( insertSQLBuff.length() - 2, insertSQLBuff.length() );
            insertSQLBuff.append( ")" );

            return insertSQLBuff.toString();
        }

  /*
      * Inserts a row, truncating any LongString or String column whose value is longer than the maximum
      * supported length for that column type on this database (see JdbcBridge.getMaxLongStringLength and
      * JdbcBridge.getMaxStringLength).
      *
      * Encoded strings cannot be blindly truncated, so the value is unescaped and then escaped again with
      * escapeDbString, which keeps the encoded result within the maximum length.
      */
        void consumeByTruncatingLongRowsHelper(final ColumnData[] coldata, final String currentTableSQL) throws SQLException {
            PreparedStatement insertPS = null;
            try {
                insertPS = bridge.getPreparedStatement(currentTableSQL);

                for (int i = 0; i < coldata.length; i++) {
                    if (coldata[i] instanceof ColumnData.LongString) {
                        String value = ((ColumnData.LongString) coldata[i]).getValue();
                        final int maxLongStringLength = bridge.getMaxLongStringLength();
                        // Length is checked on the stored escaped form. A value already within the
                        // limit is written unchanged, and a null value throws here.
                        if (value.length() > maxLongStringLength) {
                            // The value is decoded first and then encoded again with the limit, so
                            // the cut never falls inside an escape sequence and the escaped result
                            // fits maxLength.
                            value = escapeDbString(unescapeDbString(value, false), maxLongStringLength);
                            ((ColumnData.LongString) coldata[i]).setValue(value);
                        }
                    } else if (coldata[i] instanceof ColumnData.String) {
                        String value = ((ColumnData.String) coldata[i]).getValue();
                        final int maxStringLength = bridge.getMaxStringLength();
                        if (value.length() > maxStringLength) {
                            value = escapeDbString(unescapeDbString(value, false), maxStringLength);
                            ((ColumnData.String) coldata[i]).setValue(value);
                        }
                    }

                    // Byte counting matches consumeRow, but this helper never commits by itself.
                    bytesWritten += coldata[i].write(bridge, insertPS, i + 1);
                }

                bridge.executeUpdate(insertPS);
            }
            finally {
                bridge.finishPreparedStatement(insertPS);
            }
        }
    }

  /**
     * This class is not intended to be instantiated directly. Use {@link #getInfo()} to obtain an instance.
     */
    public static final class DatabaseInfo {
        public String databaseProductName;
        public String databaseProductVersion;
        public String driverName;
        public String driverVersion;
        public String jdbcVersion;
        public String url;

        public String dbType;
        public String dbConnStr;
        public String dbDriver;
        public String systemDir;
        public String user;
        public String passwd;

        private DatabaseInfo() {}
    }

    public DatabaseInfo getInfo() throws DatabaseException {
        final DatabaseInfo info = new DatabaseInfo();

        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData();

            info.databaseProductName = dmd.getDatabaseProductName();
            info.databaseProductVersion = dmd.getDatabaseProductVersion();
            info.driverName = dmd.getDriverName();
            info.driverVersion = dmd.getDriverVersion();
            info.jdbcVersion = dmd.getJDBCMajorVersion() + "." +dmd.getJDBCMinorVersion();
            info.url = dmd.getURL();

            info.dbType = bridge.dbInfo.getType();
            info.dbConnStr = bridge.dbInfo.getConnStr();
            info.dbDriver = bridge.dbInfo.getDriver();
            info.systemDir = bridge.dbInfo.getSystemDir();
            info.user = bridge.dbInfo.getUser();
            // The password is returned in plain form along with the other connection settings.
            info.passwd = bridge.dbInfo.getPassword();

            return info;
        } catch (SQLException e) {
            if (trace.on) {
                trace.error("Exception: ", e);
            }
            throw bridge.convertException(e);
        } finally {
            bridge.closeMetaData(dmd);
        }
    }

    /**
     * This class is not intended to be instantiated directly. Use {@link #getStats()} to obtain an instance.
     */
    public static final class DatabaseStats {
        public String[] tableNames;
        public long[] rowCounts;

        private DatabaseStats(final int numTables) {
            tableNames = new String[numTables];
            rowCounts = new long[numTables];
        }
    }

    public DatabaseStats getStats() throws DatabaseException {
        // The list is copied so that removing CJ_LOCK leaves dbDefinition untouched.
        final List tables = new ArrayList(dbDefinition.getTables());
        if (!bridge.usesDatabaseLocking()) {
            tables.remove(dbDefinition.getTable("CJ_LOCK"));
        }
        final DatabaseStats stats = new DatabaseStats(tables.size());

        int i = 0;
        final Iterator it = tables.iterator();
        while(it.hasNext()) {
            DatabaseDefinition.TableDefinition tableDef = (DatabaseDefinition.TableDefinition) it.next();
            stats.tableNames[i] = tableDef.getName();
            try {
                stats.rowCounts[i] = bridge.countRowsInTable(tableDef);
                // The index moves only on success, and any failure throws, so the arrays are
                // always fully filled.
                i++;
            }
            catch (SQLException e) {
                if (trace.on) {
                    trace.error("Exception: ", e);
                }
                throw bridge.convertException(e);
            }
        }
        return stats;
    }

    public String getLastExecutedStatement() {
        return bridge.getLatestExcutedStatement();
    }

    public boolean hasIndex(String index, String tableName) {
        DatabaseMetaData dmd = null;
        try {
            dmd = bridge.getMetaData();
            // This asks for all indexes, not only unique ones, and allows approximate metadata.
            // The table name is matched as given, so case must match what the driver stores.
            ResultSet indexResultSet = dmd.getIndexInfo(null, null, tableName, false, true);

            // look for the index name in the table's index set
            while (indexResultSet.next()) {
                // Column 6 is INDEX_NAME, which is null for statistics rows.
                String idxName = indexResultSet.getString(6);
                if (idxName!=null && idxName.equalsIgnoreCase(index)) {
                    return true;
                }
            }
        }
        catch (SQLException e) {
            // Metadata errors are reported as "no index" rather than thrown.
            e.printStackTrace();
        }
        finally {
            bridge.closeMetaData(dmd);
        }
        return false;
    }
}
