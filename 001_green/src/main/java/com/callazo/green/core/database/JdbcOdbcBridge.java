package com.callazo.green.core.database;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 *  An abstract JdbcBridge implementation for JDBC databases that utilize
 *  a JDBC-ODBC bridge.  A monitor synchronizes all access to the database
 *  connection, statements, and prepared statements.
 */
abstract class JdbcOdbcBridge extends JdbcBridge {
    private final static CJTrace trace = new CJTrace(JdbcOdbcBridge.class);

    /**
     * Guards usingThread. A thread keeps ownership from acquire to release, and that span can
     * cover several bridge calls, so a synchronized block alone would not be enough.
     */
    private final Object monitor = new Object();
    private Thread usingThread;

    protected void acquireMonitor() {
        synchronized(monitor) {
            /* If the monitor is currently not being used, store the current thread
            * and exit.
            */
            if (usingThread == null) {
                usingThread = Thread.currentThread();
            } else if (usingThread == Thread.currentThread()) {
                // A second acquire from the owning thread is refused; waiting here would block
                // that thread forever.
                RuntimeException ex = new CJRuntimeException("ODBC database monitor not reentrant");
                if (trace.on) trace.error("Exception in Acquire Lock: ", ex);
                throw ex;
            } else {
                try {
                /* Otherwise, wait until we are notified and then try again.
                * Note that we must recheck the value of the usingThread
                * variable because another thread may have taken the monitor first.
                */
                    while (usingThread != null) monitor.wait();
                    usingThread = Thread.currentThread();
                } catch (InterruptedException e) {
                    // The interrupt status is not restored before this is thrown.
                    RuntimeException ex = new CJRuntimeException("thread interrupted while waiting on ODBC database monitor");
                    if (trace.on) trace.error("Exception in Acquire Lock: ", ex);
                    throw ex;
                }
            }
        }
    }

    protected void assertMonitor() {
        synchronized(monitor) {
            if (usingThread == null) {
                RuntimeException ex = new CJRuntimeException("ODBC database monitor not acquired");
                if (trace.on) trace.error("Exception in Assert Lock: ", ex);
                throw ex;
            } else if (usingThread != Thread.currentThread()) {
                RuntimeException ex = new CJRuntimeException("ODBC database monitor cannot be released by different thread");
                if (trace.on) trace.error("Exception in Assert Lock: ", ex);
                throw ex;
            }
        }
    }

    protected void releaseMonitor() {
        synchronized(monitor) {
            // Clears the owner without checking who it is; callers run assertMonitor first where
            // ownership matters.
            usingThread = null;
            monitor.notifyAll();
        }
    }

    @Override
    public boolean reestablishConnectionIfNeeded(BaseDB.DBType dbType, String sql) throws SQLException {
        acquireMonitor();
        try {
            return super.reestablishConnectionIfNeeded(dbType, sql);
        } finally {
            releaseMonitor();
        }
    }

    @Override
    public void close(BaseDB.DBType dbType) throws SQLException {
        acquireMonitor();
        try {
            super.close(dbType);
        } finally {
            releaseMonitor();
        }
    }

    @Override
    protected void closeInternal() throws SQLException {
        try {
            // Roll back the transaction before closing the connection, so that a
            // partial update is not committed to the database.
            if (!conn.isClosed()) {
                // Rolled back first, so a partial update is not committed when the connection
                // closes.
                conn.rollback();
            }
        } finally {
            super.closeInternal();
        }
    }

    @Override
    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		// On success the monitor stays held after return; finishPreparedStatement releases it. It
		// is released here only when creation fails.
		acquireMonitor();
		try {
			return super.getPreparedStatement(sql);
		} catch (SQLException e) {
			releaseMonitor();
			throw e;
		} catch (RuntimeException e) {
			releaseMonitor();
			throw e;
		} catch (Error e) {
			releaseMonitor();
			throw e;
		}
	}

    /** This method allows the reuse of a previously created
     *  PreparedStatement.  The monitor must be acquired prior
     *  to calling this method (e.g. getPreparedStatement).
     */
    @Override
    public int executeUpdate(PreparedStatement ps) throws SQLException {
		// Does not acquire the monitor; the caller must already hold it from getPreparedStatement.
		assertMonitor();
		return super.executeUpdate(ps);
	}

	@Override
    public int executeUpdateNow(PreparedStatement ps) throws SQLException {
		assertMonitor();
		return super.executeUpdateNow(ps);
	}
    /** This method allows the reuse of a previously created
     *  PreparedStatement.  The monitor must be acquired prior
     *  to calling this method (e.g. getPreparedStatement).
     */
    @Override
    public void executeQuery(PreparedStatement ps) throws SQLException {
		assertMonitor();
		super.executeQuery(ps);
	}

	@Override
    public Statement createStatement() throws SQLException {
		// Stays held until closeStatement is called with the returned statement.
		acquireMonitor();
		try {
            return super.createStatement();
		} catch (SQLException e) {
			releaseMonitor();
			throw e;
		} catch (RuntimeException e) {
			releaseMonitor();
			throw e;
		} catch (Error e) {
			releaseMonitor();
			throw e;
		}
	}

    /** Releases the monitor if stmt != null; otherwise does nothing */
    @Override
    public void closeStatement(Statement stmt) {
        // A null statement means createStatement failed and already released the monitor, so
        // releasing it again is skipped.
        if (stmt != null) {
            assertMonitor();
            try {
                super.closeStatement(stmt);
            } finally {
                releaseMonitor();
            }
        }
    }

    @Override
    public void finishPreparedStatement(PreparedStatement ps) {
        if (ps != null) {
            assertMonitor();
            try {
                super.finishPreparedStatement(ps);
            } finally {
                releaseMonitor();
            }
        }
    }

    @Override
    public void commit() throws SQLException {
        acquireMonitor();
        try {
            super.commit();
        } finally {
            releaseMonitor();
        }
    }

	@Override
    public DatabaseMetaData getMetaData() throws SQLException {
		// Stays held until closeMetaData is called with the returned object.
		acquireMonitor();
		try {
            return super.getMetaData();
		} catch (SQLException e) {
			releaseMonitor();
			throw e;
		} catch (RuntimeException e) {
			releaseMonitor();
			throw e;
		} catch (Error e) {
			releaseMonitor();
			throw e;
		}
	}

	@Override
    public void closeMetaData(DatabaseMetaData dmd) {
		if (dmd != null) {
			assertMonitor();
			// The metadata object is not closed; only the monitor taken in getMetaData is
			// released.
			releaseMonitor();
		}
	}

    @Override
    public void ztest_close() throws SQLException {
        acquireMonitor();
        try {
            conn.rollback();
            super.ztest_close();
        } finally {
            releaseMonitor();
        }
    }
}
