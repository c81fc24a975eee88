package com.callazo.green.core.ui;

/**
 * Implemented by objects that hold underlying resources, which must be released by calling close.
 */
public interface Closeable {

	
	/**
	 * Closes the references of underlying resources working from this object.
	 */
	void close();
}
