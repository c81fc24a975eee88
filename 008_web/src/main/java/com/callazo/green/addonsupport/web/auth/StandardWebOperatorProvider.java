/*
 * Public WebOperatorProvider that passes login, login-error handling, logout and credential
 * validation straight to a Helper bean fetched from the application context. It also builds a
 * built-in operator: it loads the core Operator by login name and turns it into a "webOperator"
 * bean.
 */
package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StandardWebOperatorProvider implements WebOperatorProvider
{
	/**
	 * Package-private extension of the provider contract, so the application context can supply
	 * the real implementation behind this public class.
	 */
	interface Helper extends WebOperatorProvider
	{	}

	@NotNull
	private final Helper helper;

	public StandardWebOperatorProvider()
	{
		// The Helper is looked up once per instance, so the application context must already be
		// available when this constructor runs.
		helper = ApplicationContextFactory.getBean(Helper.class);
	}

	@Nullable
	public WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response)
			throws ValidationException, IOException, ServletException
	{
		return helper.login(request, response);
	}

	public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest request,
						   @NotNull HttpServletResponse response) throws IOException, ServletException
	{
		helper.loginError(ex, request, response);
	}

	public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request,
					   @NotNull HttpServletResponse response) throws IOException, ServletException
	{
		helper.logout(operator, request, response);
	}

	@NotNull
	public WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException
	{
		return helper.validate(username, password, host);
	}

	@NotNull
	public WebOperator getBuiltinOperator(@NotNull String login) throws InvalidCredentialsException
	{
		try
		{
			// Any CJException from the core lookup becomes InvalidCredentialsException, and the
			// original cause is not kept.
			final Operator coreOperator = Operator.getOperator(login);

			// The core operator is passed along with the bean name "webOperator" to build the
			// web-facing operator.
			return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", coreOperator);
		}
		catch (CJException e)
		{
			throw new InvalidCredentialsException();
		}
	}
}
