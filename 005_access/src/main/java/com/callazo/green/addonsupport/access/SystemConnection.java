package com.callazo.green.addonsupport.access;

/**
 * A connection to the system for one operator (the root operator or the one of a web request).
 */
public interface SystemConnection {
}
