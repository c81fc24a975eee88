/*
 * Contract for web authentication. login works on the request and response and may return null.
 * loginError receives the ValidationException that a failed attempt raised. logout acts for a
 * given operator. validate checks a username, a password held as a char array, and an optional
 * host, and returns a non-null operator or throws.
 */
package com.callazo.green.addonsupport.web.auth;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WebOperatorProvider
{
	@Nullable
	WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response)
			throws ValidationException, IOException, ServletException;

	void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest request,
						   @NotNull HttpServletResponse response) throws IOException, ServletException;

	void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request,
					   @NotNull HttpServletResponse response) throws IOException, ServletException;

	@NotNull
	WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException;
}
