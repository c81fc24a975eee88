package com.callazo.green.addonsupport.access;

/**
 * Read access to the system through a connection.
 */
public interface SystemAccess {
}
