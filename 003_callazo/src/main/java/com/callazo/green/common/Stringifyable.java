package com.callazo.green.common;

public interface Stringifyable {
	/**
	 * Returns a short (generally, single line) String representation of this element.
	 */
	String toShortString();

	/**
	 * Returns a full String representation of this element.
	 */
	String toFullString();
}
