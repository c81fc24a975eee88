package com.callazo.green.addonsupport.xdatabase.type;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a type column
 * @param <T> the Java type of the column's values
 */
public interface SQLType<T> {

	/**
	 * Use this instead of an eq overload, since they all reject null.
	 */
	@NotNull SQLBool isNull();
	/**
	 * True when the value is present.
	 */
	@NotNull SQLBool isNotNull();

}
