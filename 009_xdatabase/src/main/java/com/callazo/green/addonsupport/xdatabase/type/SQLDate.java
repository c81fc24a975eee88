/*
 * Date comparisons for the query DSL, each yielding an SQLBool condition. Every comparison takes a
 * literal java.util.Date, another SQLDate expression, or a subquery producing a date.
 */
package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;

import org.jetbrains.annotations.NotNull;

public interface SQLDate extends SQLType<java.util.Date> {

	// Equals
	@NotNull SQLBool eq(@NotNull java.util.Date value);
	/**
	 * Compares two date expressions, for example one DateColumn against another.
	 */
	@NotNull SQLBool eq(@NotNull SQLDate second);
	@NotNull SQLBool eq(@NotNull SubQuery<? extends SQLDate> subQuery);

	// Not Equals
	@NotNull SQLBool ne(@NotNull java.util.Date value);
	@NotNull SQLBool ne(@NotNull SQLDate second);
	@NotNull SQLBool ne(@NotNull SubQuery<? extends SQLDate> subQuery);

	// less than
	@NotNull SQLBool before(@NotNull java.util.Date value);
	/**
	 * before and notBefore split at the same boundary: a date equal to the argument fails before
	 * but passes notBefore, and likewise fails after but passes notAfter.
	 */
	@NotNull SQLBool before(@NotNull SQLDate second);
	@NotNull SQLBool before(@NotNull SubQuery<? extends SQLDate> subQuery);

	// greater than or equal to
	@NotNull SQLBool notBefore(@NotNull java.util.Date value);
	@NotNull SQLBool notBefore(@NotNull SQLDate second);
	@NotNull SQLBool notBefore(@NotNull SubQuery<? extends SQLDate> subQuery);

	// greater than
	@NotNull SQLBool after(@NotNull java.util.Date value);
	@NotNull SQLBool after(@NotNull SQLDate second);
	@NotNull SQLBool after(@NotNull SubQuery<? extends SQLDate> subQuery);

	// less than or equal to
	@NotNull SQLBool notAfter(@NotNull java.util.Date value);
	@NotNull SQLBool notAfter(@NotNull SQLDate second);
	@NotNull SQLBool notAfter(@NotNull SubQuery<? extends SQLDate> subQuery);

	// In
	@NotNull SQLBool in(@NotNull java.util.Date... values);
	/**
	 * Accepts any SQLType over java.util.Date, not only SQLDate; the generic varargs can give
	 * callers an unchecked generic array creation warning.
	 */
	@NotNull SQLBool in(@NotNull SQLType<java.util.Date>... values);
	@NotNull SQLBool in(@NotNull SubQuery<? extends SQLDate> subQuery);
}
