package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The access an {@link UpdateTask} gets to the database it modifies. Values in conditions and
 * assignments go to the database as statement parameters.
 */
public interface DatabaseWriteAccess {
	/**
	 * A column of a table, of one of the kinds in the column package (IntColumn.class,
	 * StringColumn.class ...), to build statements with.
	 */
	@NotNull <C extends Column<?>> C column(@NotNull String table, @NotNull String name, @NotNull Class<C> kind);

	/** Inserts one row with the assigned columns; returns the rows inserted. */
	int insert(@NotNull String table, @NotNull SetExpression... values) throws DatabaseException;

	/** Updates the rows the condition selects (all rows for null); returns their number. */
	int update(@NotNull String table, @Nullable SQLBool where, @NotNull SetExpression... values) throws DatabaseException;

	/** Deletes the rows the condition selects (all rows for null); returns their number. */
	int delete(@NotNull String table, @Nullable SQLBool where) throws DatabaseException;

	/** The values of the columns in the rows the condition selects, from the columns' tables, in the order given. */
	@NotNull List<Object[]> select(@Nullable SQLBool where, @NotNull List<OrderByExpression> orderBy, @NotNull Column<?>... columns) throws DatabaseException;

	/** A select of one column from its table, to use in a condition or expression of another statement. */
	@NotNull <T extends SQLType<?>> SubQuery<T> subQuery(@NotNull T column, @Nullable SQLBool where);
}
