/*
 * Static helpers that log a user in or out through SingleSignOnSupport. A failed login's
 * CJException becomes a LoginFailedException holding a LoginFailureType and a message in the
 * system locale. The failure type is worked out first, and the message is then looked up from it.
 * One logout uses the accessor with only the request, and the other uses the authenticator with
 * the request and the response.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.common.CJException;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.tomcat.security.SingleSignOnSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

public class SingleSignOn
{
	public static void login(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp, @NotNull String user, @NotNull String pass) throws LoginFailedException
	{
		try
		{
			SingleSignOnSupport.getAccessor().login(req, user, pass);
		}
		catch (CJException e)
		{
			// The type must be found before the message, because DATABASE_ERROR changes which
			// resource key is looked up.
			LoginFailureType failureType = getFailureType(e);
			String message = getFailureMessage(e, failureType);
			throw new LoginFailedException(failureType, message, e);
		}
	}

	private static LoginFailureType getFailureType(CJException e)
	{
		switch (e.getErrorNumber())
		{
			case ErrorNumber.INVALID_PASSWORD_GENERAL_ERROR:
				return LoginFailureType.LOGIN_ERROR;
			case ErrorNumber.INVALID_PASSWORD_POLICY_ERROR:
				return LoginFailureType.PASSWORD_POLICY_CHANGED;
			case ErrorNumber.INVALID_PASSWORD_TEMPORARY_ERROR:
				return LoginFailureType.PASSWORD_TEMPORARY;
			case ErrorNumber.INVALID_PASSWORD_EXPIRED_ERROR:
				return LoginFailureType.PASSWORD_EXPIRED;
			case ErrorNumber.PASSWORD_LOCKOUT_ENABLED:
				return LoginFailureType.PASSWORD_LOCKEDOUT;
			case ErrorNumber.INVALID_PASSWORD_LOGINNAME_MATCHES_PW:
				return LoginFailureType.PASSWORD_MATCHES_LOGIN;
			// Any error number not listed above is reported as DATABASE_ERROR.
			default:
				return LoginFailureType.DATABASE_ERROR;
		}
	}

	private static String getFailureMessage(CJException e, LoginFailureType failureType)
	{
		final PropertyResource errorResource = new PropertyResource(LanguageManager.getSystemLocale(), "MessageLanguageResource");
		int errorNumber = e.getErrorNumber();

		if (failureType == LoginFailureType.DATABASE_ERROR)
		{
			// Every DATABASE_ERROR shares the message for number 1015 instead of using its own
			// error number.
			errorNumber = 1015;
		}

		// The key is "e" plus the number plus "_addon", so 1015 gives e1015_addon. The
		// distribution name is passed as the only message argument.
		return errorResource.lookup("e" + errorNumber + "_addon", new String[]{CoreProduct.getDistName()});
	}

	public static void logout(@NotNull HttpServletRequest req)
	{
		SingleSignOnSupport.getAccessor().logout(req);
	}

	public static void logout(@NotNull HttpServletRequest req, @NotNull HttpServletResponse resp)
	{
		SingleSignOnSupport.getAuthenticator().logout(req, resp);
	}

	private SingleSignOn()
	{
	}
}
