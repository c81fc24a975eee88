package com.callazo.green.addonsupport.xdatabase;

import org.jetbrains.annotations.NotNull;

/**
 * A task used to modify secured database records.
 */
public interface UpdateTask {
	/**
	 * This method is called to perform the operations necessary to update the database.
	 *
	 * @param da the object used to access the database.
	 * @throws DatabaseException if unable to acquire the database resources needed to do an update,
	 * or if a SQL exception is thrown while updating the database.
	 */
	void execute(@NotNull DatabaseWriteAccess da) throws DatabaseException;
}
