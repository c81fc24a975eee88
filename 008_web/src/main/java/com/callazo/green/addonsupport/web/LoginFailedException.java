package com.callazo.green.addonsupport.web;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown by {@link SingleSignOn#login} when the server refuses the user; the type tells why.
 */
public class LoginFailedException extends Exception
{
	@NotNull
	private final LoginFailureType failureType;

	/**
	 * The failure type is required and never null, so callers can branch on why the login was
	 * refused.
	 */
	public LoginFailedException(@NotNull LoginFailureType failureType, String message, Throwable cause)
	{
		super(message, cause);
		this.failureType = failureType;
	}

	@NotNull
	public LoginFailureType getFailureType()
	{
		return failureType;
	}
}
