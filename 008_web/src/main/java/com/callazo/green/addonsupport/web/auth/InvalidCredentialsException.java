package com.callazo.green.addonsupport.web.auth;

/**
 * Exception that is thrown when provided login credentials are not valid. Causes
 * may range from the login name not existing to the password being incorrect.
 */
public class InvalidCredentialsException extends ValidationException
{
}
