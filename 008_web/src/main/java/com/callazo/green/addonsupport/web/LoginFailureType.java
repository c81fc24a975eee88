/*
 * Categories of login failure carried by LoginFailedException, chosen from the core error number.
 */
package com.callazo.green.addonsupport.web;

public enum LoginFailureType
{
	DATABASE_ERROR,
	LOGIN_ERROR,
	DUPLICATE_LOGIN,
	PASSWORD_LOCKEDOUT,
	PASSWORD_POLICY_CHANGED,
	PASSWORD_TEMPORARY,
	PASSWORD_EXPIRED,
	PASSWORD_MATCHES_LOGIN
}
