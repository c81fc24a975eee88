package com.callazo.green.addonsupport.xdatabase.type;

import com.callazo.green.addonsupport.xdatabase.SubQuery;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a number type column
 */
@SuppressWarnings("unused") // API part
public interface SQLNumber extends SQLType<Number> {

	/**
	 * Tests if this number is equal to the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool eq(@NotNull Number el);

	/**
	 * Tests if this number is equal to the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool eq(@NotNull SQLNumber el);

	/**
	 * The subquery must yield a number expression; the same holds for every subquery overload
	 * below.
	 */
	@NotNull SQLBool eq(@NotNull SubQuery<? extends SQLNumber> subQuery);

	/**
	 * Tests if this number is less than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool lt(@NotNull Number el);

	/**
	 * Tests if this number is less than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool lt(@NotNull SQLNumber el);

	/**
	 * Less than the value produced by a subquery.
	 */
	@NotNull SQLBool lt(@NotNull SubQuery<? extends SQLNumber> subQuery);

	/**
	 * Tests if this number is greater than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool gt(@NotNull Number el);

	/**
	 * Tests if this number is greater than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool gt(@NotNull SQLNumber el);

	/**
	 * Greater than the value produced by a subquery.
	 */
	@NotNull SQLBool gt(@NotNull SubQuery<? extends SQLNumber> subQuery);

	/**
	 * Tests if this number is greater or equal than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool gte(@NotNull Number el);

	/**
	 * Tests if this number is greater or equal than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool gte(@NotNull SQLNumber el);

	/**
	 * Greater than or equal to the value produced by a subquery.
	 */
	@NotNull SQLBool gte(@NotNull SubQuery<? extends SQLNumber> subQuery);

	/**
	 * Tests if this number is less than or equal than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool lte(@NotNull Number el);

	/**
	 * Tests if this number is less than or equal than the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool lte(@NotNull SQLNumber el);

	/**
	 * Less than or equal to the value produced by a subquery.
	 */
	@NotNull SQLBool lte(@NotNull SubQuery<? extends SQLNumber> subQuery);

	/**
	 * Tests if this number is not equal to the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool ne(@NotNull Number el);

	/**
	 * Tests if this number is not equal to the el number
	 * @param el number to test
	 * @return boolean @SQLExpression
	 */
	@NotNull SQLBool ne(@NotNull SQLNumber el);

	/**
	 * Not equal to the value produced by a subquery.
	 */
	@NotNull SQLBool ne(@NotNull SubQuery<? extends SQLNumber> subQuery);

	/**
	 * a + el;
	 */
	@NotNull SQLNumber plus(@NotNull Number el);

	/**
	 * a + el;
	 *
	 * @param el the expression to add to this number expression.
	 */
	@NotNull SQLNumber plus(@NotNull SQLNumber el);

	/**
	 * a + el;
	 *
	 * @param el the expression to add to this number expression.
	 */
	@NotNull SQLNumber plus(@NotNull SubQuery<? extends SQLNumber> el);

	/**
	 * a - el;
	 */
	@NotNull SQLNumber minus(@NotNull Number el);

	/**
	 * a - el;
	 *
	 * @param el the expression to subtract from this number expression.
	 */
	@NotNull SQLNumber minus(@NotNull SQLNumber el);

	/**
	 * a - el;
	 *
	 * @param el the expression to subtract from this number expression.
	 */
	@NotNull SQLNumber minus(@NotNull SubQuery<? extends SQLNumber> el);

	/**
	 * a * el;
	 */
	@NotNull SQLNumber mult(@NotNull Number el);

	/**
	 * a * el;
	 *
	 * @param el the expression to multiply this number expression by.
	 */
	@NotNull SQLNumber mult(@NotNull SQLNumber el);

	/**
	 * a * el;
	 *
	 * @param el the expression to multiply this number expression by.
	 */
	@NotNull SQLNumber mult(@NotNull SubQuery<? extends SQLNumber> el);

	/**
	 * a / el;
	 */
	@NotNull SQLNumber div(@NotNull Number el);

	/**
	 * a / el;
	 *
	 * @param el the expression to divide this number expression by.
	 */
	@NotNull SQLNumber div(@NotNull SQLNumber el);

	/**
	 * a / el;
	 *
	 * @param el the expression to divide this number expression by.
	 */
	@NotNull SQLNumber div(@NotNull SubQuery<? extends SQLNumber> el);

	/**
	 * Test if the number is in the set of numbers
	 */
	@NotNull SQLBool in(@NotNull Number... el);
	/**
	 * Membership test against number expressions, such as other columns.
	 */
	@NotNull SQLBool in(@NotNull SQLNumber... el);
	/**
	 * Membership test against the rows the subquery returns.
	 */
	@NotNull SQLBool in(@NotNull SubQuery<? extends SQLNumber> el);
}
