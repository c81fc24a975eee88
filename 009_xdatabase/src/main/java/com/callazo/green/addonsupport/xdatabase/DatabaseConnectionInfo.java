package com.callazo.green.addonsupport.xdatabase;

/**
 * Connection settings of an external database, stored by URI through XDatabase.
 */
public interface DatabaseConnectionInfo {
}
