/*
 * BACnetException subtype thrown by the decode, encode and getChoiceContext methods; the
 * two-argument constructor also keeps an underlying cause.
 */
package com.callazo.green.addonsupport.bacnet.property;

import com.callazo.green.addonsupport.bacnet.BACnetException;

public class EncodeDecodeException extends BACnetException
{
	public EncodeDecodeException(String message) {
		super(message);
	}

	public EncodeDecodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
