package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.column.BlobColumn;
import com.callazo.green.addonsupport.xdatabase.column.BoolColumn;
import com.callazo.green.addonsupport.xdatabase.column.DateColumn;
import com.callazo.green.addonsupport.xdatabase.column.DateOnlyColumn;
import com.callazo.green.addonsupport.xdatabase.column.FloatColumn;
import com.callazo.green.addonsupport.xdatabase.column.IntColumn;
import com.callazo.green.addonsupport.xdatabase.column.LongColumn;
import com.callazo.green.addonsupport.xdatabase.column.ShortColumn;
import com.callazo.green.addonsupport.xdatabase.column.StringColumn;
import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal;
import com.callazo.green.addonsupport.xdatabase.dsl.OrderByExpression;
import com.callazo.green.addonsupport.xdatabase.dsl.SetExpression;
import com.callazo.green.addonsupport.xdatabase.type.SQLBlob;
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLDate;
import com.callazo.green.addonsupport.xdatabase.type.SQLNumber;
import com.callazo.green.addonsupport.xdatabase.type.SQLString;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The SQL DSL: every expression is a piece of SQL text with '?' in place of each value, and the
 * values in order, so that statements run as prepared statements with the values as parameters.
 */
final class SQLExpressions {
	private SQLExpressions() {
	}

	/** SQL text and its parameters. */
	static class Fragment {
		final String sql;
		final List<Object> params;

		Fragment(String sql, List<Object> params) {
			this.sql = sql;
			this.params = params;
		}

		@Override
		public String toString() {
			// Shows the text with its parameters, e.g. "(t.a = ?) [5]".
			return sql + " " + params;
		}
	}

	/** A literal as a parameter (dates as timestamps), an expression or sub-query as itself. */
	static Fragment of(Object value) {
		// Fragments, which include columns, expressions and sub-queries, go in as their own SQL.
		// Anything else becomes exactly one parameter.
		if (value instanceof Fragment)
			return (Fragment) value;
		// A null parameter would never compare equal in SQL, so null is refused here. Only set()
		// writes NULL, and it does so as literal text.
		if (value == null)
			throw new IllegalArgumentException("null is no value here; use isNull");
		// A plain java.util.Date becomes a Timestamp so that the driver gets a JDBC type.
		// java.sql.Date and Timestamp pass as they are.
		if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Timestamp))
			value = new java.sql.Timestamp(((Date) value).getTime());
		return new Fragment("?", Collections.singletonList(value));
	}

	static Fragment join(String before, String separator, String after, Object... parts) {
		StringBuilder sql = new StringBuilder(before);
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < parts.length; i++) {
			// Each part's parameters are appended in part order, which is also the order of their
			// '?' marks.
			Fragment f = of(parts[i]);
			if (i > 0)
				sql.append(separator);
			sql.append(f.sql);
			params.addAll(f.params);
		}
		return new Fragment(sql.append(after).toString(), params);
	}

	static Fragment binary(Object left, String op, Object right) {
		// Every binary expression is parenthesised, so nesting keeps its meaning without
		// precedence rules. For example, a.plus(1).mult(2) gives ((t.a + ?) * ?) with [1, 2].
		return join("(", " " + op + " ", ")", left, right);
	}

	static Fragment in(Object left, Object[] values) {
		// An empty IN list is not valid SQL, so it is refused.
		if (values.length == 0)
			throw new IllegalArgumentException("in needs at least one value");
		// A lone sub-query already carries its parentheses and serves as the list. Otherwise in(1,
		// 2) gives (t.a IN (?, ?)) with [1, 2].
		Fragment list = values.length == 1 && values[0] instanceof SubQueryImpl ? (Fragment) values[0] : join("(", ", ", ")", values);
		return join("(", " IN ", ")", left, list);
	}

	abstract static class Typed<T> extends Fragment implements SQLType<T> {
		Typed(Fragment f) {
			super(f.sql, f.params);
		}

		/**
		 * These are the only way to match NULL, because of() refuses null values.
		 */
		@NotNull public SQLBool isNull() { return new Bool(join("(", "", " IS NULL)", this)); }
		@NotNull public SQLBool isNotNull() { return new Bool(join("(", "", " IS NOT NULL)", this)); }
	}

	static class Bool extends Typed<Boolean> implements SQLBool {
		Bool(Fragment f) { super(f); }
		@NotNull public SQLBool eq(@NotNull Boolean value) { return new Bool(binary(this, "=", value)); }
		@NotNull public SQLBool eq(@NotNull SQLBool value) { return new Bool(binary(this, "=", value)); }
		@NotNull public SQLBool eq(@NotNull SubQuery<? extends SQLBool> subQuery) { return new Bool(binary(this, "=", subQuery)); }
		@NotNull public SQLBool and(@NotNull SQLBool second) { return new Bool(binary(this, "AND", second)); }
		@NotNull public SQLBool and(@NotNull SubQuery<? extends SQLBool> subQuery) { return new Bool(binary(this, "AND", subQuery)); }
		@NotNull public SQLBool not() { return new Bool(join("(NOT ", "", ")", this)); }
		@NotNull public SQLBool or(@NotNull SQLBool second) { return new Bool(binary(this, "OR", second)); }
		@NotNull public SQLBool or(@NotNull SubQuery<? extends SQLBool> subQuery) { return new Bool(binary(this, "OR", subQuery)); }
	}

	static class Num extends Typed<Number> implements SQLNumber {
		Num(Fragment f) { super(f); }
		private Bool cmp(String op, Object o) { return new Bool(binary(this, op, o)); }
		private Num calc(String op, Object o) { return new Num(binary(this, op, o)); }
		@NotNull public SQLBool eq(@NotNull Number el) { return cmp("=", el); }
		@NotNull public SQLBool eq(@NotNull SQLNumber el) { return cmp("=", el); }
		@NotNull public SQLBool eq(@NotNull SubQuery<? extends SQLNumber> subQuery) { return cmp("=", subQuery); }
		@NotNull public SQLBool lt(@NotNull Number el) { return cmp("<", el); }
		@NotNull public SQLBool lt(@NotNull SQLNumber el) { return cmp("<", el); }
		@NotNull public SQLBool lt(@NotNull SubQuery<? extends SQLNumber> subQuery) { return cmp("<", subQuery); }
		@NotNull public SQLBool gt(@NotNull Number el) { return cmp(">", el); }
		@NotNull public SQLBool gt(@NotNull SQLNumber el) { return cmp(">", el); }
		@NotNull public SQLBool gt(@NotNull SubQuery<? extends SQLNumber> subQuery) { return cmp(">", subQuery); }
		@NotNull public SQLBool gte(@NotNull Number el) { return cmp(">=", el); }
		@NotNull public SQLBool gte(@NotNull SQLNumber el) { return cmp(">=", el); }
		@NotNull public SQLBool gte(@NotNull SubQuery<? extends SQLNumber> subQuery) { return cmp(">=", subQuery); }
		@NotNull public SQLBool lte(@NotNull Number el) { return cmp("<=", el); }
		@NotNull public SQLBool lte(@NotNull SQLNumber el) { return cmp("<=", el); }
		@NotNull public SQLBool lte(@NotNull SubQuery<? extends SQLNumber> subQuery) { return cmp("<=", subQuery); }
		@NotNull public SQLBool ne(@NotNull Number el) { return cmp("<>", el); }
		@NotNull public SQLBool ne(@NotNull SQLNumber el) { return cmp("<>", el); }
		@NotNull public SQLBool ne(@NotNull SubQuery<? extends SQLNumber> subQuery) { return cmp("<>", subQuery); }
		@NotNull public SQLNumber plus(@NotNull Number el) { return calc("+", el); }
		@NotNull public SQLNumber plus(@NotNull SQLNumber el) { return calc("+", el); }
		@NotNull public SQLNumber plus(@NotNull SubQuery<? extends SQLNumber> el) { return calc("+", el); }
		@NotNull public SQLNumber minus(@NotNull Number el) { return calc("-", el); }
		@NotNull public SQLNumber minus(@NotNull SQLNumber el) { return calc("-", el); }
		@NotNull public SQLNumber minus(@NotNull SubQuery<? extends SQLNumber> el) { return calc("-", el); }
		@NotNull public SQLNumber mult(@NotNull Number el) { return calc("*", el); }
		@NotNull public SQLNumber mult(@NotNull SQLNumber el) { return calc("*", el); }
		@NotNull public SQLNumber mult(@NotNull SubQuery<? extends SQLNumber> el) { return calc("*", el); }
		@NotNull public SQLNumber div(@NotNull Number el) { return calc("/", el); }
		@NotNull public SQLNumber div(@NotNull SQLNumber el) { return calc("/", el); }
		@NotNull public SQLNumber div(@NotNull SubQuery<? extends SQLNumber> el) { return calc("/", el); }
		@NotNull public SQLBool in(@NotNull Number... el) { return new Bool(SQLExpressions.in(this, el)); }
		@NotNull public SQLBool in(@NotNull SQLNumber... el) { return new Bool(SQLExpressions.in(this, el)); }
		@NotNull public SQLBool in(@NotNull SubQuery<? extends SQLNumber> el) { return new Bool(SQLExpressions.in(this, new Object[]{el})); }
	}

	static class Str extends Typed<String> implements SQLString {
		Str(Fragment f) { super(f); }
		/**
		 * Case is ignored by upper-casing both sides: (UPPER(t.name) = UPPER(?)).
		 */
		private Bool upperEq(Object o) { return new Bool(binary(join("UPPER(", "", ")", this), "=", join("UPPER(", "", ")", o))); }
		@NotNull public SQLBool eq(@NotNull String el) { return new Bool(binary(this, "=", el)); }
		@NotNull public SQLBool eq(@NotNull SQLString el) { return new Bool(binary(this, "=", el)); }
		@NotNull public SQLBool eq(@NotNull SubQuery<? extends SQLString> subQuery) { return new Bool(binary(this, "=", subQuery)); }
		@NotNull public SQLBool eqIgnoreCase(@NotNull String el) { return upperEq(el); }
		@NotNull public SQLBool eqIgnoreCase(@NotNull SQLString el) { return upperEq(el); }
		@NotNull public SQLBool eqIgnoreCase(@NotNull SubQuery<? extends SQLString> subQuery) { return upperEq(subQuery); }
		@NotNull public SQLBool in(@NotNull String... el) { return new Bool(SQLExpressions.in(this, el)); }
		@NotNull public SQLBool in(@NotNull SQLString... el) { return new Bool(SQLExpressions.in(this, el)); }
		@NotNull public SQLBool in(@NotNull SubQuery<? extends SQLString> el) { return new Bool(SQLExpressions.in(this, new Object[]{el})); }
	}

	static class Dat extends Typed<Date> implements SQLDate {
		Dat(Fragment f) { super(f); }
		private Bool cmp(String op, Object o) {
			// A Date compared with a date-only column goes as java.sql.Date, so the parameter
			// carries the day alone. Timestamp columns keep the time.
			if (o instanceof Date && this instanceof DateCol && ((DateCol) this).info.type.equals("DATE"))
				o = new java.sql.Date(((Date) o).getTime());
			return new Bool(binary(this, op, o));
		}
		@NotNull public SQLBool eq(@NotNull Date value) { return cmp("=", value); }
		@NotNull public SQLBool eq(@NotNull SQLDate second) { return cmp("=", second); }
		@NotNull public SQLBool eq(@NotNull SubQuery<? extends SQLDate> subQuery) { return cmp("=", subQuery); }
		@NotNull public SQLBool ne(@NotNull Date value) { return cmp("<>", value); }
		@NotNull public SQLBool ne(@NotNull SQLDate second) { return cmp("<>", second); }
		@NotNull public SQLBool ne(@NotNull SubQuery<? extends SQLDate> subQuery) { return cmp("<>", subQuery); }
		@NotNull public SQLBool before(@NotNull Date value) { return cmp("<", value); }
		@NotNull public SQLBool before(@NotNull SQLDate second) { return cmp("<", second); }
		@NotNull public SQLBool before(@NotNull SubQuery<? extends SQLDate> subQuery) { return cmp("<", subQuery); }
		@NotNull public SQLBool notBefore(@NotNull Date value) { return cmp(">=", value); }
		@NotNull public SQLBool notBefore(@NotNull SQLDate second) { return cmp(">=", second); }
		@NotNull public SQLBool notBefore(@NotNull SubQuery<? extends SQLDate> subQuery) { return cmp(">=", subQuery); }
		@NotNull public SQLBool after(@NotNull Date value) { return cmp(">", value); }
		@NotNull public SQLBool after(@NotNull SQLDate second) { return cmp(">", second); }
		@NotNull public SQLBool after(@NotNull SubQuery<? extends SQLDate> subQuery) { return cmp(">", subQuery); }
		@NotNull public SQLBool notAfter(@NotNull Date value) { return cmp("<=", value); }
		@NotNull public SQLBool notAfter(@NotNull SQLDate second) { return cmp("<=", second); }
		@NotNull public SQLBool notAfter(@NotNull SubQuery<? extends SQLDate> subQuery) { return cmp("<=", subQuery); }
		@NotNull public SQLBool in(@NotNull Date... values) { return new Bool(SQLExpressions.in(this, values)); }
		@SafeVarargs @NotNull public final SQLBool in(@NotNull SQLType<Date>... values) { return new Bool(SQLExpressions.in(this, values)); }
		@NotNull public SQLBool in(@NotNull SubQuery<? extends SQLDate> subQuery) { return new Bool(SQLExpressions.in(this, new Object[]{subQuery})); }
	}

	static class Blob extends Typed<byte[]> implements SQLBlob {
		Blob(Fragment f) { super(f); }
	}

	/** A select of one column, used inside another statement. */
	static class SubQueryImpl<T extends SQLType<?>> extends Fragment implements SubQuery<T> {
		SubQueryImpl(Fragment f) {
			super(f.sql, f.params);
		}
	}

	/**
	 * Holds only the value's SQL and parameters. The column is kept apart because insert and
	 * update place its name themselves.
	 */
	static class Assignment extends Fragment implements SetExpression {
		final ColumnInfo column;

		Assignment(ColumnInfo column, Fragment value) {
			super(value.sql, value.params);
			this.column = column;
		}
	}

	static class Order extends Fragment implements OrderByExpression {
		Order(Fragment f) {
			super(f.sql, f.params);
		}
	}

	/** Table, name and SQL type of a column; the column's expression is "table.name". */
	static final class ColumnInfo {
		final String table;
		final String name;
		final String type;

		ColumnInfo(String table, String name, String type) {
			this.table = table;
			this.name = name;
			this.type = type;
		}

		/**
		 * The reference is qualified with its table, so that columns of several tables in one
		 * select or condition stay distinct.
		 */
		Fragment ref() {
			return new Fragment(table + "." + name, Collections.emptyList());
		}
	}

	static Assignment set(ColumnInfo c, Object value) {
		// null becomes a literal NULL with no parameter. This is the one place where a null value
		// is allowed.
		return new Assignment(c, value == null ? new Fragment("NULL", Collections.emptyList()) : of(value));
	}

	/**
	 * One class serves int, short, long and float columns; only ColumnInfo.type differs between
	 * them.
	 */
	static class IntCol extends Num implements IntColumn, ShortColumn, LongColumn, FloatColumn {
		final ColumnInfo info;
		IntCol(ColumnInfo info) { super(info.ref()); this.info = info; }
		@NotNull public String getName() { return info.name; }
		@NotNull public SetExpression set(Number value) { return SQLExpressions.set(info, value); }
		@NotNull public SetExpression set(@NotNull SQLType<Number> type) { return SQLExpressions.set(info, type); }
		@NotNull public OrderByExpression asc() { return new Order(join("", "", " ASC", this)); }
		@NotNull public OrderByExpression desc() { return new Order(join("", "", " DESC", this)); }
	}

	static class StrCol extends Str implements StringColumn {
		final ColumnInfo info;
		StrCol(ColumnInfo info) { super(info.ref()); this.info = info; }
		@NotNull public String getName() { return info.name; }
		@NotNull public SetExpression set(String value) { return SQLExpressions.set(info, value); }
		@NotNull public SetExpression set(@NotNull SQLType<String> type) { return SQLExpressions.set(info, type); }
		@NotNull public OrderByExpression asc() { return new Order(join("", "", " ASC", this)); }
		@NotNull public OrderByExpression desc() { return new Order(join("", "", " DESC", this)); }
	}

	static class BoolCol extends Bool implements BoolColumn {
		final ColumnInfo info;
		BoolCol(ColumnInfo info) { super(info.ref()); this.info = info; }
		@NotNull public String getName() { return info.name; }
		@NotNull public SetExpression set(Boolean value) { return SQLExpressions.set(info, value); }
		@NotNull public SetExpression set(@NotNull SQLType<Boolean> type) { return SQLExpressions.set(info, type); }
		@NotNull public OrderByExpression asc() { return new Order(join("", "", " ASC", this)); }
		@NotNull public OrderByExpression desc() { return new Order(join("", "", " DESC", this)); }
	}

	static class DateCol extends Dat implements DateColumn, DateOnlyColumn {
		final ColumnInfo info;
		DateCol(ColumnInfo info) { super(info.ref()); this.info = info; }
		@NotNull public String getName() { return info.name; }
		@NotNull public SetExpression set(Date value) {
			// a date-only column takes the day alone
			return SQLExpressions.set(info, value != null && info.type.equals("DATE") ? new java.sql.Date(value.getTime()) : value);
		}
		@NotNull public SetExpression set(@NotNull SQLType<Date> type) { return SQLExpressions.set(info, type); }
		@NotNull public OrderByExpression asc() { return new Order(join("", "", " ASC", this)); }
		@NotNull public OrderByExpression desc() { return new Order(join("", "", " DESC", this)); }
	}

	static class BlobCol extends Blob implements BlobColumn {
		final ColumnInfo info;
		BlobCol(ColumnInfo info) { super(info.ref()); this.info = info; }
		@NotNull public String getName() { return info.name; }
		@NotNull public SetExpression set(byte[] value) { return SQLExpressions.set(info, value); }
	}

	/**
	 * Columns not made by JdbcDatabaseAccess.column have no ColumnInfo and are refused.
	 */
	static ColumnInfo info(Column<?> column) {
		if (column instanceof IntCol) return ((IntCol) column).info;
		if (column instanceof StrCol) return ((StrCol) column).info;
		if (column instanceof BoolCol) return ((BoolCol) column).info;
		if (column instanceof DateCol) return ((DateCol) column).info;
		if (column instanceof BlobCol) return ((BlobCol) column).info;
		throw new IllegalArgumentException("Not a column of this database: " + column);
	}

	/** A foreign key from local columns to columns of another table. */
	static class ForeignKeyImpl implements ForeignKey {
		final List<ColumnInfo> local;
		final List<ColumnInfo> referenced;

		ForeignKeyImpl(List<ColumnInfo> local, List<ColumnInfo> referenced) {
			this.local = local;
			this.referenced = referenced;
		}

		String sql() {
			// The key goes on the table of the first local column and references the table of the
			// first referenced column. For example, a.x, a.y to b.id, b.k gives ALTER TABLE a ADD
			// FOREIGN KEY (x, y) REFERENCES b (id, k).
			StringBuilder sb = new StringBuilder("ALTER TABLE ").append(local.get(0).table).append(" ADD FOREIGN KEY (");
			for (int i = 0; i < local.size(); i++)
				sb.append(i > 0 ? ", " : "").append(local.get(i).name);
			sb.append(") REFERENCES ").append(referenced.get(0).table).append(" (");
			for (int i = 0; i < referenced.size(); i++)
				sb.append(i > 0 ? ", " : "").append(referenced.get(i).name);
			return sb.append(")").toString();
		}
	}

	static ForeignKeyLocal foreignKey(final Column<?>... localColumns) {
		return new ForeignKeyLocal() {
			@NotNull
			public ForeignKey references(@NotNull Column<?>... otherColumns) {
				// Local and referenced columns pair by position, so their counts must match and be
				// at least one.
				if (otherColumns.length != localColumns.length || localColumns.length == 0)
					throw new IllegalArgumentException("A foreign key pairs as many local columns as it references");
				List<ColumnInfo> local = new ArrayList<>(), other = new ArrayList<>();
				for (Column<?> c : localColumns)
					local.add(info(c));
				for (Column<?> c : otherColumns)
					other.add(info(c));
				return new ForeignKeyImpl(local, other);
			}
		};
	}
}
