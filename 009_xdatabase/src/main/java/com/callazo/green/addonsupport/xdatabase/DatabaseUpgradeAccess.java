package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.addonsupport.xdatabase.dsl.Column;
import com.callazo.green.addonsupport.xdatabase.dsl.ForeignKeyLocal;

import org.jetbrains.annotations.NotNull;

/**
 * The access an {@link UpgradeTask} gets to the database it upgrades; it can also write.
 */
public interface DatabaseUpgradeAccess extends DatabaseWriteAccess {
	/** Creates the table of the columns (all of one table), the first {@code keyColumns} of them its primary key. */
	void createTable(int keyColumns, @NotNull Column<?>... columns) throws DatabaseException;

	/** Adds a column to its existing table. */
	void addColumn(@NotNull Column<?> column) throws DatabaseException;

	/** Starts a foreign key on local columns; finish it with references(...). */
	@NotNull ForeignKeyLocal foreignKey(@NotNull Column<?>... localColumns);

	/** Adds the foreign key to the table of its local columns. */
	void addForeignKey(@NotNull ForeignKey key) throws DatabaseException;

	/** True when the table exists. */
	boolean tableExists(@NotNull String table) throws DatabaseException;
}
