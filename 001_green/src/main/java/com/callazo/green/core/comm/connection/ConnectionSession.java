package com.callazo.green.core.comm.connection;

import com.callazo.green.common.CJSecondsTimer;
import com.callazo.green.core.ui.UserSession;

/**
 * Binds one user to one connection and tracks an idle timer for that pairing.
 */
public class ConnectionSession
{
	private UserSession user;
	private Connection connection;
	private CJSecondsTimer activityTimer;
	private int resetTime;

	ConnectionSession(Connection connection, UserSession user)
	{
		this.user = user;
		this.connection = connection;
		this.activityTimer = new CJSecondsTimer();
	}

	public UserSession getUser()
	{
		return user;
	}

	public int getActivityTimeRemaining()
	{
		return activityTimer.remaining();
	}

	/**
	 * Sets the activity timer to expire in <code>time</code> seconds.  If the timer specified is not zero, the
	 * timer is automatically reset to <code>time</code> on every call to
	 * {@link ConnectionSession#reset()} for this session.
	 * @param time the idle time before the connection is torn down
	 */
	public void setActivityTimer(int time)
	{
		activityTimer.set(time);
		resetTime = time;
	}

	/**
	 * Restarts the idle countdown only when a nonzero time was set; with zero this does nothing.
	 */
	public void reset()
	{
		if (resetTime > 0) setActivityTimer(resetTime);
	}

	public void disconnect()
	{
		// Clears the timer before releasing the connection, so a pending timer sweep does not act
		// on this session after it is gone.
		activityTimer.clear();
		connection.disconnect(this, false);
	}

	public Connection getConnection()
	{
		return connection;
	}

	/**
	 * Returns whatever session connect() yields for the same user, which may not be this object.
	 */
	public ConnectionSession reestablishConnection() throws ConnectionException
	{
		return connection.connect(user);
	}

	public boolean isActive()
	{
		 return connection.isActive(this);
	}
}
