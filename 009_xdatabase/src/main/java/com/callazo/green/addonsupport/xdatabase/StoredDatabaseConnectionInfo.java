package com.callazo.green.addonsupport.xdatabase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Connection settings that open a JDBC connection for each update or upgrade.
 */
class StoredDatabaseConnectionInfo implements DatabaseConnectionInfo {
	/**
	 * Stored as given; an unset URL makes every update and upgrade fail in open with an
	 * SQLException.
	 */
	private String url;
	private String user;
	private String password;

	@Nullable public String getURL() { return url; }
	public void setURL(@NotNull String url) { this.url = url; }
	@Nullable public String getUser() { return user; }
	public void setUser(@NotNull String user) { this.user = user; }
	@Nullable public String getPassword() { return password; }
	public void setPassword(@NotNull String password) { this.password = password; }

	private Connection open() throws SQLException {
		if (url == null)
			throw new SQLException("No database URL set");
		if (url.startsWith("jdbc:hsqldb:")) {
			try {
				// HSQLDB 1.8's driver does not register itself through the service loader
				Class.forName("org.hsqldb.jdbcDriver");
			} catch (ClassNotFoundException e) {
				throw new SQLException("No HSQLDB driver", e);
			}
		}
		// An unset user or password is sent as an empty string.
		Connection c = DriverManager.getConnection(url, user == null ? "" : user, password == null ? "" : password);
		// Auto-commit is off so all of a task's statements are committed or rolled back together.
		c.setAutoCommit(false);
		return c;
	}

	@Override
	public void update(@NotNull UpdateTask task) throws DatabaseException {
		// The connection is closed after the commit or rollback, whichever ran.
		try (Connection c = open()) {
			try {
				task.execute(new JdbcDatabaseAccess(c, url));
				c.commit();
			} catch (DatabaseException | RuntimeException e) {
				c.rollback();
				throw e;
			}
		} catch (SQLException e) {
			// Failures to open, commit, roll back or close are reported with the URL, never the
			// password.
			throw new DatabaseException("Cannot use the database at " + url, e);
		}
	}

	@Override
	public void upgrade(@NotNull UpgradeTask task) throws UpgradeException {
		try (Connection c = open()) {
			try {
				task.execute(new JdbcDatabaseAccess(c, url));
				c.commit();
			} catch (Exception e) {
				c.rollback();
				throw new UpgradeException("Upgrade of " + url + " failed", e);
			}
		} catch (SQLException e) {
			throw new UpgradeException("Cannot use the database at " + url, e);
		}
	}
}
