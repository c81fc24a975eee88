package com.callazo.green.addonsupport.web.auth;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PasswordPolicyManager;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.tomcat.security.CoreSingleSignOn;
import com.callazo.green.tomcat.security.SingleSignOnSupport;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The StandardWebOperatorProvider's helper bean: operators come from the server's single sign-on
 * and its operator list.
 */
class CoreWebOperatorHelper implements StandardWebOperatorProvider.Helper
{
	/**
	 * This is the CJException error number for an operator that is locked out.
	 */
	private static final int LOCKED_OUT = 1021;

	/** The operator the request's session signed in through the single sign-on, or null. */
	@Nullable
	public WebOperator login(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response)
			throws ValidationException, IOException, ServletException
	{
		// Only an existing sign-in is read here. No credentials are checked and the response is
		// not written.
		Operator operator = CoreSingleSignOn.getOperator(request);
		return operator == null ? null : toWebOperator(operator);
	}

	public void loginError(@NotNull ValidationException ex, @NotNull HttpServletRequest request,
						   @NotNull HttpServletResponse response) throws IOException, ServletException
	{
		// A lockout gives 403 with the wait in minutes. Any other failure gives 401 with the same
		// text, whether the name or the password was wrong.
		if (ex instanceof ExcessiveAttemptsException)
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "Too many failed logins; try again in "
					+ ((ExcessiveAttemptsException) ex).getLockoutDuration() + " minute(s)");
		else
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid user name or password");
	}

	public void logout(@NotNull WebOperator operator, @NotNull HttpServletRequest request,
					   @NotNull HttpServletResponse response) throws IOException, ServletException
	{
		// Throws IllegalStateException before the single sign-on is installed. With
		// CoreSingleSignOn installed, this also invalidates the HTTP session.
		SingleSignOnSupport.getAuthenticator().logout(request, response);
	}

	/**
	 * Checks the name and password with the password policy and the lockout; a lockout is an
	 * ExcessiveAttemptsException, any other refusal an InvalidCredentialsException.
	 */
	@NotNull
	public WebOperator validate(@NotNull String username, @NotNull char[] password, @Nullable String host) throws ValidationException
	{
		try
		{
			// The host goes with the check, so a failure names the address it came from.
			return toWebOperator(Operator.getOperator(username, new String(password), false, host));
		}
		catch (CJException e)
		{
			if (e.getErrorNumber() == LOCKED_OUT)
			{
				PasswordPolicyManager policy = PasswordPolicyManager.getInstance();
				// The current time marks the start of the lockout. The duration is cast to int and
				// shown to the user in minutes.
				throw new ExcessiveAttemptsException(policy.getLockoutThreshhold(), CJIO.currentTimeMillis(), (int) policy.getLockoutDuration());
			}
			// Every other refusal, including an unknown name, is the same exception with no cause
			// kept, so a caller cannot tell them apart.
			throw new InvalidCredentialsException();
		}
	}

	private static WebOperator toWebOperator(Operator operator)
	{
		// This asks for the prototype "webOperator" bean with the operator as its argument, giving
		// a new wrapper each call.
		return ApplicationContextFactory.getBean(WebOperator.class, "webOperator", operator);
	}
}
