package com.callazo.green.core.database;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProperties;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.DBInfo;
import com.callazo.green.core.database.batcher.Batcher;
import com.callazo.green.core.database.batcher.PreparedStatementNoBatcher;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * This class is essentially a wrapper around a database connection.
 */
public abstract class JdbcBridge {
    private static final CJTrace trace = new CJTrace(JdbcBridge.class);
    private static final Map driverClassLoaderMap = new HashMap(); // type -> ClassLoader for the driver jar

	private int openCount = 0;
	protected Connection conn;
    protected DBInfo dbInfo;
    protected boolean readOnly;
	protected final Map preparedStatementMap = new HashMap();  // preparedStatementString -> PreparedStatement
    private final ReconnectMonitor reconnectMonitor = new ReconnectMonitor();
    private boolean connectStatus;

    private Object lastExecuted;  // last prepared statement or string sql executed
    private SQLErrorCodes errorCodes = new SQLErrorCodes(getType());

    // these are abstract here because the types of databases actually implemented
    // may be specific to the implementation used
    public abstract String convertTypeToDBSpecific(int javaType, int length);

    public abstract boolean verifyType(int javaType, int javaScale, String sqlTypeName, int sqlScale);

    int getMaxStringLength() {
        // If the property "<type>.max.stringlength" is not set, there is no limit.
        return DatabaseProperties.getProperties().getIntProperty(getType().toLowerCase() + ".max.stringlength", Integer.MAX_VALUE);
    }

    int getMaxLongStringLength() {
        return DatabaseProperties.getProperties().getIntProperty(getType().toLowerCase() + ".max.longstringlength", Integer.MAX_VALUE);
    }

    /**
     * Returns the JDBC type for this database type. This is used for diagnostic logging messages
     * and for loading the JDBC driver only. At some time or the other, the implementation used
     * may be JDBC compliant.
     *
     * @return the database implementation type as a string of the form <code>Oracle 8</code>
     */
    abstract String getType();

    /**
     * Set up the database for use by CJ-Gem.
     * <p>
     * The setup involves creating the extensions parent and child tables, as well as the schema itself (for those DBs
     * that have the concept of a schema).  The default implementation does nothing.
     * @param dbType type of database to create the database on
     * @param dbInfo information needed to connect to the database
     * @throws SQLException if an error occurs while creating the database
     */
    public void setupDB(BaseDB.DBType dbType, DBInfo dbInfo) throws SQLException {
    }

    /**
     * Returns a list of additional statements that should be used to create a table.  This is primarily used by Oracle
     * which requires sequences to autonumber and a before insert trigger to create the autonumber.
     *
     * @param td table definition object 
     * @return list of sql statements used to create the table
     */
    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public List getAdditionalTableStmts(DatabaseDefinition.TableDefinition td) {
        return Collections.EMPTY_LIST;
    }

    /**
     * Returns the connect string used to connect to the database.
     * @param dbInfo DBInfo object containing connection information
     * @return connect string
     */
    String getSystemConnString(DBInfo dbInfo){
        return dbInfo.getConnStr();
    }

    /**
     * Log in to the database.
     *
     * @param dbType database type
     * @param dbInfo database connection information
     * @param readOnly flag indicating whether database is open in read-only mode
     * @throws SQLException if an error occurs
     */
    public void loginDB(BaseDB.DBType dbType, DBInfo dbInfo, boolean readOnly) throws SQLException {
		if (trace.verbose)
            trace.info("Entering loginDB() method");
        // Logins are counted. Only the first one opens a connection; later calls just raise the
        // count, and the readOnly and dbInfo values they pass are ignored.
        if (openCount>0){
            openCount++;
            return;
        }
        this.readOnly = readOnly;
        // Establish a connection
        try {
            int timeout = CoreProduct.getIntProperty("database.establish.connection.timeout", 60);
            establishConnection(dbInfo, dbType, timeout);
        } catch (InterruptedException e) {
            // This really can't make sense in this case, but we've been interrupted and there's not much more
            // we can do about it. Convert to a SQLException.
            throw new SQLException("Interrupted while logging into database");
        }
        // The count is raised only after the connection succeeds, so a failed first login leaves
        // openCount at 0 and the next call tries again.
        openCount++;
        // dbInfo is stored here and used again by reconnect.
        this.dbInfo = dbInfo;
        if (trace.verbose)
            trace.info("Exiting loginDB() method");
    }

    /**
     * Load the proper jdbc driver.
     *
     * @param dbInfo DBInfo object containing driver information
     * @return the established Driver object
     * @throws SQLException on database or other errors
     */
    protected Driver loadDriver(DBInfo dbInfo) throws SQLException {
        // The JDBC-ODBC bridge comes from the runtime's own classpath, not from a per-type jar.
        if (dbInfo.getDriver().equals("sun.jdbc.odbc.JdbcOdbcDriver")) {
            try{
                return (Driver) Class.forName(dbInfo.getDriver()).newInstance();
            } catch(Exception e){
                final String msg = "Cannot load jdbc-odbc driver";
                CJProduct.logFault(msg, e);
                throw new SQLException(msg);
            }
        }

        try {
            return loadDriver(dbInfo.getDriver(), dbInfo.getType());
        } catch (DriverNotLoadedException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Determine the database type of the supplied database connection string and then
     * load the driver for that database type.
     *
     * @param connectStr connect string of form jdbc:type: ... for non-ODBC drivers
     * @return loaded Driver
     * @throws DriverNotLoadedException if the driver cannot be loaded
     */
    public static Driver loadDriver(String connectStr) throws DriverNotLoadedException {
        // Takes the text up to the first ':' after index 5, so "jdbc:oracle:thin:@h" becomes
        // "jdbc:oracle". A string with no such colon makes indexOf return -1 and substring throw.
        final String beginning = connectStr.substring(0, connectStr.indexOf(':', 5)).toLowerCase();

        if (beginning.equals("jdbc:odbc")){
            try{
                return (Driver) Class.forName("sun.jdbc.odbc.JdbcOdbcDriver").newInstance();
            } catch(Exception e){
                final String msg = "Cannot load jdbc-odbc driver";
                CJProduct.logFault(msg, e);
                throw new DriverNotLoadedException(msg, e);
            }
        }

        CJProperties props = DatabaseProperties.getProperties();

        // Search through the properties for an entry with the matching connection string beginning
        String id = null;
        // The first property whose key ends in ".cs" and whose value starts with the prefix wins.
        // Its id is the key minus ".cs", and that id is then used to look up "<id>.driver" and
        // "<id>.name".
        for(Object o : props.entrySet()){
            //noinspection CastToConcreteClass
            Map.Entry entry = (Map.Entry) o;
            String key = (String)entry.getKey();
            if (!key.endsWith(".cs"))
                continue;   // don't care, not an entry that defines a connect string
            String value = (String)entry.getValue();
            if (value.startsWith(beginning)){
                id = key.substring(0, key.length() - 3);
                break;
            }
        }

        if (id == null)
            throw new DriverNotLoadedException("Unable to determine the database driver for: " + connectStr);

        return loadDriver(props.getProperty(id + ".driver"), props.getProperty(id + ".name"));
    }

    /**
     * Load the pure java <i>dbtypedriver.jar</i> jdbc driver file (e.g. <i>oracledriver.jar</i>).
     *
     * @param driver the jdbc driver to be loaded
     * @param type the database type string
     * @return the established Driver object
     */
    private static Driver loadDriver(final String driver, final String type) throws DriverNotLoadedException {
        // One class loader is cached per type string, so each driver jar is opened only once. The
        // map is not synchronized.
        ClassLoader jarLoader = (ClassLoader) driverClassLoaderMap.get(type);

        if ( jarLoader == null ) {

            //  driver not yet loaded - attempt to create the class loader

            File jarFile = null;
            // The jar name comes from the type, for example type "Oracle" gives
            // lib/oracledriver.jar under the product base directory.
            final String jar = type.toLowerCase() + "driver.jar";

            try {
                jarFile = new File(new File(CJProduct.baseDir, "lib"), jar);
                if ( jarFile.exists() == false )
                    throw new FileNotFoundException();
                URL jarUrl = jarFile.toURI().toURL();
                // This loader looks in the driver jar first and goes to the context class loader
                // only for classes the jar does not contain. That way the jar's own copies of
                // classes take priority over any on the main classpath.
                jarLoader = new URLClassLoader(new URL[] {jarUrl}, Thread.currentThread().getContextClassLoader())
                {
                    @Override
                    protected synchronized Class loadClass(String name, boolean resolve)
                        throws ClassNotFoundException {
                        // First check if it's already loaded
                        Class c = findLoadedClass(name);
                        if (c != null) return c;

                        // It's not, so try to find it in the URLs included in this
                        // dynamic class loader
                        try {
                            c = findClass(name);
                            if (resolve) resolveClass(c);
                            return c;
                        } catch (ClassNotFoundException cnfe) {}

                        return super.loadClass(name, resolve);
                    }
                };
                driverClassLoaderMap.put(type, jarLoader);   // save for later use
            } catch (FileNotFoundException e) {
                final String msg = "Cannot load " + type + " driver, file " + jarFile.getAbsolutePath() + " does not exist.";
                throw new DriverNotLoadedException(msg, e);
            } catch (MalformedURLException e) {
                final String msg = "Cannot load " + type + " driver, file " + jarFile.getAbsolutePath() + " cannot be transformed into a URL.";
                throw new DriverNotLoadedException(msg, e);
            }
        }

        try {
            // The error message built below assumes the jar is the cause of the failure, though a
            // wrong driver class name fails here as well.
            return (Driver) jarLoader.loadClass(driver).newInstance();     // instantiate the driver class
        } catch (Exception e) {
            final String jar = type.toLowerCase() + "driver.jar";
            File jarFile = new File(new File(CJProduct.baseDir, "lib"), jar);
            String msg;

            if (jarFile != null)
                 msg = "Cannot load " + type + " driver, file " + jarFile.getAbsolutePath() + " is invalid or corrupt.";
            else
                msg = "Cannot load " + type + " driver";

            CJProduct.logFault(msg, e);
            throw new DriverNotLoadedException(msg, e);
        }
    }

    /**
     * @param dbInfo DBInfo object containing connection information
     * @param dbType the type of database connection ({@link BaseDB.DBType}).
     * @param timeout length of time (in seconds) to keep trying to establish the connection
     * @throws SQLException if the connection cannot be established
     * @throws InterruptedException if the connection cannot be established and we were interrupted
     * while attempting to do so
     */
    protected void establishConnection(DBInfo dbInfo, BaseDB.DBType dbType, int timeout) throws SQLException, InterruptedException {

        String connectStr = getSystemConnString(dbInfo);

        conn = ConnectThread.getConnection(loadDriver(dbInfo), connectStr, dbInfo.getUser(), dbInfo.getPassword(), timeout);
        try {
            // Verify read-only-ness
            if (conn.isReadOnly()) {
                if (!readOnly)
                    throw new SQLException("Database does not have write permission");
            } // if ReadOnlyAccess is true, but database is not read only, make it so!
            else if (readOnly) {
                // Failure to switch to read-only is ignored; the connection is still used as it
                // is.
                try {conn.setReadOnly(true);} catch (SQLException e) {}
            }

            // set for commit()ing changes
            try {
                // Auto-commit is turned off so that changes become visible only through commit().
                // PostgreSQLBridge may refuse this without failing the login.
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                if (this instanceof PostgreSQLBridge) {
                    // Ignore
                } else
                    throw e;
            }

            if (trace.general)
                trace.info("login: Connected to " + dbInfo.getConnStr() + " database");
        } catch(SQLException e) {
            // On any failure after the driver connected, close() is called to release the
            // connection. Because loginDB raises openCount only after this returns, openCount is
            // still 0 on a first login, so close() returns early and does not close it.
            close(dbType);
            throw e;
        }
    }

    /**
     * Verify the connection to the database and attempt to reconnect the database if needed.
     *
     * @param dbType the database type
     * @param sql a statement to execute to verify the database connection
     * @return true if the connection was reestablished, false otherwise.
     * @throws SQLException if an IO or unknown sql exception occurs
     */
    public boolean reestablishConnectionIfNeeded(BaseDB.DBType dbType, final String sql) throws SQLException {
        if (openCount==0)
            return false;

        String message = "Unable to reestablish " + dbType + " database connection.";
        try {

			// detect deadlock while waiting to test and/or reestablish connection
			if (reconnectMonitor.getLockingThread() == Thread.currentThread())
				throw new SQLException(message);

			// acquire permission to test and/or reestablish connection
			if (reconnectMonitor.acquire()) {
				// connection status is now accurate because another thread has just finished
				// establishing connection
				reconnectMonitor.release();

				// if last attempt to reconnect failed, then we will think it is still disconnected
				if (!connectStatus) {
					String logMessage = "Critical problem occurred on " + new Date() + ":  " + message;
					System.err.println(logMessage);
					throw new SQLException(message);
				}
				// True tells the caller the connection was replaced, so any statements it holds
				// from before must be prepared again.
				return true;   // connection has just been established - will test again when needed
			}
		} catch (InterruptedException e) {
			throw new SQLException("Thread Interrupted while waiting for " + dbType + " database reconnect.");
		}

        // From here on this thread holds the monitor, and the finally block releases it on every
        // return or throw.
        try {

			// having acquired permission, do a more reliable test to see
			// if previously established connection is still valid.
			if (isConnected(dbType, sql)) {
				connectStatus = true;
				return false;
			}

            // don't worry about exceptions from close - just taking steps to make sure everything
            // is closed down and cleaned up.
            try { closeInternal(); } catch(SQLException e){}

            // attempt to reestablish
            try
            {
                connectStatus = reconnect(dbType);
                if ( connectStatus )
                    return true;
            }
            catch ( InterruptedException e )
            {
                // An interrupt, for example from close() through interruptLockingThread, counts as
                // a failed reconnect. Threads that were waiting will then see connectStatus false
                // and throw.
                connectStatus = false;
            }

            String logMessage = "Critical problem occurred on " + new Date() + ":  " + message;
            System.err.println(logMessage);
            throw new SQLException(message);
        } finally {
			 reconnectMonitor.release();
		}
    }

	private boolean isConnected(BaseDB.DBType dbType, final String sql) {
        Statement stmt = null;
        try {
            try {
                // A closed connection is detected cheaply before a real query is sent. Any
                // SQLException, including one from close, means the connection is not valid.
                if (conn.isClosed())    // this is fast
                    return false;

                stmt = conn.createStatement();
                stmt.executeQuery(sql);
                return true;
            } finally {
                if (stmt!=null)
                    stmt.close();
            }
        } catch (SQLException e) {
			final String msg = "Invalid " + dbType + " database connection. Attempting to reconnect ...";
			Core.criticalMessage(ErrorNumber.DATABASE_COMMUNICATION_ERROR, msg, e.getMessage ( ), false);
			return false;
        }
    }

    /**
     * Attempt to reestablish a previously established connection.
     * @param dbType the database type
     * @return true if the connection was reestablished, false otherwise.
     * @throws InterruptedException if we are interrupted while attempting to reestablish connection
     */
    private boolean reconnect(final BaseDB.DBType dbType) throws InterruptedException
    {
        // Both values are in seconds and each is raised to at least 20. With the defaults, each
        // try may take up to 60 s within a total of 300 s.
        int retryInterval = CoreProduct.getIntProperty("database.reconnect.interval", 60);
        int retryDuration = CoreProduct.getIntProperty("database.reconnect.timeout", 300);

        // don't want interval to be too small... 20 seems like a reasonable... heck, it's arbitrary.
        if ( retryInterval < 20 )
            retryInterval = 20;
        if ( retryDuration < 20 )
            retryDuration = 20;

        CJSecondsTimer timer = new CJSecondsTimer(retryDuration);

        while ( !timer.expired() )
        {
            try
            {
                // Each try may block for up to retryInterval seconds inside ConnectThread, so the
                // total time can run past retryDuration.
                establishConnection(dbInfo, dbType, retryInterval);

                final String msg = "Reestablished " + dbType + " database connection.";
                Core.criticalMessage(ErrorNumber.DATABASE_COMMUNICATION_ERROR, msg, "Successfully reconnected to the database", false);

                return true;
            }
            catch ( SQLException ex )
            {
                String message = "Exception reestablishing " + dbType + " database connection.";
                String logMessage = "Critical problem occurred on " + new Date() + ":  " + message + "\n    details: "+ex.getMessage();
                System.err.println(logMessage);

                int remainingTime = timer.remaining();
                // The last sleep is cut short to end one second before the deadline. For example,
                // 45 s remaining with a 60 s interval gives a 44 s sleep; 1 s remaining gives 0,
                // and no further try is made.
                int sleepTime = (remainingTime < retryInterval) ? (remainingTime - 1) : retryInterval;
                if ( sleepTime <= 0 )
                    return false;   // no time for another try

                Thread.sleep(sleepTime*1000);
            }
        }

        return false;
    }

    /**
     * back up the database.
     * @param dbInfo information required to connect to the database
     * @throws SQLException if a database error occurs
     * @throws DatabaseBackupNotSupportedException if this databased is not supported
     */
    public void backupDB(BaseDB.DBType dbType, DBInfo dbInfo) throws SQLException, DatabaseBackupNotSupportedException {
        throw new DatabaseBackupNotSupportedException("Backup of " + dbInfo.getType() + " not supported");
    }

  	/**
	 * Disconnect from the database
	 * @param dbType identifies the database to disconnect
     * @throws SQLException if an exception occurs when closing the database
	 */
	public void close(BaseDB.DBType dbType) throws SQLException {
        // Only the close that matches the last open releases the connection. A close when nothing
        // is open does nothing.
        if ( (openCount == 0) || (--openCount > 0) )
            return;
        closeInternal();
        // Wakes any thread waiting out a reconnect so it stops retrying against a bridge that is
        // being shut down.
        reconnectMonitor.interruptLockingThread();	// interrupt thread that's waiting for a database reconnect
    }

    protected void assertNotClosed() throws SQLException {
        if (conn.isClosed())
            throw new SQLException("Database bridge is closed");
    }


    /**
     * Closes the prepared statements and the database connection.
     * @throws SQLException on any database errors differing from the norm.
     */
    protected void closeInternal() throws SQLException {
		if (trace.detail)
            trace.info("Closing connection");
		// close prepared statements
        for (Object o : preparedStatementMap.values()) {
            PreparedStatement ps = (PreparedStatement) o;
            try {
                ps.close();
            } catch (SQLException e) {
                if (trace.on)
                    trace.error("Error closing prepared statement: ", e);
            }
        }
        preparedStatementMap.clear();

        conn.close();
	}

    /**
     * Counts the rows in the table.
     *
     * @param tableDefinition the table definition to count the rows for
     * @return number of rows in the table
     * @throws SQLException if an error occurs accessing the database
     */
    public long countRowsInTable(DatabaseDefinition.TableDefinition tableDefinition) throws SQLException {
        Statement stmt = null;

        try {
            stmt = executeQuery("Select count(1) From " + tableDefinition.getName());

            // An empty result is reported as 0 rows. The result set is asked for once, as JDBC
            // allows (HSQLDB hands out a new one, before its first row, on each call).
            ResultSet rs = stmt.getResultSet();
            if (!rs.next())
                return 0;

            return rs.getLong(1);
        } finally {
            closeStatement(stmt);
        }
    }

    /**
     * Returns the appropriate {@link com.callazo.green.core.database.batcher.Batcher} for this database.
     * This method is NOT generally intended to be overridden but can be if necessary on a database-specific basis.
     * Subclasses should override {@link #createBatcher(DatabaseDefinition.TableDefinition)} instead.
     * @see #createBatcher
     * @param td the table definition for this table
     * @return Batcher object for this
     */
    public Batcher getBatcher(DatabaseDefinition.TableDefinition td){
         // begin() is called here so every Batcher handed out is already started, whichever
         // subclass created it.
         Batcher batcher = createBatcher(td);
        batcher.begin();
        return batcher;
    }

    /**
     * Creates an appropriate {@link com.callazo.green.core.database.batcher.Batcher} for this database.
     * Provides a default implementation which returns a Batcher
     * which just collects statements and executes them one at a time.
     * <p>
     * Subclasses should override this method and provide a Batcher that is appropriate for their database.
     * @param td the table definition for this table
     * @return Batcher object for this
     */
    protected Batcher createBatcher(DatabaseDefinition.TableDefinition td){
        return new PreparedStatementNoBatcher(this,td);
    }

    public int getMaxBatchSize(){
        return CoreProduct.getIntProperty("database.max.batchsize", 1000);
    }

    /**
     * Gets a prepared statement from the prepared statement cache.  If the statement doesn't
     * exist, it is created and put into the cache and then returned.
     *
     * @param sql string to prepare as a PreparedStatement
     * @return A PreparedStatement object
     * @throws SQLException on any database errors
     */
    public PreparedStatement getPreparedStatement(String sql) throws SQLException{
        // Statements are cached by their exact SQL text and stay open until closeInternal. A cache
        // hit skips the closed-connection check.
        PreparedStatement ps = (PreparedStatement)preparedStatementMap.get(sql);
        if (ps==null){
            assertNotClosed();
            ps = new PreparedStatementWrapper(sql,conn.prepareStatement(sql));
            preparedStatementMap.put(sql,ps);
        }
        return ps;
    }

    /**
     * Executes a predetermined prepared statement.
     *
     * @param ps prepared statement to execute
     * @return number of rows affected or zero if this was a call to a stored procedure
     * @throws SQLException on any database errors
     */
    public int executeUpdate(PreparedStatement ps) throws SQLException{
        if (trace.detail)
            trace.info("Executing prepared statement: "+ps);

        lastExecuted = ps;
        try{
            return ps.executeUpdate();
        }catch(SQLException se){
            // Any failed update rolls back the whole open transaction, not just this statement,
            // before the error is passed on.
            rollback();
            throw se;
        }
    }

    /**
     * Executes a predetermined prepared statement.
     *
     * @param ps prepared statement to execute
     * @return number of rows affected or zero if this was a call to a stored procedure
     * @throws SQLException on any database errors
     */
    public int executeUpdateNow(PreparedStatement ps) throws SQLException{
        if (trace.detail)
            trace.info("Executing prepared statement: "+ps);

        lastExecuted = ps;
        try{
            return ps.executeUpdate();
        }catch(SQLException se){
            rollback();
            throw se;
        }
    }

    /**
     * Executes a query based on a predetermined prepared statement.
     *
     * @param ps prepared statement to execute as a query
     * @throws SQLException on any database errors
     */
    public void executeQuery(PreparedStatement ps) throws SQLException{
        if (trace.detail)
            trace.info("Executing prepared statement: "+ps);

        lastExecuted = ps;
        ps.executeQuery();
    }

	/**
	 * @param sql the sql statement to execute
	 * @return an integer indicating the success of the statement
	 * @throws SQLException on any database errors
	 */
	public int executeUpdate(String sql) throws SQLException {
        if (trace.detail)
            trace.info("Executing SQL statement: "+sql);

        lastExecuted = sql;
        assertNotClosed();

        Statement stmt = null;
		try {
			stmt = createStatement();
			return stmt.executeUpdate(sql);
		} catch(SQLException e){
            rollback();
            throw e;
        } finally {
			closeStatement(stmt);
		}
	}

    /**
     * Executes an update.
     *
     * @param sql the sql statement to execute
     * @return an integer indicating the success of the statement
     * @throws SQLException on any database errors
     */
    public int executeUpdateNow(String sql) throws SQLException {
        if (trace.detail)
            trace.info("Executing SQL statement: "+sql);

        lastExecuted = sql;
        assertNotClosed();

        Statement stmt = null;
        try {
            stmt = createStatement();
            return stmt.executeUpdate(sql);
        } catch(SQLException e){
            rollback();
            throw e;
        } finally {
            closeStatement(stmt);
        }
    }

    /**
	 * @param sql the sql statement to execute
	 * @return the Statement object used to execute the sql -- caller MUST call Statement.close()
	 * @throws SQLException on any database errors
	 */
	public Statement executeQuery(String sql) throws SQLException {
		return executeQuery(sql, 0);
	}

	protected Statement executeQuery(String sql, int fetchSize) throws SQLException {
        if (trace.detail)
            trace.info("Executing SQL statement: "+sql);

        lastExecuted = sql;
        assertNotClosed();

        Statement stmt = createStatement();
        try {
            // A fetch size of 0 leaves the driver's default in place.
            if (fetchSize!=0) {
                stmt.setFetchSize(fetchSize);
            }
            stmt.executeQuery(sql);
            return stmt;
        } catch(SQLException e){
            // The statement is closed on every failure path so it does not leak. On success the
            // caller owns it and must close it.
            closeStatement(stmt);
            throw e;
        } catch(RuntimeException e){
            closeStatement(stmt);
            throw e;
        } catch(Error e){
            closeStatement(stmt);
            throw e;
        }
    }

    /**
	 * @return a new Statement object
	 * @throws SQLException on any database errors
	 */
	public Statement createStatement() throws SQLException {
        assertNotClosed();
		return conn.createStatement();
	}

	/**
	 * Force a statement to close
	 * @param stmt the Statement to close
	 */
	public void closeStatement(Statement stmt){
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			// unlikely, but shouldn't matter anyway
			if (trace.on)
				trace.error("Statement.close() threw an exception!! ", e);
		}
	}

    public void finishPreparedStatement(PreparedStatement ps){
        try {
            if (ps != null) {
                // drain any remaining results
                while (ps.getMoreResults()) {
                }
            }
        } catch (Exception e) {
            if (trace.on)
                trace.error("Statement.close() threw an exception!! ", e);
        }
    }

	/**
	 * Tell the database to commit all changes
	 * @throws SQLException on any database errors
	 */
	public void commit() throws SQLException {
		if (trace.detail)
            trace.info("Committing changes");

		try {
			conn.commit();
		} catch(SQLException e){
            // If commit fails, the transaction is rolled back so the connection is not left half
            // committed.
            rollback();
            throw e;
        }
	}

	/**
	 * Rollback all database changes
	 */
	public void rollback() {
		if (trace.detail)
            trace.info("Rolling back changes");

		try {
            // Rollback is skipped on a closed connection, and errors are only logged, so it can be
            // called safely from error paths.
            if ( !conn.isClosed() )
			    conn.rollback();
		} catch (SQLException e) {
			CJProduct.logFault("Exception during rollback, attempting to continue.  Reason: ", e);
		}
	}

    /**
     * Converts a {@link java.sql.SQLException} into a
     * {@link com.callazo.green.core.database.DatabaseException}.  Tries to
     * find the error message in the sqlcodes.xml file.  If its not found, it
     * returns the exception message.
     *
     * @param e SQLException
     * @return DatabaseException
     */
    public final DatabaseException convertException(SQLException e){
        return convertException("", e);
    }

    /**
     * Converts a {@link java.sql.SQLException} into a
     * {@link com.callazo.green.core.database.DatabaseException}.  Tries to
     * find the error message in the sqlcodes.xml file.  If its not found, it
     * returns the exception message.
     *
     * @param preMsg prepended message string
     * @param e      SQLException
     * @return DatabaseException
     */
    public final DatabaseException convertException(String preMsg,
                                          SQLException e){
        String code = getErrorCodeString(e);
        // The lookup key is the SQLState by default; subclasses may supply a different code. When
        // no mapping exists, the driver's own message is used.
        String excMsg = errorCodes.getMessage(code);
        if (excMsg==null && trace.general)
            trace.info("No error mapping in sqlcodes.xml (for " + getType() +
                       ") for key: " + code + ".  Exception: ", e);
        String userMsg = preMsg + (excMsg!=null?excMsg:e.getMessage());
        return new DatabaseException(userMsg, e);
    }

    /**
     * Return a key string used to search for an error message.
     *
     * @param se SQLException
     * @return result error code string
     */
    @SuppressWarnings({"UnusedDeclaration"})
    protected String getErrorCodeString(SQLException se) {
        return se.getSQLState();
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return conn.getMetaData();
    }

    public void closeMetaData( DatabaseMetaData dmd ){
    }

	public boolean usesDatabaseLocking() {
		return true;
	}

	/**
	 * Set a limit on the number of rows returned by a select.
	 * @param sql original sql statement
	 * @param numRows number of rows to return
	 * @return an equivalent sql statement with a limit on the number of rows returned
	 */
	public String setLimitOnSelect(final String sql, final int numRows){
         if (trace.general)
             trace.info("Database does not support limiting rows returned by select.");
		 return sql;
	}

    /**
     * Returns a map containing the name of the primary key for the given <code>tableName</code> mapped to a list of
     * String objects describing the column names that compose this primary key.  If this table does not have a primary
     * key <code>null</code> is returned.
     *
     * @param dmd database meta data instance to use to retrieve primary key information
     * @param tableName name of the table to check, if <code>null</code> then the system will default to
     * checking all tables, this is most likely not what you want to do so be very careful
     * @return primary key name mapped to list of column names (as Strings) if the supplied
     * table has a primary key defined, <code>null</code> if not.
     * @throws SQLException if an exception occurs
     */
    public Map getPrimaryKeyInfo(DatabaseMetaData dmd, String tableName) throws SQLException {
        ResultSet rs = null;
        try{
            // we need to get two pieces of information about the primary key to ensure
            // that the one we need to delete has the same name as the one in the db. *Sigh*

            // here we retrieve info about the table from the repository database
            rs = dmd.getPrimaryKeys(null,null,tableName);

            String databasePrimaryKeyName = null;  // external name of primary key of this table in database
            // Up to 5 key columns are supported. keySeq is 1-based, so key position 1 goes to slot
            // 0; a key with more than 5 columns makes the array index go out of bounds.
            final String[] primaryKeyCols = new String[5];

            while(rs.next()){
                final String primaryKeyColumn = rs.getString(4);
                final int keySeq = rs.getInt(5);

                // Every row carries the same key name, so keeping the last one is enough.
                databasePrimaryKeyName = rs.getString(6);
                primaryKeyCols[keySeq - 1] = primaryKeyColumn;
            }

            // need to remove nulls from list, there will be some at the end if less than 5 key cols used.
            final List primaryKeyColsList = new ArrayList();

            for (int i = 0; i < primaryKeyCols.length; i++) {
                final String col = primaryKeyCols[i];
                if (col!=null)
                    primaryKeyColsList.add(col);
            }

            // if the created db table has a primary key defined in db...
            if (!primaryKeyColsList.isEmpty()){
                final Map primaryKeyMap = new TreeMap();
                primaryKeyMap.put(databasePrimaryKeyName,primaryKeyColsList);
                return primaryKeyMap;
            }
            return null;
        } finally {
            try{
                if (rs!=null)
                    rs.close();
            } catch(SQLException se){/*swallow*/}
        }
    }

    /**
     * Returns the SQL string used to create a primary key for the supplied table.
     * The supplied table definition must have columns specified with <code>primarkKey</code> set to <code>true</code>.
     * If it has none, <code>null</code> is returned.
     * @param tableDefinition the table definition for which to build the create primary key string
     * @return SQL key creating string or <code>null</code> if there are no primary key columns in this table.
     */
    public String getCreatePrimaryKeyString(DatabaseDefinition.TableDefinition tableDefinition){
        final List primaryKeyCols = tableDefinition.getPrimaryKeyCols();
        if (!primaryKeyCols.isEmpty()){
            final StringBuffer buff = new StringBuffer("");
            buff.append("alter table " + tableDefinition.getName() + " add primary key (");
            for(final Iterator it = primaryKeyCols.iterator(); it.hasNext();){
                final String colName = ((DatabaseDefinition.ColumnDefinition)it.next()).getName();
                buff.append(colName);
                if (it.hasNext())
                    buff.append(",");
            }
            buff.append(")");
            return buff.toString();
        }
        return null;
    }

    /**
     * Returns a sql string that when executed will drop the primary key from the supplied table.
     *
     * @param tableDefinition definition of the table that contains the primary key
     * @param databasePrimaryKeyName the name of primary key specific to the database
     * @return SQL string that drops the primary key.
     */
    public String getDropPrimaryKeyString(DatabaseDefinition.TableDefinition tableDefinition, String databasePrimaryKeyName){
        return "alter table " + tableDefinition.getName() + " drop constraint " + databasePrimaryKeyName;
    }

    //gets the long string value at the given index of the resultSet; subclasses may handle long fields differently
    public String getLongString(ResultSet resultset, int i) throws SQLException{
        return resultset.getString(i);
    }

    //sets a long string value at the given index of the prepared statement; subclasses may handle long fields differently
    public void setLongString(PreparedStatement ps, int i, String value) throws SQLException{
        ps.setString(i, value);
    }

    public String getLatestExcutedStatement(){
        return lastExecuted==null?null:lastExecuted.toString();
    }

    /**
     * These two arrays line up by index: each character in the first is replaced by the string at
     * the same index in the second, so a single quote becomes two.
     */
    private static final char dbCharList[] = new char[]{'\''};
    private static final String dbStringList[] = new String[]{"''"};

    /**
     * returns a string with all @dbCharList characters
     * replaced by their escaped form from @dbStringList so the database
     * treats them as part of the string literal
     * @param  s      - the string to be fixed
     * @return string - fixed string
     */
    protected String escapeDbSpecific(String s)
    {
        return CJIO.escape(s, dbCharList, dbStringList, false);
    }

    private boolean lockAcquired;

    public boolean getLockAcquired() {
        return lockAcquired;
    }

    public void setLockAcquired(boolean lockAcquired) {
        this.lockAcquired = lockAcquired;
    }

    /**
     * Acquire the database write lock.
     * By default, an exception is thrown as this implementation does not support table locks.
     * May be overridden by subclasses.
     */
    protected void acquireWriteLock() {
        throw new CJRuntimeException("Write lock not supported for " + getType() + " database");
    }

    /**
     * Release the database write lock.
     * By default, an exception is thrown as this implementation does not support table locks.
     * May be overridden by subclasses.
     */
    protected void releaseWriteLock() {
        throw new CJRuntimeException("Write lock not supported for " + getType() + " database");
    }


    /**
     * Defragment database if applicable.
     * By default, an exception is thrown.
     * May be overridden by subclasses.
     * @throws SQLException if database error occurs
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public void defragDB() throws SQLException {
        throw new SQLException("Defragmenting database not supported for " + getType() + " database");
    }
    /**
     * Subclass of {@link java.lang.Thread} responsible for obtaining the connection to the
     * database.  Intended to be use as a private static class.  This is called by
     * {@link #establishConnection} only.
     */
    public static class ConnectThread extends Thread {

        private SQLException connectionException;
        private Connection conn;
        private Driver driver;
        private String connString;
        private String user;
        private String passwd;

        private ConnectThread(){super("Connect Thread");}

        /**
         * Connects on a separate thread so that a blocking connect can be timed out.
         * @param timeout how long wait and how often retry
         * @return the connection
         * @throws SQLException if cannot connect for any reason other than interrupted
         * @throws InterruptedException if interrupted before connection established
         */
        public static Connection getConnection(final Driver driver,
                                               final String connStr, final String user,
                                               final String passwd, int timeout)
            throws SQLException, InterruptedException {
            if (trace.detail) {
                trace.info("Driver Version :" +driver.getMajorVersion()+"."+driver.getMinorVersion());
                trace.info("Driver JDBC Compliant ?" +driver.jdbcCompliant());
            }
            final ConnectThread connectThread = new ConnectThread();
            connectThread.driver = driver;
            connectThread.connString = connStr;
            connectThread.user = user;
            connectThread.passwd = passwd;
            connectThread.start();
            try
            {
                // The timeout is in seconds, so 60 gives a join of 60000 ms. A timeout of 0 makes
                // join wait with no limit.
                connectThread.join(timeout * 1000);
            }
            finally
            {
                // If the connect thread is still running after the timeout, it is interrupted and
                // given one more second; if it is still alive it is stopped outright so a blocked
                // driver call cannot keep this thread forever.
                if (connectThread.isAlive()) { //we timed out
                    if (trace.verbose)
                        trace.info("Join expired, Thread alive, interrupting "+connectThread.getName());
                    connectThread.interrupt();
                    try {
                        connectThread.join(1000);
                    } catch (InterruptedException ie) {
                        //ignore
                    }
                    if (connectThread.isAlive()) {
                        if (trace.verbose)
                            trace.info("Interrupt failed. Stopping "+connectThread.getName());
                        connectThread.stop();
                    }
                }
            }
            // A null connection with a recorded exception means every attempt failed; the last
            // driver error is rethrown. A null connection with no exception means the join simply
            // timed out before any attempt finished.
            if (connectThread.conn == null) {
                if (connectThread.connectionException!=null) {
                    throw connectThread.connectionException;
                } else {
                    throw new SQLException("Timed out connecting to core database");
                }
            }
            return connectThread.conn;
        }

        @Override
        public void run() {
            // Retries once a second until a connection is made. An interrupt during the sleep
            // falls through to the break, which ends the loop and leaves conn null so the caller
            // reports the failure.
            while (conn==null) {
                try {
                    if (trace.on)
                        trace.info("Database User:"+user);

                    Properties info = new Properties();
                    if ( user!=null)
                        info.put("user", user);
                    if ( passwd!=null )
                        info.put("password", passwd);

                    conn = driver.connect(connString, info);
                } catch (SQLException e) {
                    connectionException = e;
                    try {
                        System.out.println("Unable to connect to database. Retrying in 1 second ...");
                        sleep(1000);
                        continue;
                    } catch(InterruptedException e1) {
                    }
                }
                break;
            }
        }
    }

    public static class ReconnectMonitor {

        private final Object monitor = new Object();
        private Thread lockingThread;

        /**
         * Acquire the monitor
         * @return <code>true</code> if the monitor was acquired after waiting, <code>false</code> if th monitor was just acquired.
         * @throws InterruptedException if interrupted while waiting
         */
        public boolean acquire() throws InterruptedException {
            synchronized (monitor) {
                boolean result = false;
                // Waits until no thread holds the monitor. Any wait at all makes the result true,
                // which tells the caller another thread has just done the reconnect work.
                while (lockingThread != null) {
                    result = true;
                    if (trace.verbose)
                        trace.info("Monitor held by " + lockingThread.getName() + ". Thread " + Thread.currentThread().getName() + " waiting");
                    monitor.wait();
                }
                if (trace.verbose)
                    trace.info("Monitor acquired by thread " + Thread.currentThread().getName());
                lockingThread = Thread.currentThread();
                return result;
            }
        }

        public void release() {
            synchronized (monitor) {
                // Only the thread that acquired the monitor may release it.
                if (lockingThread==null || lockingThread!=Thread.currentThread())
                    throw new IllegalStateException("Monitor not acquired by releasing thread");
                lockingThread = null;
                if (trace.verbose)
                    trace.info("Monitor released by thread " + Thread.currentThread().getName());
                monitor.notifyAll();
            }
        }

        public void interruptLockingThread() {
            synchronized (monitor) {
                if (lockingThread != null)
                    lockingThread.interrupt();
            }
        }

        /**
         * Read without synchronizing; the only use here compares the result with the current
         * thread.
         */
        public Thread getLockingThread() {
            return lockingThread;
        }
    }

    //******************************
    // Testing methods
    //******************************

    /**
     * Closes the database connection without committing any changes.  Used for
     * testing only.
     * @throws SQLException on any database errors
     */
    public void ztest_close() throws SQLException {
        //Closing the database connection
        closeInternal();
    }

    /**
     * Determine if we can still connect to the database.  Used for testing only.
     * @param sql sql string to use for test
     * @return <code>true</code> if database connection is still open and the supplied sql string
     * can be executed
     */
    public boolean ztest_connectionEstablished(final String sql) {
        // Test helper: any error while checking or running the query counts as not connected.
        try {
            //Testing closed connection first
            if (conn.isClosed())
                return false;
        } catch (SQLException e) {
            //connection has been closed, it presumed the connection was closed therefore method returns false
            return false;
        }

        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.executeQuery(sql);
            return true;
        } catch (SQLException e) {
            return false;
        }  finally {
            try {
                if (stmt != null)
                    stmt.close();
            } catch(SQLException e) {}
        }
    }
}
