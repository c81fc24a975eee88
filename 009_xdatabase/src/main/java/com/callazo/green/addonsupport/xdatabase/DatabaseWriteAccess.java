package com.callazo.green.addonsupport.xdatabase;

/**
 * The access an {@link UpdateTask} gets to the database it modifies.
 */
public interface DatabaseWriteAccess {
}
