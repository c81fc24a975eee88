package com.callazo.green.toolscommon.properties.foundation.fields.advanced;

import com.callazo.green.toolscommon.properties.foundation.ErrorCode;

/**
* This enum contains all of the error codes that the advanced editor field package can produce.
*/
public enum ErrorCodes implements ErrorCode
{
	/**
	 * Raised when a list holds the same port more than once.
	 */
	DuplicatePorts,
}
