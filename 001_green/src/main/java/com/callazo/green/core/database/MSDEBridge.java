/*
 * Manages a SQL Server/MSDE database whose data and log files live in the product's system
 * directory. It attaches and detaches those files through a separate autocommit connection to the
 * server's master database. setupDB drops any earlier database of the same name, creates fresh
 * files and detaches them; loginDB attaches the files before opening the normal connection; close
 * closes that connection and then detaches. backupDB holds the bridge's monitor while it detaches
 * the live database so its files can be copied, then reattaches and reconnects. Attach and detach
 * failures are told apart by their message text.
 */
package com.callazo.green.core.database;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileHelper;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;

public class MSDEBridge extends SQLServerBridge {
    private static final CJTrace trace = new CJTrace(MSDEBridge.class);

    @Override
    String getType() {
        return "MSDE";
    }


    @Override
    public boolean usesDatabaseLocking() {
        // Returns false, the same answer as the HSQL bridge.
        return false;
    }

    @Override
    public void setupDB(BaseDB.DBType type, DBInfo dbInfo) throws SQLException {
        // The master connection is independent of the bridge's own connection and is closed in the
        // finally block further down.
        Connection masterDBConn = connectToMaster();
        //create and attach the files to the sqlserver database
        File systemDir = new File(CJProduct.webrootDir, dbInfo.getSystemDir());
        String dbType = type.toString().toLowerCase();
        String dbName = getDatabaseName(systemDir.getName(), dbType);
        // if the database name and files already exists, we'll delete them first
        String newDBName;
        // A name containing a hyphen must be bracketed to be a valid identifier in CREATE, DROP
        // and ALTER. sp_attach_db and sp_detach_db take the name as a quoted string, so they get
        // the plain dbName. For example, "site-a_core" plus the revision is written as
        // "[site-a_core...]".
        if (dbName.indexOf('-') != -1) {
            newDBName = "[" + dbName + "]";
        } else {
            newDBName = dbName;
        }

        File dataFile = getDataFile(systemDir, dbType);
        File logFile = getLogFile(systemDir, dbType);

        try {
            // first attach the database to make sure it doesn't exist
            attachDatabase(masterDBConn, dbName, dataFile.getAbsolutePath(), logFile.getAbsolutePath(), false);
            // Attaching first makes any leftover database known to the server, so the DROP removes
            // both it and its files before the new files are created under the same names.
            executeUpdate(masterDBConn, "Drop Database " + newDBName);
        } catch (SQLException e) {
            // These two messages mean there was nothing to attach, because the files are missing
            // or do not match. Any other failure stops the setup.
            if (e.getMessage() != null && (e.getMessage().endsWith("may be incorrect.") ||
                    e.getMessage().contains("The system cannot find the file specified"))) {
                // this is expected -- the database files do not exist yet
            } else {
                throw e;
            }
        }

        try {
            executeUpdate(masterDBConn, "Create Database " + newDBName +
                    " on (Name=" + dbType + "_data, FileName='" + dataFile.getAbsolutePath() + "') " +
                    "log on (Name=" + dbType + "_log, FileName='" + logFile.getAbsolutePath() + "')");
            // use autoshrink option so that sql server will shrink the file automatically if necessary
            executeUpdate(masterDBConn, "Alter Database " + newDBName + " Set AUTO_SHRINK ON, RECOVERY SIMPLE");
            // Detaching leaves the fresh files unattached, so loginDB can attach them later with
            // sp_attach_db.
            executeUpdate(masterDBConn, "exec sp_detach_db '" + dbName + "'");
        } finally {
            if (masterDBConn != null) {
                masterDBConn.close();
            }
        }

        if (trace.general) {
            trace.info("Successfully created database \"" + dbName + "\". Datafile :" +
                    dataFile.getAbsolutePath() + ", logfile :" + logFile.getAbsolutePath());
        }
    }

    @Override
    String getSystemConnString(DBInfo dbInfo) {
        // The system directory is inserted without the backslash escaping used in the HSQL bridge.
        // The server revision and the trusted-connection flag are then appended.
        String dbConnStr = dbInfo.getConnStr().replaceAll("<system>", dbInfo.getSystemDir());
        return dbConnStr + CJProduct.getServerRevision() + ";Trusted_Connection=yes";
    }

    private String getDatabaseName(String systemName, String dbType) {
        // For example, system directory name "site" and type "events" give "site_events" followed
        // by the server revision, so each revision gets its own database.
        return systemName + "_" + dbType + CJProduct.getServerRevision();
    }

    private File getDataFile(File systemDir, String dbType) {
        return new File(systemDir, dbType + "_data.mdf");
    }
    private File getLogFile(File systemDir, String dbType) {
        return new File(systemDir, dbType + "_log.ldf");
    }
    @Override
    public void loginDB(BaseDB.DBType type, DBInfo dbInfo, boolean readonly) throws SQLException {
        Connection masterDBConn = connectToMaster();

        //attach the files to the sqlserver database
        File systemDir = new File(CJProduct.webrootDir, dbInfo.getSystemDir());
        String dbType = type.toString().toLowerCase();
        String dbName = getDatabaseName(systemDir.getName(), dbType);

        File dataFile = getDataFile(systemDir, dbType);
        File logFile = getLogFile(systemDir, dbType);

        try {
            // Attaching must succeed before super.loginDB, because the normal connection string
            // names this database. The master connection is closed even if the attach fails.
            attachDatabase(masterDBConn, dbName, dataFile.getAbsolutePath(), logFile.getAbsolutePath(), readonly);
        } finally {
            masterDBConn.close();
        }
        super.loginDB(type, dbInfo, readonly);
    }

    @Override
    public void backupDB(BaseDB.DBType type, DBInfo dbInfo) throws SQLException {
        // The monitor is taken before the try, so the finally block releases it only when this
        // call acquired it. It is held through close, copy, reattach and reconnect, so no other
        // thread uses the connection in between.
        acquireMonitor();
        Connection masterDBConn = null;

        try {
            // close the current connection before the backup
            boolean wasConnectedToDB = false;
            if (this.conn != null) {
                // We have to detach the database prior to backup because MSDE will lock with the attach, and
                // if the backup occurs while the files are opened, the files will be locked during the backup, and
                // there will be no usable backup.
                closeInternal();
                // With no open connection, the files are copied as they are, with no detach and no
                // reattach.
                masterDBConn = connectToMaster();
                detachDatabase(masterDBConn, type);
                wasConnectedToDB = true;
            }
            File systemDir = new File(CJProduct.webrootDir, dbInfo.getSystemDir());
            String dbType = type.toString().toLowerCase();
            String dbName = getDatabaseName(systemDir.getName(), dbType);
            File dataFile = getDataFile(systemDir, dbType);
            File logFile = getLogFile(systemDir, dbType);
            backupFiles(dataFile, logFile, type);
            if (wasConnectedToDB) {
                try {
                    // A failed reattach is only logged. Establishing the connection is still tried
                    // and will report its own error.
                    attachDatabase(masterDBConn, dbName, dataFile.getAbsolutePath(), logFile.getAbsolutePath(), readOnly);
                } catch (SQLException e) {
                    CJProduct.logFault("Cannot attach database " + dataFile.getAbsolutePath());
                }
                // Now reestablish the connection
                try {
                    // Defaults to 60 when the property is not set. The same property is read in
                    // connectToMaster.
                    int timeout = CoreProduct.getIntProperty("database.establish.connection.timeout", 60);
                    establishConnection(dbInfo, type, timeout);
                } catch (SQLException e) {
                    throw new SQLException("Unable to reestablish " + type + " database connection after backup :" + e.getMessage());
                } catch (InterruptedException e) {
                    throw new SQLException("Interrupted while reestablishing " + type + " database connection after backup");
                }
            }
        } finally {
            releaseMonitor();
            if (masterDBConn != null) {
                masterDBConn.close();
            }
        }
    }

    private void backupFiles(File dbFile, File logFile, BaseDB.DBType type) throws SQLException {
        // Copies sit next to the originals with ".backup" appended, so core_data.mdf is copied to
        // core_data.mdf.backup, and each backup replaces the previous one.
        File backupDbFile = new File(dbFile.getPath() + ".backup");
        File backupLogFile = new File(logFile.getPath() + ".backup");

        try {
            FileHelper.fileCopy(dbFile, backupDbFile, true, false);
            FileHelper.fileCopy(logFile, backupLogFile, true, false);
        } catch (IOException e) {
            CJProduct.logFault("Cannot backup " + type, e);
            // Only the IOException's message is kept in the SQLException. The full exception goes
            // to the fault log.
            throw new SQLException(e.getMessage());
        }        

    }
    @Override
    public void close(BaseDB.DBType dbType) throws SQLException {
        // detach the database
        super.close(dbType);
        Connection masterDBConn = connectToMaster();

        try {
            detachDatabase(masterDBConn, dbType);
        } finally {
            if (masterDBConn != null) {
                masterDBConn.close();
            }
        }
    }

    private void attachDatabase(Connection masterDBConn, String dbName, String dataFileName, String logFileName, boolean readonly) throws SQLException {
        try {
            executeUpdate(masterDBConn, "exec sp_attach_db '" + dbName + "', '" + dataFileName + "', '" + logFileName + "'");
        } catch (SQLException e) {
            // "already exists." means the name is already attached, possibly by another
            // application. The code detaches it and attaches again.
            if (e.getMessage() != null && e.getMessage().indexOf("already exists.") != -1) {
                // the database is already attached. Since this is the way that other apps lock the database
                // in MSDE, we need to first detach the database.  If this exception occurs, some other app
                // is already attached to the database.
                try {
                    detachDatabase(masterDBConn, dbName);
                } catch (SQLException se) {
                    // A read-only caller gives up quietly and continues with the database attached
                    // as it is. A writable caller gets an error.
                    if (readonly) return;
                    throw new SQLException("Another application is already connected to the database");
                }
                // Now we can reattach it and connect.
                executeUpdate(masterDBConn, "exec sp_attach_db '" + dbName + "', '" + dataFileName + "', '" + logFileName + "'");
            } else {
                throw e;
            }
        }
    }

    private void detachDatabase(Connection masterDBConn, BaseDB.DBType type) throws SQLException {
        String dbType = type.toString().toLowerCase();
        // The name is built from this.dbInfo's system directory string as a whole, while the other
        // callers use only the last part of the path from File.getName.
        String dbName = getDatabaseName(this.dbInfo.getSystemDir(), dbType);
        detachDatabase(masterDBConn, dbName);
    }

    private void detachDatabase(Connection masterDBConn, String dbName) throws SQLException {
        int numTries=0;
        boolean detached = false;

        // There are at most 5 attempts, 100 ms apart. Only the "currently in use" error is
        // retried; any other error, or an interrupt, ends the loop at once. For example, five "in
        // use" failures bring numTries to 5, the loop exits, and the SQLException below is thrown.
        while (!detached && numTries < 5) {
            try {
                executeUpdate(masterDBConn, "exec sp_detach_db '" + dbName + "'");
                detached = true;
                if (trace.detail) trace.info("Successfully detached database: " + dbName);
            } catch (SQLException e) {
                if (trace.on) trace.error("Cannot detach database " + dbName, e);
                if (e.getMessage()==null ||
                    !e.getMessage().endsWith("because it is currently in use.")) {
                    // we got an exception that is not the one we are expecting, stop retrying
                    break;
                }
                numTries++;
                // the db is still being used. try to detach it again
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    break;
                }
            }
        }
        if (!detached) {
            throw new SQLException("Unable to detach database \"" + dbName+"\"");
        }
    }

	private Connection connectToMaster() throws SQLException {
		String MSDE_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
		Driver driver;
		try {
			// Loads the JDBC-ODBC driver by name through reflection. Any failure while loading or
			// creating it is reported as a missing driver.
			driver = (Driver) Class.forName(MSDE_DRIVER).newInstance();

		} catch (Exception e) {
			throw new SQLException("Cannot find the driver: " + MSDE_DRIVER);
		}

		String masterConnStr = getMasterConnectString();
		Connection masterConn = null;
        try {
            int timeout = CoreProduct.getIntProperty("database.establish.connection.timeout", 60);
            // Connects with no user or password, relying on the trusted connection in the connect
            // string, and stops waiting after the configured timeout.
            masterConn = JdbcBridge.ConnectThread.getConnection(driver, masterConnStr, null, null, timeout);
        } catch (InterruptedException e) {
            throw new SQLException("Interrupted while logging into database");
        }
        // Autocommit is needed because SQL Server does not allow CREATE, ALTER or DROP DATABASE
        // inside a user transaction, and each attach or detach must take effect at once.
        masterConn.setAutoCommit(true);

		return masterConn;
	}

	/**
	 * Protected so a subclass can point at a different server. By default it uses Windows
	 * authentication against the local server's master database.
	 */
	protected String getMasterConnectString() {
		return "jdbc:odbc:Driver={SQL Server};Server=(local);Database=master;Trusted_Connection=yes";
	}

    /**
     * Runs on the connection passed in, not the bridge's own connection, so it takes neither the
     * monitor nor any lock. The statement is closed even when the update fails.
     */
    private static void executeUpdate(Connection conn, String sql) throws SQLException {
        Statement stmt = null;

        try {
            if (trace.verbose) trace.info("Executing SQL: " + sql);
            stmt = conn.createStatement();
            stmt.executeUpdate(sql); 
        } finally {
            if (stmt != null) stmt.close();
        }
    }


}
