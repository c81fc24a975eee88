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
import com.callazo.green.addonsupport.xdatabase.type.SQLBool;
import com.callazo.green.addonsupport.xdatabase.type.SQLType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs the DSL's statements over one JDBC connection, each as a prepared statement with the
 * values as parameters.
 */
class JdbcDatabaseAccess implements DatabaseUpgradeAccess {
	private final Connection connection;
	private final String blobType;

	JdbcDatabaseAccess(Connection connection, String url) {
		this.connection = connection;
		// The blob type depends on the JDBC URL prefix: BYTEA for PostgreSQL, LONGBLOB for MariaDB
		// and MySQL, and LONGVARBINARY for anything else.
		this.blobType = url.startsWith("jdbc:postgresql") ? "BYTEA" : url.startsWith("jdbc:mariadb") || url.startsWith("jdbc:mysql") ? "LONGBLOB" : "LONGVARBINARY";
	}

	@NotNull
	@Override
	public <C extends Column<?>> C column(@NotNull String table, @NotNull String name, @NotNull Class<C> kind) {
		// Each kind maps to one SQL type. Int, short, long and float columns share IntCol and
		// differ only in the type used by createTable and addColumn.
		Object c;
		if (kind == IntColumn.class) c = new SQLExpressions.IntCol(new SQLExpressions.ColumnInfo(table, name, "INTEGER"));
		else if (kind == ShortColumn.class) c = new SQLExpressions.IntCol(new SQLExpressions.ColumnInfo(table, name, "SMALLINT"));
		else if (kind == LongColumn.class) c = new SQLExpressions.IntCol(new SQLExpressions.ColumnInfo(table, name, "BIGINT"));
		else if (kind == FloatColumn.class) c = new SQLExpressions.IntCol(new SQLExpressions.ColumnInfo(table, name, "FLOAT"));
		else if (kind == StringColumn.class) c = new SQLExpressions.StrCol(new SQLExpressions.ColumnInfo(table, name, "VARCHAR(4000)"));
		else if (kind == BoolColumn.class) c = new SQLExpressions.BoolCol(new SQLExpressions.ColumnInfo(table, name, "BOOLEAN"));
		else if (kind == DateColumn.class) c = new SQLExpressions.DateCol(new SQLExpressions.ColumnInfo(table, name, "TIMESTAMP"));
		else if (kind == DateOnlyColumn.class) c = new SQLExpressions.DateCol(new SQLExpressions.ColumnInfo(table, name, "DATE"));
		else if (kind == BlobColumn.class) c = new SQLExpressions.BlobCol(new SQLExpressions.ColumnInfo(table, name, blobType));
		else throw new IllegalArgumentException("Not a column kind: " + kind);
		// The cast checks the built column against the kind asked for.
		return kind.cast(c);
	}

	private int execute(String sql, List<Object> params) throws DatabaseException {
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			// JDBC parameters count from 1, in the order their '?' marks appear in the text.
			for (int i = 0; i < params.size(); i++)
				ps.setObject(i + 1, params.get(i));
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new DatabaseException("Failed: " + sql, e);
		}
	}

	private static List<SQLExpressions.Assignment> assignments(SetExpression... values) {
		List<SQLExpressions.Assignment> list = new ArrayList<>();
		for (SetExpression v : values)
			list.add((SQLExpressions.Assignment) v);
		return list;
	}

	@Override
	public int insert(@NotNull String table, @NotNull SetExpression... values) throws DatabaseException {
		StringBuilder names = new StringBuilder(), marks = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (SQLExpressions.Assignment a : assignments(values)) {
			// Names and value SQL are built in step, so the nth value lands in the nth column. For
			// example, a.set(1), b.set(null) gives (a, b) VALUES (?, NULL) with params [1].
			names.append(names.length() > 0 ? ", " : "").append(a.column.name);
			marks.append(marks.length() > 0 ? ", " : "").append(a.sql);
			params.addAll(a.params);
		}
		return execute("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")", params);
	}

	@Override
	public int update(@NotNull String table, @Nullable SQLBool where, @NotNull SetExpression... values) throws DatabaseException {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
		List<Object> params = new ArrayList<>();
		boolean first = true;
		for (SQLExpressions.Assignment a : assignments(values)) {
			// SET takes the bare column name, not the table-qualified reference.
			sql.append(first ? "" : ", ").append(a.column.name).append(" = ").append(a.sql);
			params.addAll(a.params);
			first = false;
		}
		// The WHERE parameters follow the SET ones, matching the order of their '?' marks in the
		// text.
		appendWhere(sql, params, where);
		return execute(sql.toString(), params);
	}

	@Override
	public int delete(@NotNull String table, @Nullable SQLBool where) throws DatabaseException {
		StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
		List<Object> params = new ArrayList<>();
		appendWhere(sql, params, where);
		return execute(sql.toString(), params);
	}

	private static void appendWhere(StringBuilder sql, List<Object> params, SQLBool where) {
		if (where != null) {
			SQLExpressions.Fragment w = (SQLExpressions.Fragment) where;
			sql.append(" WHERE ").append(w.sql);
			params.addAll(w.params);
		}
	}

	/** SELECT columns FROM their tables [WHERE ...] [ORDER BY ...] */
	private static SQLExpressions.Fragment selectOf(SQLBool where, List<OrderByExpression> orderBy, Object... columns) {
		StringBuilder sql = new StringBuilder("SELECT ");
		List<Object> params = new ArrayList<>();
		// Each table is named once, in first-seen order. Columns of several tables give FROM a, b,
		// a cross join that only the condition narrows.
		Set<String> tables = new LinkedHashSet<>();
		for (int i = 0; i < columns.length; i++) {
			SQLExpressions.Fragment f = (SQLExpressions.Fragment) columns[i];
			sql.append(i > 0 ? ", " : "").append(f.sql);
			params.addAll(f.params);
			// Every column must come from column(...), including the one given to subQuery.
			tables.add(SQLExpressions.info((Column<?>) columns[i]).table);
		}
		sql.append(" FROM ").append(String.join(", ", tables));
		appendWhere(sql, params, where);
		// ORDER BY parameters come last, after the WHERE ones, as in the text.
		for (int i = 0; i < orderBy.size(); i++) {
			SQLExpressions.Fragment o = (SQLExpressions.Fragment) orderBy.get(i);
			sql.append(i == 0 ? " ORDER BY " : ", ").append(o.sql);
			params.addAll(o.params);
		}
		return new SQLExpressions.Fragment(sql.toString(), params);
	}

	@NotNull
	@Override
	public List<Object[]> select(@Nullable SQLBool where, @NotNull List<OrderByExpression> orderBy, @NotNull Column<?>... columns) throws DatabaseException {
		SQLExpressions.Fragment q = selectOf(where, orderBy, (Object[]) columns);
		try (PreparedStatement ps = connection.prepareStatement(q.sql)) {
			for (int i = 0; i < q.params.size(); i++)
				ps.setObject(i + 1, q.params.get(i));
			List<Object[]> rows = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Each row holds its values in the order of the columns given, as the driver
					// returns them.
					Object[] row = new Object[columns.length];
					for (int i = 0; i < row.length; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException e) {
			throw new DatabaseException("Failed: " + q.sql, e);
		}
	}

	@NotNull
	@Override
	public <T extends SQLType<?>> SubQuery<T> subQuery(@NotNull T column, @Nullable SQLBool where) {
		SQLExpressions.Fragment q = selectOf(where, new ArrayList<OrderByExpression>(), column);
		// Parenthesised so that it can stand as an operand, e.g. (t.a IN (SELECT u.id FROM u WHERE
		// ...)).
		return new SQLExpressions.SubQueryImpl<>(new SQLExpressions.Fragment("(" + q.sql + ")", q.params));
	}

	@Override
	public void createTable(int keyColumns, @NotNull Column<?>... columns) throws DatabaseException {
		// The table comes from the first column, so at least one column is needed, and every other
		// column must belong to the same table.
		String table = SQLExpressions.info(columns[0]).table;
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			SQLExpressions.ColumnInfo c = SQLExpressions.info(columns[i]);
			if (!c.table.equals(table))
				throw new IllegalArgumentException("Column " + c.name + " is of table " + c.table + ", not " + table);
			// Key columns are declared NOT NULL. For example, keyColumns 2 over a, b, c gives a
			// INTEGER NOT NULL, b INTEGER NOT NULL, c INTEGER, PRIMARY KEY (a, b)).
			sql.append(i > 0 ? ", " : "").append(c.name).append(' ').append(c.type).append(i < keyColumns ? " NOT NULL" : "");
		}
		for (int i = 0; i < keyColumns; i++)
			sql.append(i == 0 ? ", PRIMARY KEY (" : ", ").append(SQLExpressions.info(columns[i]).name);
		// The extra parenthesis closes the PRIMARY KEY list; with no key columns there is no list
		// to close.
		sql.append(keyColumns > 0 ? "))" : ")");
		execute(sql.toString(), new ArrayList<>());
	}

	@Override
	public void addColumn(@NotNull Column<?> column) throws DatabaseException {
		SQLExpressions.ColumnInfo c = SQLExpressions.info(column);
		execute("ALTER TABLE " + c.table + " ADD COLUMN " + c.name + " " + c.type, new ArrayList<>());
	}

	@NotNull
	@Override
	public ForeignKeyLocal foreignKey(@NotNull Column<?>... localColumns) {
		return SQLExpressions.foreignKey(localColumns);
	}

	@Override
	public void addForeignKey(@NotNull ForeignKey key) throws DatabaseException {
		// Only keys built by foreignKey(...).references(...) are accepted.
		execute(((SQLExpressions.ForeignKeyImpl) key).sql(), new ArrayList<>());
	}

	@Override
	public boolean tableExists(@NotNull String table) throws DatabaseException {
		try {
			// A metadata lookup may match case exactly, while databases can store unquoted names
			// in upper or lower case, so the name is tried as given, then upper-cased, then
			// lower-cased.
			for (String name : new String[]{table, table.toUpperCase(), table.toLowerCase()})
				try (ResultSet rs = connection.getMetaData().getTables(null, null, name, new String[]{"TABLE"})) {
					if (rs.next())
						return true;
				}
			return false;
		} catch (SQLException e) {
			throw new DatabaseException("Cannot look up table " + table, e);
		}
	}
}
