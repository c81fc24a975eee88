/*
 * Adapts the generic JDBC bridge to an embedded HSQL database. It maps the abstract column types
 * to HSQL type names and checks existing columns against them, rewrites SELECTs with a TOP clause,
 * escapes strings, and builds the connection string from the data directory. Every update and
 * commit runs under one ReentrantLock, so only one thread writes at a time, and database-side
 * locking is reported as unused. Logging in sets the sa credentials, and for writable connections
 * it then tunes the database with extra SET statements sent over the new connection.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.main.CoreProduct;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class HSQLBridge extends JdbcBridge {
    private static final CJTrace trace = new CJTrace(HSQLBridge.class);

    /** Writes to HSQL are serialized, so only one writer at a time can be performing an update.
     *  The acquireWriteLock/releaseWriteLock methods do all of the synchronization.
     */

    private Lock writeLock = new ReentrantLock();
    @Override
    protected void acquireWriteLock() {
        // The lock is reentrant, so a thread that already holds it can lock again. Each lock must
        // be matched by one releaseWriteLock from the same thread, or every other writer blocks
        // for good.
        writeLock.lock();
    }
    @Override
    protected void releaseWriteLock() {
        // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does
        // not hold the lock.
        writeLock.unlock();
    }

    @Override
    String getType() {
        return "HSQL";
    }

    @Override
    public String getDropPrimaryKeyString(DatabaseDefinition.TableDefinition td, String dbPrimaryKeyName) {
        // Only the table name is used and dbPrimaryKeyName is ignored, because the statement drops
        // the primary key without naming it.
        return "alter table " + td.getName() + " drop primary key";
    }

    @Override
    public String setLimitOnSelect(String sql, int maxCount) {
        // Assumes sql starts with a six-letter keyword and a space. For example, "select a from t"
        // with maxCount 10 becomes "select " + "TOP " + "10" + " a from t" = "select TOP 10 a from
        // t". substring(6) keeps the original space. A string shorter than 7 characters throws
        // StringIndexOutOfBoundsException.
        StringBuffer buff = new StringBuffer(sql.length() + 10);
        buff = buff.append(sql.substring(0, 7));
        buff.append("TOP ");
        buff.append(maxCount);
        buff.append(sql.substring(6));
        if (trace.detail) trace.info("After including limit, select stmt is :" + buff.toString());
        return buff.toString();
    }

    @Override
    String getSystemConnString(DBInfo dbInfo) {
        String dbDirPath = getDataDirPath(dbInfo);
        // Doubles every backslash, because the path is next used as a replaceAll replacement,
        // where a backslash is an escape. For example, C:\web\sys becomes C:\\web\\sys here and
        // comes out as C:\web\sys in the final string.
        dbDirPath = dbDirPath.replaceAll("\\\\", "\\\\\\\\");
        return dbInfo.getConnStr().replaceAll("<system>", dbDirPath);
    }

    @Override
    public void loginDB(BaseDB.DBType type, DBInfo dbInfo, boolean readonly) throws SQLException {
        if (trace.general) trace.info("In HSQLBridge loginDB method");
        // We want to use the SA logon
        dbInfo.setUser("sa");
        // Both values are written into the caller's own DBInfo, which keeps them after this call.
        // They are set before super.loginDB, which receives this same object.
        dbInfo.setPassword("");
        super.loginDB(type, dbInfo, readonly);
        // Runs only after the connection from super.loginDB is open, because these settings are
        // sent over it. HSQLDB refuses them on a read-only connection, which only reads.
        if (!readonly)
            execAddlStmts(type);
    }

    /**
     * With flash storage the embedded manager's directory is used and the system directory from
     * dbInfo is ignored. Otherwise the path is the web root, a separator, then the system
     * directory.
     */
    private String getDataDirPath(DBInfo dbInfo) {
        if (CoreProduct.usesFlashStorage()) {
            return EmbeddedDBManager.getDataDirPath();
        } else {
            return CJProduct.webrootDir + System.getProperty("file.separator") + dbInfo.getSystemDir();
        }
    }

    @Override
    public String convertTypeToDBSpecific(int type, int size) {
        // Must stay in step with verifyType below, or columns created here will later fail
        // verification. Any type without a case falls through to the exception.
        switch (type) {
            case BaseDB.LONG:
                return "BIGINT";
            case BaseDB.INTEGER:
                return "INTEGER";
            case BaseDB.SHORT:
                return "SMALLINT";
            case BaseDB.STRING:
            case BaseDB.LONGSTRING:
                // -1 stands for the default length from getMaxStringLength. BOOLEAN is also stored
                // as text, as a one-character VARCHAR.
                if (size == -1) size = getMaxStringLength();
                return "VARCHAR(" + size + ")";
            case BaseDB.TIMESTAMP:
                return "TIMESTAMP";
            case BaseDB.BLOB:
                return "VARBINARY";
            case BaseDB.BOOLEAN:
                return "VARCHAR(1)";
        }
        throw new CJRuntimeException("Unknown type " + type);
    }

    @Override
    public boolean verifyType(int type, int size, String dbType, int dbSize) {
        // dbType is compared case-sensitively against the names convertTypeToDBSpecific produces.
        // Only the string and boolean cases look at dbSize.
        switch (type) {
            case BaseDB.LONG:
                return dbType.equals("BIGINT");
            case BaseDB.INTEGER:
                return dbType.equals("INTEGER");
            case BaseDB.SHORT:
                return dbType.equals("SMALLINT");
            case BaseDB.STRING:
            case BaseDB.LONGSTRING:
                if (size == -1) size = getMaxStringLength();
                // For a STRING of size -1, the column matches only if its VARCHAR length equals
                // getMaxStringLength exactly. A longer column is also rejected.
                return dbType.equals("VARCHAR") && (size == dbSize);
            case BaseDB.TIMESTAMP:
                return dbType.equals("TIMESTAMP");
            case BaseDB.BLOB:
                return dbType.equals("VARBINARY");
            case BaseDB.BOOLEAN:
                return dbType.equals("VARCHAR") && dbSize == 1;
        }
        throw new CJRuntimeException("Unknown type " + type);
    }

    /**
     * Parallel arrays: the char at each index is replaced by the string at the same index, so a
     * quote becomes two quotes and a backslash becomes two backslashes.
     */
    private static final char dbCharList[] = {'\'', '\\'};
    private static final String dbStringList[] = {"''", "\\\\"};

    @Override
    public String escapeDbSpecific(String s) {
        return CJIO.escape(s, dbCharList, dbStringList, false);
    }

    @Override
    public boolean usesDatabaseLocking() {
        // locking is handled by this bridge's write lock
        return false;
    }

    /**
     * note that the HSQL specific overrides of executeUpdate are to synchronize on
     * the writeLock during updates to HSQL.
     */
    @Override
    public int executeUpdate(String sql) throws SQLException {
        // Every update and commit override follows this pattern, so a failing update still
        // releases the lock in the finally block.
        acquireWriteLock();
        try {
            return super.executeUpdate(sql);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public int executeUpdateNow(String sql) throws SQLException {
        acquireWriteLock();
        try {
            return super.executeUpdateNow(sql);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public int executeUpdate(PreparedStatement ps) throws SQLException {
        acquireWriteLock();
        try {
            return super.executeUpdate(ps);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public int executeUpdateNow(PreparedStatement ps) throws SQLException {
        acquireWriteLock();
        try {
            return super.executeUpdateNow(ps);
        } finally {
            releaseWriteLock();
        }
    }

    @Override
    public void commit() throws SQLException {
        // Commit also takes the write lock, so it cannot interleave with another thread's update.
        acquireWriteLock();
        try {
            super.commit();
        } finally {
            releaseWriteLock();
        }
    }
//    HSQL supports the defrag command
    @Override
    public void defragDB() throws SQLException {
        // Goes through executeUpdate, so the defrag holds the write lock like any other update.
        executeUpdate("CHECKPOINT DEFRAG");
    }

    /**
     * Returns null for any other DBType, so callers must handle that case.
     */
    static String getDbName(BaseDB.DBType dbType) {
        if (dbType == BaseDB.CORE_DB) {
            return "core";
        } else if (dbType == BaseDB.EVENT_DB) {
            return "events";
        } else if (dbType == BaseDB.TREND_DB) {
            return "trends";
        } else if (dbType == BaseDB.AUDIT_DB) {
            return "audit";
        }
        return null;
    }

    private void execAddlStmts(BaseDB.DBType type) throws SQLException {
        // Each statement goes through executeUpdate and takes and releases the write lock on its
        // own. The four statements are not applied as one locked unit.
        executeUpdate("SET WRITE_DELAY FALSE");
        executeUpdate("set property \"hsqldb.default_table_type\" 'cached'");
        executeUpdate("SET CHECKPOINT DEFRAG 5");
        // the core database gets a larger log size than the others
        int logSize = 1;
        // For example, the core database gets SET LOGSIZE 5, and events, trends and audit get SET
        // LOGSIZE 1.
        if (type == BaseDB.CORE_DB) {
            logSize = 5;
        }
        executeUpdate("SET LOGSIZE " + logSize);
    }

}
