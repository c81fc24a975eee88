package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;

import org.jetbrains.annotations.NotNull;

/**
 * Covers text comparison and membership; there are no ordering comparisons.
 */
@SuppressWarnings("unused")
public interface SQLString extends SQLType<String> {

	/**
	 * Compares if String is the same value or not, case sensitive
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool eq(@NotNull String el);
	/**
	 * Case-sensitive comparison with another string expression.
	 */
	@NotNull SQLBool eq(@NotNull SQLString el);
	/**
	 * Case-sensitive comparison with a subquery that yields a string.
	 */
	@NotNull SQLBool eq(@NotNull SubQuery<? extends SQLString> subQuery);

	/**
	 * Compares if String is the same value or not, ignoring case
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool eqIgnoreCase(@NotNull String el);
	/**
	 * Compares two string expressions with case ignored.
	 */
	@NotNull SQLBool eqIgnoreCase(@NotNull SQLString el);
	/**
	 * Compares with case ignored against the string a subquery produces.
	 */
	@NotNull SQLBool eqIgnoreCase(@NotNull SubQuery<? extends SQLString> subQuery);

	/**
	 * Matches when the string equals any of the given literals.
	 */
	@NotNull SQLBool in(@NotNull String... el);
	/**
	 * Matches when the string equals any of the given string expressions.
	 */
	@NotNull SQLBool in(@NotNull SQLString... el);
	/**
	 * Matches when the string is among the rows the subquery returns.
	 */
	@NotNull SQLBool in(@NotNull SubQuery<? extends SQLString> el);

}
