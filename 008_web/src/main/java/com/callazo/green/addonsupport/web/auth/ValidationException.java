package com.callazo.green.addonsupport.web.auth;

/**
 * Thrown when a web login cannot be validated; subclasses tell why.
 */
public class ValidationException extends Exception
{
}
