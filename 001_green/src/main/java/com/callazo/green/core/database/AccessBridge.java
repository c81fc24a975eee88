package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.batcher.PreparedStatementBatcher;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AccessBridge extends JdbcOdbcBridge {
    private static final CJTrace trace = new CJTrace(AccessBridge.class);

    String getType() {
        return "Access";
    }

    public void setupDB(BaseDB.DBType type, DBInfo dbInfo) throws SQLException {
        if (type == BaseDB.CORE_DB) {
            setupDatabaseHelper(dbInfo.getSystemDir(),"greencore.mdb", "core.mdb");
        }
        else if (type == BaseDB.TREND_DB) {
            setupDatabaseHelper(dbInfo.getSystemDir(), "greentrends.mdb", "trends.mdb");
        }
        else if (type == BaseDB.EVENT_DB) {
            setupDatabaseHelper(dbInfo.getSystemDir(), "greenevents.mdb", "events.mdb");
        }
        else if (type == BaseDB.AUDIT_DB) {
            setupDatabaseHelper(dbInfo.getSystemDir(), "greenaudit.mdb", "audit.mdb");
        }
        else
            throw new CJRuntimeException("DB type constant (" + type + ") is invalid.");
    }

    /**
     * Copies the template database from the base directory over the one in the system directory,
     * replacing any existing file.
     */
    private static void setupDatabaseHelper(String systemDir, String greenname, String webRootName) throws SQLException {
        String sep = File.separator;
        File source = new File(CJProduct.baseDir + sep + greenname);
        File destination = new File(CJProduct.webrootDir + sep + systemDir + sep + webRootName);
        //overwrite the old file
        try {
            FileHelper.fileCopy(source, destination, true, false);
        }
        catch (IOException ex) {
            if (trace.general) trace.info(ex.getMessage());
            // The IOException is rewrapped so callers see SQL failures only.
            throw new SQLException(ex.getMessage());
        }
    }

    /**
     * Assumes the query starts with "select " (7 characters, one space); a shorter string throws
     * StringIndexOutOfBoundsException.
     */
    public String setLimitOnSelect(String sql, int maxCount) {
        //only allowed in ACCESS if the SELECT command includes TOP clause immediately
        //after the word select
        //so if my statement was "Select name, ctrlvalue,id from node" it would be
        //changed to "Select TOP <Rowcount> name, ctrlValue, id from node"

        //keep the leading "select " (first 7 characters) of the query
        StringBuffer buff = new StringBuffer(sql.length()+10);
        buff = buff.append(sql.substring(0, 7));
        buff.append("TOP ");
        buff.append(maxCount);
        // Resumes at index 6, the space after "select", so "select a from t" with 10 becomes
        // "select TOP 10 a from t".
        buff.append(sql.substring(6));
        if (trace.detail) trace.info("After including limit, select stmt is :" + buff.toString());
        return buff.toString();

    }

    public Map getPrimaryKeyInfo(DatabaseMetaData dmd, String tableName)
                            throws SQLException {
        //use a null catalog and schema so that the index info is found in access
        ResultSet rs = null;
        try {
            rs = dmd.getIndexInfo(null, null, tableName, false, false);

            String primaryKeyName = "PrimaryKey";
            //try backward compatibility
            if (tableName.equalsIgnoreCase("NODE")) {
                primaryKeyName = "CNSTR002";
            }
            // Holds key columns in sequence order; a key with more than 5 columns throws
            // ArrayIndexOutOfBoundsException.
            String[] primaryKeyCols  = new String[5];
            while (rs.next()) {
                // Column 6 is INDEX_NAME, 8 ORDINAL_POSITION and 9 COLUMN_NAME in the JDBC
                // getIndexInfo result.
                String indexName = rs.getString(6);
                //if this is our primary key
                if(indexName != null && indexName.equals(primaryKeyName)) {
                    //get the sequence number
                    int keySeq = rs.getShort(8);
                    //get the column name at that sequence.
                    String primaryKeyColumn = rs.getString(9);
                    // KEY_SEQ is 1-based, hence the minus one.
                    primaryKeyCols[keySeq-1] = primaryKeyColumn;
                }
            }
            List primaryKeyColsList = new ArrayList();
            for (int i = 0; i < primaryKeyCols.length; i++) {
                String col = primaryKeyCols[i];
                if (col != null)
                    primaryKeyColsList.add(col);
            }
            //if not empty
            if (!primaryKeyColsList.isEmpty()) {
                Map primaryKeyMap = new TreeMap();
                primaryKeyMap.put(primaryKeyName, primaryKeyColsList);
                return primaryKeyMap;
            }
            // Null means no primary-key index was found; otherwise the map holds one entry from
            // the key name to its ordered columns.
            return null;
        }
        finally {
            try { if (rs != null) rs.close(); } catch (SQLException ignore) {}
        }
    }

    /**
     * Different databases deal with creation of primary keys differently
     * Access for instance does so using an 'create index' method which will
     * result in a primary key
     * @param td definition of table
     * @return string containing correct create statement to create primary key
     * depending on support for primary key
     */
    public String getCreatePrimaryKeyString(DatabaseDefinition.TableDefinition td) {
        List primaryKeyCols = td.getPrimaryKeyCols();
        // Returns null for a table with no key columns, so callers must handle null.
        if (!primaryKeyCols.isEmpty()) {
            StringBuffer buff = new StringBuffer("");
            buff.append("create index PrimaryKey on " + td.getName()+ " (");
            Iterator it = primaryKeyCols.iterator();
            while (it.hasNext()) {
                String colName = ((DatabaseDefinition.ColumnDefinition) it.next()).getName();
                buff.append(colName);
                if (it.hasNext()) {
                    buff.append(",");
                }
            }
            buff.append(")");
            // "with primary" makes the plain index the table's primary key in Access.
            buff.append(" with primary");
            return buff.toString();
        }
        return null;
    }

    public String getDropPrimaryKeyString(DatabaseDefinition.TableDefinition td, String dbPrimaryKeyName) {
        // The database key name is ignored; the index is always dropped by the fixed name
        // PrimaryKey, which also ignores NODE's legacy name.
        return "drop index PrimaryKey on " + td.getName();
    }

    String getSystemConnString(DBInfo dbInfo) {
        String systemPath = CJProduct.webrootDir+ File.separator + dbInfo.getSystemDir();
        //all java strings use the backslash as the escape code, since we may have some of those in the system
        //dir, we need to convert them. Reason: When sending the connect string to the jdbc-odbc
        //bridge, it will process the string as if it were an escape code
        systemPath = systemPath.replaceAll("\\\\", "\\\\\\\\");
        String dbConnStr = dbInfo.getConnStr().replaceAll("<system>", systemPath);
        // Read-only logins add Readonly=1 to the connection string.
        return readOnly  ? dbConnStr + ";Readonly=1" : dbConnStr;
    }

    /**
     * See if another application has the database open.  When another application has the database open then the
     * "Exclusive=1" attribute in the connection string allows a connection so long as no one else has a connection.
     * @param dbInfo database information
     * @return true if another application has a connection to the database
     * @throws SQLException on any SQL error other than an I/O error prohibiting a connection
     */
    private boolean isOtherApplicationConnectedToDB(DBInfo dbInfo) throws SQLException {
        // The exclusive open succeeds only when no other connection exists, so it works as a test
        // for other users.
        String connectStr = getSystemConnString(dbInfo) + ";Exclusive=1";
        try {
            int timeout = CoreProduct.getIntProperty("database.establish.connection.timeout", 60);
            Connection testConn = JdbcBridge.ConnectThread.getConnection(loadDriver(dbInfo), connectStr, dbInfo.getUser(), dbInfo.getPassword(), timeout);
            testConn.close();
        }
        catch (SQLException e) {
            // Only the "file already in use." message means another connection; other SQL errors
            // are rethrown.
            if (e.getMessage() != null && e.getMessage().endsWith("file already in use."))
                return true; // I/O error anticipated when we already have a database connection
            throw e;
        } catch (InterruptedException e) {
            throw new SQLException("Interrupted while logging into database");
        }
        return false;
    }

    public void loginDB(BaseDB.DBType type, DBInfo dbInfo, boolean readonly) throws SQLException {
        if (trace.general) trace.info("In AccessBridge loginDB method");

        // Read-only logins skip the check, so they may share the file with another application.
        if (!readonly && isOtherApplicationConnectedToDB(dbInfo))
            throw new SQLException("Another application is already connected to the database");
        super.loginDB(type, dbInfo, readonly);
    }

    public String convertTypeToDBSpecific(int type, int size) {
        switch (type) {
            case BaseDB.LONG:
                return "DECIMAL(19,0)";
            case BaseDB.INTEGER:
                return "INTEGER";
            case BaseDB.SHORT:
                return "SMALLINT";
            case BaseDB.STRING:
                // -1 means no size given; it defaults to 255, and verifyType applies the same
                // default so both agree.
                if (size == -1) size = 255;
                return "VARCHAR("+size+")";
            case BaseDB.LONGSTRING:
                return "LONGCHAR";
            case BaseDB.TIMESTAMP:
                return "DATETIME";
            case BaseDB.BLOB:
                return "LONGBINARY";
            case BaseDB.BOOLEAN:
                // Single-character VARCHAR, told apart from type 3 in verifyType by its size of 1.
                return "VARCHAR(1)";
            default:
                throw new CJRuntimeException("Unknown type "+type);
        }
    }

    public boolean verifyType(int type, int size, String dbType, int dbSize) {
        switch (type) {
            case BaseDB.LONG:
                return dbType.equals("DECIMAL") && dbSize == 19;
            case BaseDB.INTEGER:
                return dbType.equals("INTEGER");
            case BaseDB.SHORT:
                return dbType.equals("SMALLINT");
            case BaseDB.STRING:
               if (size == -1) size = 255;
               return dbType.equals("VARCHAR") && size == dbSize;
            case BaseDB.LONGSTRING:
               return dbType.equals("LONGCHAR");
            case BaseDB.TIMESTAMP:
                return dbType.equals("DATETIME");
            case BaseDB.BLOB:
               return dbType.equals("LONGBINARY");
            case BaseDB.BOOLEAN:
                return dbType.equals("VARCHAR") && dbSize == 1;
            default:
                throw new CJRuntimeException("Unknown type "+type);
        }
    }

	protected Batcher createBatcher(DatabaseDefinition.TableDefinition td) {
		//Use prepared statements for inserting into the DATA table
		if(td.getName().equals(TrendDB.trendDataTableDefinition.getName())) {
			return new PreparedStatementBatcher(this, td);
		} 
		else {
			return super.createBatcher(td);
		}
	}


    public void backupDB(BaseDB.DBType dbType, DBInfo dbInfo) throws SQLException {
        // The monitor is held for the whole close, copy and reconnect so no other use sees the
        // file mid-copy.
        acquireMonitor();
        try {
            boolean wasConnectedToDB = false;
            if (conn != null) {
                // The connection is closed first so the file is not held open while it is copied.
                closeInternal();
                wasConnectedToDB = true;
            }

            String systemDirectory = dbInfo.getSystemDir();
            // Uses the lower-cased type name; any name but core, event, trend or audit yields
            // null, giving a path ending in "null".
            String dbName = getDbName(dbType.toString().toLowerCase());

            String dbPath = CJProduct.webrootDir+ File.separator + systemDirectory + File.separator + dbName;
            String backupDbPath = dbPath + ".backup";

            // Overwrites any earlier .backup file beside the database.
            backupFile(dbPath, backupDbPath, dbType);

            // Optional reestablish of the database if we were connected before the call to do backup
            if (wasConnectedToDB) {
                try {
                    int timeout = CoreProduct.getIntProperty("database.establish.connection.timeout", 60);
                    establishConnection(dbInfo, dbType, timeout);
                } catch (SQLException e) {
                    throw new SQLException("Unable to reestablish " + dbType +" database connection after backup :" + e.getMessage());
                } catch (InterruptedException e) {
                    throw new SQLException("Interrupted while reestablishing " + dbType +" database connection after backup");
                }
            }
        }
        finally {
            releaseMonitor();
        }
    }

    private void backupFile(String dbPath, String backupDbPath, BaseDB.DBType dbType) throws SQLException {
        File dbFile = new File(dbPath);
        File backupDbFile = new File(backupDbPath);
        try {
            FileHelper.fileCopy(dbFile, backupDbFile, true, false);
        }
        catch (IOException e) {
            CJProduct.logFault("Cannot backup " + dbType, e);
            throw new SQLException(e.getMessage());
        }
    }

    private static String getDbName(String dbType) {
        if (dbType.equals("core"))
            return "core.mdb";
        if (dbType.equals("event"))
            return "events.mdb";
        if (dbType.equals("trend"))
            return "trends.mdb";
        if (dbType.equals("audit"))
            return "audit.mdb";
        return null;
    }

    public boolean usesDatabaseLocking() {
        // There is no row-level locking in Microsoft Access / JET databases
        return false;
    }
}
