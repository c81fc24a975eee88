/*
 * Contract for every validator: isValid judges the full candidate text, and getErrorMessage
 * describes a failure.
 */
package com.callazo.green.common.dluux.element.validation;

public interface Validate{

	/**
	 * Document validators call this with the whole text as it would be after the insert, and stop
	 * at the first false.
	 */
	public boolean isValid(String input);
	
	/**
	 * BaseValidator subclasses return an empty string; the bounds validators put their boundary
	 * into the message.
	 */
	public String getErrorMessage();
}
