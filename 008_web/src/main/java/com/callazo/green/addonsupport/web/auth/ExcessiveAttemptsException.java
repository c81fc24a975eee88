/*
 * Immutable ValidationException that carries the lockout details: the attempt limit, the lockout
 * start time and the lockout duration. Each is stored exactly as the constructor received it, with
 * no checks or unit conversion.
 */
package com.callazo.green.addonsupport.web.auth;

/**
 * Thrown when there are too many failed attempts to log in recently.
 */
public class ExcessiveAttemptsException extends ValidationException
{
	private final int maxAllowedAttempts;
	private final long lockoutStartTime;
	private final int lockoutDuration;

	public ExcessiveAttemptsException(int maxAllowedAttempts, long lockoutStartTime, int lockoutDuration)
	{
		this.maxAllowedAttempts = maxAllowedAttempts;
		this.lockoutStartTime = lockoutStartTime;
		this.lockoutDuration = lockoutDuration;
	}

	public int getMaxAllowedAttempts()
	{
		return maxAllowedAttempts;
	}

	public long getLockoutStartTime()
	{
		return lockoutStartTime;
	}

	public int getLockoutDuration()
	{
		return lockoutDuration;
	}
}
